/*
 * Robolectric tests of sending notes to AnkiDroid through AddContentApi. `ankiDroid` registers a
 * provider under AnkiDroidStandIn.AUTHORITY that records the decks, models, notes, cards and media
 * the app adds. The wizard test walks permission, deck, note type, one field step per
 * AnkiPlacement slot and a test card, then checks what was saved in player_prefs. The mining test
 * opens a word card from a StandInServer and mines it twice. forgetFileProviderRoots clears
 * FileProvider's static root cache by reflection before each test, so roots are read again for
 * that test's cache dir.
 */
package com.jalnonia.v2

import android.content.Context
import androidx.core.content.FileProvider
import com.ichi2.anki.api.AddContentApi
import com.ichi2.anki.api.AnkiDroidStandIn
import com.jalnonia.AnkiHelper
import com.jalnonia.AnkiPlacement
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.Sample
import standin.StandInServer

/** Anki: the setup wizard against the AnkiDroid stand-in, and mining from a word card. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h800dp-port-xhdpi")
class AnkiTest {
    /**
     * A field, so each test gets a new provider with its own decks, models and notes.
     */
    private val ankiDroid: AnkiDroidStandIn =
        Robolectric.setupContentProvider(AnkiDroidStandIn::class.java, AnkiDroidStandIn.AUTHORITY)

    /** FileProvider keeps its roots per authority for the whole process; each test has its own cache dir. */
    @Before
    fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /**
     * Grants the permission AddContentApi requires.
     */
    private fun grant() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AddContentApi.PERMISSION)

    @Test
    fun wizardAsksForThePermissionThenMapsFieldsMakesATestCardAndSaves() {
        val d = Driver()
        d.run(200)
        d.app.navigate(App.Nav.AnkiSetup)
        // flatText drops spaces, hence "permissionneeded" and, later, the questions compared with
        // their spaces removed.
        assertTrue(d.flatText(), d.until { d.flatText().contains("permissionneeded") })
        // The wizard asks the activity for the permission itself.
        assertTrue(d.until { shadowOf(d.activity).lastRequestedPermission?.requestedPermissions?.contains(AddContentApi.PERMISSION) == true })

        grant()
        // The test makes the Mining model with seven fields; the checks on `f` below index into
        // this order.
        val mining = AddContentApi(d.activity).addNewCustomModel("Mining",
            arrayOf("Expression", "Reading", "Meaning", "Sentence", "Picture", "Audio", "Notes"),
            arrayOf("Card 1"), arrayOf("{{Expression}}"), arrayOf("{{Meaning}}"), null, null, null)!!
        ankiDroid.addDeck("Japanese")
        // retry reloads the lists now that the permission is held.
        d.pressId("retry")
        assertTrue(d.flatText(), d.until { d.flatText().contains("Japanese") && d.flatText().contains("Default") })
        // deck, then note type: the stand-in's own lists
        val decks = listOf("Default", "Japanese")
        // Default comes before the deck added here, so Japanese is opt_1.
        d.pressId("opt_${decks.indexOf("Japanese")}")
        d.pressId("wiz_next")
        assertTrue(d.flatText(), d.until { d.flatText().contains("Basic") && d.flatText().contains("Mining") })
        // Note-type options are numbered from 1, so Mining, second after Basic, is opt_2.
        d.pressId("opt_${1 + listOf("Basic", "Mining").indexOf("Mining")}")
        // AnkiDroid's permission taken back before the fields are read: an error to retry from
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(AddContentApi.PERMISSION)
        d.pressId("wiz_next")
        assertTrue(d.flatText(), d.until { d.flatText().contains("Couldn'treachAnkiDroid") })
        grant()
        d.pressId("retry")
        // one step per slot; fields are guessed from their names, "source" goes to Notes by hand
        for (slot in AnkiPlacement.SLOTS) {
            // Field options are also numbered from 1: opt_7 is Notes, the seventh field, and it
            // must be showing before the step is answered.
            assertTrue(d.flatText(), d.until { d.flatText().contains(slot.question.replace(" ", "")) && "opt_7" in d.focusables() })
            if (slot.key == "source") d.pressId("opt_7")
            d.pressId("wiz_next")
        }
        assertTrue(d.flatText(), d.until { d.flatText().contains("Createtestcard") })
        d.pressId("test")
        // Up to 10 s for the test note to be added.
        assertTrue(d.flatText(), d.until(10000) { d.flatText().contains("addedtoJapanese") })

        val note = ankiDroid.notes.values.single()
        assertEquals(mining, note.mid)
        val f = note.fields
        // Word, reading in bracket form, meaning and sentence fill the first four fields of the
        // test card.
        assertEquals(listOf("人気", "人気[にんき]", "popularity; public favor", "彼女は人気がある"), f.take(4))
        assertEquals("Oros setup test", f[6])
        // Picture holds an <img> tag and Audio a [sound:] tag; each names a file stored in the
        // provider's media.
        val img = Regex("<img src=\"(.+)\" />").matchEntire(f[4])!!.groupValues[1]
        val snd = Regex("\\[sound:(.+)]").matchEntire(f[5])!!.groupValues[1]
        // The audio file's name ends in .wav and its data starts with RIFF.
        assertTrue(snd, snd.endsWith(".wav") && String(ankiDroid.media.getValue(snd), 0, 4) == "RIFF")
        assertTrue(ankiDroid.media.getValue(img).isNotEmpty())
        // One card, in the Japanese deck's id.
        assertEquals(listOf(ankiDroid.decks.entries.first { it.value == "Japanese" }.key), ankiDroid.cards.map { it.did })
        // the test card leaves the saved choice as it was
        val prefs = d.activity.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)
        // The test card saves nothing: anki_model is still empty.
        assertEquals("", prefs.getString("anki_model", ""))

        // wiz_next after the test card finishes the wizard and saves the choices.
        d.pressId("wiz_next")
        assertEquals(Screen.HOME, d.app.screen)
        assertEquals("Japanese", d.app.ankiDeckName)
        assertEquals("Japanese", prefs.getString("anki_deck", null))
        assertEquals("Mining", prefs.getString("anki_model", null))
        // anki_map maps each note field name to a slot key.
        val map = JSONObject(prefs.getString("anki_map", "{}")!!)
        assertEquals("word", map.getString("Expression"))
        assertEquals("screenshot", map.getString("Picture"))
        assertEquals("source", map.getString("Notes"))
    }

    @Test
    fun miningAWordTwiceFromTheReaderCardReportsTheDuplicate() {
        grant()
        // The server is only needed while the card opens, and is stopped right after.
        val srv = StandInServer(Sample.write(Files.createTempDirectory("standin").toFile())).start()
        val d = try { Cards.openCard(srv) } finally { srv.stop() }
        d.pressId("book_mine")
        assertTrue(d.until { ankiDroid.notes.size == 1 })
        val note = ankiDroid.notes.values.single()
        assertEquals("食べる", note.fields[0])
        assertEquals("to eat", note.fields[1])
        // This test picks no deck, and the card goes into AnkiHelper.DEFAULT_DECK.
        assertEquals(AnkiHelper.DEFAULT_DECK, ankiDroid.decks[ankiDroid.cards.single().did])
        // the built-in note type embeds its font
        val model = ankiDroid.models.values.single { it.name == AnkiHelper.MODEL_NAME }
        // The model's CSS names its font file in src: url("…"), and that name keys a media entry.
        val font = Regex("src: url\\(\"([^\"]+)\"\\)").find(model.css)!!.groupValues[1]
        // Over 100,000 bytes shows the font data itself was stored, not just a name.
        assertTrue(ankiDroid.media.getValue(font).size > 100_000)

        d.pressId("book_mine")
        // The second mine is refused with a toast naming the word, and the note count stays at 1.
        assertTrue(d.until { com.jalnonia.Diag.toastMsg == "Already in Anki: 食べる" })
        assertEquals(1, ankiDroid.notes.size)
    }
}
