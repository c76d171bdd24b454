package com.jalnonia

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * In-app diagnostic log — always on, logs to a dedicated file.
 * Keeps a ring buffer of recent entries in memory for the UI overlay.
 */
object OrosLog {

    private val entries = ConcurrentLinkedQueue<LogEntry>()
    private val dateFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    private val fileDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    /**
     * Null until init; earlier entries reach only memory and logcat.
     */
    private var logFile: File? = null

    /** One-line status drawn above the log entries. */
    @Volatile
    var statusLine: String = ""

    fun init(cacheDir: File) {
        val dir = File(cacheDir, "logs")
        dir.mkdirs()
        logFile = File(dir, "oros.log")
        // Clear the log file if it's too large (>2MB)
        if (logFile!!.length() > 2_000_000) {
            logFile!!.writeText("")
        }
        i("OrosLog initialized")
    }

    fun i(msg: String) = log(LogLevel.INFO, msg)
    fun w(msg: String) = log(LogLevel.WARN, msg)
    fun e(msg: String) = log(LogLevel.ERROR, msg)

    private fun log(level: LogLevel, msg: String) {
        val entry = LogEntry(level, msg)
        entries.add(entry)
        // Keep only last 200 entries in memory
        while (entries.size > 200) entries.poll()
        // Write to file
        val levelChar = when (level) {
            LogLevel.INFO -> "I"
            LogLevel.WARN -> "W"
            LogLevel.ERROR -> "E"
        }
        // SimpleDateFormat is not thread-safe, and log is called from any thread.
        val line = "${synchronized(fileDateFormat) { fileDateFormat.format(Date(entry.timestamp)) }} [$levelChar] $msg\n"
        // File errors are ignored; the entry is still kept in memory and sent to logcat.
        try { logFile?.appendText(line) } catch (_: Exception) {}
        Log.d("Oros", "[$levelChar] $msg")
    }

    /**
     * Draw the log overlay: the status line, then as many recent entries as fit.
     */
    fun draw(batch: QuadBatch, w: Float, h: Float, density: Float, sdfAtlas: GlyphAtlas?, sdfTextureId: Int) {
        if (sdfAtlas == null) return
        val textSize = 11f * density
        val pxSize = 32f
        // Glyph metrics are in 32px units. At density 2, textSize is 22 and scale is 0.6875.
        val scale = textSize / pxSize
        val lineHeight = sdfAtlas.lineHeight * scale + 2f * density
        val baseX = 6f * density
        var baseY = 10f * density

        // Status line
        drawLine(batch, sdfAtlas, scale, statusLine, baseX, baseY, 0.4f, 0.9f, 0.4f)
        baseY += lineHeight

        val maxLines = ((h - baseY) / lineHeight).toInt()
        // Copied once so concurrent log calls don't change the list while it is drawn.
        val visible = entries.toList()
        val toDraw = if (visible.size > maxLines) visible.takeLast(maxLines) else visible

        for ((i, entry) in toDraw.withIndex()) {
            val y = baseY + i * lineHeight
            val (r, g, b) = when (entry.level) {
                LogLevel.INFO -> Triple(0.4f, 0.9f, 0.4f)   // green
                LogLevel.WARN -> Triple(1.0f, 0.9f, 0.2f)   // yellow
                LogLevel.ERROR -> Triple(1.0f, 0.3f, 0.2f)  // red
            }
            val time = dateFormat.format(Date(entry.timestamp))
            val tag = when (entry.level) {
                LogLevel.INFO -> "I"
                LogLevel.WARN -> "W"
                LogLevel.ERROR -> "E"
            }
            val line = "$time $tag ${entry.message}"
            drawLine(batch, sdfAtlas, scale, line, baseX, y, r, g, b)
        }
    }

    private fun drawLine(batch: QuadBatch, atlas: GlyphAtlas, scale: Float, text: String, x: Float, y: Float, r: Float, g: Float, b: Float) {
        var cx = x
        for (cp in text.toCodePoints()) {
            // Characters missing from the atlas are skipped and advance the pen by nothing.
            val glyph = atlas.glyphs[cp] ?: continue
            val w = glyph.w * scale
            val h = glyph.h * scale
            val qy = y - glyph.ascent * scale
            // Centres the quad on the advance by shifting left half of (width − advance).
            val x0 = cx - (glyph.w - glyph.advance) / 2f * scale
            batch.addQuad(x0, qy, w, h, glyph.u0, glyph.v0, glyph.u1, glyph.v1, r, g, b, 1f, -3f)
            cx += glyph.advance * scale
        }
    }
}
