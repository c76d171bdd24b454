package com.jalnonia

import android.content.Context
import android.content.SharedPreferences
import kotlin.concurrent.thread

// Device-local JLPT answer cache, synced with the server so progress follows the
// learner across devices. A failed sync only clears lastSyncOk; answers stay
// on-device regardless and pending rows are retried on the next flush.
object JlptSync {
    private const val KEY = "jlpt_progress"

    private val lock = Any()
    private var progress = Jlpt.Progress()
    private var ctx: Context? = null

    @Volatile private var loaded = false
    @Volatile var syncing = false
        private set

    @Volatile var lastSyncOk = false
        private set

    fun pendingCount(): Int = synchronized(lock) { progress.pendingRows().size + progress.pendingAttempts().size }

    // Initialize once, early, before any other call.
    fun init(context: Context) {
        // Keeps the application context so an Activity passed in is not held by this long-lived
        // object.
        ctx = context.applicationContext
        synchronized(lock) {
            progress = Jlpt.Progress.fromJson(prefs().getString(KEY, null))
            loaded = true
        }
    }

    /**
     * Throws IllegalStateException if init() has not run yet.
     */
    private fun prefs(): SharedPreferences = checkNotNull(ctx).getSharedPreferences("player_prefs", Context.MODE_PRIVATE)

    private fun persist() {
        synchronized(lock) { prefs().edit().putString(KEY, progress.toJson()).apply() }
    }

    fun answer(exam: String, qkey: String): Int = synchronized(lock) { progress.answer(exam, qkey) }

    fun answersFor(exam: String): Map<String, Int> = synchronized(lock) { progress.answersFor(exam) }

    fun attempt(exam: String, block: String): Jlpt.Attempt? = synchronized(lock) { progress.attempt(exam, block) }

    fun attemptsFor(exam: String): List<Jlpt.Attempt> = synchronized(lock) { progress.attemptsFor(exam) }

    // Record a timed mock attempt locally (survives death) and sync in the
    // background, mirroring set(): persist first, then the flush uploads it.
    fun setAttempt(api: OrosApi?, exam: String, block: String, s: Long, e: Long) {
        synchronized(lock) { progress.setAttempt(Jlpt.Attempt(exam, block, s, e, System.currentTimeMillis())) }
        persist()
        api?.let { a -> thread { flush(a) } }
    }

    // Clear a batch of answers in one pass. Each cleared key is written as a newer
    // empty answer (0), so sync carries the clear to other devices.
    fun clearAnswers(api: OrosApi?, exam: String, qkeys: List<String>) {
        val now = System.currentTimeMillis()
        synchronized(lock) {
            // Keys already at 0 are skipped, so they get no newer timestamp to sync.
            for (qkey in qkeys) if (progress.answer(exam, qkey) != 0) progress.set(exam, qkey, 0, now)
        }
        persist()
        api?.let { a -> thread { flush(a) } }
    }

    // Record an answer locally (survives process death) and sync in the background.
    fun set(api: OrosApi?, exam: String, qkey: String, answer: Int) {
        synchronized(lock) { progress.set(exam, qkey, answer, System.currentTimeMillis()) }
        persist()
        api?.let { a -> thread { flush(a) } }
    }

    // Push pending rows (answers + timed attempts); acknowledge them only when the
    // server accepts the whole batch, so a failed flush retries next time. Run off-main.
    fun flush(api: OrosApi) {
        // Snapshot under the lock, but upload outside it so set() callers never wait on the
        // network.
        val rows = synchronized(lock) { progress.pendingRows() }
        if (rows.isNotEmpty() && api.postJlptProgress(rows)) {
            // Acknowledges exactly the rows that were uploaded, not whatever is pending now.
            synchronized(lock) { progress.acknowledge(rows) }
            persist()
        }
        val attempts = synchronized(lock) { progress.pendingAttempts() }
        if (attempts.isNotEmpty() && api.postJlptAttempts(attempts)) {
            synchronized(lock) { progress.acknowledgeAttempts(attempts) }
            persist()
        }
    }

    // Push pending rows + attempts, then pull the server's rows and attempts in
    // and merge them into the local cache.
    fun sync(api: OrosApi) {
        // Returns at once if a sync is already running; the finally block always clears the flag
        // again.
        if (syncing) return
        syncing = true
        try {
            // Flushes before fetching so local edits reach the server before its rows are pulled
            // back.
            flush(api)
            val server = api.fetchJlptProgress()
            val serverAttempts = api.fetchJlptAttempts()
            // A failed answer fetch fails the whole sync, while a failed attempt fetch only skips
            // merging attempts.
            if (server == null) { lastSyncOk = false; return }
            synchronized(lock) {
                for (row in server) progress.merge(row)
                if (serverAttempts != null) for (attempt in serverAttempts) progress.mergeAttempt(attempt)
            }
            persist()
            lastSyncOk = true
        } finally {
            syncing = false
        }
    }
}
