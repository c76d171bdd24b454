/*
 * Robolectric tests of the Dictionaries screen, signed in to a StandInServer. One test downloads a
 * series pack through DictPacks while the server holds its reply, then installs it and deletes it.
 * The other toggles the reading engine and queues the core install as a JobScheduler job, which
 * fails on a checksum mismatch. open() signs in and navigates to the screen, and shows waits for a
 * line before asserting it. After each test the server stops and the globals DictSources.mirror
 * and DictPacks.server are cleared, so they do not leak into the next test.
 */
package com.jalnonia.v2

import android.app.job.JobScheduler
import com.jalnonia.DictInstall
import com.jalnonia.DictPacks
import com.jalnonia.ReadingLayer
import com.jalnonia.jp.builder.DictSources
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.Reply
import standin.Sample
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
// wide enough for the longest status beside its label
@Config(qualifiers = "w640dp-h960dp-port-xhdpi")
class DictionariesTest {
    private val srv = StandInServer(Sample.write(Files.createTempDirectory("standin").toFile())).start()

    @After fun stop() { srv.stop(); DictSources.mirror = null; DictPacks.server = null }

    private fun open(): Driver {
        val d = Driver()
        d.run(200)
        d.app.connectServer(srv.url, Sample.USER, Sample.PASSWORD)
        d.app.navigate(App.Nav.Dictionaries)
        d.run(200)
        return d
    }

    /**
     * The result of until is ignored; the assertion after it prints the whole frame when the line
     * never appears.
     */
    private fun Driver.shows(text: String) { until { lines().any { it.contains(text) } }; assertTrue(lines().joinToString("\n"), lines().any { it.contains(text) }) }

    @Test
    fun seriesPackDownloadsWithProgressIsReadyAndIsDeleted() {
        // the server holds the pack back until the screen has shown it downloading
        val gate = CountDownLatch(1)
        // Replaces the pack route: each request waits on the latch for up to 20 s, then serves the
        // file named by the captured pack id.
        srv.route("GET", "/api/dict/packs/([^/]+)") { c -> gate.await(20, TimeUnit.SECONDS); Reply.file(File(srv.dataDir, "dict/${c.groups[0]}")) }
        val d = open()
        assertTrue(d.until { "pack_dict-hoshi" in d.focusables() })
        assertTrue(d.lines().any { it.contains("Reading engine") })
        d.pressId("pack_dict-hoshi")
        // The state changes at once on press, at 0 progress, because the server has not answered
        // yet.
        assertEquals(DictPacks.State.Downloading(0), DictPacks.state("dict-hoshi"))
        d.shows("0%")
        // A cancel control is offered while a download runs.
        assertTrue("cancel_all" in d.focusables())
        // Releases the held reply, so the download can finish.
        gate.countDown()
        assertTrue(d.until { DictPacks.state("dict-hoshi") == DictPacks.State.Ready })
        d.shows("installed")
        // the engine reads the series' words from the pack
        assertEquals(3, ReadingLayer.seriesDictTerms("hoshi"))

        // A second press on a ready pack deletes it, leaving no file and no series terms.
        d.pressId("pack_dict-hoshi")
        assertEquals(DictPacks.State.Missing, DictPacks.state("dict-hoshi"))
        assertEquals(null, DictPacks.file("dict-hoshi"))
        assertEquals(0, ReadingLayer.seriesDictTerms("hoshi"))
    }

    @Test
    fun coreDictionaryJobIsScheduledAndRefusesASourceWhoseChecksumDoesNotMatch() {
        // Source downloads now come from the server's dict-sources path.
        DictSources.mirror = "${srv.url}/dict-sources"
        val d = open()
        // The first press turns the engine off and the second turns it back on.
        d.pressId("engine")
        assertFalse(ReadingLayer.enabled)
        d.shows("Off: subtitles and books show as plain text")
        d.pressId("engine")
        assertTrue(ReadingLayer.enabled)

        d.pressId("core")
        assertEquals(DictInstall.State.Queued, DictInstall.state)
        // The install is pending in JobScheduler rather than running at once.
        assertNotNull(d.activity.getSystemService(JobScheduler::class.java)!!.getPendingJob(53703))
        d.shows("waiting to start")

        // what the system does once a network is there: it runs the job
        d.runJobs()
        // The failure is reached on a worker, so the wait allows up to 20 s.
        assertTrue(d.until(20_000) { DictInstall.state is DictInstall.State.Failed })
        assertEquals("jmdict-eng.json.zip: download does not match its checksum", (DictInstall.state as DictInstall.State.Failed).reason)
        d.shows("download does not match its checksum · retry")
        // Neither the zip nor its .part file is kept after the mismatch.
        assertFalse(File(d.activity.filesDir, "dict-sources/jmdict-eng.json.zip").exists())
        assertFalse(File(d.activity.filesDir, "dict-sources/jmdict-eng.json.zip.part").exists())
        assertFalse(DictInstall.installed())
    }
}
