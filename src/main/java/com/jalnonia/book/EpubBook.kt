package com.jalnonia.book

import java.io.File
import java.util.zip.ZipFile

/**
 * Minimal EPUB reader. An epub is a ZIP with an OPF manifest and ordered
 * "spine" of XHTML documents. We parse just enough: metadata, spine, and TOC
 * titles (from the EPUB3 nav document or EPUB2 NCX).
 */
class EpubBook private constructor(
    private val zip: ZipFile,
    private val opfDir: String,
    override val meta: BookMeta,
    private val spine: List<String>,           // chapter hrefs (zip paths), in order
    private val titles: Map<String, String>,   // href → TOC title
) : BookSource {

    override fun chapterTitle(index: Int): String {
        val href = spine.getOrNull(index) ?: return ""
        titles[href]?.let { return it }
        // Fall back to the first heading in the document, cheaply.
        val doc = zip.text(href) ?: return ""
        val heading = Regex("<h[1-3][^>]*>(.*?)</h[1-3]>", RegexOption.DOT_MATCHES_ALL)
            .find(doc)?.groupValues?.get(1)
        return heading?.let { Html.decode(Html.stripTags(it)).trim() }?.takeIf { it.isNotEmpty() } ?: ""
    }

    override fun chapter(index: Int): Chapter {
        val href = spine[index]
        val doc = zip.text(href) ?: error("spine item missing: $href")
        return Chapter(index, chapterTitle(index), Html.paragraphs(doc))
    }

    override fun close() = zip.close()

    companion object {
        fun open(file: File): EpubBook {
            val zip = ZipFile(file)
            // An archive that is not a book is closed before the refusal.
            fun refuse(why: String): Nothing { zip.close(); throw IllegalArgumentException(why) }
            // container.xml names the OPF package document.
            val container = zip.text("META-INF/container.xml")
                ?: refuse("no container.xml")
            val opfPath = Regex("full-path=\"([^\"]+)\"").find(container)?.groupValues?.get(1)
                ?: refuse("container.xml names no OPF")
            val opfDir = opfPath.substringBeforeLast('/', "")
            val opf = zip.text(opfPath) ?: refuse("missing $opfPath")

            // Manifest: id → href, plus nav/ncx pointers.
            val manifest = HashMap<String, String>()
            var navHref: String? = null
            var ncxHref: String? = null
            for (item in Regex("<item\\b[^>]*>").findAll(opf)) {
                val tag = item.value
                val id = tag.attr("id") ?: continue
                val href = tag.attr("href") ?: continue
                manifest[id] = href
                if (tag.attr("media-type") == "application/x-dtbncx+xml") ncxHref = href
                if (tag.attr("properties")?.split(' ')?.contains("nav") == true) navHref = href
            }
            // Spine order = the reading order.
            // page-progression-direction="rtl" on <spine> marks a right-to-left book.
            val spineTag = Regex("<spine\\b[^>]*>").find(opf)?.value.orEmpty()
            val rtl = spineTag.attr("page-progression-direction") == "rtl"
            val spine = Regex("<itemref\\b[^>]*>").findAll(opf)
                .mapNotNull { it.value.attr("idref") }
                .mapNotNull { manifest[it] }
                .map { resolve(opfDir, it) }
                .toList()

            // Metadata extraction with cheap regexes.
            fun dc(name: String) = Regex("<dc:$name[^>]*>(.*?)</dc:$name>", RegexOption.DOT_MATCHES_ALL)
                .find(opf)?.groupValues?.get(1)?.let { Html.decode(it).trim() }.orEmpty()
            // Only identifiers with an ASIN, ISBN or MOBI-ASIN scheme count.
            val asin = Regex("""<dc:identifier\b[^>]*scheme="(?:ASIN|ISBN|MOBI-ASIN)"[^>]*>([^<]+)<""")
                .find(opf)?.groupValues?.get(1)?.trim().orEmpty()
            val meta = BookMeta(
                title = dc("title").ifEmpty { file.nameWithoutExtension },
                author = dc("creator"),
                language = dc("language"),
                chapterCount = spine.size,
                vertical = rtl,
                publisher = dc("publisher"),
                date = dc("date").substringBefore('T'),
                description = dc("description").let { Html.decode(Html.stripTags(it)).trim() },
                identifier = asin,
            )

            // TOC titles: prefer the EPUB3 nav document, fall back to NCX.
            val titles = HashMap<String, String>()
            navHref?.let { nav -> zip.text(resolve(opfDir, nav))?.let {
                titles.putAll(navTitles(it, resolve(opfDir, nav).substringBeforeLast('/', "")))
            } }
            if (titles.isEmpty()) ncxHref?.let { ncx -> zip.text(resolve(opfDir, ncx))?.let {
                titles.putAll(ncxTitles(it, resolve(opfDir, ncx).substringBeforeLast('/', "")))
            } }

            return EpubBook(zip, opfDir, meta, spine, titles)
        }

        /** The cover image's raw bytes, or null if none can be found. */
        fun cover(file: File): ByteArray? = ZipFile(file).use { zip ->
            val container = zip.text("META-INF/container.xml") ?: return null
            val opfPath = Regex("full-path=\"([^\"]+)\"").find(container)?.groupValues?.get(1)
                ?: return null
            val opfDir = opfPath.substringBeforeLast('/', "")
            val opf = zip.text(opfPath) ?: return null
            val items = Regex("<item\\b[^>]*>").findAll(opf).map { it.value }.toList()
            fun hrefOf(match: (String) -> Boolean): String? =
                items.firstOrNull(match)?.attr("href")

            // Three lookups, in order of confidence:
            //   1) <meta name="cover" content="<id>"/> + manifest with that
            //      id + an image media-type (the conventional EPUB2 form).
            //   2) <item properties="cover-image"> (the EPUB3 form).
            //   3) Heuristic: item with id or href containing "cover" and an
            //      image media-type.
            val metaCoverId = Regex("""<meta\b[^>]*name="cover"[^>]*content="([^"]+)"""").find(opf)
                ?.groupValues?.get(1)
                ?: Regex("""<meta\b[^>]*content="([^"]+)"[^>]*name="cover"""").find(opf)
                    ?.groupValues?.get(1)
            var coverHref = metaCoverId?.let { id ->
                hrefOf { it.attr("id") == id && (it.attr("media-type") ?: "").startsWith("image/") }
            } ?: hrefOf { it.attr("properties")?.split(' ')?.contains("cover-image") == true }
            ?: hrefOf {
                (it.attr("media-type") ?: "").startsWith("image/") &&
                    ((it.attr("id") ?: "").contains("cover", ignoreCase = true) ||
                     (it.attr("href") ?: "").contains("cover", ignoreCase = true))
            }
            val href = coverHref ?: return null
            val zipHref = resolve(opfDir, href)
            val entry = zip.getEntry(zipHref) ?: zip.getEntry(href) ?: return null
            zip.getInputStream(entry).use { it.readBytes() }
        }

        // Resolve `href` against `dir`, collapsing "." and "..".
        fun resolve(dir: String, href: String): String {
            val clean = href.substringBefore('#').substringBefore('?')
            val parts = ArrayList<String>()
            if (dir.isNotEmpty()) parts.addAll(dir.split('/'))
            for (p in clean.split('/')) when (p) {
                "", "." -> {}
                ".." -> if (parts.isNotEmpty()) parts.removeAt(parts.size - 1)
                else -> parts.add(p)
            }
            return parts.joinToString("/")
        }

        private fun ncxTitles(ncx: String, dir: String) = buildMap {
            Regex("<navPoint\\b.*?</navPoint>", RegexOption.DOT_MATCHES_ALL)
                .findAll(ncx).forEach { np ->
                    val title = Regex("<text>([^<]*)</text>").find(np.value)?.groupValues?.get(1) ?: return@forEach
                    val src = Regex("<content\\b[^>]*src=\"([^\"]+)\"").find(np.value)?.groupValues?.get(1) ?: return@forEach
                    putIfAbsent(resolve(dir, src), Html.decode(title).trim())
                }
        }

        private fun navTitles(nav: String, dir: String) = buildMap {
            Regex("<nav\\b[^>]*epub:type=\"toc\"[^>]*>.*?</nav>", RegexOption.DOT_MATCHES_ALL)
                .find(nav)?.value?.let { toc ->
                Regex("<a\\b[^>]*href=\"([^\"]+)\"[^>]*>(.*?)</a>", RegexOption.DOT_MATCHES_ALL)
                    .findAll(toc).forEach { m ->
                        putIfAbsent(resolve(dir, m.groupValues[1]), Html.decode(Html.stripTags(m.groupValues[2])).trim())
                    }
            }
        }

        // Attribute value in double quotes, else in single quotes.
        private fun String.attr(name: String) =
            Regex("$name=\"([^\"]*)\"").find(this)?.groupValues?.get(1)
                ?: Regex("$name='([^']*)'").find(this)?.groupValues?.get(1)

        private fun ZipFile.text(path: String): String? =
            (getEntry(path) ?: getEntry(path.trimStart('/')))?.let { getInputStream(it).use { s -> s.readBytes().toString(Charsets.UTF_8) } }
    }
}
