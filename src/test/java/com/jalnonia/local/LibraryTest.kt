/*
 * Drives the app under Robolectric through a Driver to fill the local library from device folders,
 * then checks the result on screen and through Library. start writes a media tree under external
 * storage, grants read permissions and only then creates the Driver, so it must run before any
 * press. addFolder walks the folder picker, the kind step and the summary that follows
 * where_folder. The first test adds three folders and reads Home's shelves plus Library's seasons,
 * episodes and series. The second adds a source directly and works the Sources page: count,
 * rescan, change of kind and removal.
 */
package com.jalnonia.local

import android.Manifest
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import com.jalnonia.v2.Driver
import com.jalnonia.v2.Screen
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The local library filled and kept through the app: Add content on a device folder, Home, Sources. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h800dp-port-xhdpi")
class LibraryTest {
    private lateinit var d: Driver

    /**
     * Creates each file's parent folders and writes "x". Only the names and folder layout matter
     * for the counts asserted below.
     */
    private fun files(root: File, vararg paths: String) =
        paths.forEach { File(root, it).apply { parentFile!!.mkdirs(); writeText("x") } }

    /**
     * Media root on the emulated external storage. The ids vol_<path> and src_folder|<path> are
     * built from these paths.
     */
    private val media = File(Environment.getExternalStorageDirectory(), "Media")

    private fun start() {
        // One series with three episodes across two season folders, and two films. One film sits
        // in its own folder with a year; the other is a loose file whose name holds a number
        // before its year.
        files(media, "Shows/Breaking Bad (2008)/Season 1/Breaking.Bad.S01E01.Pilot.720p.mkv",
            "Shows/Breaking Bad (2008)/Season 1/Breaking.Bad.S01E02.Cats.in.the.Bag.mkv",
            "Shows/Breaking Bad (2008)/Season 2/Breaking.Bad.S02E01.Seven.Thirty-Seven.mkv",
            "Films/Mr. Nobody (2009)/Mr.Nobody.2009.1080p.BluRay.mkv", "Films/Blade.Runner.2049.2017.mkv")
        File(media, "Books").mkdirs()
        File(media, "Books/kokoro.txt").writeText("Kokoro\nNatsume Soseki\n\nI always called him Sensei.\n")
        // Permissions are granted before the Driver starts the app.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_EXTERNAL_STORAGE)
        d = Driver()
    }

    /** From WHERE: this device's folder Media/[folder], counted, then added as [kind]. */
    private fun addFolder(folder: String, counted: String, kind: String) {
        // One press per level of the picker: the volume, then each directory down to
        // Media/[folder].
        d.press("where_folder")
        d.press("vol_${Environment.getExternalStorageDirectory().path}")
        d.press("ddir_Media")
        d.press("ddir_$folder")
        // choose takes the folder that is open, Media/[folder].
        d.press("choose")
        // The count marks the kind it suggests.
        d.sees("$counted · suggested")
        d.press("kind_$kind")
        // Once the kind is picked, the summary line reads "<folder>: <count>".
        d.sees("$folder: $counted")
    }

    @Test
    fun aFolderAddedAsEachKindShowsOnHomeAsItsNamesSay() {
        start()
        d.press("add_content")
        addFolder("Shows", "1 series · 3 episodes", "SERIES")
        // The next addFolder begins with where_folder, so more must lead back to that step.
        d.press("more")
        addFolder("Films", "2 films", "MOVIES")
        d.press("more")
        // The count is printed with no singular form: "1 books".
        addFolder("Books", "1 books", "BOOKS")
        d.press("home")
        assertEquals(Screen.HOME, d.app.screen)
        // Each source is a shelf; a focused card shows its title.
        val shelves = d.shelves()
        // shelves() focuses each card in turn, so titles shown only on a focused card are found
        // too.
        for (t in listOf("Books", "Kokoro", "Series", "Breaking Bad", "Movies", "Blade Runner 2049", "Mr. Nobody"))
            assertTrue("$t not in $shelves", t in shelves)
        // The series' episodes with their seasons and numbers, as its page lists them.
        val show = Library.feeds().single { it.source.label == "Shows" }.items.single()
        // Seasons 1 and 2 come from the Season 1 and Season 2 folders.
        assertEquals(listOf(1, 2), Library.seasons(show.id))
        // Titles come from the dotted file names: dots become spaces, and the 720p tag after Pilot
        // is dropped.
        assertEquals(listOf(1 to "Pilot", 2 to "Cats in the Bag"),
            Library.season(show.id, 1).episodes.map { it.episode to it.titleEn })
        // The loose film gives year 2017, so the 2049 in its name stays part of the title; the
        // other film gives 2009.
        assertEquals(listOf(2017, 2009), Library.db().series(Library.feeds().single { it.source.label == "Films" }.source.id).map { it.year })
    }

    @Test
    fun sourcesCountRescanRekindAndRemoveAFolder() {
        start()
        val shows = File(media, "Shows")
        // Added through Library rather than the wizard, so the test polls until its feed exists
        // before opening Sources.
        Library.addSource(DeviceSource(shows, "Shows", LibraryDb.Kind.SERIES))
        assertTrue(d.until { Library.feeds().any { it.source.label == "Shows" } })
        d.press("settings")
        d.press("sources")
        // A folder source's id is "folder|" plus its absolute path; the same id is checked gone at
        // the end.
        d.press("src_folder|${shows.path}")
        d.sees("1 series · 3 episodes")
        // An episode written after the first scan is counted only once scan is pressed: 3 becomes
        // 4.
        files(shows, "Breaking Bad (2008)/Season 2/Breaking.Bad.S02E02.Grilled.mkv")
        d.press("scan")
        d.sees("1 series · 4 episodes")
        // Change kind: the same folder read again as films.
        d.press("edit")
        d.press("kind_MOVIES")
        // Read as films, every one of the four episode files counts as a film.
        d.sees("4 films")
        assertEquals(LibraryDb.Kind.MOVIES, Library.sources().single { it.label == "Shows" }.kind)
        d.press("finish")
        // Back on the source's page, which shows what it holds now.
        d.sees("Movies · "); d.sees("4 films")
        d.press("remove")
        d.press("confirm")
        d.sees("Removed")
        // Polled with until. Once the source is gone, feeds is checked without waiting.
        assertTrue(d.until { Library.sources().none { it.id == "folder|${shows.path}" } })
        assertTrue(Library.feeds().none { it.source.id == "folder|${shows.path}" })
    }
}
