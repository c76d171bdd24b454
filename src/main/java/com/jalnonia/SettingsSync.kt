/*
 * Uploads a fixed set of preference keys together with this install's id. Each push reads the
 * preferences on its own thread under one lock and builds a JSON body. deviceId returns the stored
 * id or creates and stores a new one under a lock.
 */
package com.jalnonia

import android.content.Context
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Keeps the user's settings (from the `player_prefs` store) on the server, so they follow the
 * account, and gives this install its id.
 */
object SettingsSync {
    private const val PREFS = "player_prefs"
    /** The settings that follow the account (device-bound ones such as the display stay here). */
    private val SYNCED = listOf("sub_font", "sub_font_size", "card_lead_ms", "card_tail_ms", "eink_mode",
        "language", "anki_deck", "anki_model", "anki_map", "ai_lang")

    /** Sends the current settings; returns at once (the upload runs on a worker). */
    fun push(ctx: Context, api: OrosApi?) {
        if (api == null) return
        val id = deviceId(ctx)
        // Every call starts a new thread; pushLock makes them upload one after another.
        thread(name = "settings-sync") {
            // One upload at a time, of the settings as they are then: the last one out is the newest.
            synchronized(pushLock) {
                val body = JSONObject()
                // The preferences are read inside the lock, so each upload sends the values
                // current when its turn comes.
                val all = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).all
                // Keys missing from the store are left out of the body rather than sent as null.
                SYNCED.forEach { k -> all[k]?.let { body.put(k, it) } }
                body.put("device_id", id)
                // A failed upload is only logged; nothing retries it here.
                if (!api.pushSettings(body)) Diag.crumb("settings", "push failed (kept locally)")
            }
        }
    }
    private val pushLock = Any()

    /** Per-install id: a UUID made on first use and kept. */
    fun deviceId(ctx: Context): String {
        val p = ctx.getSharedPreferences("device", Context.MODE_PRIVATE)
        // Lock-free fast path for the usual case where the id already exists.
        p.getString("device_id", null)?.let { return it }
        synchronized(this) {
            // Reading again under the lock keeps two first callers from making different ids.
            // apply updates the in-memory preferences at once, so a later read sees the id before
            // it reaches disk.
            return p.getString("device_id", null) ?: UUID.randomUUID().toString().also {
                p.edit().putString("device_id", it).apply()
            }
        }
    }
}
