/*
 * Shows a multi-line text input for a report. The caption goes into the hint, with mandatory
 * captions wrapped in a marker format. A mandatory field that is blank fails validation, and the
 * failure shows a translated error and a red-bordered background. Any later text change removes
 * both. clear empties the text and restores the normal state.
 */
package com.zalnovio.app.pages.reports.controls

import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup

import com.zalnovio.app.R
import com.zalnovio.app.Utils
import com.zalnovio.app.pages.reports.ReportsFragment
import com.zalnovio.app.pages.reports.data.IReportsPageData
import com.google.android.material.textfield.TextInputLayout

internal class TextAreaControl(controlData: IReportsPageData.IReportControl?, reportsFragment: ReportsFragment?) : ReportsControl<TextInputLayout>(controlData!!, reportsFragment!!) {

    override fun createControl(inflater: LayoutInflater, parent: ViewGroup, isRtl: Boolean): TextInputLayout {
        // One layout serves both directions; RTL only changes the text gravity so input starts at
        // the top right.
        view = inflater.inflate(R.layout.report_page_control_textarea, parent, false) as TextInputLayout
        view?.editText?.run {
            if (isRtl)
                this.gravity = Gravity.TOP or Gravity.RIGHT
            // Runs after view is assigned, since setControlCaption reads the hint target through
            // view.
            setControlCaption()
            addTextChangedListener(textChangedListener)
        }
        return view!!
    }

    override fun clear() {
        // Setting the text also fires the watcher, which resets the same error state again.
        view?.editText?.setText("")
        view?.error = null
        view?.editText?.setBackgroundResource(R.drawable.bg_white_transparent_rounded_20dp)
    }

    override fun setControlCaption() {
        view?.editText?.hint = if (mControlData.isMandatory) context.resources.getString(R.string.mandatory_field_caption_holder, mControlData.caption)
                               else mControlData.caption
    }

    override fun isValid(): Boolean {
        val result = view?.editText?.text.toString()
        // Utils.Strings.isBlankString decides emptiness here; a null editText gives the string
        // "null" through toString.
        return if (mControlData.isMandatory && Utils.Strings.isBlankString(result)) {
            val arguments = HashMap<String, String>()
            arguments["name"] = mControlData.caption
            // The translated message receives the caption under the key "name".
            view?.error = getTranslatedString("ReportsInvalidInputMessage", arguments)
            view?.editText?.setBackgroundResource(R.drawable.bg_white_transparent_rounded_with_error_border_20dp)
            false
        } else
            true
    }

    override fun getControlResult(): Any? {
        // Returns the field's Editable, so an empty field gives empty text rather than null; the
        // result is null only when the view or its EditText is absent.
        return view?.editText?.text
    }

    // Clears the error state as soon as the user edits the text
    private val textChangedListener = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {}
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        // Every edit clears the error and restores the normal background, so a failed validation
        // shows only until the user types.
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            view?.error = null
            view?.editText?.setBackgroundResource(R.drawable.bg_white_transparent_rounded_20dp)
        }

    }
}
