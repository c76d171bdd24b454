/*
 * Maps an Offline.Meta to its episode field as a comparable key.
 */
package com.jalnonia

internal val DownloadedEpisodeKey: (Offline.Meta) -> Comparable<*> = { it.episode }
