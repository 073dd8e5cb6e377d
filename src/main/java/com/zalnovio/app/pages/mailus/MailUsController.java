/*
 * Opens the device's mail composer with an ACTION_SEND intent addressed to the email of the
 * selected tab's content, and never supplies a page fragment.
 */
package com.zalnovio.app.pages.mailus;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.mailus.data.IMailUsPageData;

public class MailUsController extends BasePageController<IMailUsPageData>
{
	public MailUsController(IPageData data) 
	{
		super(data);
	}

	@Override
	public boolean renderUI(FragmentActivity activity, int selectedTab) 
	{
		String email = null;
		// A null content or a null email skips the intent, so nothing opens.
		IMailUsPageData.IMailUsContent content = getIPageData().getContent(selectedTab);
		if(content != null)
		{
			email = content.getEmail();
		}

		if(email != null)
		{
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
			// With no activity to handle the intent, the exception is swallowed and the user sees
			// nothing.
			try
			{
				activity.startActivity(emailIntent);
			}
			catch (ActivityNotFoundException ex)
			{
				
			}
		}		
		// Returns false on every path, whether or not a mail app opened.
		return false;
	}

	@Override
	public Fragment getPageFragment() 
	{
		// No fragment, since the page is shown through an external activity.
		return null;
	}
}
