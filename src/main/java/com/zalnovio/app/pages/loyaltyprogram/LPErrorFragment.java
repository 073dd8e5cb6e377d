/*
 * Shows the loyalty program error screen. Title and subtitle are translated from fixed keys with
 * the controller's feed override, and the subtitle gets the page label as its templateName
 * argument. A screen analytics event is sent on every resume.
 */
package com.zalnovio.app.pages.loyaltyprogram;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;

import java.util.HashMap;

import org.json.JSONObject;

public class LPErrorFragment extends ConduitFragment
{
	private static final String LMS_TITLE = "{$LoyaltyProgramErrorTitle}";
	private static final String LMS_SUB_TITLE = "{$LoyaltyProgramErrorSubTitle}";
	
	private ILPController mController;
	
	public LPErrorFragment()
	{
	}
	
	public LPErrorFragment(ILPController controller)
	{
		mController = controller;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View loadedView = inflater.inflate(R.layout.loyalty_program_error, container, false);
		
		// Without a controller there is no override or label to use, so the texts stay as inflated
		// and only colors are applied.
		if (mController == null)
		{
			LayoutApplier.getInstance().applyColors(loadedView);
			return loadedView;
		}
		
		JSONObject override = mController.getFeedOverrideTranslation();
		
		TextView title = (TextView) loadedView.findViewById(R.id.title);
		Utils.Strings.setTranslatedString(title, LMS_TITLE, override);
		
		TextView subTitle = (TextView) loadedView.findViewById(R.id.sub_title);
		
		HashMap<String, String> args = new HashMap<String, String>();
		// The page label fills the templateName placeholder of the subtitle translation.
		args.put("templateName", mController.getIPageData().getLabel());
		
		Utils.Strings.setTranslatedString(subTitle, LMS_SUB_TITLE, mController.getFeedOverrideTranslation(), args);
		
		LayoutApplier.getInstance().applyColors(loadedView);
		return loadedView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
        Utils.Usages.sendScreenAnalytics("frequentbuyer.error_screen");
	}
}
