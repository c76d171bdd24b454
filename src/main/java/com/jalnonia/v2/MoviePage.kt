/*
 * Carries the loaded movie's text, images, film and density-scaled text sizes to the display
 * screen.
 */
package com.jalnonia.v2

import android.graphics.Bitmap

import com.jalnonia.OrosApi

data class MoviePage(
    val item: OrosApi.LibraryItem,
    val title: String,
    val synopsis: String,
    val film: OrosApi.Episode?,                  // first episode, or null
    val coverBmp: Bitmap?,
    val posterBmp: Bitmap?,
    val titleSize: Float, val bodySize: Float, val btnSize: Float,
    val density: Float
) {
    /**
     * Sizes scale by d/density. For example, a titleSize of 56 at density 2 becomes 84 at density
     * 3.
     */
    fun rescaled(d: Float): MoviePage {
        val r = d / density
        return copy(titleSize = titleSize * r, bodySize = bodySize * r, btnSize = btnSize * r, density = d)
    }
}
