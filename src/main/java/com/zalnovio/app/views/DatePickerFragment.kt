package com.zalnovio.app.views

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import java.util.Calendar

/**
 * A date picker dialog opened on the given date (today when year is -1), telling listener the
 * date picked.
 */
class DatePickerFragment(private val listener: DatePickerDialog.OnDateSetListener,
                         private val year: Int,
                         private val month: Int,
                         private val day: Int) : DialogFragment() {

    /**
     * Any negative year means today, not just -1, and then month and day are ignored. month is
     * zero-based like Calendar.MONTH, so 0 is January.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val today = Calendar.getInstance()
        return if (year < 0)
            DatePickerDialog(requireActivity(), listener, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH))
        else
            DatePickerDialog(requireActivity(), listener, year, month, day)
    }
}
