/*
 * Runs the app interactively as a single Robolectric test: a StandInServer on loopback,
 * MainActivity through a Driver, then the steps given in the system property steps. A report is
 * printed after each step, and the whole log is written to target/start.txt at the end. Before the
 * first frame, the app's crash, AI-report, dictionary-source and Wikipedia addresses are pointed
 * at the server, and AnkiDroidStandIn is registered as AnkiDroid's provider. Sample videos and a
 * book are also copied into external storage, with media data registered for each video so that
 * extraction and frame grabs succeed.
 */
package com.jalnonia.v2

import android.graphics.Bitmap
import android.media.MediaFormat
import com.ichi2.anki.api.AnkiDroidStandIn
import com.jalnonia.Config
import com.jalnonia.DictInstall
import com.jalnonia.DictPacks
import com.jalnonia.Offline
import com.jalnonia.ReadingLayer
import com.jalnonia.jp.builder.DictBuilder
import com.jalnonia.jp.builder.KanjiReadingsBuilder
import com.jalnonia.jp.builder.KanjidicBuilder
import com.jalnonia.local.LoopbackLan
import com.jalnonia.local.Samba
import java.io.File
import java.nio.file.Files
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config as RoboConfig
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import standin.DictSourceFiles
import standin.Sample
import standin.StandInServer
import standin.library
import standin.mediaSeconds

/**
 * The start runner (README "Try it"): starts the server stand-in on loopback, then MainActivity under
 * Robolectric, and plays -Dsteps: comma-separated steps, each one or more of
 *   KEY (as KeyEvent names it without KEYCODE_: DPAD_DOWN, ENTER, BACK, MENU, MEDIA_PLAY_PAUSE...),
 *   tap X Y (or tap ID: the centre of that focusable), drag X0 Y0 X1 Y1 (a finger drag, then
 *   release), choose N [N...], wait MS, type TEXT (the
 *   rest of the step; several fields take its words in order), jobs (runs the jobs the app
 *   scheduled, as the system does once a network is there), grant (gives the app AnkiDroid's
 *   permission and the one the app asks for, as the user does when asked), dict (builds the core
 *   dictionary from the stand-in's small sources), share (starts Debian's samba on 127.0.0.1 with
 *   Media/Shows in its guest share `media` and its user share `private`), restart (the app closed
 *   and started again on the same device data, the stand-ins still running). {server} is the
 *   stand-in's address. The device's storage holds Media/ (Shows, Films, Books) to add as a folder.
 * Share discovery sees the LAN through [LoopbackLan], as SmbTest does: nothing leaves loopback.
 * The videos it offers (Media/ and the stand-in's episodes) come with what the device's media
 * framework would read from them, so a mined card gets its clip and screenshot.
 * After each step it prints the screen on top, the text drawn, an open dialog or the sign-in form,
 * AnkiDroid's notes and media, and the focusables
 * ([focused]); the same goes to target/start.txt.
 */
@RunWith(RobolectricTestRunner::class)
@RoboConfig(qualifiers = "w480dp-h800dp-port-xhdpi", instrumentedPackages = ["com.jalnonia.local"],
    shadows = [LoopbackLan.Sweep::class, LoopbackLan.NoBroadcast::class])
class Start {
    private val out = StringBuilder()
    /**
     * Each line goes both to stdout and to out, which the finally block writes to
     * target/start.txt.
     */
    private fun say(s: String) { println(s); out.append(s).append('\n') }

    @Test
    fun run() {
        val data = Sample.write(Files.createTempDirectory("standin").toFile())
        val srv = StandInServer(data).start()
        // These are set before the first Driver, so the app's reports, dictionary downloads and
        // book lookups go to the server from the start.
        Config.crashReportsUrl = "${srv.url}/api/crash-reports"
        Config.aiReportsUrl = "${srv.url}/api/ai-reports"
        com.jalnonia.jp.builder.DictSources.mirror = "${srv.url}/dict-sources"
        com.jalnonia.local.BookInfo.wikipediaUrl = srv.url
        // AnkiDroid's stand-in: "installed", its permission given by the step "grant".
        val anki = org.robolectric.Robolectric.setupContentProvider(AnkiDroidStandIn::class.java, AnkiDroidStandIn.AUTHORITY)
        // The device's storage: Media/ with videos named as a series' episodes, films and a book.
        val media = File(android.os.Environment.getExternalStorageDirectory(), "Media")
        // Paths follow the Show (Year)/Season N/Name.SxxEyy.Title and Film (Year) naming; every
        // copy is the same sample.mp4, offered under its own device path.
        for (v in listOf("Shows/Wind Road (2022)/Season 1/Wind.Road.S01E01.Departure.mp4",
                "Shows/Wind Road (2022)/Season 1/Wind.Road.S01E02.The.Pass.mp4",
                "Shows/Wind Road (2022)/Season 2/Wind.Road.S02E01.Harbour.mp4",
                "Films/Quiet Harbour (2019)/Quiet.Harbour.2019.1080p.mp4", "Films/Paper.Lanterns.2021.mp4"))
            File("stubs/server/media/sample.mp4").copyTo(File(media, v)).let { offer(it.path, it) }
        File("src/main/assets/books/ame_no_hi_no_toshokan.txt").copyTo(File(media, "Books/ame_no_hi_no_toshokan.txt"))
        say("server stand-in: ${srv.url}   (user ${Sample.USER}, password ${Sample.PASSWORD})")
        say("device folder: ${media.path}")
        // Made on the first share step only; closed in finally.
        var samba: Samba? = null
        try {
            // A var because restart replaces it; the media provider below reads d at each call, so
            // it always uses the current Driver's token.
            var d = Driver()
            // MediaPlayer is Robolectric's shadow: it plays an address it is given (news audio) for
            // the length of what the stand-in serves there.
            ShadowMediaPlayer.setMediaInfoProvider { ds ->
                val url = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(ds) as String
                val f = File.createTempFile("media", ".bin")
                // Fetched with the current session's bearer token (empty when there is no api); an
                // unsuccessful answer gives null, leaving the player no media info for that
                // address.
                OkHttpClient().newCall(Request.Builder().url(url).header("Authorization", "Bearer ${d.app.api?.token ?: ""}").build())
                    .execute().use { if (!it.isSuccessful) return@setMediaInfoProvider null; f.writeBytes(it.body!!.bytes()) }
                // Duration in milliseconds from the downloaded file's length in seconds: 12 s
                // gives 12000, with no initial delay.
                ShadowMediaPlayer.MediaInfo((mediaSeconds(f) * 1000).toInt(), 0)
            }
            d.run(300)
            say("== start\n" + d.report() + anki(anki))
            // {server} is replaced first, so steps can type the server's address; an unset
            // property runs no steps and leaves only the start report.
            val steps = (System.getProperty("steps") ?: "").replace("{server}", srv.url)
            // Steps are split on commas; blank ones are skipped.
            for (step in steps.split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
                // Tokens are read left to right, so "DPAD_DOWN ENTER" is two keys; each command
                // moves i past its own arguments.
                val t = step.split(Regex("\\s+"))
                var i = 0
                while (i < t.size) {
                    // type and choose consume the rest of the step, so nothing after them in the
                    // same step is read as a command.
                    when (t[i]) {
                        "type" -> { d.type(t.drop(i + 1).joinToString(" ")); i = t.size }
                        "tap" -> {
                            // "tap 120 340" taps coordinates; "tap read", whose first argument is
                            // not a number, taps the centre of the focusable read and takes only
                            // one argument.
                            val x = t[i + 1].toFloatOrNull()
                            if (x == null) { val (cx, cy) = d.centre(t[i + 1]); d.tap(cx, cy); i += 2 }
                            else { d.tap(x, t[i + 2].toFloat()); i += 3 }
                        }
                        "drag" -> { val p = t.subList(i + 1, i + 5).map { it.toFloat() }; d.drag(p[0], p[1], p[2], p[3]); i += 5 }
                        "wait" -> { d.run(t[i + 1].toLong()); i += 2 }
                        "jobs" -> { d.runJobs(); i++ }
                        "restart" -> { d.close(); d = Driver(); i++ }
                        "dict" -> { dict(d.activity); i++ }
                        "share" -> { if (samba == null) samba = share(media); i++ }
                        "grant" -> { val req = org.robolectric.Shadows.shadowOf(d.activity).lastRequestedPermission
                            // AnkiDroid's permission is always granted, plus whatever the activity
                            // last requested, if anything. The result array is all zeros, which is
                            // PackageManager.PERMISSION_GRANTED for every entry.
                            org.robolectric.Shadows.shadowOf(d.activity.application).grantPermissions(
                                com.ichi2.anki.api.AddContentApi.PERMISSION, *(req?.requestedPermissions ?: emptyArray()))
                            // The system's prompt the app waits on is answered "Allow".
                            req?.let { d.activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size)) }
                            i++ }
                        "choose" -> { val ns = t.drop(i + 1).map { it.toInt() }; d.choose(ns); i = t.size }
                        else -> { d.key(t[i]); i++ }
                    }
                }
                // After each step the app runs 200, and the server's episodes are offered before
                // the report. A download made during the step therefore gets its media data before
                // it is played.
                d.run(200)
                offerServer(srv)
                say("== $step\n" + d.report() + anki(anki))
            }
        } finally {
            // Runs even when a step throws, so the log is still written.
            samba?.close()
            srv.stop()
            File("target").mkdirs()
            File("target/start.txt").writeText(out.toString())
        }
    }

    /**
     * Keys already registered; offerServer runs after every step, and this set keeps each key from
     * being added to the shadows twice.
     */
    private val offered = HashSet<String>()

    /** The host's part for a video the app opens as [key] (a file path, or a stream address): what
     *  the device's media framework reads from [file], an audio track and a frame at each
     *  millisecond (for card clips and screenshots), as PlayerTest registers them. */
    private fun offer(key: String, file: File) {
        if (!offered.add(key)) return
        // One AAC track at 8000 Hz, mono, with 400 bytes of sample data.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(key),
            MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 8000, 1), ByteArray(400) { it.toByte() })
        val frame = Bitmap.createBitmap(96, 54, Bitmap.Config.ARGB_8888).apply { eraseColor(0xff3a6ea5.toInt()) }
        // A solid 96×54 frame is registered at every millisecond, with times in microseconds (ms ×
        // 1000); a 2 s file gets 2001 frames, from 0 to 2000000.
        for (ms in 0..(mediaSeconds(file) * 1000).toLong()) ShadowMediaMetadataRetriever.addFrame(key, ms * 1000, frame)
    }

    /** The stand-in's episodes as the player hands them over: the stream address, or the download. */
    private fun offerServer(srv: StandInServer) {
        // Nothing to offer until a server address is set.
        if (Config.serverUrl.isEmpty()) return
        for (m in srv.library()) for (e in m.episodes) {
            offer("${Config.serverUrl}/api/play/${e.hash}", e.file)
            // The download path is offered only once Offline.videoFile gives one for the episode's
            // hash.
            Offline.videoFile(e.hash)?.let { offer(it.path, e.file) }
        }
    }

    /** What AnkiDroid's stand-in holds: each note's deck, note type and fields, and each media file. */
    private fun anki(a: AnkiDroidStandIn): String = synchronized(a) {
        buildString {
            for ((id, n) in a.notes) {
                // When the note's type is not in models, its name prints as null and fields are
                // labelled by their index.
                val model = a.models[n.mid]
                // The deck of the note's first card, or null when the note has no card.
                append("anki note: ").append(a.cards.firstOrNull { it.noteId == id }?.let { a.decks[it.did] })
                    .append(" · ").append(model?.name).append('\n')
                n.fields.forEachIndexed { i, f -> append("  ").append(model?.fields?.getOrNull(i) ?: "$i").append(" = ").append(f).append('\n') }
            }
            // Media are listed by name and size only.
            for ((name, bytes) in a.media) append("anki media: ").append(name).append(" · ").append(bytes.size).append(" bytes\n")
        }
    }

    /** Debian's samba on 127.0.0.1 ([Samba]), with copies of the device's Media/Shows in both shares. */
    private fun share(media: File): Samba = Samba().also { s ->
        for (root in listOf(s.media, s.private)) File(media, "Shows").copyRecursively(File(root, "Shows"))
        // The password printed is Samba.PASSWORD, for the user share.
        say("network share: 127.0.0.1, shares media (guests) and private (user nobody, password ${Samba.PASSWORD})")
    }

    /** The core dictionary where the install job leaves it, built by jp/builder from the stand-in's
     *  small sources (the job itself refuses them by their pinned checksums). */
    private fun dict(ctx: android.content.Context) {
        // The same build as ReaderTest's, except that the readings come from KanjiReadingsBuilder.
        val src = DictSourceFiles.write(File(ctx.cacheDir, "dict-src"))
        val packs = DictInstall.packsDir()
        // The builder's two-argument callback is given an empty body.
        DictBuilder(src) { _, _ -> }.build(File(packs, DictInstall.DICT))
        KanjidicBuilder.build(src, File(packs, DictInstall.KANJI))
        File(packs, DictInstall.READINGS).writeText(KanjiReadingsBuilder.build())
        // The set number and build time are written to dict_install before DictPacks refreshes its
        // states and ReadingLayer is told the dictionaries changed.
        ctx.getSharedPreferences("dict_install", 0).edit().putInt("set", DictInstall.SET)
            .putLong("built_at", System.currentTimeMillis()).apply()
        DictPacks.refreshStates()
        ReadingLayer.dictionariesChanged()
    }
}
