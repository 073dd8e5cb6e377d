package com.zalnovio.app.pages.reports.controls

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.zalnovio.app.pages.reports.ReportsFragment
import com.zalnovio.app.pages.reports.data.IReportsPageData

import java.util.HashMap

/**
 * One field of a report form: builds its view from the control data, validates it, gives its
 * answer (keyed by the control's id in the report) and clears it after a sent report.
 */
abstract class ReportsControl<T>(protected val mControlData: IReportsPageData.IReportControl,
                                        protected val mReportsFragment: ReportsFragment) {

    /** The control's view, set by createControl. */
    protected var view: T? = null

    /**
     * requireContext throws while the fragment is detached, so read this only while it is
     * attached.
     */
    protected val context: Context
        get() = mReportsFragment.requireContext()

    protected val fragment: Fragment
        get() = mReportsFragment

    abstract fun createControl(inflater: LayoutInflater, parent: ViewGroup, isRtl: Boolean): T

    abstract fun isValid(): Boolean

    /**
     * Null means no answer; ComboboxControl returns null while nothing is chosen.
     */
    abstract fun getControlResult(): Any?

    abstract fun clear()

    open fun setControlCaption() {}

    fun getControlId(): String = mControlData.id

    /** The page's translation of key, with each {name} of params filled in. */
    protected fun getTranslatedString(key: String, params: Map<String, String>?): String =
            mReportsFragment.getFeedTranslationOverride(key, params?.let { HashMap(it) })

    /**
     * Results meant for a control reach it through these; by default they are ignored.
     */
    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    open fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>) {}
}
