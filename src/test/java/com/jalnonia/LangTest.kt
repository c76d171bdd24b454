package com.jalnonia

import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LangTest {
    // Words the languages share.
    private val SAME = setOf("ok", "ai", "version", "podcasts", "min", "found_films")

    @After fun reset() { Lang.current = "en" }

    @Test
    fun everyKeyTheScreensUseHasItsOwnTextInEachLanguage() {
        val keys = File("src/main/java").walkTopDown().filter { it.extension == "kt" }
            .flatMap { Regex("""Lang\.s\("([a-z_]+)"""").findAll(it.readText()).map { m -> m.groupValues[1] } }
            .toSortedSet()
        assertTrue(keys.size > 90)
        for (k in keys) {
            val texts = listOf("en", "fr", "ja").map { Lang.current = it; Lang.s(k) }
            // A key missing from the tables comes back as itself in all three.
            if (k in SAME) assertNotEquals(k, texts[1]) else assertEquals(k, 3, texts.toSet().size)
        }
    }

    @Test
    fun templatesTakeTheirArguments() {
        Lang.current = "ja"
        assertTrue(Lang.s("connected_to", "nas.local").contains("nas.local"))
        Lang.current = "fr"
        val s = String.format(Lang.s("found_series"), 3, 24)
        assertTrue(s.contains("3") && s.contains("24"))
        Lang.current = "en"
        assertEquals("12 min", Lang.s("min", 12))
    }
}
