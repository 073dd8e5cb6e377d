/*
 * Provides a report form date field that opens a date picker on tap and reports the picked day as
 * a Unix timestamp in seconds. The chosen year, month and day live in three fields that start at
 * NO_VALUE. onDateSet fills them from the picker and updates the shown text, clear resets them,
 * and getControlResult and isValid read them. Only mYear is checked to tell whether a date was
 * picked, because all three are set together. Errors shown by isValid are cleared when the picker
 * opens or when clear is called.
 */
package com.zalnovio.app.pages.reports.controls

import android.app.DatePickerDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker

import androidx.fragment.app.FragmentActivity

import com.zalnovio.app.R
import com.zalnovio.app.pages.reports.ReportsFragment
import com.zalnovio.app.pages.reports.data.IReportsPageData
import com.zalnovio.app.views.DatePickerFragment
import com.google.android.material.textfield.TextInputLayout

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.HashMap
import java.util.TimeZone

class DateControl(controlData: IReportsPageData.IReportControl?,
                  reportsFragment: ReportsFragment?) :
        ReportsControl<TextInputLayout>(controlData!!,
                reportsFragment!!), DatePickerDialog.OnDateSetListener {

    companion object {
        /**
         * This marks mYear, mMonth and mDay as having no date picked yet.
         */
        private const val NO_VALUE = -1
    }

    private var mYear = NO_VALUE
    private var mMonth = NO_VALUE
    private var mDay = NO_VALUE

    override fun getControlResult(): Any? {
        // With no date picked, the result is an empty string instead of a number.
        return if (mYear == NO_VALUE) ""
        else {
            val calendar = GregorianCalendar(TimeZone.getTimeZone("gmt"))
            // The time fields are zeroed before year, month and day are set, so the result is
            // midnight GMT of the picked day. The millisecond value is divided by 1000 to give
            // seconds.
            calendar.set(Calendar.DAY_OF_MONTH, 0)
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            calendar.set(Calendar.YEAR, mYear)
            // mMonth is zero-based, as Calendar expects, so 0 means January.
            calendar.set(Calendar.MONTH, mMonth)
            calendar.set(Calendar.DAY_OF_MONTH, mDay)

            calendar.timeInMillis / 1000
        }
    }

    override fun isValid(): Boolean {
        if (mControlData.isMandatory && mYear == NO_VALUE) {
            val params: MutableMap<String, String> = HashMap()
            params["name"] = mControlData.caption
            // The message is looked up by key, with the caption passed as its name parameter.
            view!!.error = getTranslatedString("ReportsInvalidInputMessage", params)
            view?.editText?.setBackgroundResource(R.drawable.bg_white_transparent_rounded_with_error_border_20dp)
            return false
        }

        return true
    }

    override fun createControl(inflater: LayoutInflater, parent: ViewGroup, isRtl: Boolean): TextInputLayout {
        view = inflater.inflate(if (isRtl) R.layout.report_page_control_date_rtl else R.layout.report_page_control_date,
                parent,
                false) as TextInputLayout
        view?.editText?.let {
            it.setOnClickListener(onDatePickerClickedListener)
            setControlCaption()
        }

        return view!!
    }

    private val onDatePickerClickedListener = View.OnClickListener { v: View? ->
        view?.error = null
        view?.isErrorEnabled = false

        // The picker is given the current values, which stay NO_VALUE until a date has been
        // picked.
        val fragment = DatePickerFragment(
                this@DateControl,
                mYear,
                mMonth,
                mDay)
        fragment.show((mReportsFragment.activity as FragmentActivity).supportFragmentManager, "timePicker")
    }

    override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        mYear = year
        // monthOfYear comes from the picker already zero-based and is stored unchanged, so
        // getControlResult can pass it straight to Calendar.MONTH.
        mMonth = monthOfYear
        mDay = dayOfMonth
        updateText()
    }

    private fun updateText() {
        // The pattern gives a full month name, the day number and the year, formatted with the
        // default locale. The date is built in the device's default time zone.
        val sdf = SimpleDateFormat("MMMM d, y")
        val date: Date = GregorianCalendar(mYear, mMonth, mDay).time
        view?.editText?.setText(sdf.format(date))
        view?.editText?.setBackgroundResource(R.drawable.bg_white_transparent_rounded_20dp)
    }

    override fun setControlCaption() {
        view?.editText?.hint = if (mControlData.isMandatory)
            context.resources.getString(R.string.mandatory_field_caption_holder,
                    mControlData.caption)
        else
            mControlData.caption
    }

    override fun clear() {
        mYear = NO_VALUE
        mMonth = NO_VALUE
        mDay = NO_VALUE
        view?.hint = mControlData.caption
        view?.editText?.setText("")
        view?.error = null
        view?.editText?.setBackgroundResource(R.drawable.bg_white_transparent_rounded_20dp)
        view?.isErrorEnabled = false
    }
}
