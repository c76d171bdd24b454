/*
 * Returns the episode of an Offline.Meta, typed as a Comparable key.
 */
package com.jalnonia

internal val EpisodeKey: (Offline.Meta) -> Comparable<*> = { it.episode }
