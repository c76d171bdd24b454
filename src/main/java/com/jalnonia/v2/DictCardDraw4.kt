package com.jalnonia.v2

/** Formats an index as "[i]". */
private object DictCardDraw4 : (Int) -> CharSequence {
    override fun invoke(p1: Int): CharSequence {
        // Example: 3 becomes "[3]"; a negative keeps its sign, as "[-1]".
        return "[" + p1 + "]"
    }
}
