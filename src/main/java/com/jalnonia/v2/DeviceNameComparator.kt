package com.jalnonia.v2

import java.io.File

/** Orders files by name, ignoring case. */
class DeviceNameComparator : Comparator<File> {

    /**
     * Names differing only in case, like "A.txt" and "a.txt", compare equal.
     */
    override fun compare(a: File, b: File): Int = compareValues(a.name.lowercase(), b.name.lowercase())

}
