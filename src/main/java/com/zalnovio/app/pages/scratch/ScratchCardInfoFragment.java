/*
 * Builds the scratch card's info screen. It inflates a right-to-left or left-to-right layout
 * depending on the app's direction flag. The title comes from a localization key combined with the
 * page's custom translation, and the description is the current feed item's info text. Theme
 * colors are applied once both texts are set, and every resume sends screen and view analytics.
 */
package com.zalnovio.app.pages.scratch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.scratch.data.IScratchPageData;

import org.json.JSONObject;

public class ScratchCardInfoFragment extends ConduitFragment {

    /**
     * Localization key resolved through ILocalization, together with the page's custom translation
     * JSON.
     */
    private final static String LMS_SCRATCH_CARD_INFO_TITLE_KEY = "{$ScratchCard_CardInfoTitle}";

    private final IScratchController mController;

    public ScratchCardInfoFragment(IScratchController controller) {
        mController = controller;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        IAppData appData = Injector.getInstance().inject(IAppData.class);
        // Picks the mirrored layout when the app data reports right-to-left; both layouts must
        // define the title and description ids.
        View rootView = inflater.inflate(appData.isRtl() ?
                                            R.layout.scratch_card_info_rtl : R.layout.scratch_card_info_ltr,
                                         container, false);

        TextView title = (TextView) rootView.findViewById(R.id.title);
        JSONObject customTranslation = mController.getIPageData().getCustomTranslation();
        Utils.Strings.setTextToTextView(Injector.getInstance().inject(ILocalization.class)
                .getTranslatedString(LMS_SCRATCH_CARD_INFO_TITLE_KEY, customTranslation, null), title);

        // The controller's page data must already hold current content with a current feed item,
        // because this chain has no null checks.
        IScratchPageData.IScratchFeedItemData itemData = mController
                .getIPageData().getCurrentContent().getCurrentFeedItem();
        TextView description = (TextView) rootView.findViewById(R.id.description);
        Utils.Strings.setTextToTextView(itemData.getInfo(), description);

        // Colors are applied to the whole inflated tree after the texts are set.
        LayoutApplier.getInstance().applyColors(rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen reports the view again.
        Utils.Usages.sendScreenAnalytics("scratch.info_screen");
        Utils.Usages.sendAnalytics("scratch.cardinfo.view", "scratch.cardinfo", null, false);
    }

}
