/*
 * Numeric drawing layers, rising from content through chrome to modal.
 */
package com.jalnonia.v2

object Layer {
    const val CONTENT = 0
    const val CHROME = 10
    const val MODAL = 20
}
