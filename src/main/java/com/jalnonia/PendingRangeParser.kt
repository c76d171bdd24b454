package com.jalnonia

import org.json.JSONObject

/** Reads each key's two-element array as a pair of longs. */
internal fun JSONObject.parsePendingRanges(): Map<String, Pair<Long, Long>> =
    keys().asSequence().map { k ->
        val a = getJSONArray(k)
        // Throws JSONException for a non-array or fewer than two items; extras ignored.
        k to (a.getLong(0) to a.getLong(1))
    }.toMap()
