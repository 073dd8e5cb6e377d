package com.zalnovio.app.internalbrowser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.e_commerce.ECommerceManager;

/**
 * Hosts InternalBrowserFragment on the url it is given (EXTRA_URL); pages the app talks with,
 * such as an external checkout, answer through cimp:// links, which the fragment hands to
 * ECommerceManager before closing this activity. A cimp:// address that a browser opens as an
 * intent is handed to ECommerceManager the same way. A download the page starts opens outside.
 */
public class InternalBrowserActivity extends FragmentActivity implements InternalBrowserFragment.IDownloadListener {

	public static final String EXTRA_URL = "url";

	private InternalBrowserFragment mFragment;
	private boolean mLoaded;

	public static void open(Context context, String url) {
		Intent intent = new Intent(context, InternalBrowserActivity.class);
		intent.putExtra(EXTRA_URL, url);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getData() != null) {
			// a cimp:// address a browser hands back, such as a payment's result
			ECommerceManager.getInstance().sendMessage(getIntent().getDataString());
			finish();
			return;
		}
		mFragment = new InternalBrowserFragment();
		// commitNow, not commit, so the fragment is attached before onStart loads the url into it.
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commitNow();
	}

	/**
	 * The fragment's web view exists from here on.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs again each time the activity returns to the front, for example after a
		// download opens outside. mLoaded keeps the page from being reloaded then.
		if (!mLoaded && !isFinishing()) {
			mLoaded = true;
			mFragment.loadUrl(getIntent().getStringExtra(EXTRA_URL));
		}
	}

	@Override
	public void onBackPressed() {
		// Back steps through the fragment's own history first; the activity closes only when the
		// fragment does not take the press.
		if (!mFragment.handleBack()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onStartDownload(String url) {
		// The download is handed to whichever app handles ACTION_VIEW for this url.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
