package com.zalnovio.app.utils

import android.view.View
import kotlin.math.roundToInt

/**
 * Sets the padding from values in dp, converted with the screen density.
 */
fun View.setPaddingDp(left: Float, top: Float, right: Float, bottom: Float) {
    val density = resources.displayMetrics.density
    // Rounded to the nearest pixel. For example, 1.5 dp at density 2.625 is 3.94, which becomes 4
    // px.
    setPadding((left * density).roundToInt(), (top * density).roundToInt(),
        (right * density).roundToInt(), (bottom * density).roundToInt())
}
