/*
 * Shows a full-screen, undimmed confirmation dialog with a title, a cancel button and a redeem
 * button, and uses a mirrored layout when isRtl is set. It reports events through an optional
 * CouponRedeemDialogCallback: onDialogCreate after the views are filled, redeemButtonClicked on
 * redeem, and onDialogDismiss after each dismiss. The callback must be set before the dialog is
 * shown, or onDialogCreate is never delivered. Redeem does not close the dialog, so closing it is
 * left to the callback holder or to the cancel button.
 */
package com.zalnovio.app.pages.coupons

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.zalnovio.app.R
import com.zalnovio.app.layout.LayoutApplier

class CouponRedeemDialog(
    private val isRtl: Boolean,
    private val title: String,
    private val cancelText: String,
    private val redeemText: String,
    context: Context
) : AlertDialog(context) {
    private var couponRedeemDialogCallback: CouponRedeemDialogCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(if (isRtl) R.layout.coupons_redeem_dialog_rtl else R.layout.coupons_redeem_dialog)

        findViewById<TextView>(R.id.dialogTextView)?.text = title
        findViewById<TextView>(R.id.cancelTextView)?.apply {
            text = cancelText
            setOnClickListener { dismiss() }
        }
        findViewById<TextView>(R.id.redeemTextView)?.apply {
            text = redeemText
            setOnClickListener { couponRedeemDialogCallback?.redeemButtonClicked() }
        }

        // This runs last, so the callback sees the texts and click listeners already in place.
        couponRedeemDialogCallback?.onDialogCreate()
    }

    override fun onStart() {
        super.onStart()
        setupWindow()
        val viewGroup = findViewById<View>(R.id.main_layout)
        // Theme colors are applied again on each start, after the window background and size are
        // set.
        LayoutApplier.getInstance().applyColors(viewGroup)
    }

    override fun dismiss() {
        // The callback fires after the base dismiss, so it hears about the cancel button and about
        // any other dismiss call.
        super.dismiss()
        couponRedeemDialogCallback?.onDialogDismiss()
    }

    private fun setupWindow() {
        window!!.let {
            it.setBackgroundDrawableResource(R.drawable.screen_background_light_transparent)
            setupAttribute(it)
        }
    }

    private fun setupAttribute(window: Window) {
        val params = window.attributes
        params.dimAmount = 0f
        params.height = WindowManager.LayoutParams.MATCH_PARENT
        params.width = WindowManager.LayoutParams.MATCH_PARENT
    }

    fun setCouponRedeemDialogCallback(couponRedeemDialogCallback: CouponRedeemDialogCallback?) {
        this.couponRedeemDialogCallback = couponRedeemDialogCallback
    }

    interface CouponRedeemDialogCallback {
        fun onDialogCreate()
        fun onDialogDismiss()
        fun redeemButtonClicked()
    }
}
