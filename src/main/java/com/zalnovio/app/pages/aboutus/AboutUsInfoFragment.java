/*
 * Builds an about page that shows the app icon with rounded corners, the app label, a translated
 * version line, and the brand's EULA text rendered as styled HTML in a WebView. Links tapped in
 * the EULA are handed to the internal browser and logged to analytics instead of loading inside
 * the WebView. buildActions adds a share action to the page environment, and onDetach records a
 * close event.
 */
package com.zalnovio.app.pages.aboutus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.bumptech.glide.Glide;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.utils.glide.GlideExtensionsKt;

import java.util.HashMap;

public class AboutUsInfoFragment extends ConduitFragment {

    /**
     * Radius passed to centerCropAndRoundCorners together with the context, used only for the app
     * icon.
     */
    private static int CORNER_RADIUS_DP = 13;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IAppData appData = Injector.getInstance().inject(IAppData.class);
        appData.isRtl();
        View view = inflater
                .inflate(R.layout.about_us_info_wrraper, container, false);

        AQuery aQuery = new AQuery(view);

        // The Glide request for the application icon goes through the rounding extension before
        // into(), so the image view found by AQuery gets the center-cropped, rounded icon.
        GlideExtensionsKt.centerCropAndRoundCorners(Glide.with(requireContext())
                        .load(appData.getApplicationIcon()),
                CORNER_RADIUS_DP, requireContext())
                .into(aQuery.id(R.id.about_us_info_image)
                        .getImageView());

        aQuery.id(R.id.app_name).text(appData.getApplicationLabel());
        TextView versionTV = (TextView) view.findViewById(R.id.app_version);
        // The key versionName is paired with the current app version so that setTranslatedString
        // can substitute it into the translated version text.
        HashMap<String, String> replacementsMap = new HashMap<String, String>();
        replacementsMap.put("versionName", Utils.getApplicationVersion());

        Utils.Strings.setTranslatedString(versionTV, "{$HtmlTextAboutUsInfoVersion}", null, replacementsMap);

        WebView eulaWebView = (WebView) view.findViewById(R.id.about_us_eula_webview);

        // The EULA body is wrapped with inline CSS for a centered block 40% wide, with 12px light
        // text, 150% line height, and bold black undecorated links. Text direction comes from a
        // second IAppData lookup through the injector.
        String eulaText = Utils.UI.wrapHTMLWithStyle(appData
                .getApplicationBrand().getEulaText(), Injector.getInstance()
                .inject(IAppData.class).isRtl(), "body{"
                + "width: 40%;" +
                "margin:auto auto;" +
                "text-align:center;" +
                "font-weight:300;" + "font-size:12px;"
                + "line-height:150%;" + "letter-spacing:.3px;"
                + "}a{font-weight:bold;color:#000;"
                + "text-decoration: none;" + "}", null, null);
        // The generated HTML string is loaded directly as UTF-8 text/html rather than from a URL.
        eulaWebView.loadDataWithBaseURL(null, eulaText, "text/html", "UTF-8", null);
        eulaWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean result = false;
                // Any non-blank URL returns true, so the WebView leaves the EULA in place while
                // the internal browser opens and a click event is sent. Null or blank URLs return
                // false and stay with the WebView's own handling.
                if (url != null && url.trim().length() > 0) {
                    Utils.Navigation.openInternalBrowser(getActivity(), url, true, null, null, "infopage.url.back_click", "infopage.url");
                    Utils.Usages.sendAnalytics("infopage.url.click", "infopage.url", url, false);
                    result = true;
                }
                return result;
            };
        });

        // Colors are applied last, after every child view has been filled in.
        LayoutApplier.getInstance().applyColors(view);

        return view;
    }

    @Override
    protected void buildActions(IPageEnvironment pageEnvironment) {
        super.buildActions(pageEnvironment);
        // Share action with priority 1 and id 3. Its responder opens a share intent built from
        // generateShareInfo and logs a share click.
        pageEnvironment.addAction(new IPageEnvironment.Action.Builder()
                .setActionIcon(R.drawable.ic_action_share)
                .setActionTitle("HtmlTextShareButtonText", null)
                .setActionPriority(1).setActionId(3)
                .setActionResponder(action -> {
                    Utils.UI.openShareIntent(Utils.UI.generateShareInfo(), null, getActivity(), null, null);
                    Utils.Usages.sendAnalytics( "infopage.shareapp_click", "infopage.shareapp", null, false);
                })
                .build());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Detach is the close signal, so close analytics fire whenever the fragment leaves its
        // activity, for any reason.
        Utils.Usages.sendAnalytics("infopage.close_click", "infopage", null, false);
    }
}
