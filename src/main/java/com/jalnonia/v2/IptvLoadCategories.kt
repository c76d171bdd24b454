/*
 * Starts the IPTV add flow by checking the account and fetching its film and series categories. It
 * then asks for a film category choice, with boxes pre-checked from saved ones.
 * IptvSelectSeriesCallback continues with series.
 */
package com.jalnonia.v2

import com.jalnonia.Diag
import com.jalnonia.Lang
import com.jalnonia.local.Iptv
import com.jalnonia.local.Library

internal class IptvLoadCategories(
    private val acc: Iptv.Account,
    private val owner: AddContentState,
    private val choose: (String, List<String>, BooleanArray, (BooleanArray?) -> Unit) -> Unit,
) : () -> Unit {
    override operator fun invoke() {
        with(owner) {
            val (films, series) = try {
                Iptv.check(acc)
                Iptv.categories(acc)
            } catch (e: Exception) {
                // Only exceptions other than Iptv.Failure are reported to Diag. Every exception
                // ends in failBack with its message, or the class name when there is none.
                if (e !is Iptv.Failure) Diag.report("add:iptv", e)
                failBack("IPTV: ${e.message ?: e.javaClass.simpleName}"); return
            }
            val db = Library.db()
            // Ids already stored under the movie and series sources pre-check the matching boxes.
            val keptFilms = db.iptvCategories("iptv|movies").map { it.id }.toSet()
            val keptSeries = db.iptvCategories("iptv|series").map { it.id }.toSet()
            choose(
                "${Lang.s("movies")}: ${Lang.s("categories")}",
                films.map { it.name },
                BooleanArray(films.size) { keptFilms.contains(films[it].id) },
                IptvSelectSeriesCallback(owner, choose, series, keptSeries, db, acc, films),
            )
        }
    }
}
