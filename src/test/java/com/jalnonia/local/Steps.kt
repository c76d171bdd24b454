/*
 * Driver steps shared by the UI tests. press waits up to 15 s for an id to be focusable, focuses
 * it and sends ENTER. sees waits for a screen line holding some text. shelves focuses each Home
 * card whose id matches f<n>-<n>, runs 48, and collects the screen lines.
 */
package com.jalnonia.local

import com.jalnonia.v2.Driver
import org.junit.Assert.assertTrue

/** Selects [id] with the D-pad once the screen draws it. */
fun Driver.press(id: String) {
    assertTrue("no $id in\n${report()}", until(15_000) { id in focusables() })
    // Focus is set directly, so ENTER acts on this id whatever was focused before.
    app.focusManager.focusOn(id)
    key("ENTER")
}

/** Waits until a line of the screen holds [text]. */
fun Driver.sees(text: String) =
    assertTrue("\"$text\" not in\n${report()}", until(15_000) { lines().any { text in it } })

/** Home's shelves as read with the D-pad: each card focused in turn shows its title. */
fun Driver.shelves(): String = focusables().filter { it.matches(Regex("""f\d+-\d+""")) }.joinToString("\n") { id ->
    app.focusManager.focusOn(id); run(48); lines().joinToString("\n")
}
