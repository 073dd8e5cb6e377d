/*
 * A report control for picking a time of day: tapping its text field opens a time picker dialog.
 * The picker's callback stores the hour and minute, both -1 until a pick is made, and writes them
 * into the field. The result is the picked time in seconds. Validation flags a mandatory field
 * with an error while no hour is set. Clearing resets both values and restores the hint and plain
 * background.
 */
package com.zalnovio.app.pages.reports.controls

import android.app.TimePickerDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TimePicker
import androidx.fragment.app.FragmentActivity
import com.zalnovio.app.R
import com.zalnovio.app.Utils
import com.zalnovio.app.layout.LayoutApplier
import com.zalnovio.app.pages.reports.ReportsFragment
import com.zalnovio.app.pages.reports.data.IReportsPageData
import com.zalnovio.app.views.TimePickerFragment
import com.google.android.material.textfield.TextInputLayout

class TimeControl(
    controlData: IReportsPageData.IReportControl,
    private val reportsFragment: ReportsFragment
) : ReportsControl<TextInputLayout>(controlData, reportsFragment) {

    companion object {
        /**
         * Sentinel for an unset hour or minute; picker values start at 0, so -1 cannot collide
         * with a real pick.
         */
        private const val NO_VALUE = -1
    }

    private var mHour = NO_VALUE
    private var mMinute = NO_VALUE

    /**
     * Runs when the user confirms the picker; it stores both values and refreshes the field text.
     */
    private val onTimeSetListener = object : TimePickerDialog.OnTimeSetListener {
        override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
            mHour = hourOfDay
            mMinute = minute
            updateText()
        }
    }

    private val selectTimeButtonClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            // Removes any earlier validation error before the picker opens, then re-applies the
            // layout colours.
            view?.error = null
            view?.isErrorEnabled = false
            LayoutApplier.getInstance().applyColors(view)
            // Passes the current values so the picker can open on the last pick; both are -1
            // before any pick.
            val newFragment = TimePickerFragment(onTimeSetListener, mHour, mMinute)
            newFragment.show((reportsFragment.activity as FragmentActivity).supportFragmentManager, "timePicker")
        }
    }

    // Seconds since midnight, or an empty string when no time has been picked
    override fun getControlResult(): Any? {
        // Only the hour is checked, since the callback sets both values together. Example: 9:05
        // gives (9*60+5)*60 = 32700.
        return if (mHour == NO_VALUE) ""
        else (mHour * 60 + mMinute) * 60
    }

    override fun isValid(): Boolean {
        // Fails only when the field is mandatory and unset; the caption fills the message's "name"
        // placeholder.
        if (mControlData.isMandatory() && mHour == NO_VALUE) {
            val placeholders = HashMap<String, String>()
            placeholders["name"] = mControlData.getCaption()
            view?.error = getTranslatedString("ReportsInvalidInputMessage", placeholders)

            view?.editText?.setBackgroundResource(R.drawable.bg_white_transparent_rounded_with_error_border_20dp)
            return false
        }
        return true
    }

    override fun createControl(inflater: LayoutInflater, parent: ViewGroup, isRtl: Boolean): TextInputLayout {
        val control =
            inflater.inflate((if (isRtl) R.layout.report_page_control_time_rtl else R.layout.report_page_control_time), parent, false)
        // The inflated layout's root must be a TextInputLayout, or this cast throws.
        view = control as TextInputLayout
        view?.editText?.let {
            it.setOnClickListener(selectTimeButtonClickListener)
            setControlCaption()
        }
        return view!!
    }

    override fun clear() {
        mHour = NO_VALUE
        mMinute = NO_VALUE

        view?.editText?.hint = mControlData.getCaption()
        view?.editText?.setText("")
        view?.error = null
        view?.editText?.setBackgroundResource(R.drawable.bg_white_transparent_rounded_20dp)
        view?.isErrorEnabled = false
    }

    override fun setControlCaption() {
        view?.editText?.hint = if (mControlData.isMandatory()) context.resources.getString(
            R.string.mandatory_field_caption_holder,
            mControlData.getCaption()
        ) else mControlData.getCaption()
    }

    private fun updateText() {
        // The minute goes through Utils with a width argument of 2, but the hour does not.
        // Resetting the background removes the error border that isValid sets.
        view?.editText?.setText("$mHour:${Utils.Strings.intToString(mMinute, 2)}")
        view?.editText?.setBackgroundResource(R.drawable.bg_white_transparent_rounded_20dp)
    }
}
