package com.zalnovio.app.utils.glide

import android.content.Context
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import kotlin.math.roundToInt

/**
 * Crops the image to fill the target, then rounds its corners by cornerRadiusDp (converted to
 * pixels with the screen density). The radius must be above 0.
 */
fun <T> RequestBuilder<T>.centerCropAndRoundCorners(cornerRadiusDp: Int, context: Context): RequestBuilder<T> {
    val radiusPx = (cornerRadiusDp * context.resources.displayMetrics.density).roundToInt()
    // CenterCrop comes first so corners are rounded on the final cropped size; reversed, the crop
    // could cut the rounding off. RoundedCorners rejects a radius of 0 px. For example, 8 dp at
    // density 3 becomes 24 px.
    return transform(CenterCrop(), RoundedCorners(radiusPx))
}
