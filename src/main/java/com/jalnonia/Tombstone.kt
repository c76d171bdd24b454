package com.jalnonia

import java.io.ByteArrayOutputStream

/**
 * tombstone proto 바이트를 축약한다.
 * 스레드 항목은 id·이름만 남기고 프레임은 최상위 tid와 같은 스레드만 남기며,
 * DROP 에 든 최상위 필드는 제거하고 나머지 필드는 그대로 복사한다.
 */

object Tombstone {
    private val F_THREADS = 16 // 최상위 스레드 항목 필드
    private val F_TID = 6 // 최상위 tid 필드 (varint)
    private val T_ID = 1
    private val T_NAME = 2
    private val T_FRAMES = 4

    // 출력에서 제거할 최상위 필드 번호
    val DROP = setOf(16, 17, 18, 19)

    fun slim(b: ByteArray): ByteArray {
        // 1) 최상위 tid 필드 읽기
        var tid = -1L
        // tid is read in its own pass because field 6 may come after the thread entries. The last
        // occurrence wins, and it stays -1 if absent.
        walk(b, 0, b.size) { f, wt, _, s, e ->
            if (f == F_TID && wt == 0) tid = varintAt(b, s)
        }
        // 2) 재직렬화: 스레드 항목은 축약, DROP 필드는 제거, 나머지는 그대로 복사
        val out = ByteArrayOutputStream(16 * 1024)
        walk(b, 0, b.size) { f, wt, start, s, e ->
            when {
                // This branch comes before the DROP check. A length-delimited field 16 is kept in
                // slimmed form, and only other wire types of field 16 are removed.
                f == F_THREADS && wt == 2 -> {
                    val sub = slimThreadEntry(b, s, e, tid)
                    writeField(out, F_THREADS, sub)
                }
                f in DROP -> {} // 제거
                else -> out.write(b, start, e - start) // 그대로 복사
            }
        }
        return out.toByteArray()
    }

    // 항목의 값(필드 2)에서 id·이름은 남기고, 프레임은 id가 tid와 같을 때만 남긴다
    private fun slimThreadEntry(b: ByteArray, from: Int, to: Int, tid: Long): ByteArray {
        val entry = ByteArrayOutputStream()
        walk(b, from, to) { f, wt, start, s, e ->
            if (f == 2 && wt == 2) {
                var id = -1L
                // The id is likewise read first, since T_ID may follow the frames.
                walk(b, s, e) { g, gwt, _, gs, _ ->
                    if (g == T_ID && gwt == 0) id = varintAt(b, gs)
                }
                val t = ByteArrayOutputStream()
                walk(b, s, e) { g, gwt, gstart, _, ge ->
                    val keep = when (g) {
                        T_ID, T_NAME -> true
                        T_FRAMES -> gwt == 2 && id == tid
                        else -> false
                    }
                    if (keep) t.write(b, gstart, ge - gstart)
                }
                // The length is re-encoded because the kept fields are usually shorter than the
                // original value.
                writeField(entry, 2, t.toByteArray())
            } else entry.write(b, start, e - start)  // 그 밖의 필드는 그대로 복사
        }
        return entry.toByteArray()
    }

    // ── proto 와이어 유틸 ──
    private fun writeField(out: ByteArrayOutputStream, field: Int, value: ByteArray) {
        // Example: field 16 gives key 130, written as bytes 0x82 0x01.
        writeVarint(out, (field shl 3 or 2).toLong())
        writeVarint(out, value.size.toLong())
        out.write(value)
    }
    private fun writeVarint(out: ByteArrayOutputStream, v: Long) {
        var x = v
        // Writes 7 bits at a time, low bits first; 300 becomes 0xAC 0x02. ushr lets negative
        // values end after 10 bytes.
        while (x and 0x7FL.inv() != 0L) { out.write(((x and 0x7F) or 0x80).toInt()); x = x ushr 7 }
        out.write(x.toInt())
    }

    private fun varintAt(b: ByteArray, pos: Int) = varint(b, intArrayOf(pos))

    private fun varint(b: ByteArray, p: IntArray): Long {
        var r = 0L; var shift = 0
        while (true) { val x = b[p[0]++].toInt() and 0xFF; r = r or ((x and 0x7F).toLong() shl shift); if (x < 0x80) return r; shift += 7 }
    }

    // f 인자: 필드 번호, wire type, 키 시작 위치, 값 시작 위치, 필드 끝 위치
    private fun walk(b: ByteArray, from: Int, to: Int, f: (field: Int, wt: Int, start: Int, s: Int, e: Int) -> Unit) {
        val p = intArrayOf(from)
        // Truncated input ends the walk silently. Callbacks have already run for the earlier
        // fields.
        try {
            while (p[0] < to) {
                val start = p[0]
                val key = varint(b, p); val field = (key shr 3).toInt(); val wt = (key and 7).toInt(); val v = p[0]
                when (wt) {
                    0 -> { varint(b, p); if (p[0] > to) return; f(field, wt, start, v, p[0]) }
                    1 -> { p[0] = v + 8; if (p[0] > to) return; f(field, wt, start, v, p[0]) }
                    // The length must fit inside `to`, so nested walks never read past their
                    // parent field.
                    2 -> { val l = varint(b, p); val s = p[0]; if (l < 0 || l > (to - s).toLong()) return; p[0] = s + l.toInt(); f(field, wt, start, s, p[0]) }
                    5 -> { p[0] = v + 4; if (p[0] > to) return; f(field, wt, start, v, p[0]) }
                    else -> return // 알 수 없는 wire type: 순회 중단
                }
            }
        } catch (e: IndexOutOfBoundsException) {
            // 잘린 입력: 이미 처리한 필드까지만 순회하고 끝낸다
        }
    }
}
