package com.zalnovio.app.pages.web_page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.ConduitFragment;

/**
 * A web page's content in a web view: a link is loaded as it is, anything else is shown as HTML.
 * Links to other apps (tel:, mailto:, the store...) leave the web view for their app.
 */
public class WebPageFragment extends ConduitFragment {
	private static final String KEY_LINK = "link";

	/**
	 * The link (a URL or HTML) is kept in the arguments, so a fragment the system recreates still
	 * has it.
	 */
	public static WebPageFragment createFragment(String link) {
		WebPageFragment fragment = new WebPageFragment();
		Bundle args = new Bundle();
		args.putString(KEY_LINK, link);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.web_page_fragment, container, false);
		WebView webView = (WebView) view.findViewById(R.id.web_module_web_view);
		// Scripts run, so pages that build their content with JavaScript still show.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the web view from loading the URL itself. handleActionUri
				// decides whether the view or another app takes it.
				return Utils.Navigation.handleActionUri(url, view, WebPageFragment.this);
			}
		});

		// Requires the arguments that createFragment sets.
		String link = getArguments().getString(KEY_LINK);
		// Anything the browser can't open is treated as HTML markup, not as a link.
		if (Utils.Navigation.canBeOpenedInBrowswer(link)) {
			webView.loadUrl(link);
		} else {
			Utils.UI.loadHtmlInWebView(getActivity(), webView, link, false, null, null, null, null, null, null);
		}
		return view;
	}
}
