package com.jalnonia.v2

/** Claims only the LEFT and RIGHT directions. */
private object DictCardDrawRowFocused1 : (Dir) -> Boolean {
    override fun invoke(p1: Dir): Boolean {
        // UP and DOWN return false, leaving vertical movement unclaimed here.
        return p1 == Dir.LEFT || p1 == Dir.RIGHT
    }
}
