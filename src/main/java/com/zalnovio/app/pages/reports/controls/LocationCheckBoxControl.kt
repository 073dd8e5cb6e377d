/*
 * Turns a checkbox into a live location source for a report. Checking the box subscribes one
 * listener to the GPS and network providers, and that listener keeps the latest fix. Unchecking it
 * unsubscribes and discards the fix. Clicks are intercepted while location permission is missing,
 * so the permission request comes first and the click is replayed once the result arrives. The
 * stored fix, if any, is reported as a JSON object of coordinates and motion values.
 */
package com.zalnovio.app.pages.reports.controls

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.zalnovio.app.R
import com.zalnovio.app.pages.reports.ReportsFragment
import com.zalnovio.app.pages.reports.data.IReportsPageData
import com.zalnovio.app.utils.PermissionUtils
import com.zalnovio.app.views.CheckedImageView
import com.zalnovio.app.views.OnCheckStateChangeListener

import org.json.JSONException
import org.json.JSONObject

internal class LocationCheckBoxControl(controlData: IReportsPageData.IReportControl?, private val reportsFragment: ReportsFragment) : CheckBoxControl(controlData, reportsFragment) {

    /**
     * Latest fix from either provider; it stays null until the first update arrives and after
     * unchecking, and the control result is null in that state.
     */
    private var currentLocation: Location? = null

    /**
     * Fetched from the fragment's activity on every access; requireActivity throws if the fragment
     * is not attached.
     */
    private val locationManager: LocationManager
        get() = reportsFragment.requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Keeps the location subscription in step with the checkbox, so updates run only while it is
     * checked.
     */
    private val onCheckStateChangeListener = object : OnCheckStateChangeListener {
        override fun checkStateChanged(view: View?, isChecked: Boolean) {
            if (isChecked) {
                registerOnLocationChange()
            } else {
                unregisterFromLocationChange()
            }
        }
    }

    // Asks for the location permission instead of toggling the checkbox when it is missing
    private val clickEventInterceptor = object : CheckedImageView.ClickEventInterceptor {
        // Returning true consumes the click and leaves the checkbox state unchanged; returning
        // false lets the normal toggle go ahead.
        override fun interceptClickEvent(): Boolean {
            if (!PermissionUtils.isLocationPermissionGranted(context)) {
                PermissionUtils.requestLocationPermission(fragment)
                return true
            }
            return false
        }
    }

    override fun createControl(inflater: LayoutInflater, parent: ViewGroup, isRtl: Boolean): LinearLayout {
        super.createControl(inflater, parent, isRtl)
        val caption = getTranslatedString("ReportsShowMyLocationMessage", null)
        // Mandatory controls wrap the translated caption in the mandatory-field format string;
        // other controls show it as is.
        reportPageCheckboxTextView?.text = if (mControlData.isMandatory) context.resources.getString(R.string.mandatory_field_caption_holder, caption) else caption
        reportPageCheckbox?.run {
            this.setClickEventInterceptor(clickEventInterceptor)
            this.setCheckStateChangeListener(onCheckStateChangeListener)
        }
        // Relies on super.createControl having set view.
        return view!!
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>) {
        super.onRequestPermissionsResult(requestCode, permissions)
        // When the helper returns true, the click is replayed, so the interceptor runs again and
        // the box can toggle.
        if (PermissionUtils.onRequestLocationPermissionsResult(requestCode, permissions, fragment, R.string.location_permission_rationale))
            reportPageCheckbox?.performClick()
    }

    private fun registerOnLocationChange() {
        locationManager.run {
            // Both providers feed the same listener, so whichever reports last sets
            // currentLocation; after the first fix, updates come at most once an hour or per 1000
            // m moved.
            requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, locationListener)
            requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, locationListener)
        }
    }

    private fun unregisterFromLocationChange() {
        locationManager.removeUpdates(locationListener)
        // Dropping the fix keeps getControlResult from reporting a position taken before the box
        // was unchecked.
        currentLocation = null
    }

    override fun getControlResult(): Any? = if (currentLocation == null) null else locationAsControlData()

    /**
     * JSONObject.put rejects NaN or infinite doubles with JSONException; the exception is
     * swallowed, so the object may come back missing the later keys.
     */
    private fun locationAsControlData(): Any {
        val controlData = JSONObject()
        try {
            controlData.put("longitude", currentLocation!!.longitude)
            controlData.put("latitude", currentLocation!!.latitude)
            controlData.put("accuracy", currentLocation!!.accuracy)
            controlData.put("speed", currentLocation!!.speed)
            controlData.put("heading", currentLocation!!.bearing)
            controlData.put("altitude", currentLocation!!.altitude)
            controlData.put("altitudeAccuracy", currentLocation!!.accuracy)
        } catch (exception: JSONException) { }
        return controlData
    }

    companion object {
        /**
         * 1000 * 60 * 60 = 3,600,000 ms (one hour), the minimum time between updates; MIN_DISTANCE
         * is in metres.
         */
        private const val MIN_TIME = 1000 * 60 * 60L
        private const val MIN_DISTANCE = 1000f
    }

    private val locationListener = object : LocationListener {
        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) { }
        override fun onProviderEnabled(provider: String) { }
        override fun onProviderDisabled(provider: String) { }
        override fun onLocationChanged(location: Location) {
            // Overwrites rather than merges, so only the most recent fix from any provider is
            // kept.
            currentLocation = location
        }
    }
}
