/*
 * Builds a bottom bar from the alert_snackbar layout, fills in its text and icon, and leaves
 * showing, timing and sliding in and out to BaseTransientBottomBar.
 */
package com.zalnovio.app.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes

import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.ContentViewCallback
import com.zalnovio.app.R

/**
 * A snackbar with an icon ahead of its message, shown at the bottom of the given view for the
 * given duration (a BaseTransientBottomBar LENGTH_* value or milliseconds).
 */
class AlertSnackbar private constructor(parent: ViewGroup, content: View, callback: ContentViewCallback) :
    BaseTransientBottomBar<AlertSnackbar>(parent.context, parent, content, callback) {

    companion object {
        fun make(parent: ViewGroup, duration: Int, text: String?, @DrawableRes iconRes: Int): AlertSnackbar {
            // Inflated against parent for its layout params, without being attached to it.
            val content = LayoutInflater.from(parent.context).inflate(R.layout.alert_snackbar, parent, false)
            content.findViewById<TextView>(R.id.alert_snackbar_text).text = text
            content.findViewById<ImageView>(R.id.alert_snackbar_icon).setImageResource(iconRes)
            // Both animations are empty, so the message and icon do not animate on their own; only
            // the bar itself moves.
            val callback = object : ContentViewCallback {
                override fun animateContentIn(delay: Int, duration: Int) {}
                override fun animateContentOut(delay: Int, duration: Int) {}
            }
            // setDuration returns the bar itself, so the result is ready for show().
            return AlertSnackbar(parent, content, callback).setDuration(duration)
        }
    }
}
