/*
 * Builds a single-choice report control from the control data's items. createControl inflates a
 * captioned group layout and adds one radio button per item. The item index serves as the button
 * id and the caption as its tag. Validation flags a mandatory group with nothing selected, and any
 * later change of selection clears that flag. The result is the selected caption, or null when
 * nothing is chosen.
 */
package com.zalnovio.app.pages.reports.controls

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout

import com.zalnovio.app.R
import com.zalnovio.app.pages.reports.ReportsFragment
import com.zalnovio.app.pages.reports.data.IReportsPageData

internal class RadioButtonsControl(controlData: IReportsPageData.IReportControl?, reportsFragment: ReportsFragment?) : ReportsControl<ConstraintLayout>(controlData!!, reportsFragment!!) {

    private var reportControlRadioGroup: RadioGroup? = null
    private var titleTextView: TextView? = null
    private var radioErrorImageView: ImageView? = null

    override fun createControl(inflater: LayoutInflater, parent: ViewGroup, isRtl: Boolean): ConstraintLayout {
        // The RTL flag picks mirrored layouts both for the group and for each button.
        val layout = if (isRtl) R.layout.report_page_control_radio_group_rtl else R.layout.report_page_control_radio_group
        view = inflater.inflate(layout, parent, false) as ConstraintLayout
        reportControlRadioGroup = view?.findViewById(R.id.report_control_radio_group)
        titleTextView = view?.findViewById(R.id.report_control_radio_title)
        radioErrorImageView = view?.findViewById(R.id.report_control_radio_error_img)
        setControlCaption()
        @LayoutRes
        val radioButtonLayout = if (isRtl) R.layout.report_page_control_radio_single_btn_rtl else R.layout.report_page_control_radio_single_btn
        val radioBtnList = mControlData.items
        val itemsSize = radioBtnList.size
        // Each button's id is its item index
        for (i in 0 until itemsSize) {
            val radioButton = inflater.inflate(radioButtonLayout, reportControlRadioGroup, false) as RadioButton
            radioButton.text = radioBtnList[i].caption
            // With items [A, B, C] the ids are 0, 1 and 2, so they never clash with -1, which
            // RadioGroup reports when nothing is checked.
            radioButton.id = i
            radioButton.tag = radioBtnList[i].caption
            reportControlRadioGroup?.addView(radioButton)
        }
        // Registered after the buttons are added, so building the group does not run the
        // error-reset code.
        reportControlRadioGroup?.setOnCheckedChangeListener(onCheckedChangeListener)
        return view!!
    }

    override fun clear() {
        // clearCheck fires the checked-change listener, which also removes any error background
        // and icon.
        reportControlRadioGroup?.clearCheck()
    }

    override fun setControlCaption() {
        titleTextView?.text =  if (mControlData.isMandatory) context.resources.getString(R.string.mandatory_field_caption_holder, mControlData.caption)
                               else mControlData.caption
    }

    override fun isValid(): Boolean {
        val checkId = reportControlRadioGroup?.checkedRadioButtonId
        // Only a mandatory group with no selection fails; the error background and icon stay until
        // the selection changes.
        return if (mControlData.isMandatory && checkId == -1) {
            view?.setBackgroundResource(R.drawable.field_error_bg_thin)
            radioErrorImageView?.visibility = View.VISIBLE
            false
        } else
            true
    }

    override fun getControlResult(): Any? {
        val checkId = reportControlRadioGroup?.checkedRadioButtonId
        // The result is the checked button's tag, its item's caption.
        return if (checkId == null || checkId == -1)
            null
        else
            reportControlRadioGroup?.findViewById<View>(checkId)?.tag
    }

    private val onCheckedChangeListener = object : RadioGroup.OnCheckedChangeListener {
        override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
            // Resource 0 removes the error background; view is non-null here because listener
            // events need the inflated group.
            view!!.setBackgroundResource(0)
            radioErrorImageView?.visibility = View.INVISIBLE
        }
    }
}
