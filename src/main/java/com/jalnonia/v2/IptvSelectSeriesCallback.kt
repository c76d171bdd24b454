/*
 * Second step of the IPTV category choice. It takes the film selection, then asks for series
 * categories pre-checked from saved ones. IptvSaveConfirmCallback receives both selections.
 */
package com.jalnonia.v2

import com.jalnonia.Lang
import com.jalnonia.local.Iptv
import com.jalnonia.local.LibraryDb
import com.jalnonia.local.Xtream

internal class IptvSelectSeriesCallback(
    private val owner: AddContentState,
    private val choose: (String, List<String>, BooleanArray, (BooleanArray?) -> Unit) -> Unit,
    private val series: List<Xtream.Category>,
    private val keptSeries: Set<String>,
    private val db: LibraryDb,
    private val acc: Iptv.Account,
    private val films: List<Xtream.Category>,
) : (BooleanArray?) -> Unit {
    override operator fun invoke(filmFlags: BooleanArray?) {
        with(owner) {
            // A null film selection ends the flow through failBack with an empty reason.
            if (filmFlags == null) { failBack(""); return }
            choose(
                "${Lang.s("series")}: ${Lang.s("categories")}",
                series.map { it.name },
                BooleanArray(series.size) { keptSeries.contains(series[it].id) },
                IptvSaveConfirmCallback(owner, db, acc, films, series, filmFlags),
            )
        }
    }
}
