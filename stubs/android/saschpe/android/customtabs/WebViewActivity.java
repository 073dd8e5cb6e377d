package saschpe.android.customtabs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Stand-in for the WebView activity of the saschpe "android-customtabs" library, which no
 * registry serves. Shows the url of {@link #EXTRA_URL} in a WebView built in code; http(s) links open
 * in the same WebView, others as an ACTION_VIEW intent, and back steps through its history before closing.
 */
public class WebViewActivity extends Activity {
    public static final String EXTRA_URL = "saschpe.android.customtabs.extra.URL";

    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        mWebView.setWebViewClient(new WebViewClient() {
            // As a browser does, an address that isn't http(s) goes to the app that takes it.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                    return false;
                }
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }
        });
        mWebView.getSettings().setJavaScriptEnabled(true);
        setContentView(mWebView);

        mWebView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        mWebView.destroy();
        super.onDestroy();
    }
}
