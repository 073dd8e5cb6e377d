/*
 * Builds a report form checkbox row whose result is the checked state, and which fails validation
 * when it is mandatory and left unchecked. createControl inflates the row, wires the checkbox and
 * the row click, and sets the caption. isValid, getControlResult and clear all work on the views
 * it stores, so createControl must run first. A failed isValid paints an error border on the
 * checkbox. A state change, a row tap or clear restores the normal border and applies theme colors
 * to the caption again.
 */
package com.zalnovio.app.pages.reports.controls

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.zalnovio.app.R
import com.zalnovio.app.layout.LayoutApplier
import com.zalnovio.app.pages.reports.ReportsFragment
import com.zalnovio.app.pages.reports.data.IReportsPageData
import com.zalnovio.app.views.CheckedImageView

open class CheckBoxControl(controlData: IReportsPageData.IReportControl?,
                           reportsFragment: ReportsFragment?) :
        ReportsControl<LinearLayout>(controlData!!,
                reportsFragment!!) {
    protected var reportPageCheckbox: CheckedImageView? = null
    protected var reportPageCheckboxTextView: TextView? = null

    override fun getControlResult(): Any? {
        // This is null before createControl has run, and otherwise it is the Boolean checked
        // state.
        return reportPageCheckbox?.isChecked
    }

    override fun isValid(): Boolean {
        // The non-null assertion means createControl must have run before validation.
        if (mControlData.isMandatory && !reportPageCheckbox!!.isChecked) {
            reportPageCheckbox?.setBackgroundResource(R.drawable.bg_white_transparent_rounded_with_error_border_2dp)
            return false
        }

        return true
    }

    override fun createControl(inflater: LayoutInflater, parent: ViewGroup, isRtl: Boolean): LinearLayout {
        view = inflater.inflate(if (isRtl) R.layout.report_page_control_checkbox_rtl else R.layout.report_page_control_checkbox,
                parent,
                false) as LinearLayout
        view?.let {
            reportPageCheckbox = it.findViewById(R.id.report_page_checkbox)
            reportPageCheckbox?.setCheckStateChangeListener { checkedImageView, _ ->
                clearError()
            }
            reportPageCheckboxTextView = it.findViewById(R.id.report_page_checkbox_text)
            setControlCaption()
            // A tap anywhere on the row is forwarded to the checkbox through onClickListener.
            it.setOnClickListener(onClickListener)
        }

        return view!!
    }

    private val onClickListener = View.OnClickListener {
        reportPageCheckbox?.performClick()
        clearError()
    }

    private fun clearError() {
        this.reportPageCheckbox?.setBackgroundResource(R.drawable.bg_white_transparent_rounded_2dp)
        LayoutApplier.getInstance().applyColors(reportPageCheckboxTextView)
    }

    override fun setControlCaption() {
        // Mandatory captions are wrapped in the mandatory_field_caption_holder string resource,
        // with the caption as its argument.
        reportPageCheckboxTextView?.text = if (mControlData.isMandatory)
            context.resources.getString(R.string.mandatory_field_caption_holder,
                    mControlData.caption)
        else
            mControlData.caption
    }

    override fun clear() {
        reportPageCheckbox?.isChecked = false
        clearError()
    }
}
