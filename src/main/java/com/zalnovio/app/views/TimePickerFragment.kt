package com.zalnovio.app.views

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat

import androidx.fragment.app.DialogFragment

import java.util.Calendar

/**
 * A time picker dialog opened on the given time (now when hour is -1), telling listener the time
 * picked.
 */
class TimePickerFragment(private val listener: TimePickerDialog.OnTimeSetListener,
                         private val hour: Int,
                         private val minute: Int) : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val now = Calendar.getInstance()
        // Any negative hour opens on the current hour and minute, ignoring the minute given; 24
        // hour display follows the device setting.
        return TimePickerDialog(requireActivity(), listener,
                if (hour < 0) now.get(Calendar.HOUR_OF_DAY) else hour,
                if (hour < 0) now.get(Calendar.MINUTE) else minute,
                DateFormat.is24HourFormat(requireActivity()))
    }
}
