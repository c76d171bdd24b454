/*
 * Unit tests of how the local library reads names. NameParser turns episode file names, series and
 * season folders, and subtitle names into values. SeriesScanner and MovieScanner group entries
 * into series or films and attach subtitles to them. parseEpisode takes an optional season from
 * the enclosing folder; null means no episode number was found.
 */
package com.jalnonia.local

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NameParserTest {
    /**
     * hint is the season taken from the folder, null when there is none.
     */
    private fun ep(name: String, hint: Int? = null) = NameParser.parseEpisode(name, hint)

    @Test
    fun episodeNamesGiveSeasonNumberEndAndTitle() {
        // Release tags after the title (resolution, source, codec, group) are dropped from it.
        assertEquals(NameParser.Episode(1, 2, "Cats in the Bag"),
            ep("Breaking.Bad.S01E02.Cats.in.the.Bag.720p.BluRay.x264-DEMAND.mkv"))
        // Both "-E02" and "-02" after S01E01 end a range, and its last number becomes episodeEnd.
        assertEquals(2, ep("Show S01E01-E02 Pilot Part 1.mkv")?.episodeEnd)
        assertEquals(2, ep("Show.S01E01-02.mkv")?.episodeEnd)
        assertEquals(NameParser.Episode(1, 5, "Title Here"), ep("Show 1x05 Title Here.mkv"))
        // The season folder wins over the number in an "NxNN" name.
        assertEquals(3, ep("Show 1x05.mkv", 3)?.season)
        // A dated name gives season = year and episode = month*100 + day: 05.14 gives 514, and the
        // date is kept in airDate.
        assertEquals(NameParser.Episode(2023, 514, "Guest Name", airDate = "2023-05-14"),
            ep("The.Daily.Show.2023.05.14.Guest.Name.720p.mkv"))
        assertEquals(3, ep("ゆるキャン△ 第3話.mkv")?.episode)
        // The bracketed group, resolution and hash are skipped; the number after " - " is the
        // episode.
        assertEquals(5, ep("[SubsPlease] Frieren - 05 (1080p) [A1B2C3D4].mkv")?.episode)
        // The v2 suffix does not change the number 12.
        assertEquals(12, ep("[Group] Show - 12v2 [720p].mkv")?.episode)
        assertEquals(7, ep("Show Ep 7.mkv")?.episode)
        // Language and flag words after the number do not hide it.
        assertEquals(5, ep("Show 05 ja forced.srt")?.episode)
        assertEquals(5, ep("Show05.mkv")?.episode)
        // A bare number as the whole name is an episode.
        assertEquals(1, ep("01.mkv")?.episode)
        assertEquals(10, ep("E10.en.srt")?.episode)
        // A year is no episode number, and a name without a number gives nothing.
        assertNull(ep("Show - 2019.mkv"))
        // With no number at all, the result is null.
        assertNull(ep("a.mkv"))
    }

    @Test
    fun foldersGiveTitleYearIdsAndSeason() {
        // The [tvdbid-N] tag goes into ids under "tvdb", and the (year) is split off the title.
        assertEquals(NameParser.SeriesName("Breaking Bad", 2008, mapOf("tvdb" to "81189")),
            NameParser.seriesFromFolder("Breaking Bad (2008) [tvdbid-81189]"))
        assertEquals(1, NameParser.seasonFromFolder("Season 1"))
        // Specials maps to season 0.
        assertEquals(0, NameParser.seasonFromFolder("Specials"))
        // Folders such as @eaDir and #recycle count as junk, a season folder does not.
        assertTrue(NameParser.isJunkFolder("@eaDir"))
        assertTrue(NameParser.isJunkFolder("#recycle"))
        assertFalse(NameParser.isJunkFolder("Season 1"))
    }

    @Test
    fun subtitleNamesGiveLanguageAndFlavours() {
        // The second argument is the video's base name. What follows it gives language jpn → ja
        // and the flavour furigana.
        assertEquals(NameParser.SubtitleTags("ja", setOf("furigana")),
            NameParser.subtitleTags("Show.S01E02.jpn.furigana.ass", "Show.S01E02"))
        // With no base name given, the language eng → en and the flavour sdh are still found.
        assertEquals(NameParser.SubtitleTags("en", setOf("sdh")),
            NameParser.subtitleTags("Movie.2012.eng.sdh.srt", null))
    }

    @Test
    fun subtitlesGoToTheEpisodeOrFilmTheyAreNamedFor() {
        fun entries(vararg paths: String) = paths.map { SeriesScanner.Entry(it, false) }
        // The subtitle named for "Show E10" stays with E10, though "Show E1" begins its name too.
        val show = SeriesScanner.scan(entries("Show/Show E1.mkv", "Show/Show E10.mkv", "Show/Show E10.ja.srt")).single()
        // Show E1 is a prefix of Show E10.ja.srt too, yet only E10 gets the subtitle.
        assertEquals(listOf(emptyList(), listOf("Show/Show E10.ja.srt")), show.episodes.map { e -> e.subtitles.map { it.path } })
        // A film in parts takes the subtitle named for the film without its part number.
        val film = MovieScanner.scan(entries("Film cd1.mkv", "Film cd2.mkv", "Film.ja.srt")).single()
        // cd1 and cd2 join into one film with a single episode entry.
        assertEquals(listOf("Film.ja.srt"), film.episodes.single().subtitles.map { it.path })
    }

    @Test
    fun filmNamesGiveTitleAndYear() {
        // The dot after "Mr" is dropped, and the year is taken from round or square brackets
        // alike.
        assertEquals("Mr Nobody" to 2009, MovieScanner.fromFile("Mr. Nobody (2009)"))
        assertEquals("Dr Strangelove" to 1964, MovieScanner.fromFile("Dr. Strangelove [1964]"))
        // The last four-digit number is the year, so 2049 stays in the title.
        assertEquals("Blade Runner 2049" to 2017, MovieScanner.fromFile("Blade.Runner.2049.2017.1080p"))
        assertEquals("Some Movie Name" to null, MovieScanner.fromFile("Some.Movie.Name"))
    }
}
