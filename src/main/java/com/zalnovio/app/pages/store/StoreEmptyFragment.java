/*
 * Builds a fixed "nothing to buy yet" store screen. It inflates the no-items layout, hides the
 * keep-shopping button, and fills the title and description from two translation keys. The active
 * feed's custom translation, when one exists, is passed along with each key. It then loads the
 * bundled no-items image and applies the layout colors.
 */
package com.zalnovio.app.pages.store;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import org.json.JSONObject;

public class StoreEmptyFragment extends ConduitFragment {

    /**
     * Used only to reach the active feed's custom translation; it may be null, and
     * getFeedOverrideTranslation allows for that.
     */
    private final IStoreController mController;
    private static final String LMS_STORE_ERROR_COME_BACK_SOON = "{$StoreErrorComeBackSoon}";
    private static final String LMS_STORE_ERROR_NOTHING_TO_BUY_YET = "{$StoreErrorNothingToBuyYet}";

    public StoreEmptyFragment(IStoreController controller) {
        super();
        mController = controller;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.store_no_items, container, false);
        ImageView errorPageImage = view.findViewById(R.id.no_items_image);
        TextView errorPageTitle = view.findViewById(R.id.no_items_title);
        TextView errorPageDesc = view.findViewById(R.id.no_items_description);
        FrameLayout keepShoppingLayout = view.findViewById(R.id.keep_shopping_layout);
        // Hidden in every case here, unlike StoreListFragment.getNoItemsView, which shows it for
        // search results and empty sub-categories.
        keepShoppingLayout.setVisibility(View.GONE);
        StoreUtils.setTranslatedString(errorPageTitle, LMS_STORE_ERROR_NOTHING_TO_BUY_YET, getFeedOverrideTranslation());
        StoreUtils.setTranslatedString(errorPageDesc, LMS_STORE_ERROR_COME_BACK_SOON, getFeedOverrideTranslation());
        ImageLoader.getInstance().loadImage(errorPageImage, R.raw.noitems);
        LayoutApplier.getInstance().applyColors(view);
        return view;
    }

    /**
     * Returns null when the controller or its active feed is null, so StoreUtils then gets no
     * override object.
     */
    protected JSONObject getFeedOverrideTranslation() {
        return mController != null && mController.getActiveFeed() != null ? mController.getActiveFeed().getCustomTranslation() : null;
    }
}
