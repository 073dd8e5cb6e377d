/*
 * Builds the thank-you screen shown in the scratch-card flow and the header action that goes with
 * it. onCreateView inflates a right-to-left or left-to-right layout depending on app data. It
 * fills the title, subtitle, return-home and share labels from localization keys together with the
 * page's custom translation. It also wires return-home back to the MAIN scratch fragment and the
 * share button to a share intent. buildActions adds a prize-list header button with a count badge,
 * but only when the stored prize list for the current content is non-empty. All page data and
 * navigation go through the controller passed to the constructor.
 */
package com.zalnovio.app.pages.scratch;

import android.content.Context;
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
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.IPageEnvironment.Action;
import com.zalnovio.app.pages.scratch.data.IScratchPageData;

import org.json.JSONObject;

public class ScratchThankYouFragment extends ConduitFragment {

    /**
     * Localization keys resolved through ILocalization.getTranslatedString; the page's custom
     * translation JSON is passed alongside each of them.
     */
    private static final String LMS_SCRATCH_THANK_YOU_TITLE_KEY = "{$ScratchCard_ThankYouTitle}";
    private static final String LMS_SCRATCH_THANK_YOU_SUB_TITLE_KEY = "{$ScratchCard_ThankYouSubTitle}";
    private static final String LMS_SCRATCH_THANK_YOU_RETURN_HOME_KEY = "{$ScratchCard_ThankYouReturn}";
    private static final String LMS_SCRATCH_THANK_YOU_SHARE_KEY = "{$ScratchCard_ShareButtonText}";
    /**
     * Set only in the constructor and used by every click handler and by buildActions for page
     * data, navigation and click reporting.
     */
    private IScratchController mController;

    public ScratchThankYouFragment(IScratchController controller) {
        mController = controller;
    }

    @Override
    protected void buildActions(IPageEnvironment env) {
        // The application context is what the page data uses to read the persisted prize list from
        // file.
        Context appContext = getActivity().getApplicationContext();
        // hasPrizes reads the saved prize file on each call, so the action appears only once a
        // non-empty list has been stored through setPrizeList.
        boolean hasPrizes = mController.getIPageData().getCurrentContent().hasPrizes(appContext);
        if (hasPrizes) {
            Action prizeAction = new Action.Builder()
                    .setActionResponder(new Action.ActionResponder() {
                        @Override
                        public void onActionPressed(Action action) {
                            // Navigates to the prize list and then reports the click; the trailing
                            // arguments are the same ones the return-home handler passes for MAIN.
                            mController.openNextFragment(getActivity(), IScratchController.ScratchFragmentType.PRIZE_LIST, null, -1, false, true);
                            mController.sendClickUsage(19);
                        }
                    })
                    .setActionId(16)
                    .setActionIcon(R.drawable.prize_list)
                    .setActionPriority(1)
                    .setBadgeCenter(true)
                    .setBadgeTextColorTag("clr_appHeader_btn_icnTxt")
                    .setBadgeBg(0)
                    .setBadgeBorder(0)
                    .build();
            // The badge is the prize count as a decimal string, read again from the file, so three
            // saved prizes give the badge "3".
            prizeAction.setBadge(String.valueOf(mController.getIPageData().getCurrentContent().getPrizeCount(appContext)));
            env.addAction(prizeAction);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IAppData appData = Injector.getInstance().inject(IAppData.class);
        int layoutId;
        // The layout resource depends only on the app-wide direction flag, and both layouts must
        // define every view id looked up below.
        if (appData.isRtl()) {
            layoutId = R.layout.scratch_thankyou_page_rtl;
        } else {
            layoutId = R.layout.scratch_thankyou_page_ltr;
        }
        View view = inflater.inflate(layoutId, container, false);

        TextView title = (TextView) view.findViewById(R.id.thank_you_title);
        // Declared final so the share listener can capture it; the same object is used for all
        // four labels and for the share intent.
        final JSONObject customTranslation = mController.getIPageData().getCustomTranslation();
        String titleText = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_SCRATCH_THANK_YOU_TITLE_KEY, customTranslation, null);
        Utils.Strings.setTextToTextView(titleText, title);

        TextView subTitle = (TextView) view.findViewById(R.id.thank_you_sub_title);
        String subTitleText = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_SCRATCH_THANK_YOU_SUB_TITLE_KEY, customTranslation, null);
        Utils.Strings.setTextToTextView(subTitleText, subTitle);

        TextView returnToHome = (TextView) view.findViewById(R.id.return_home);
        String returnHomeText = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_SCRATCH_THANK_YOU_RETURN_HOME_KEY, customTranslation, null);
        Utils.Strings.setTextToTextView(returnHomeText, returnToHome);
        // Return-home navigates back to the MAIN scratch fragment through the controller rather
        // than popping the back stack.
        returnToHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mController.openNextFragment(getActivity(), IScratchController.ScratchFragmentType.MAIN, null, -1, false, true);
            }
        });

        View shareButton = view.findViewById(R.id.share_button_container);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes generated share info, an empty second argument and the page id; the cast
                // requires the controller's page data to implement IScratchPageData.
                Utils.UI.openShareIntent(Utils.UI.generateShareInfo(), "", getActivity(), customTranslation, ((IScratchPageData) mController.getIPageData()).getId());
            }
        });
        TextView shareText = (TextView) view.findViewById(R.id.share_button_text);
        String shareButtonText = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_SCRATCH_THANK_YOU_SHARE_KEY, customTranslation, null);
        Utils.Strings.setTextToTextView(shareButtonText, shareText);

        // Runs after all texts are set and covers the whole inflated view tree, not only the views
        // touched above.
        LayoutApplier.getInstance().applyColors(view);
        return view;
    }
}
