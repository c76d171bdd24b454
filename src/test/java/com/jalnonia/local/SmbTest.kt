/*
 * End-to-end tests of adding network shares. Each test gets its own Samba, and stop closes the
 * app's SMB sources before the server goes down. The first test finds the server through the
 * loopback sweep and signs into the private share to add a films folder. It then adds a
 * guest-share folder by typed address, checks Home and reads bytes back through SmbDataSource. The
 * second test deletes its folder between the count and the add, so the scan fails and the wizard
 * stays on the kind step.
 */
package com.jalnonia.local

import androidx.media3.datasource.DataSpec
import com.jalnonia.v2.Driver
import com.jalnonia.v2.Screen
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Network shares through Add content, against Debian's samba on 127.0.0.1 ([Samba]). Discovery
 * sees the LAN through [LoopbackLan]: its sweep runs over 127.0.0.0/24 and no broadcast leaves.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h800dp-port-xhdpi", instrumentedPackages = ["com.jalnonia.local"],
    shadows = [LoopbackLan.Sweep::class, LoopbackLan.NoBroadcast::class])
class SmbTest {
    /**
     * Built in the field initializer, so each test method starts its own server.
     */
    private val samba = Samba()
    private lateinit var d: Driver

    /**
     * The app's share connections are closed before smbd stops.
     */
    @After fun stop() { SmbSources.closeAll(); samba.close() }

    private fun put(root: File, path: String, text: String = "x") =
        File(root, path).apply { parentFile!!.mkdirs(); writeText(text) }

    @Test
    fun sharesFoundOrTypedAreListedSignedIntoBrowsedAddedAndRead() {
        // Files are written before the Driver starts, so the first listing already holds them.
        put(samba.private, "Films/Film.2001.mkv", "hello from the share")
        put(samba.media, "Anime/Frieren/Frieren - 01.mkv")
        put(samba.media, "Anime/Frieren/Frieren - 02.mkv")
        d = Driver()
        d.press("add_content")
        d.press("where_share")
        // The sweep finds the server; the private share asks who is there.
        d.press("srv_127.0.0.1")
        d.sees("media")
        d.press("share_private")
        d.press("signin_b")
        // User and password are typed as one line, split by a space.
        d.type("nobody ${Samba.PASSWORD}")
        d.press("dir_Films")
        d.press("choose")
        d.sees("1 films · suggested")
        d.press("kind_MOVIES")
        d.sees("Films: 1 films")
        // A typed host/share/path opens that folder of the guest share.
        d.press("more")
        d.press("where_share")
        d.press("address")
        d.type("127.0.0.1/media/Anime")
        d.press("choose")
        d.sees("1 series · 2 episodes · suggested")
        d.press("kind_SERIES")
        d.sees("Anime: 1 series · 2 episodes")
        d.press("home")
        assertEquals(Screen.HOME, d.app.screen)
        val shelves = d.shelves()
        assertTrue(shelves, "Film" in shelves && "Frieren" in shelves)
        // The player's data source reads the film's bytes from the share.
        val film = Library.season(Library.feeds().single { it.source.label == "Films" }.items.single().id, 1).episodes.single()
        // The film's hash keys its video. The Uri carries no port, which is why Samba listens on
        // 445.
        val uri = LocalMedia.videoUri(film.hash)!!
        assertEquals("smb://127.0.0.1/private/Films/Film.2001.mkv", uri.toString())
        val src = SmbDataSource()
        // The file holds 20 bytes; opened at position 5, open returns the 15 that remain.
        assertEquals(15L, src.open(DataSpec.Builder().setUri(uri).setPosition(5).build()))
        val buf = ByteArray(32)
        // One read of up to 32 bytes returns n = 15, the rest of the file.
        val n = src.read(buf, 0, buf.size)
        src.close()
        assertEquals(" from the share", String(buf, 0, n))
    }

    @Test
    fun aScanThatFailsIsShownOnTheKindStepNotReportedAdded() {
        put(samba.media, "Old/Show/Show - 01.mkv")
        d = Driver()
        d.press("add_content")
        d.press("where_share")
        d.press("address")
        d.type("127.0.0.1/media/Old")
        d.press("choose")
        d.sees("1 series · 1 episodes")
        // Removed after the count, so the scan that kind_SERIES starts finds the folder gone.
        File(samba.media, "Old").deleteRecursively()
        d.press("kind_SERIES")
        assertTrue(d.until { LibraryScanner.state is LibraryScanner.State.Failed })
        // Back on the kind step with the reason, no "added".
        d.sees((LibraryScanner.state as LibraryScanner.State.Failed).reason.take(12))
        // The report is used as the failure message; the kind buttons are still there and home is
        // not.
        assertTrue(d.report(), "kind_SERIES" in d.focusables())
        assertFalse(d.report(), "home" in d.focusables())
    }
}
