/*
 * Wraps a custom rating bar as a report control, where a rating of 0 means no rating. A mandatory
 * control fails validation at 0. A rating of 0 gives a null result, and any other rating is
 * returned as is. clear sets the rating back to 0.
 */
package com.zalnovio.app.pages.reports.controls

import android.view.LayoutInflater
import android.view.ViewGroup

import com.zalnovio.app.R
import com.zalnovio.app.pages.reports.ReportsFragment
import com.zalnovio.app.pages.reports.data.IReportsPageData
import com.zalnovio.app.views.CheckedRelativeLayout
import com.zalnovio.app.views.CustomRatingBar

internal class RatingBarControl(controlData: IReportsPageData.IReportControl?, reportsFragment: ReportsFragment?) : ReportsControl<CheckedRelativeLayout>(controlData!!, reportsFragment!!) {

    var ratingBar: CustomRatingBar? = null

    override fun createControl(inflater: LayoutInflater, parent: ViewGroup, isRtl: Boolean): CheckedRelativeLayout {
        view = inflater.inflate(
            if (isRtl) R.layout.report_page_control_rating_bar else R.layout.report_page_control_rating_bar,
            parent, false) as CheckedRelativeLayout
        ratingBar = view?.findViewById(R.id.customRatingBar)
        ratingBar?.setIsRtl(isRtl)
        ratingBar?.setTextView(mControlData.caption)
        return view!!
    }

    override fun clear() {
        ratingBar?.rating = 0
    }

    override fun isValid(): Boolean {
        // ratingBar!! throws if isValid runs before createControl.
        return if (mControlData.isMandatory && ratingBar!!.rating == 0) {
            ratingBar?.setNotValidState()
            false
        } else
            true
    }

    override fun getControlResult(): Any? {
        // The float comparison is still equivalent to rating != 0.
        return if (ratingBar!!.rating.toFloat() == 0f) null else ratingBar?.rating
    }
}
