package com.jalnonia.v2

import com.jalnonia.Lang
import com.jalnonia.local.Iptv
import com.jalnonia.local.LibraryDb
import com.jalnonia.local.Xtream
import kotlin.concurrent.thread

internal class IptvSaveConfirmCallback(
    private val owner: AddContentState,
    private val db: LibraryDb,
    private val acc: Iptv.Account,
    private val films: List<Xtream.Category>,
    private val series: List<Xtream.Category>,
    private val filmFlags: BooleanArray,
) : (BooleanArray?) -> Unit {
    override operator fun invoke(seriesFlags: BooleanArray?) {
        with(owner) {
            // A null series selection backs out before anything is saved.
            if (seriesFlags == null) { failBack(""); return }
            workingLine = Lang.s("adding")
            // Saving runs on its own thread, and seriesFlags is the series selection paired with
            // the earlier film flags.
            thread(name = "add-iptv-save") { IptvSaveTask(db, acc, films, series, filmFlags, seriesFlags, owner)() }
        }
    }
}
