/*
 * Shows the coming-soon loyalty page: a fixed layout with a translated title and a subtitle that
 * names the current page. It reports a screen view each time it resumes.
 */
package com.zalnovio.app.pages.loyaltyprogram.registration;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.loyaltyprogram.ILPController;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData;

import java.util.HashMap;

public class LPComingSoonFragment extends LPBaseFragment
{
	private static final String LMS_TITLE			= "{$LoyaltyProgramComingSoonTitle}";
	private static final String LMS_SUB_TITLE		= "{$LoyaltyProgramComingSoonSubTitle}";

	public LPComingSoonFragment(ILPController controller)
	{
		super(controller);
	}

	@Override
	protected int getLayoutId(boolean rtl)
	{
		return R.layout.loyalty_program_coming_soon;
	}

	@Override
	protected void displayViews(View view, LayoutInflater inflater, boolean rtl)
	{
		TextView titleView = (TextView) view.findViewById(R.id.title);
		TextView subTitleView = (TextView) view.findViewById(R.id.sub_title);
		
		Utils.Strings.setTranslatedString(titleView, LMS_TITLE, getFeedOverrideTranslation());
		
		ILPPageData pageData = mController.getIPageData();
		
		// The page label is passed under the key templateName so the subtitle translation can fill
		// it in.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("templateName", pageData.getLabel());
		Utils.Strings.setTranslatedString(subTitleView, LMS_SUB_TITLE, mController.getFeedOverrideTranslation(),map);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Sent on every resume, not only when the page is first shown.
		Utils.Usages.sendScreenAnalytics("frequentbuyer.comimgsoon_screen");
	}

}
