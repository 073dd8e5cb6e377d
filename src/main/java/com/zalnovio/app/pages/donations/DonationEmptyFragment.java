/*
 * Shows the donations placeholder page when there is nothing to display. It inflates a fixed
 * layout and fills its title and two subtitles with translated strings. It then loads a bundled
 * image and applies the app's colors. Each string is looked up through the injected localization
 * service. When the controller has an active feed, that feed's custom translation is passed as an
 * override.
 */
package com.zalnovio.app.pages.donations;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.util.HashMap;

import org.json.JSONObject;

public class DonationEmptyFragment extends ConduitFragment {

	/**
	 * May be null when the no-argument constructor is used; the translation helpers then pass no
	 * override.
	 */
	private final IDonationsController mController;
	
	/**
	 * Delegates with a null controller, so getFeedOverrideTranslation returns null and only the
	 * base translations apply.
	 */
	public DonationEmptyFragment() {
		this(null);
	}
	
	public DonationEmptyFragment(IDonationsController controller) {
		mController = controller;
	}
	
	public static final String DONATION_NO_ITEMS_TITLE_KEY    = "{$HtmlTextNoTabsTitleUser}";	
	public static final String DONATION_NO_ITEMS_SUBTITLE_KEY = "{$HtmlTextNoTabsSubTitleUser}";
	public static final String DONATION_NO_ITEMS_SUBTITLE2_KEY = "{$HtmlTextNoTabsTextUser}";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(!DeviceSettings.isTablet() ? 
				R.layout.donations_no_items : 
				R.layout.donations_no_items, container, false);
		
		ImageView image  = (ImageView) root.findViewById(R.id.donation_no_items_image);
		TextView title    = (TextView) root.findViewById(R.id.donation_no_items_title);
		TextView subtitle = (TextView) root.findViewById(R.id.donation_no_items_subtitle); 
		TextView subtitle2 = (TextView) root.findViewById(R.id.donation_no_items_subtitle2); 
				
		// No dynamic name map is passed, so these keys are translated without parameter
		// substitution.
		title.setText(getFeedTranslatedString(DONATION_NO_ITEMS_TITLE_KEY, null));				
		subtitle.setText(getFeedTranslatedString(DONATION_NO_ITEMS_SUBTITLE_KEY, null));
		subtitle2.setText(getFeedTranslatedString(DONATION_NO_ITEMS_SUBTITLE2_KEY, null));
		
		ImageLoader.getInstance().loadImage(image, R.raw.noitems);
		
		LayoutApplier.getInstance().applyColors(root);
				
		return root;
	}
	
	/**
	 * Returns null unless both the controller and its active feed exist. The active feed is read
	 * twice, once for the check and once for the value.
	 */
	protected JSONObject getFeedOverrideTranslation() {
		return (mController != null && mController.getActiveFeed() != null) ? 
				mController.getActiveFeed().getCustomTranslation() : null;
	}
	
	protected String getFeedTranslatedString(String key, HashMap<String, String> dynamicNames) {
		return Injector.getInstance().inject(ILocalization.class).getTranslatedString(key,
				                                                            		  getFeedOverrideTranslation(),
				                                                            		  dynamicNames);
	}
	
}
