package com.jalnonia

import com.jalnonia.jp.builder.DictSources

/**
 * What the app is built from and what it downloads, for the credits screen. Section titles are
 * unique (they are part of the rows' focus ids).
 */
object Credits {
    class Entry(val name: String, val licence: String, val what: String, val url: String)
    class Section(val title: String, val entries: List<Entry>, val note: String)

    val sections: List<Section> = listOf(
        Section("Libraries", listOf(
            Entry("AndroidX Media3 (ExoPlayer)", "Apache 2.0", "Video playback", "https://github.com/androidx/media"),
            Entry("AndroidX Core", "Apache 2.0", "File sharing, permissions", "https://developer.android.com/jetpack/androidx/releases/core"),
            Entry("OkHttp", "Apache 2.0", "HTTP client", "https://square.github.io/okhttp/"),
            Entry("jcifs-ng", "LGPL 2.1", "SMB network shares", "https://github.com/AgNO3/jcifs-ng"),
            Entry("Kuromoji", "Apache 2.0", "Japanese word splitting", "https://github.com/atilika/kuromoji"),
            Entry("IPADIC", "IPADIC licence", "Dictionary inside Kuromoji", "https://github.com/atilika/kuromoji"),
            Entry("Guava", "Apache 2.0", "Core utilities", "https://github.com/google/guava"),
            Entry("AnkiDroid API", "LGPL 3.0", "Adding cards to AnkiDroid", "https://github.com/ankidroid/Anki-Android"),
        ), ""),
        Section("Fonts", listOf(
            Entry("Klee One", "SIL OFL 1.1", "Reader and card font", "https://github.com/fontworks-fonts/Klee"),
        ), "Other text is drawn with the fonts of your device."),
        // One row per credit line of the dictionary download chain (the jiten.moe lists share one).
        Section("Dictionary data", DictSources.all.distinctBy { it.credit }.map { s ->
            val licence = s.credit.substringAfterLast(", ", "").takeIf { it.startsWith("CC") } ?: ""
            Entry(if (licence.isEmpty()) s.credit else s.credit.removeSuffix(", $licence"), licence,
                s.file, s.url)
        }, "Downloaded to this device when the dictionaries are installed; not part of the app."),
    )
}
