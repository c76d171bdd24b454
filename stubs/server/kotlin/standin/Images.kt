package standin

// Stand-in server, images: JPEG sizes, thumb atlas pages, and plain placeholder art for the sample.

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

object Images {
    init { System.setProperty("java.awt.headless", "true") }

    fun size(jpeg: ByteArray): Pair<Int, Int>? =
        ImageIO.read(ByteArrayInputStream(jpeg))?.let { it.width to it.height }

    /** Packs the thumbs (null = empty cell) into JPEG pages of cols x rows cells, row-major. */
    fun atlasPages(thumbs: List<File?>, w: Int, h: Int, cols: Int, rows: Int): List<ByteArray> =
        thumbs.chunked(cols * rows).map { page ->
            val img = BufferedImage(cols * w, rows * h, BufferedImage.TYPE_INT_RGB)
            val g = img.createGraphics()
            g.color = Color(24, 24, 28); g.fillRect(0, 0, img.width, img.height)
            page.forEachIndexed { i, f ->
                val t = f?.let { ImageIO.read(it) } ?: return@forEachIndexed
                g.drawImage(t, (i % cols) * w, (i / cols) * h, w, h, null)
            }
            g.dispose()
            jpeg(img)
        }

    /** A plain placeholder: one solid field with one shape in a second colour. */
    fun placeholder(w: Int, h: Int, bg: Int, fg: Int): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(bg); g.fillRect(0, 0, w, h)
        g.color = Color(fg); val d = minOf(w, h) / 2; g.fillOval((w - d) / 2, (h - d) / 2, d, d)
        g.dispose()
        return jpeg(img)
    }

    private fun jpeg(img: BufferedImage): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
}
