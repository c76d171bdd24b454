/*
 * Wraps the text in a reader and reads a single value through JsonStream.
 */
package com.jalnonia.jp

import com.jalnonia.jp.builder.JsonStream
import java.io.StringReader

/** Whole-value JSON parsing: objects become maps, arrays lists, numbers [Number]; throws on bad input. */
object Json {
    fun parse(text: String): Any? = JsonStream(StringReader(text)).readValue()
}
