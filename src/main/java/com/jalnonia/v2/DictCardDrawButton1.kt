package com.jalnonia.v2

/** Direction handler that claims no direction. */
private object DictCardDrawButton1 : (Dir) -> Boolean {
    override fun invoke(p1: Dir): Boolean {
        // Returns false for every direction, so none are ever claimed.
        return false
    }
}
