/*
 * Hosts an in-app WebView with back, forward, refresh, stop and open-externally controls, a
 * progress bar and a navigation bar that can be hidden. The host activity must implement
 * IDownloadListener, which onAttach checks, and loadUrl can only be called after onCreateView has
 * built the views. The inner WebViewClient and the WebChromeClient receive page callbacks and keep
 * the progress bar and buttons in step with loading. Special URLs go to ECommerceManager or
 * Utils.Navigation instead of being loaded. Two flags, set through public setters, can be set
 * before or after the view exists and are applied when it is created.
 */
package com.zalnovio.app.internalbrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.e_commerce.ECommerceManager;

public class InternalBrowserFragment extends Fragment {

	/**
	 * Static, so every instance shares it; onCreate sets it and initWebView reads it to decide
	 * whether on-screen zoom controls are shown.
	 */
	private static boolean IS_MULTI_TOUCH_SUPPORTED = false;
	private WebView mWebView;
	private ImageView mBackButton;
	private ImageView mForwardkButton;
	private ImageView mRefreshButton;
	private ImageView mStopButton;
	private ProgressBar mProgressBar;
	private IDownloadListener mDownloadListener;
	/**
	 * The progress callbacks also read this flag: while it is true, the progress bar is never
	 * shown.
	 */
	private boolean mHideBrowserNavBar = false;
	/**
	 * Stored so that a value set before onCreateView is applied once the button exists.
	 */
	private boolean mHideOpenExternaly = false;
	private View mOpneInNativeBrowserButton;

	public InternalBrowserFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before onCreateView, because initWebView reads the flag there.
		IS_MULTI_TOUCH_SUPPORTED = checkForMultiTouch();
	}

	private boolean checkForMultiTouch() {
		return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.internal_browser, container, false);

		mWebView = (WebView) view.findViewById(R.id.internal_browser_webView);
		mBackButton = (ImageView) view.findViewById(R.id.internal_browser_back_button);
		mForwardkButton = (ImageView) view.findViewById(R.id.internal_browser_forward_button);
		mRefreshButton = (ImageView) view.findViewById(R.id.internal_browser_refresh_button);
		mStopButton = (ImageView) view.findViewById(R.id.internal_browser_stop_button);
		mProgressBar = (ProgressBar) view.findViewById(R.id.internal_browser_progress_bar);
		mOpneInNativeBrowserButton = view.findViewById(R.id.internal_browser_open_in_native_browser);
		mOpneInNativeBrowserButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openInExternalBrowser();
			}
		});

		setListeners();
		
		// Applies a flag that may have been set before the view existed, when the setter could
		// only store it.
		setHideExternalBrowserButton(mHideOpenExternaly);

		initWebView(mWebView);
		
		// Passes the new view directly because getView() still returns null inside onCreateView.
		applyBrowserNavigationState(view);

		return view;
	}

	/**
	 * Can be called at any time; before the view exists the flag is only stored, and onCreateView
	 * applies it.
	 */
	public void setHideBrowserNavBar(boolean hide) {
		mHideBrowserNavBar = hide;
		applyBrowserNavigationState(null);
	}

	/**
	 * Only ever hides the navigation bar; a false flag leaves its visibility as it is.
	 */
	private void applyBrowserNavigationState(View view) {
		if (view == null) {
			view = getView();
		}
		if (view != null) {

			if (mHideBrowserNavBar) {
				View navigationBar = view.findViewById(R.id.internal_browser_navigation_bar);
				navigationBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Requires onCreateView to have run, because it uses mWebView and the buttons directly.
	 */
	public void loadUrl(String url) {
		if (!URLUtil.isNetworkUrl(url)) {
			url = "http://" + url;
		}
		// Clearing history makes the new URL the first page, so back and forward start disabled;
		// refreshButtons re-evaluates them once the page starts.
		mWebView.clearHistory();
		String actualUrl = url;
		
		// A URL ending in ".pdf" is loaded inside an online document viewer, with the original URL
		// appended as a query parameter, instead of being loaded directly.
		if (url.endsWith(".pdf")) {
			actualUrl = "https://docs.google.com/gview?embedded=true&url=" + url;
		}
		mWebView.loadUrl(actualUrl);
		mBackButton.setEnabled(false);
		mForwardkButton.setEnabled(false);
		mWebView.requestFocus(View.FOCUS_DOWN);
		// A touch down or up gives the WebView focus if it lacks it; returning false lets the
		// WebView still handle the event as usual.
		mWebView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView(WebView webView) {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new ExternalUrlWebViewClient());
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setGeolocationEnabled(true);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			// On-screen zoom controls are shown only on devices without multi-touch, since those
			// devices cannot pinch to zoom.
			webView.getSettings().setDisplayZoomControls(!IS_MULTI_TOUCH_SUPPORTED);
		}
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// While the navigation bar is hidden, the progress bar is left untouched.
				if(!mHideBrowserNavBar){
					// Shows the bar again when progress restarts after an earlier load hid it at
					// 100, for example progress 30 on the next page.
					if (newProgress < 100 && mProgressBar.getVisibility() == ProgressBar.GONE) {
						mProgressBar.setVisibility(ProgressBar.VISIBLE);
					}
					mProgressBar.setProgress(newProgress);
					if (newProgress == 100) {
						mProgressBar.setVisibility(ProgressBar.GONE);
					}
				}
			}

			@Override
			@SuppressLint("NewApi")
			public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
				super.onGeolocationPermissionsShowPrompt(origin, callback);
				// If there is no live activity to host a dialog, the request is denied at once so
				// that the callback is still answered.
				Activity activity = getActivity();
				if (activity == null || activity.isFinishing()) {
					callback.invoke(origin, false, false);
					return;
				}
				// Permission is granted only on OK; Cancel or dismissing the dialog denies it, and
				// the final false means the choice is not retained for later requests.
				new AlertDialog.Builder(activity)
						.setMessage(origin + " wants to use your location.")
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								callback.invoke(origin, true, false);
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								callback.invoke(origin, false, false);
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								callback.invoke(origin, false, false);
							}
						})
						.show();
			}
		});

		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgentString, String contentDisposition, String mimetype,
					long contenLength) {
				// Reports the download to the host activity only while the WebView has no back
				// history, for example a download link loaded as the first page; downloads reached
				// after navigating are not reported.
				if (!webView.canGoBack()) {
					mDownloadListener.onStartDownload(url);
				}
			}
		});
	}

	private void setListeners() {
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				}
			}
		});

		mForwardkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mWebView.canGoForward()) {
					mWebView.goForward();
				}
			}
		});

		mRefreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mWebView.reload();
			}
		});

		mStopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mWebView.stopLoading();
			}
		});
	}

	@Override
	public void onDestroy() {

		// Detaches the WebView from its parent and clears its child views before destroying it.
		if (mWebView != null) {
			ViewGroup parent = (ViewGroup) mWebView.getParent();
			if (parent != null) {
				parent.removeView(mWebView);
			}
			mWebView.removeAllViews();
			mWebView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onPause() {
		super.onPause();
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
			// Pauses the WebView together with the fragment; onResume below resumes it.
			mWebView.onPause();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
			mWebView.onResume();
		}
		super.onResume();
	}
	
	/**
	 * Runs on every page start and finish, and enables each arrow button only when the WebView has
	 * history in that direction.
	 */
	private void refreshButtons() {
		mBackButton.setEnabled(mWebView.canGoBack());
		mForwardkButton.setEnabled(mWebView.canGoForward());
	}

	private void openInExternalBrowser() {
		String url = mWebView.getUrl();
		// getUrl is null before any page has loaded, and then nothing is opened.
		if ( url != null) {
			// ACTION_VIEW with the page URL lets the system pick an app that can handle it.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			mWebView.getContext().startActivity(intent);
		}

	}

	public interface IDownloadListener {
		public void onStartDownload(String url);
	}

	@Override
	public void onAttach(Activity activity) {
		// If the host activity does not implement IDownloadListener, attaching fails with a
		// ClassCastException that names the activity.
		super.onAttach(activity);
		try {
			mDownloadListener = (IDownloadListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement IDownloadListener");
		}
	}

	/**
	 * Returns true when the WebView stepped back in its own history, and false when it has no
	 * history, so the caller can handle back itself.
	 */
	public boolean handleBack() {

		boolean handled = false;

		if (mWebView.canGoBack()) {
			mWebView.goBack();
			handled = true;
		}

		return handled;
	}
	
	/**
	 * Before the view exists the value is only stored, and onCreateView applies it.
	 */
	public void setHideExternalBrowserButton(boolean hide) {
		mHideOpenExternaly = hide;
		if(mOpneInNativeBrowserButton != null) {
			mOpneInNativeBrowserButton.setVisibility(hide ? View.GONE : View.VISIBLE);
		}
	}

	private class ExternalUrlWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// URLs starting with "cimp" are never loaded. They are forwarded to ECommerceManager
			// and then close the host activity, unless the URI host equals "keepOpen" ignoring
			// case, so a host of "KEEPOPEN" also keeps the activity open.
			if(url.startsWith("cimp")) {
				ECommerceManager.getInstance().sendMessage(url);
				
				boolean finishActivity = true;
				// A parse failure is swallowed, which leaves finishActivity true.
				try {
					Uri uri = Uri.parse(url);
				    if(uri.getHost() != null && uri.getHost().equalsIgnoreCase("keepOpen")) {
				    	finishActivity = false;
				    }
				} catch (Throwable t) {}
				
				if(finishActivity) {
					getActivity().finish();
				}

				// Returning true tells the WebView not to load the URL itself.
				return true;
			}
			
			// Every other URL goes to Utils.Navigation.handleActionUri, and its result decides
			// whether the WebView loads it.
			return Utils.Navigation.handleActionUri(url, view, InternalBrowserFragment.this);

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			refreshButtons();
			mProgressBar.setVisibility(ProgressBar.GONE);
			mRefreshButton.setVisibility(ImageView.VISIBLE);
			// While a page loads, the stop button replaces the refresh button; this swaps them
			// back.
			mStopButton.setVisibility(ImageView.GONE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if(!mHideBrowserNavBar){
				mProgressBar.setVisibility(ProgressBar.VISIBLE);
			}
			refreshButtons();
			mRefreshButton.setVisibility(ImageView.GONE);
			mStopButton.setVisibility(ImageView.VISIBLE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// On an error the progress bar is hidden and the error description is logged.
			mProgressBar.setVisibility(ProgressBar.GONE);
			Log.e("ExternalUrlView", description);

		}

	}
}
