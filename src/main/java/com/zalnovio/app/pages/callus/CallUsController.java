package com.zalnovio.app.pages.callus;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.callus.data.ICallUsPageData;
import com.zalnovio.app.pages.data.IPageData;

/**
 * The call us page: selecting it opens the dialer with the selected content's number; it shows no
 * fragment of its own.
 */
public class CallUsController extends BasePageController<ICallUsPageData>
{
	public CallUsController(IPageData data)
	{
		super(data);
	}

	/**
	 * Dials instead of rendering and always returns false, whatever the outcome.
	 */
	@Override
	public boolean renderUI(FragmentActivity activity, int selectedTab)
	{
		String phone = null;
		ICallUsPageData.ICallUsContent content = getIPageData().getContent(selectedTab);
		if(content != null)
		{
			phone = content.getPhone();
		}

		// A missing content or number does nothing.
		if(phone != null)
		{
			Utils.Navigation.showDialPhoneNumberScreen(phone, activity);
		}
		return false;
	}

	@Override
	public Fragment getPageFragment()
	{
		// There is no fragment, because the page has no screen of its own.
		return null;
	}
}
