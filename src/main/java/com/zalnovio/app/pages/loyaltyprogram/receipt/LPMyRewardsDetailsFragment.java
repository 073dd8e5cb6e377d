/*
 * Shows one credit of the user's reward history, the current item of the controller's active feed,
 * which the list sets before opening this screen. Texts are filled at once from the feed data. For
 * a receipt with a server id, a fresh copy is requested through the controller, and its details
 * and points are written back into the same credit object and shown again. mRoot is cleared in
 * onDestroyView so that a late answer does not touch destroyed views.
 */
package com.zalnovio.app.pages.loyaltyprogram.receipt;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.loyaltyprogram.ILPController;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData;

import org.json.JSONObject;

/**
 * One credit of my rewards; for a receipt the server knows, its details (amount, status, points)
 * are fetched again.
 */
public class LPMyRewardsDetailsFragment extends ConduitFragment
{
	private final ILPController mController;
	private ILPPageData.ILoyaltyProgramCreditItemData mCredit;
	private View mRoot;

	public LPMyRewardsDetailsFragment(ILPController controller)
	{
		mController = controller;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mRoot = inflater.inflate(R.layout.loyalty_program_my_rewards_details, container, false);
		// The cast expects the active feed to hold credits, as the my rewards feed does; a null
		// current item leaves the texts of the layout as inflated.
		mCredit = (ILPPageData.ILoyaltyProgramCreditItemData) mController.getActiveFeed().getCurrentFeedItem();
		showCredit();
		// Receipts the server has not accepted yet have id -1 and are not requested.
		if (mCredit != null && mCredit.isReceipt() && mCredit.getId() >= 0)
		{
			mController.getReceipt(mCredit.getId(), new CallBack<JSONObject>()
			{
				@Override
				public void success(JSONObject result)
				{
					JSONObject data = result != null ? result.optJSONObject("data") : null;
					// A null mRoot means the view was destroyed before the answer came, so the
					// result is dropped.
					if (data != null && mRoot != null)
					{
						mCredit.setReceiptDetails(new LPReceiptDetails(data));
						// When the answer has no points, the value already held is kept.
						mCredit.setPoints(data.optInt("points", mCredit.getPoints()));
						showCredit();
					}
				}

				@Override
				public void fail(String error)
				{
				}
			});
		}
		LayoutApplier.getInstance().applyColors(mRoot);
		return mRoot;
	}

	private void showCredit()
	{
		if (mCredit == null)
		{
			return;
		}
		JSONObject translation = mController.getFeedOverrideTranslation();
		((TextView) mRoot.findViewById(R.id.title)).setText(LPRewardsTexts.title(mCredit, translation));
		Utils.Strings.setTextToTextView(LPRewardsTexts.date(mCredit), (TextView) mRoot.findViewById(R.id.date));
		// A zero or negative amount passes null instead of a number.
		Utils.Strings.setTextToTextView(mCredit.getAmount() > 0 ? String.valueOf(mCredit.getAmount()) : null, (TextView) mRoot.findViewById(R.id.amount));
		Utils.Strings.setTextToTextView(LPRewardsTexts.points(mCredit, translation), (TextView) mRoot.findViewById(R.id.points));
		((TextView) mRoot.findViewById(R.id.status)).setText(LPRewardsTexts.status(mCredit, translation));
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Lets the pending receipt callback see that the view is gone.
		mRoot = null;
	}
}
