/*
 * Provides a report form text field whose result is the Editable of its EditText. The control's
 * subType selects the behaviour: email picks a separate layout and adds an address check in
 * isValid, and tel switches the keyboard to phone input. createControl must run first, because
 * getControlResult and clear assert that the EditText exists. Errors set by isValid are cleared by
 * the text watcher on any edit and by clear.
 */
package com.zalnovio.app.pages.reports.controls

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup

import com.zalnovio.app.R
import com.zalnovio.app.Utils
import com.zalnovio.app.pages.reports.ReportsFragment
import com.zalnovio.app.pages.reports.data.IReportsPageData
import com.google.android.material.textfield.TextInputLayout

import java.util.HashMap

class InputTextControl(controlData: IReportsPageData.IReportControl,
                       reportsFragment: ReportsFragment) :
        ReportsControl<TextInputLayout>(controlData, reportsFragment) {

    companion object {
        private const val PHONE_SUB_TYPE = "tel"
        private const val EMAIL_SUB_TYPE = "email"
    }

    override fun getControlResult(): Any {
        // The Editable is returned as it is, not a String taken from it.
        return view?.editText?.text!!
    }

    override fun isValid(): Boolean {
        val inputText = view?.editText?.text.toString()
        // A blank mandatory field fails first. The email check runs only for non-blank input, so
        // an empty optional email field is valid.
        if (mControlData.isMandatory && Utils.Strings.isBlankString(inputText)) {
            val params: MutableMap<String, String> = HashMap()
            params["name"] = mControlData.caption
            view?.error = getTranslatedString("ReportsInvalidInputMessage", params)
            view?.editText?.setBackgroundResource(R.drawable.bg_white_transparent_rounded_with_error_border_20dp)
            return false
        } else if (EMAIL_SUB_TYPE == mControlData.subType &&
                !Utils.Strings.isBlankString(inputText)) {
            if (!Utils.Strings.isValidEmail(inputText)) {
                view!!.error = getTranslatedString("ReportsInvalidEmail", null)
                view?.editText?.setBackgroundResource(R.drawable.bg_white_transparent_rounded_with_error_border_20dp)
                return false
            }
        }

        return true
    }

    override fun createControl(inflater: LayoutInflater, parent: ViewGroup, isRtl: Boolean): TextInputLayout {
        view = inflater.inflate(
                if (EMAIL_SUB_TYPE == mControlData.subType) R.layout.report_page_control_inputtext_email else R.layout.report_page_control_inputtext,
                parent,
                false) as TextInputLayout?
        view?.let {
            setControlCaption()
            if (isRtl) {
                // Right-to-left only changes the text gravity here, because the same layout is
                // used in both directions.
                it.editText?.gravity = Gravity.RIGHT
            }
            if (PHONE_SUB_TYPE == mControlData.subType) {
                it.editText?.inputType = InputType.TYPE_CLASS_PHONE
            }
            it.editText?.addTextChangedListener(editTextChangedListener)
        }

        return view!!
    }

    /**
     * Only onTextChanged does any work: each edit removes the error text and restores the normal
     * border that isValid replaced.
     */
    private val editTextChangedListener = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
        }

        override fun beforeTextChanged(s: CharSequence,
                                       start: Int,
                                       count: Int,
                                       after: Int) {
        }

        override fun onTextChanged(s: CharSequence,
                                   start: Int,
                                   before: Int,
                                   count: Int) {
            view?.error = null
            view?.editText?.setBackgroundResource(R.drawable.bg_white_transparent_rounded_20dp)
        }
    }

    override fun setControlCaption() {
        // Mandatory captions go through the mandatory_field_caption_holder resource and are shown
        // as the hint.
        view?.editText?.hint = if (mControlData.isMandatory)
            context.resources.getString(R.string.mandatory_field_caption_holder,
                    mControlData.caption)
        else
            mControlData.caption
    }

    override fun clear() {
        view?.editText!!.setText("")
        view?.error = null
        view?.editText?.setBackgroundResource(R.drawable.bg_white_transparent_rounded_20dp)
    }
}
