package com.zalnovio.app.pages.loyaltyprogram;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;

/**
 * The button strip at the bottom of the loyalty program screens: its caption and the usage it
 * reports follow the screen it sits on; a disabled footer is dimmed and takes no clicks.
 */
public class LPFooterLayout extends RelativeLayout
{
	private ILPController.FragmentType mFragmentType;

	public LPFooterLayout(Context context)
	{
		super(context);
	}

	public LPFooterLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public LPFooterLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * type must not be null, because the caption switch reads it. The caption is set only when
	 * footer_title is present.
	 */
	public void setFragmentType(ILPController.FragmentType type)
	{
		mFragmentType = type;
		TextView title = (TextView) findViewById(R.id.footer_title);
		if (title != null)
		{
			Utils.Strings.setTranslatedString(title, getCaptionKey(), null);
		}
	}

	private String getCaptionKey()
	{
		switch (mFragmentType)
		{
			case WELCOME:
				return "{$LoyaltyProgramJoin}";
			case PROFILE:
				return "{$LoyaltyProgramDone}";
			case MAIN:
				return "{$LoyaltyProgramScanReceipt}";
			default:
				return "{$LoyaltyProgramContinue}";
		}
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// Half alpha marks the disabled state, and it dims the whole footer including its
		// children.
		setAlpha(enabled ? 1f : 0.5f);
	}

	@Override
	public boolean performClick()
	{
		// Checks isEnabled itself, so programmatic performClick calls are also ignored while
		// disabled.
		return isEnabled() && super.performClick();
	}

	/**
	 * Reports a tap on the footer of the current screen.
	 */
	public void sendUsage()
	{
		// Example: MAIN sends "frequentbuyer.main.continue_click" on screen "frequentbuyer.main";
		// a null type uses "unknown".
		String screen = mFragmentType != null ? mFragmentType.name().toLowerCase() : "unknown";
		Utils.Usages.sendAnalytics("frequentbuyer." + screen + ".continue_click", "frequentbuyer." + screen, null, false);
	}
}
