/*
 * Shows the scratch card entry page: onCreateView asks the current feed for its initial items and,
 * in the callback, fills the title and motivation from the first item. When no items arrive, or
 * the first item's lock type is not CODE_LOCK_TYPE, createEmptyView swaps the content for an empty
 * page. Tapping the main image opens the CODE fragment through the controller, but only while that
 * empty page is hidden, so the empty state blocks entry. The terms link and the prize-list header
 * action follow the same rules as on the card screen.
 */
package com.zalnovio.app.pages.scratch;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.scratch.data.IScratchPageData;

import java.util.List;

import org.json.JSONObject;

public class ScratchMainFragment extends ConduitFragment {

	public static final String SCRATCH_CARD_TAP_TO_UNLOCK = "{$ScratchCardTapToUnlock}";
	private IScratchController mController;
	/**
	 * Lock type the first feed item must have for the page to stay usable; any other value shows
	 * the empty view.
	 */
	private static final int CODE_LOCK_TYPE = 1;
	private static final String TAG = ScratchMainFragment.class.getName();
	private static final String LMS_SCRATCH_TERMS = "{$ScratchCard_TermsOfUse}";
	
	public ScratchMainFragment(IScratchController controller) {
		super();
		mController = controller;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.scratch_main_page, container, false);

		// get the data for the page
		IScratchPageData pageData = (IScratchPageData) mController.getIPageData();
		if (pageData != null) {
			
			IScratchPageData.IScratchFeedData feed = pageData.getCurrentContent();
			
			if (feed != null) {
			final JSONObject pageTranslation = feed.getCustomTranslation();
			
			// The callback's success and hasMore flags are not read; only a null or empty list
			// triggers the empty view.
			feed.getFeedInitialItems(new IPageData.IPageFeedData.IPageFeedCallback<Void, IScratchPageData.IScratchFeedItemData>() {

				@Override
				public void getFeedItemsResult(Void refereceKey, List<IScratchPageData.IScratchFeedItemData> feedItems, boolean hasMore, boolean success) {
					if (feedItems != null && feedItems.size() > 0) {

						IScratchPageData.IScratchFeedItemData mainFeedItem = feedItems.get(0);

						String title = mainFeedItem.getTitle();
						Utils.Strings.setTextToTextView(Injector.getInstance().inject(ILocalization.class)
								.getTranslatedString(title, pageTranslation, null), ((TextView) root.findViewById(R.id.title)));
						TextView description = (TextView) root.findViewById(R.id.motivation);

						Utils.Strings.setTextToTextView(mainFeedItem.getMotivation(), description);
						int lockType = mainFeedItem.getLockType();
						
						// Example: lockType 1 keeps the page, while 0 or 2 replaces it with the
						// "UserSearchNoResultsFound" message.
						if( lockType != CODE_LOCK_TYPE) {
							createEmptyView(root, "UserSearchNoResultsFound", pageTranslation, 0);
						}

					} else {
						createEmptyView(root, "UserSearchNoResultsFound", pageTranslation, 0);
					}
				}
			});
			}
		}
		
		TextView tapToUnlockText = (TextView) root.findViewById(R.id.tap_to_unlock);
		tapToUnlockText.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString(SCRATCH_CARD_TAP_TO_UNLOCK,
				mController.getIPageData().getCustomTranslation(), null));
		// Unlike the guarded block above, this line reads the current content and feed item
		// without null checks.
		final String cardTermsUrl = mController.getIPageData().getCurrentContent().getCurrentFeedItem().getCardTerms();
		
		if (!Utils.Strings.isBlankString(cardTermsUrl)) {
			TextView termsButton = (TextView) root.findViewById(R.id.terms_text_main);
			SpannableString content = new SpannableString(Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_SCRATCH_TERMS, mController.getIPageData().getCustomTranslation(), null));
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			termsButton.setText(content);
			termsButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Utils.Navigation.openInternalBrowser(getActivity(), cardTermsUrl, true, null, null);
				}
			});
		}
		ImageView imageView = (ImageView) root.findViewById(R.id.scratch_main_image);

		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Reads empty_page visibility at click time, so an empty view shown by the feed
				// callback disables the tap.
				if (shouldOpenNextFragment(root)) {
					mController.sendClickUsage(0);
					Utils.Usages.sendAnalytics("scratch.join.enter_click", "scratch.join", null, false);
					mController.openNextFragment(getActivity(), IScratchController.ScratchFragmentType.CODE, null, -1, false, false);
				}
			}

		});
		LayoutApplier.getInstance().applyColors(root);

		return root;

	}
	
	@Override
	protected void buildActions(IPageEnvironment env) {
		Context context = getActivity().getApplicationContext();
		// The header action appears only when prizes exist; the badge text is the prize count.
		if (mController.getIPageData().getCurrentContent().hasPrizes(context)) {
			IPageEnvironment.Action action = new IPageEnvironment.Action.Builder()
					.setActionResponder(new IPageEnvironment.Action.ActionResponder() {

						@Override
						public void onActionPressed(IPageEnvironment.Action action) {
							mController.openNextFragment(getActivity(), IScratchController.ScratchFragmentType.PRIZE_LIST, null, -1, false, false);
							mController.sendClickUsage(19);
						}
					})
					.setActionId(16)
					.setActionIcon(R.drawable.prize_list)
					.setActionPriority(1)
					.setBadgeCenter(true)
					.setBadgeTextColorTag("clr_appHeader_btn_icnTxt")
					.setBadgeBg(0)
					.setBadgeBorder(0).build();
			action.setBadge(String.valueOf(mController.getIPageData().getCurrentContent().getPrizeCount(context)));
			env.addAction(action);
		}
	}
	/**
	 * Translates msg with the page's custom translation, shows empty_page and hides the view with
	 * id root. iconID 0 hides the icon; both callers pass 0.
	 */
	private void createEmptyView(View root, String msg, JSONObject customTranslation, int iconID) {
		Utils.Log.i(TAG, this + ": createEmptyView - start");

		String translatedMsg = Injector.getInstance().inject(ILocalization.class)
				.getTranslatedString(msg, customTranslation, null);

		AQuery aq = new AQuery(root);
		aq.id(R.id.empty_title).text(translatedMsg);
		if (iconID != 0)
			aq.id(R.id.empty_icon).visible().image(iconID);
		else
			aq.id(R.id.empty_icon).gone();
		aq.id(R.id.empty_page).visible();
		aq.id(R.id.root).gone();
		Utils.Log.i(TAG, this + ":createEmptyView - finish");
	}
	private boolean shouldOpenNextFragment(View view) {
		return view.findViewById(R.id.empty_page).getVisibility() != View.VISIBLE;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Screen and view analytics are sent on every resume.
		Utils.Usages.sendScreenAnalytics("scratch.join_screen");
		Utils.Usages.sendAnalytics("scratch.join.view", "scratch.join", null, false);
	}
}
