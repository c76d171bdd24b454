/*
 * JsonStream reads JSON text from a Reader through a 64K-char buffer, and pos and len mark the
 * unread part of it. Callers can step through tokens with beginObject, beginArray, hasNext and
 * nextName, or call readValue to get a whole value as a LinkedHashMap, ArrayList, String, Long,
 * Double, Boolean or null. peekNonWs skips whitespace but leaves the next character unread, while
 * expect and next consume one. readNumber and readString share sb and clear it on entry.
 */
package com.jalnonia.jp.builder

import java.io.Reader

/**
 * Streaming JSON reader over a [Reader]: a small cursor that walks one
 * token at a time, or reads a whole value into maps, lists, strings,
 * numbers and booleans.
 */
internal class JsonStream(private val reader: Reader) {
    private val buf = CharArray(64 * 1024)
    private var len = 0
    private var pos = 0
    private val sb = StringBuilder()

    /**
     * Overwrites the whole buffer, so it is only called once pos has reached len; at end of input
     * read returns -1, so len stays non-positive and the loops stop.
     */
    private fun fill(): Boolean {
        len = reader.read(buf, 0, buf.size)
        pos = 0
        return len > 0
    }

    private fun peekNonWs(): Char {
        while (pos < len || fill()) {
            val c = buf[pos]
            if (c != ' ' && c != '\n' && c != '\r' && c != '\t') return c
            pos++
        }
        error("unexpected end of JSON")
    }

    private fun next(): Char {
        if (pos >= len) check(fill()) { "unexpected end of JSON" }
        return buf[pos++]
    }

    private fun expect(c: Char) {
        val got = peekNonWs()
        check(got == c) { "expected '$c', got '$got'" }
        pos++
    }

    fun beginObject() = expect('{')

    fun beginArray() = expect('[')

    /**
     * Consumes a closing bracket and returns false, or consumes a comma and returns true; it does
     * not check which bracket closes the current container.
     */
    fun hasNext(): Boolean = when (peekNonWs()) {
        ']', '}' -> {
            pos++; false
        }

        ',' -> {
            pos++; true
        }

        else -> true
    }

    fun nextName(): String {
        val name = readString(); expect(':'); return name
    }

    fun skipValue() {
        readValue()
    }

    /**
     * The first non-whitespace character picks the parser, and only '{' and '[' are consumed here,
     * because readString checks and skips its own quote.
     */
    fun readValue(): Any? = when (val c = peekNonWs()) {
        '{' -> {
            pos++; readObject()
        }

        '[' -> {
            pos++; readArray()
        }

        '"' -> readString()

        't' -> {
            literal("true"); true
        }

        'f' -> {
            literal("false"); false
        }

        'n' -> {
            literal("null"); null
        }

        '-', in '0'..'9' -> readNumber()

        else -> error("unexpected '$c'")
    }

    private fun readObject(): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        // An empty object is handled first, so the loop below can require a key.
        if (peekNonWs() == '}') {
            pos++; return map
        }
        while (true) {
            val k = readString()
            expect(':')
            map[k] = readValue()
            when (peekNonWs()) {
                ',' -> pos++
                '}' -> {
                    pos++; return map
                }
                else -> error("bad object")
            }
        }
    }

    private fun readArray(): List<Any?> {
        val list = ArrayList<Any?>()
        if (peekNonWs() == ']') {
            pos++; return list
        }
        while (true) {
            list += readValue()
            when (peekNonWs()) {
                ',' -> pos++
                ']' -> {
                    pos++; return list
                }
                else -> error("bad array")
            }
        }
    }

    private fun literal(word: String) {
        for (c in word) check(next() == c) { "bad literal" }
    }

    private fun readNumber(): Any {
        sb.setLength(0)
        var fractional = false
        while (pos < len || fill()) {
            val c = buf[pos]
            when (c) {
                in '0'..'9', '-', '+' -> sb.append(c)

                '.', 'e', 'E' -> {
                    sb.append(c); fractional = true
                }

                else -> break
            }
            pos++
        }
        val s = sb.toString()
        // For example, "-12" becomes Long -12, while "1e3" becomes Double 1000.0.
        return if (fractional) s.toDouble() else s.toLong()
    }

    private fun readString(): String {
        check(peekNonWs() == '"') { "expected a string" }
        pos++
        sb.setLength(0)
        while (pos < len || fill()) {
            // Bulk-copy the run up to the next quote / escape.
            var end = pos
            // The scan stops at the buffer end, so a run split across refills is appended in
            // pieces by the outer loop.
            while (end < len) {
                val c = buf[end]
                if (c == '"' || c == '\\') break
                end++
            }
            sb.append(buf, pos, end - pos)
            pos = end
            if (pos < len) {
                val u = buf[pos++]
                if (u == '"') return sb.toString()
                // Uses next() because the backslash may have been the last buffered character, so
                // the escape letter may need a refill.
                when (val e = next()) {
                    '"' -> sb.append('"')

                    '\\' -> sb.append('\\')

                    '/' -> sb.append('/')

                    'b' -> sb.append('\b')

                    'f' -> sb.append(12.toChar())

                    'n' -> sb.append('\n')

                    'r' -> sb.append('\r')

                    't' -> sb.append('\t')

                    'u' -> {
                        var code = 0
                        // Builds the code from four hex digits; for example, "0041" gives 65,
                        // which is 'A'.
                        repeat(4) { code = code * 16 + Character.digit(next(), 16) }
                        sb.append(code.toChar())
                    }

                    else -> error("bad escape \\$e")
                }
            }
        }
        error("unterminated string")
    }
}
