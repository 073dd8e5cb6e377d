/*
 * Shows a fixed "nothing to order yet" screen, with a translated title and subtitle and a bundled
 * image, and hides the keep-ordering area.
 */
package com.zalnovio.app.pages.ordering;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import org.json.JSONObject;

public class OrderingEmptyFragment extends ConduitFragment {

    private final IOrderingController mController;

    public OrderingEmptyFragment(IOrderingController controller) {
        mController = controller;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.ordering_no_items, container, false);
        ImageView imageView = (ImageView)layout.findViewById(R.id.no_items_image);
        TextView ordersMainTitle = (TextView)layout.findViewById(R.id.no_items_title);
        TextView ordersSubTitle = (TextView)layout.findViewById(R.id.no_items_description);
        FrameLayout layoutParent = (FrameLayout)layout.findViewById(R.id.keep_ordering_layout);
        // The keep-ordering area is always hidden on this screen.
        layoutParent.setVisibility(View.GONE);
        String noItemsMainTitle = "{$OrderingErrorNothingToOrderYet}";
        String noItemsSubTitle = "{$OrderingErrorComeBackSoon}";

        Utils.Strings.setTranslatedString(ordersMainTitle, noItemsMainTitle, getFeedOverrideTranslation());
        Utils.Strings.setTranslatedString(ordersSubTitle, noItemsSubTitle, getFeedOverrideTranslation());
        ImageLoader.getInstance().loadImage(imageView, R.raw.noitems);
        LayoutApplier.getInstance().applyColors(layout);

        return layout;
    }

    protected JSONObject getFeedOverrideTranslation() {
        // Null-safe, unlike the other ordering fragments: with no controller or no active feed it
        // returns null, so the default translations are used.
        return mController != null && mController.getActiveFeed() != null ?
                mController.getActiveFeed().getCustomTranslation() : null;
    }
}
