/*
 * Builds a JSON array from the markers passed to the constructor, shows a localized loading
 * dialog, and loads a bundled HTML map page into a WebView with JavaScript turned on. The page
 * reads the marker JSON and the API key through a bridge object registered as "AndroidFunction",
 * and uses the same bridge to write log lines or to open driving directions. The dialog is
 * dismissed when the page finishes loading. Link clicks with a non-blank URL are sent to the app's
 * internal browser instead of loading inside the map view.
 */
package com.zalnovio.app.pages.map;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.pages.ConduitFragment;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A map page that is based on a WebView
 * with a Google Maps API v3 html page loaded into it
 */
public class MapsWebViewFragment extends ConduitFragment {
    /**
     * Keys of each marker object in the JSON that the page reads through getData().
     */
    public static final String LAT = "lat";
    public static final String LNG = "lng";
    public static final String ADDRESS = "address";
    public static final String TITLE = "title";
    /**
     * Localization key for the dialog message; it is resolved through ILocalization in
     * onCreateView.
     */
    private static final String LMS_MAP_LOADING = "{$HtmlTextMapLoading}";

    /**
     * Null when the no-argument constructor is used; the page then receives an empty array "[]".
     */
    private final List<IMapDisplay.MapMarker> mMarkers;
    private ProgressDialog mProgressBar;
    private String mApiKey;

    /**
     * Leaves both markers and key null, so getAPIKey() hands null to the page.
     */
    public MapsWebViewFragment() {
        mMarkers = null;
        mApiKey = null;
    }

    public MapsWebViewFragment(List<IMapDisplay.MapMarker> markers, String apiKey) {
        mMarkers = markers;
        mApiKey = apiKey;
        Utils.Log.d(getClass().getName(), "Got a Maps API Key");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.maps_web_view_page, container, false);
        // Setup the map
        WebView mapWebView = (WebView) v.findViewById(R.id.map_web_view);
        // Built once per onCreateView and passed to the bridge, so the page sees the markers as
        // they were when the view was created.
        JSONArray markerJsonArray = new JSONArray();
        JSONObject currentMarker = null;

        if (mMarkers != null ) {
            for (IMapDisplay.MapMarker mapMarker : mMarkers) {
                try {
                    currentMarker = new JSONObject();
                    // putOpt skips a null value, so a marker without an address or title has no
                    // such key in its object.
                    currentMarker.putOpt(LAT, mapMarker.getLatitude());
                    currentMarker.putOpt(LNG, mapMarker.getLongitude());
                    currentMarker.putOpt(ADDRESS, mapMarker.getAddress());
                    currentMarker.putOpt(TITLE, mapMarker.getTitle());
                } catch (JSONException e) {
                    Utils.Log.w(getClass().getName(),
                            "Failed to create json object from marker", e);
                }
                // The put runs outside the try, so if a JSONException is thrown, the partly filled
                // object for that marker is still added.
                markerJsonArray.put(currentMarker);
            }
        }

        // Show progress bar
        mProgressBar = new ProgressDialog(getActivity());
        String localizedLoadingString = Injector.getInstance()
                                                .inject(ILocalization.class)
                                                .getTranslatedString(LMS_MAP_LOADING, null, null);
        mProgressBar.setMessage(localizedLoadingString);
        // A cancelable dialog can be dismissed with back before the page loads; otherwise
        // onPageFinished dismisses it.
        mProgressBar.setCancelable(true);
        mProgressBar.show();

        mapWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView wv, final String url) {
                // Returning true stops the WebView from loading the URL itself; a null or blank
                // URL returns false and is left to the WebView.
                if (url != null && url.trim().length() > 0) {
                    Utils.Navigation.openInternalBrowser(
                            MapsWebViewFragment.this.getActivity(), url, true, null, null);
                    return true;
                }
                return false;
            }

            public void onPageFinished(WebView webView, String url) {
                // The isShowing check covers a dialog that the user already cancelled.
                if (mProgressBar.isShowing()) {
                    mProgressBar.dismiss();
                }
            }
        });
        // The page's map script and its calls into the bridge both need JavaScript enabled.
        mapWebView.getSettings().setJavaScriptEnabled(true);

        // Add a JavaScript interface for communication between the
        // WebView (JS part) and the Fragment (Java part)
        MapsJavaScriptInterface mapsJavaScriptInterface = new MapsJavaScriptInterface(markerJsonArray);
        // The name must match the object the HTML page calls; only the methods marked
        // @JavascriptInterface are visible to the page.
        mapWebView.addJavascriptInterface(mapsJavaScriptInterface, "AndroidFunction");

        // Load the appropriate html file from the assets
        mapWebView.loadUrl(Injector.getInstance().inject(IAppData.class).isRtl()
                ? "file:///android_asset/googleMapsJSv3RTL.html"
                : "file:///android_asset/googleMapsJSv3.html");

        return v;
    }

    /**
     * A JavaScript interface that acts as a communication channel
     * from the web page to the Android application
     */
    public class MapsJavaScriptInterface {
        /**
         * Marker JSON for the page, for example [{"lat":32.1,"lng":34.8,"title":"A"}].
         */
        private final JSONArray mMarkerJsonArray;

        public MapsJavaScriptInterface(JSONArray markerJsonArray) {
            mMarkerJsonArray = markerJsonArray;
        }

        @JavascriptInterface
        public String getData() {
            return mMarkerJsonArray.toString();
        }

        @JavascriptInterface
        public String getAPIKey() {
            // Reads the fragment's key, which is set only by the two-argument constructor.
            return mApiKey;
        }

        @JavascriptInterface
        public void Log(String toLog) {
            // Lets the page's script write debug lines under this fragment's log tag.
            Utils.Log.d(MapsWebViewFragment.class.getName(), toLog);
        }

        @JavascriptInterface
        public void openMap(String address, String lat, String lng) {
            // A non-empty address is preferred as the destination; otherwise coordinates are sent,
            // for example "32.1,34.8". The address is URL-encoded; coordinates are added as they are.
            String mapsRequest = "http://maps.google.com/maps?f=d&daddr=";
            if (address != null && (!address.isEmpty())) {
                mapsRequest += Uri.encode(address);
            } else {
                mapsRequest += lat + "," + lng;
            }

            // ACTION_VIEW lets whichever installed app handles the maps URL open it; the usage
            // event is sent after the activity is started.
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri
                    .parse(mapsRequest));
            startActivity(intent);
            Utils.Usages.sendGetDirectionUsage();
        }
    }
}
