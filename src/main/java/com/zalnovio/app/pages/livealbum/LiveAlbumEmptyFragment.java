/*
 * Shows the placeholder view for an album with no items: a fixed raw image plus a title and
 * description looked up from translation keys. When a controller with an active feed is present,
 * that feed's custom translation is passed as an override for both lookups. The no-argument
 * constructor passes a null controller, so no override is given and the plain translations apply.
 */
package com.zalnovio.app.pages.livealbum;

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

public class LiveAlbumEmptyFragment extends ConduitFragment {
	
	private static final String TITLE_NO_ITEMS_LMS_KEYS = "{$LiveAlbumNoItemsTitle}";
	private static final String DESCRIPTION_NO_ITEMS_LMS_KEYS = "{$LiveAlbumNoItemsComeSoon}";
	
	private final LiveAlbumController mController;
	
	public LiveAlbumEmptyFragment(LiveAlbumController controller) {
		super();
		mController = controller;
	}
	
	public LiveAlbumEmptyFragment() {
		this(null);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.live_album_no_items, container, false);
		ImageView noItemsIamge = (ImageView)ret.findViewById(R.id.no_items_image);
		TextView noitemsTitle = (TextView)ret.findViewById(R.id.no_items_title);
		TextView noItemsDescription = (TextView)ret.findViewById(R.id.no_items_description);
		
		Utils.Strings.setTranslatedString(noitemsTitle, TITLE_NO_ITEMS_LMS_KEYS, getFeedOverrideTranslation());
		Utils.Strings.setTranslatedString(noItemsDescription, DESCRIPTION_NO_ITEMS_LMS_KEYS, getFeedOverrideTranslation());
		
		int id = R.raw.noitems;
		ImageLoader.getInstance().loadImage(noItemsIamge, id);
		
		LayoutApplier.getInstance().applyColors(ret);
		
		return ret;
	}
	
	protected JSONObject getFeedOverrideTranslation()
    {
        JSONObject ret = null;
        // Returns null unless both the controller and its active feed exist.
        if (mController != null && mController.getActiveFeed() != null)
        {
            ret = mController.getActiveFeed().getCustomTranslation();
        }
        
        return ret;
    }

}
