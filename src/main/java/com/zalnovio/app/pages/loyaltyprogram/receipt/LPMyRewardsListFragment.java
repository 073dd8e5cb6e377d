/*
 * List screen of the user's credits built on BaseListFragment. The base class asks for row
 * layouts, has each row prepared once through processNewRowType and filled through bindRow with
 * texts from LPRewardsTexts. All rows use a single type 0 with the same layout. A tap stores the
 * row's index as the current item of the controller's active feed and then opens the details
 * screen, which reads that item back; an empty feed shows a translated empty message.
 */
package com.zalnovio.app.pages.loyaltyprogram.receipt;

import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zalnovio.app.Utils;
import com.zalnovio.app.R;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.loyaltyprogram.ILPController;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData;

/**
 * My rewards: the user's credit history, newest first, with the receipt waiting for upload on
 * top; a row opens its details.
 */
public class LPMyRewardsListFragment extends BaseListFragment<ILPPageData.ILoyaltyProgramFeedData, ILPPageData.ILoyaltyProgramFeedItemData>
{
	/**
	 * Translation key of the message shown when the feed has no items.
	 */
	private static final String LMS_NO_REWARDS = "LoyaltyProgramMyRewardsEmpty";

	private final ILPController mLPController;

	public LPMyRewardsListFragment(ILPController controller)
	{
		super(controller);
		mLPController = controller;
	}

	private static class RewardViewHolder
	{
		TextView mTitle;
		TextView mDate;
		TextView mPoints;
		TextView mStatus;
	}

	@Override
	public View getNoItemsView(LayoutInflater inflater, ViewGroup parent)
	{
		return createEmptyView(inflater, parent, LMS_NO_REWARDS, 0);
	}

	@Override
	public int getRowType(ILPPageData.ILoyaltyProgramFeedItemData item, int position)
	{
		// All rows share type 0, the only key in getRowViewTypesMap.
		return 0;
	}

	@Override
	public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap()
	{
		SparseArray<Pair<Integer, Integer>> result = new SparseArray<Pair<Integer, Integer>>();
		// Both members of the pair name the same row layout, so whichever one the base class uses,
		// rows are built alike.
		result.put(0, new Pair<Integer, Integer>(R.layout.loyalty_program_my_rewards_item, R.layout.loyalty_program_my_rewards_item));
		return result;
	}

	@Override
	public void processNewRowType(View rowView, int type)
	{
		RewardViewHolder holder = new RewardViewHolder();
		holder.mTitle = (TextView) rowView.findViewById(R.id.item_title);
		holder.mDate = (TextView) rowView.findViewById(R.id.item_date);
		holder.mPoints = (TextView) rowView.findViewById(R.id.item_points);
		holder.mStatus = (TextView) rowView.findViewById(R.id.item_status);
		// The holder is stored under VIEW_HOLDER_TAG so bindRow reuses the views found here
		// instead of looking them up on each bind.
		rowView.setTag(VIEW_HOLDER_TAG, holder);
	}

	@Override
	public void bindRow(View rowView, int type, ILPPageData.ILoyaltyProgramFeedItemData item, int position, ViewGroup parent)
	{
		RewardViewHolder holder = (RewardViewHolder) rowView.getTag(VIEW_HOLDER_TAG);
		// The cast holds because this list shows the credit history, whose items are credits.
		ILPPageData.ILoyaltyProgramCreditItemData credit = (ILPPageData.ILoyaltyProgramCreditItemData) item;
		holder.mTitle.setText(LPRewardsTexts.title(credit, getFeedOverrideTranslation()));
		// Date and points go through setValueIfNotEmpty, while title and status are set on every
		// bind.
		setValueIfNotEmpty(holder.mDate, LPRewardsTexts.date(credit));
		setValueIfNotEmpty(holder.mPoints, LPRewardsTexts.points(credit, getFeedOverrideTranslation()));
		holder.mStatus.setText(LPRewardsTexts.status(credit, getFeedOverrideTranslation()));
	}

	@Override
	public void onItemClicked(int position, AdapterView<?> parent, View v, int pos, long id)
	{
		// A negative position is clamped to 0; the details fragment reads the item at this index,
		// so it has to be set before openNextFragment.
		mLPController.getActiveFeed().setCurrentItemIndex(Math.max(pos, 0));
		mLPController.openNextFragment(getActivity(), ILPController.FragmentType.MY_REWARDS_DETAILS, false, true);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Screen analytics are sent on every resume, including a return from the details screen.
		Utils.Usages.sendScreenAnalytics("frequentbuyer.myrewards_screen");
	}
}
