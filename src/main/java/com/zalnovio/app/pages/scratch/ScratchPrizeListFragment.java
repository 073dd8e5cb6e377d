/*
 * Lists the prizes saved on the current scratch feed and lets the user redeem one. onCreateView
 * reads the prize list from the device through the page data, sets the localized title, and binds
 * each prize's subtitle and image into a row. A tap reports a prize interaction, then asks the
 * controller for the code screen in redeem mode with that prize's image and list position. One
 * prizes list backs both the adapter and the click handler, so a clicked position names the prize
 * shown in that row.
 */
package com.zalnovio.app.pages.scratch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.scratch.data.IScratchPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.util.ArrayList;

/**
 * The prizes won and saved for later; tapping one opens the code screen to redeem it.
 */
public class ScratchPrizeListFragment extends ConduitFragment {

	private static final String LMS_SCRATCH_PRIZE_LIST_TITLE_KEY = "{$ScratchCard_PrizeListTitle}";
	private final IScratchController mController;

	public ScratchPrizeListFragment(IScratchController controller) {
		mController = controller;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.scratch_prize_list, container, false);
		IScratchPageData.IScratchFeedData feed = mController.getIPageData().getCurrentContent();
		Utils.Strings.setTextToTextView(Injector.getInstance().inject(ILocalization.class)
				.getTranslatedString(LMS_SCRATCH_PRIZE_LIST_TITLE_KEY, mController.getIPageData().getCustomTranslation(), null),
				(TextView) root.findViewById(R.id.title));

		// Final so the click listener below can index it; it is the same list the adapter was
		// given.
		final ArrayList<WinPrizeObject> prizes = feed.getPrizeList(getActivity());
		ListView list = (ListView) root.findViewById(R.id.prizes_list);
		list.setAdapter(new ArrayAdapter<WinPrizeObject>(getActivity(), R.layout.scratch_prize_list_item, prizes) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row when the list offers one and inflates only otherwise; the
				// title and image are rebound every time, so a recycled row never keeps another
				// prize's content.
				View row = convertView != null ? convertView
						: LayoutInflater.from(getContext()).inflate(R.layout.scratch_prize_list_item, parent, false);
				WinPrizeObject prize = getItem(position);
				((TextView) row.findViewById(R.id.prize_title)).setText(prize.getSubTitle());
				ImageLoader.getInstance().loadImage((ImageView) row.findViewById(R.id.prize_image), prize.getImageUrl());
				// Needed per row because rows are built when the list lays out, after
				// applyColors(root) below has already run.
				LayoutApplier.getInstance().applyColors(row);
				return row;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mController.prizeInteractionUsage(1, 1);
				// isRedeemed true makes the code screen redeem this prize instead of unlocking a
				// card, and doPop false stacks it on this list rather than replacing it.
				mController.openNextFragment(getActivity(), IScratchController.ScratchFragmentType.CODE, prizes.get(position).getImageUrl(), position, true, false);
			}
		});
		LayoutApplier.getInstance().applyColors(root);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sent on every resume, not only on creation, so returning to this screen is counted
		// again.
		Utils.Usages.sendScreenAnalytics("scratch.prize_list_screen");
	}
}
