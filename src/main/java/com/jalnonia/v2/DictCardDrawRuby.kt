package com.jalnonia.v2

/** One ruby label: its [text] plus the [x] and [sx] values used to place it. */
class DictCardDrawRuby(val text: String, val x: Float, val sx: Float)
