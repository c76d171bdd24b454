/*
 * Runs on the thread started by IptvSaveConfirmCallback. It saves the account with only the
 * checked categories, then scans the returned sources in order and passes the results to
 * IptvSaveResultsCallback.
 */
package com.jalnonia.v2

import com.jalnonia.local.Iptv
import com.jalnonia.local.Library
import com.jalnonia.local.LibraryDb
import com.jalnonia.local.Xtream

internal class IptvSaveTask(
    private val db: LibraryDb,
    private val acc: Iptv.Account,
    private val films: List<Xtream.Category>,
    private val series: List<Xtream.Category>,
    private val filmFlags: BooleanArray,
    private val seriesFlags: BooleanArray,
    private val owner: AddContentState,
) : () -> Unit {
    override operator fun invoke() {
        val sources = Iptv.save(db, acc,
            films.filterIndexed { i, _ -> filmFlags[i] },
            series.filterIndexed { i, _ -> seriesFlags[i] },
        )
        Library.scanInOrder(sources, IptvSaveResultsCallback(owner, db))
    }
}
