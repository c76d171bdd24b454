/*
 * Orders subtitle files plainest first: fewest flavours, then fewest extra dotted name parts, then
 * shortest path, then path text.
 */
package com.jalnonia.local

object SubtitlePick {

    fun extraTokens(path: String): Int =
        path.substringAfterLast('/').substringBeforeLast('.')
            .split('.').drop(1).count { it.isNotBlank() }

    val plainFirst = compareBy<LocalMedia.SubtitleFile>(
        { it.flavours.size },
        { extraTokens(it.path) },
        { it.path.length },
        { it.path },
    )
}
