/*
 * Returns the season of an Offline.Meta, typed as a Comparable key.
 */
package com.jalnonia

internal val SeasonKey: (Offline.Meta) -> Comparable<*> = { it.season }
