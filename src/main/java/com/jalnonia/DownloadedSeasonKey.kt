/*
 * Maps an Offline.Meta to its season field as a comparable key.
 */
package com.jalnonia

internal val DownloadedSeasonKey: (Offline.Meta) -> Comparable<*> = { it.season }
