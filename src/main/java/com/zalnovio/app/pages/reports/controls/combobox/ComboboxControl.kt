/*
 * Shows a control's items in a spinner whose first entry is the control's caption, so spinner
 * position n above zero stands for item n−1. createControl inflates the layout, fills the spinner
 * through setControlCaption and hooks selection so a real pick clears the error frame. isValid
 * sets that error frame on a mandatory field left at the caption, and clear resets both the
 * selection and the frame. isValid and getControlResult read the spinner that createControl found,
 * so they are called after it.
 */
package com.zalnovio.app.pages.reports.controls.combobox

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner

import com.zalnovio.app.R
import com.zalnovio.app.pages.reports.ReportsFragment
import com.zalnovio.app.pages.reports.controls.ReportsControl
import com.zalnovio.app.pages.reports.data.IReportsPageData

/**
 * A drop-down list of the control's items, led by its caption as the "nothing chosen" entry; its
 * answer is the chosen item's caption, or null while none is chosen.
 */
class ComboboxControl(controlData: IReportsPageData.IReportControl,
                      reportsFragment: ReportsFragment) :
        ReportsControl<LinearLayout>(controlData, reportsFragment) {

    private var spinner: Spinner? = null

    override fun createControl(inflater: LayoutInflater, parent: ViewGroup, isRtl: Boolean): LinearLayout {
        view = inflater.inflate(R.layout.report_page_control_combobox, parent, false) as LinearLayout
        spinner = view?.findViewById(R.id.report_page_combobox_spinner)
        setControlCaption()
        if (isRtl) {
            spinner?.layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
        spinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                // Position 0 is the caption entry, so only a real choice swaps the error border
                // that isValid may have set back to the plain frame.
                if (position > 0) {
                    view?.setBackgroundResource(R.drawable.bg_white_transparent_rounded_20dp)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        return view!!
    }

    override fun setControlCaption() {
        // A mandatory control shows its caption through the mandatory-field string resource, as
        // the placeholder entry.
        val caption = if (mControlData.isMandatory)
            context.resources.getString(R.string.mandatory_field_caption_holder, mControlData.caption)
        else
            mControlData.caption
        // The caption goes first, then the items in order: with items "A" and "B" the entries are
        // [caption, "A", "B"], and position 2 is "B".
        val entries = listOf(caption) + mControlData.items.map { it.caption }
        spinner?.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, entries)
    }

    override fun isValid(): Boolean {
        // spinner!! requires createControl to have run. Position 0 is the caption and -1 means
        // nothing is selected, so both fail a mandatory field.
        if (mControlData.isMandatory && spinner!!.selectedItemPosition <= 0) {
            view?.setBackgroundResource(R.drawable.bg_white_transparent_rounded_with_error_border_20dp)
            return false
        }
        return true
    }

    override fun getControlResult(): Any? {
        val position = spinner?.selectedItemPosition ?: 0
        // Position 2 maps to items[1]. With no spinner the position falls back to 0, which gives
        // null, the same as the caption entry.
        return if (position <= 0) null else mControlData.items[position - 1].caption
    }

    override fun clear() {
        spinner?.setSelection(0)
        // Drops any error border left by an earlier isValid.
        view?.setBackgroundResource(R.drawable.bg_white_transparent_rounded_20dp)
    }
}
