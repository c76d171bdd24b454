package com.jalnonia.v2

/** Text laid out as wrapped runs, with the total height they take. */
class DictCardDrawWrapped(
    val runs: List<DictCard.Run>,
    val height: Float,
)
