/*
 * Builds the scheduling "no items" screen: it inflates the layout, sets the title and description
 * from translation keys, loads a placeholder image and applies the app colors. The active feed's
 * custom translation, when there is one, is passed along with each key.
 */
package com.zalnovio.app.pages.scheduling;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import org.json.JSONObject;

public class SchedulingEmptyFragment extends ConduitFragment
{
    /**
     * May be null; getFeedOverrideTranslation checks it before reading the feed.
     */
    private final ISchedulingController mController;

    public SchedulingEmptyFragment(ISchedulingController controller) {
        mController = controller;
    }

    /**
     * Translation keys passed to setTranslatedString, not display text.
     */
    public static final String LMS_SCHEDULING_ERROR_NO_LOCATIONS_TITLE =
        "{$SchedulingErrorNoLocationsTitle}";
    public static final String LMS_SCHEDULING_MAIN_ERROR_NO_LOCATIONS_SUBTITLE =
        "{$SchedulingMainErrorNoLocationsSubtitle}";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.scheduling_no_items, container, false);

        ImageView imageView = (ImageView) rootView.findViewById(R.id.no_items_image);
        TextView mainTextView = (TextView) rootView.findViewById(R.id.no_items_title);
        TextView descriptionTextView = (TextView) rootView.findViewById(R.id.no_items_description);

        // The override is fetched again for each text view, so both read the active feed at this
        // moment.
        Utils.Strings.setTranslatedString(mainTextView, LMS_SCHEDULING_ERROR_NO_LOCATIONS_TITLE, getFeedOverrideTranslation());
        Utils.Strings.setTranslatedString(descriptionTextView, LMS_SCHEDULING_MAIN_ERROR_NO_LOCATIONS_SUBTITLE, getFeedOverrideTranslation());
        ImageLoader.getInstance().loadImage(imageView, R.raw.noitems);

        // Colors are applied last, to the whole view tree after text and image are set.
        LayoutApplier.getInstance().applyColors(rootView);

        return rootView;
    }

    /**
     * Returns null when there is no controller or no active feed.
     */
    protected JSONObject getFeedOverrideTranslation() {
        if (mController != null && mController.getActiveFeed() != null) {
            return mController.getActiveFeed().getCustomTranslation();
        }
        return null;
    }
}
