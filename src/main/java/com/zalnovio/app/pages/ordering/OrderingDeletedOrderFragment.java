/*
 * Builds the screen shown when an order turns out to be empty. It inflates the shared no-items
 * layout, fills its title, description and back-to-menu label with translated strings, and loads a
 * raw image into it. Tapping the back label asks the controller to open the main menu fragment.
 * Translations use the active feed's custom overrides only when a controller with an active feed
 * exists.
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
import com.zalnovio.app.pages.ordering.data.IOrderingPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import org.json.JSONObject;

public class OrderingDeletedOrderFragment extends ConduitFragment {

	private static final String LMS_ORDER_IS_EMPTY = "{$OrderingOrderIsEmpty}";
	private static final String LMS_ERROR_COME_BACK_SOON = "{$OrderingErrorComeBackSoon}";
	private static final String LMS_BACK_TO_MENU = "{$OrderingBackToMenu}";

	private final IOrderingController mController;

	public OrderingDeletedOrderFragment(IOrderingController controller) {
		mController = controller;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.ordering_no_items, container, false);

		ImageView noItemsImage = (ImageView) view.findViewById(R.id.no_items_image);
		TextView noItemsTitle = (TextView) view.findViewById(R.id.no_items_title);
		TextView noItemsDescription = (TextView) view.findViewById(R.id.no_items_description);
		FrameLayout keepOrderingLayout = (FrameLayout) view.findViewById(R.id.keep_ordering_layout);
		// The shared layout also has a keep-ordering section, which is hidden so that this layout
		// offers only the back-to-menu action.
		keepOrderingLayout.setVisibility(View.GONE);

		// The override object passed to each lookup comes from the method below and is null when
		// there is no controller or active feed.
		Utils.Strings.setTranslatedString(noItemsTitle, LMS_ORDER_IS_EMPTY, getFeedOverrideTranslation());
		Utils.Strings.setTranslatedString(noItemsDescription, LMS_ERROR_COME_BACK_SOON, getFeedOverrideTranslation());
		TextView tvBackToMenu = (TextView) view.findViewById(R.id.back_to_menu);
		Utils.Strings.setTranslatedString(tvBackToMenu, LMS_BACK_TO_MENU, getFeedOverrideTranslation());
		// The label is made visible explicitly here, while the keep-ordering section above is
		// hidden.
		tvBackToMenu.setVisibility(View.VISIBLE);
		tvBackToMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openMainMenu();
			}

		});

		int emblemResourceId = R.raw.noitems;
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.loadImage(noItemsImage, emblemResourceId);

		// This runs last, after the texts and image are set, so the colors are applied to the
		// fully configured view.
		LayoutApplier.getInstance().applyColors(view);

		return view;
	}

	private void openMainMenu() {
		mController.openNextFragment(getActivity(), IOrderingController.FragmentType.MAIN, false);
	}

	/**
	 * Returns null when the controller or its active feed is missing. Otherwise it returns the
	 * feed's custom translation object, which every lookup on this screen passes along.
	 */
	protected JSONObject getFeedOverrideTranslation() {
		if (mController == null || mController.getActiveFeed() == null) {
			return null;
		}
		IOrderingPageData.IOrderingFeedData activeFeed = mController.getActiveFeed();
		return activeFeed.getCustomTranslation();
	}
}
