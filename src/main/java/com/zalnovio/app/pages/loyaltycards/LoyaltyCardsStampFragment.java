/*
 * Screen for entering a four-digit code that punches the next slot of a loyalty card. onCreateView
 * picks texts by the next slot's type, then checks the per-day punch limit and the block-until
 * time. Only when both checks pass does it set up the code field, whose watcher fills four
 * indicator views and calls validatePassword once four characters are typed. The service callback
 * changes the shared card item: on a valid code it punches the slot and records today's punch,
 * then opens the validation fragment. On a wrong code it counts attempts on the card and, at the
 * configured limit, sets a block time.
 */
package com.zalnovio.app.pages.loyaltycards;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData;
import com.zalnovio.app.pages.loyaltycards.data.LoyaltyCardsPageDataImpl;
import com.zalnovio.app.views.CheckableView;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyCardsStampFragment extends Fragment {

	private ILoyaltyCardsController mController;
	private TextView error;
	private EditText mPassEditText;
	/**
	 * One indicator per code digit, filled by initializePasswordBox; an entry stays null if its
	 * view is missing or is not Checkable.
	 */
	private Checkable passViewArr[];

	private ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData mLoyaltyCardItemData;
	private LoyaltyCardsPageDataImpl.LoyaltyCardFeedItemDataImpl.LoyaltyCardsFeedItemLimits mLimits;

	public LoyaltyCardsStampFragment(ILoyaltyCardsController controller, ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData itemData) {
		this.mController = controller;
		this.mLoyaltyCardItemData = itemData;
		// Four entries, matching the four-character length that triggers validation in the text
		// watcher.
		passViewArr = new CheckableView[4];
		mPassEditText = null;
		// Limits read here: punches per day, code attempts and the attempt cool-down in
		// milliseconds.
		mLimits = itemData.getFeedItemLimits();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.loyalty_cards_stamp_fragment, container, false);

		ImageView closeButton = (ImageView) view.findViewById(R.id.close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		final TextView titleView = (TextView) view.findViewById(R.id.title);
		TextView subTitleView = (TextView) view.findViewById(R.id.sub_title);
		TextView freebieView = (TextView) view.findViewById(R.id.freebie_name);
		error = (TextView) view.findViewById(R.id.error);

		String descKey = null;
		String freebieName = null;
		// The next slot's type picks the description key. The two freebie types also show a
		// freebie name, and any other type leaves descKey null.
		if (mLoyaltyCardItemData.getNextSlotToProcess().getSlotType().equals("punch")) {
			descKey = "{$HtmlTextLoyaltyCardsDialogNormalText}";
		} else if (mLoyaltyCardItemData.getNextSlotToProcess().getSlotType().equals("mid-freebie")) {
			descKey = "{$HtmlTextLoyaltyCardsDialogMidFreebieText}";
			freebieName = mLoyaltyCardItemData.getNextSlotToProcess().getFreebieName();
		} else if (mLoyaltyCardItemData.getNextSlotToProcess().getSlotType().equals("freebie")) {
			descKey = "{$HtmlTextLoyaltyCardsDialogFreebieText}";
			freebieName = mLoyaltyCardItemData.getNextSlotToProcess().getFreebieName();
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("freebie", "");
		titleView.setText(Injector.getInstance().inject(ILocalization.class)
				.getTranslatedString(mLoyaltyCardItemData.getNextSlotToProcess().getPunchLayout(), mController.getActiveFeed().getCustomTranslation(), null));
		subTitleView.setText(Injector.getInstance().inject(ILocalization.class)
				.getTranslatedString(descKey, mController.getActiveFeed().getCustomTranslation(), params));
		if (freebieName != null) {
			freebieView.setText(Injector.getInstance().inject(ILocalization.class)
					.getTranslatedString(freebieName, mController.getActiveFeed().getCustomTranslation(), params));
			freebieView.setVisibility(View.VISIBLE);
		}

		mPassEditText = (EditText) view.findViewById(R.id.password);
		// Resource id 0 removes the edit text's background.
		mPassEditText.setBackgroundResource(0);

		boolean enable = true;
		// Today's date in dd/MM/yyyy is compared with the stored last punch date. On the same day
		// the daily limit applies: with a limit of 2 and 2 punches today, entry is disabled and
		// the limit message is shown. A limit of 0 skips the check. On a different day the card's
		// daily counter is reset to 0.
		if (Utils.DateTime.dateStringFromUNIXWithFormat("dd/MM/yyyy", System.currentTimeMillis() / 1000)
				.equalsIgnoreCase(mLoyaltyCardItemData.getLastPunchDate())) {
			if (mLoyaltyCardItemData.getPunchesPerCurrentDay() >= mLimits.getPunchesPerDay()
					&& mLimits.getPunchesPerDay() != 0) {
				enable = false;
				params.clear();
				params.put("punchesPerDay", String.valueOf(mLimits.getPunchesPerDay()));
				error.setText(Injector.getInstance().inject(ILocalization.class)
						.getTranslatedString("{$HtmlTextLoyaltyCardsDialogLimitPerDayText}", mController.getActiveFeed().getCustomTranslation(), params));
				error.setVisibility(View.VISIBLE);
				mPassEditText.setVisibility(View.GONE);
			}
		} else {
			mLoyaltyCardItemData.setPunchesPerCurrentDay(0);
		}
		if (enable) {
			// blockUntil is in epoch milliseconds, and a positive diff means the card is still
			// blocked. The hours shown are toHours (which truncates) plus 1, so 90 minutes left
			// shows 2 and 30 minutes left shows 1.
			long diff = mLoyaltyCardItemData.getBlockUntil() - System.currentTimeMillis();
			if (diff > 0) {
				// feature is locked
				mPassEditText.setVisibility(View.GONE);
				params.clear();
				params.put("hours", String.valueOf(TimeUnit.MILLISECONDS.toHours(diff ) + 1));
				error.setText(Injector.getInstance().inject(ILocalization.class)
						.getTranslatedString("{$HtmlTextLoyaltyCardsDialogServiceCoolDownText}", mController.getActiveFeed().getCustomTranslation(), params));
				error.setVisibility(View.VISIBLE);
			} else {
				// The indicators and the watcher are wired only on this path; in the blocked cases
				// passViewArr keeps null entries.
				initializePasswordBox(view);
				mPassEditText.setVisibility(View.VISIBLE);
			}
		}

		LayoutApplier.getInstance().applyColors(view);
		return view;
	}

	public void initializePasswordBox(View view) {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard open so the code can be typed at once.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);

		View passViewObj = view.findViewById(R.id.view_pass_1);
		if (passViewObj != null && passViewObj instanceof Checkable) {
			passViewArr[0] = (Checkable) passViewObj;
		}

		passViewObj = view.findViewById(R.id.view_pass_2);
		if (passViewObj != null && passViewObj instanceof Checkable) {
			passViewArr[1] = (Checkable) passViewObj;
		}

		passViewObj = view.findViewById(R.id.view_pass_3);
		if (passViewObj != null && passViewObj instanceof Checkable) {
			passViewArr[2] = (Checkable) passViewObj;
		}

		passViewObj = view.findViewById(R.id.view_pass_4);
		if (passViewObj != null && passViewObj instanceof Checkable) {
			passViewArr[3] = (Checkable) passViewObj;
		}

		// beforeTextChanged switches the indicators back to their normal look. afterTextChanged
		// checks the first `length` indicators, so typing "12" checks indicators 0 and 1 and
		// unchecks 2 and 3.
		mPassEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(final CharSequence text, final int start, final int before,
					final int count) {
			}

			@Override
			public void beforeTextChanged(final CharSequence text, final int start, final int count,
					final int after) {
				setPasswordViewsTag(false);
			}

			@Override
			public void afterTextChanged(final Editable text) {
				final int length = text.length();
				for (int i = 0; i < passViewArr.length; ++i) {
					passViewArr[i].setChecked(i < length);
				}

				if (length == 4) {
					validatePassword(text.toString());
				}
			}
		});
	}

	public void validatePassword(String pass) {
		// The request body is the JSON {"code": pass} sent as a UTF-8 string entity, passed in
		// through uriMap under "%entity"; the card id travels in the service parameters.
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("code", pass);
		} catch (JSONException e) {}

		HttpEntity entity = new BasicHttpEntity();
		try {
			entity = new StringEntity(jobj.toString(), "UTF-8");
		} catch (UnsupportedEncodingException ex) {}

		Map<String, Object> uriMap = new HashMap<String, Object>();
		uriMap.put("%entity", entity);

		final Map<String, String> headersMap = new HashMap<String, String>();
		headersMap.put("Content-Type", "application/json");

		JSONObject parameters = new JSONObject();
		try {
			parameters.putOpt("cardId", mLoyaltyCardItemData.getId());
		} catch (JSONException e) {}

		try {
			Injector.getInstance().inject(IServices.class)
			.executeService(
					"CONTENTHOST_LOYALTYCARDS_VALIDATE_POST",
					parameters,
					new CallBack<JSONObject>() {
						@Override
						public void success(JSONObject serviceResponse) {
							// A missing or non-true "data" field is treated as a wrong code.
							boolean selectedCodeResult = serviceResponse.optBoolean("data", false);
							if (selectedCodeResult) {
								error.setVisibility(View.INVISIBLE);
								// On a valid code the wrong-code count is reset and the slot is
								// marked punched before the slots are refreshed. The daily count
								// and last punch date are then updated, so the next visit to this
								// screen applies the per-day limit correctly.
								mLoyaltyCardItemData.setWrongCodeCount(0);
								// hide keyboard
								hideKeyBoard();
								mLoyaltyCardItemData.getNextSlotToProcess().setSlotPunched(true);
								mLoyaltyCardItemData.setLoyaltyCardFeedItemSlots();
								mLoyaltyCardItemData.setPunchesPerCurrentDay(mLoyaltyCardItemData.getPunchesPerCurrentDay() + 1);
								mLoyaltyCardItemData.setLastPunchDate(Utils.DateTime.dateStringFromUNIXWithFormat("dd/MM/yyyy",
										System.currentTimeMillis() / 1000));
								mController.openValidationFragment(getActivity(), mLoyaltyCardItemData, 1);
								Utils.Usages.sendAnalytics("loyaltycard.entercode.validcode_click", "loyaltycard.entercode", null, false);
							} else {
								error.setText(Injector.getInstance().inject(ILocalization.class)
										.getTranslatedString("{$HtmlTextLoyaltyCardsDialogWrongCodeText}", mController.getActiveFeed().getCustomTranslation(), null));
								error.setVisibility(View.VISIBLE);
								// Clearing the text runs the watcher, which restores the normal
								// indicator look and unchecks every indicator. The error look is
								// set only after that; in the opposite order the watcher would
								// remove it.
								mPassEditText.setText("");
								setPasswordViewsTag(true);
								// Counted on the card, so closing and reopening this screen does
								// not start the count again.
								mLoyaltyCardItemData.setWrongCodeCount(mLoyaltyCardItemData.getWrongCodeCount() + 1);
								// With 3 allowed attempts, the third wrong code resets the count
								// and blocks the card until now plus the cool-down. A limit of 0
								// never matches, because the count is at least 1 here.
								if (mLoyaltyCardItemData.getWrongCodeCount() == mLimits.getCodeAttempts()) {
									mLoyaltyCardItemData.setWrongCodeCount(0);
									// block the feature
									long blockedUntil = System.currentTimeMillis() + mLimits.getCodeAttemptsCoolDown();
									Map<String, String> params = new HashMap<String, String>();
									params.put("hours", "24");
									error.setText(Injector.getInstance().inject(ILocalization.class)
											.getTranslatedString("{$HtmlTextLoyaltyCardsDialogServiceCoolDownText}", ((ILoyaltyCardsPageData.ILoyaltyCardsFeedData) mController.getActiveFeed()).getCustomTranslation(), params));
									hideKeyBoard();
									mPassEditText.setVisibility(View.GONE);
									mLoyaltyCardItemData.setLoyaltyCardFeedItemBlockUntilTime(blockedUntil);
								}
							}
							// Sent after either branch, with status 1 for a valid code and 2 for a
							// wrong one; the slot index is sent as getSlotIndex() minus 1.
							Injector.getInstance().inject(IAnalytics.class)
									.addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(0).action(11)
									.status(selectedCodeResult ? 1 : 2)
									.slotType(mLoyaltyCardItemData.getNextSlotToProcess().getSlotType())
									.cardId(mLoyaltyCardItemData.getId())
									.slotIndex(mLoyaltyCardItemData.getNextSlotToProcess().getSlotIndex() - 1)
									.slotsCount(mLoyaltyCardItemData.getTotalSlots())
									.itemId(mLoyaltyCardItemData.getId()).build());
						}

						@Override
						public void fail(String error) {
							// A service failure is reported with the wrong-code analytics status,
							// but it does not add to the wrong-code count.
							LoyaltyCardsStampFragment.this.error.setText(Injector.getInstance().inject(ILocalization.class)
									.getTranslatedString("{$HtmlTextLoyaltyCardsDialogServiceFailText}", ((ILoyaltyCardsPageData.ILoyaltyCardsFeedData) mController.getActiveFeed()).getCustomTranslation(), null));
							LoyaltyCardsStampFragment.this.error.setVisibility(View.VISIBLE);
							LoyaltyCardsStampFragment.this.mPassEditText.setText("");
							setPasswordViewsTag(true);
							Injector.getInstance().inject(IAnalytics.class)
									.addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(0).action(11)
									.status(2)
									.slotType(mLoyaltyCardItemData.getNextSlotToProcess().getSlotType())
									.cardId(mLoyaltyCardItemData.getId())
									.slotIndex(mLoyaltyCardItemData.getNextSlotToProcess().getSlotIndex() - 1)
									.slotsCount(mLoyaltyCardItemData.getTotalSlots())
									.itemId(mLoyaltyCardItemData.getId()).build());
							Utils.Log.e(getClass().getName(),
									"Error while executing CONTENTHOST_LOYALTYCARDS_VALIDATE_POST CMS request");
						}

					}, uriMap, IServices.ExecType.FORCE_NETWORK, null,
					headersMap);

		} catch (Exception e) {

		}

	}

	/**
	 * Only indicators whose tag differs are retagged, unchecked and recoloured. Because of this,
	 * the call made on every keystroke, where the tag is already normal, leaves the checked
	 * indicators alone.
	 */
	private void setPasswordViewsTag(boolean toError) {
		String id = null;
		if(toError){
			id = "clr_inputLoyaltyError_bg clr_inputLoyaltyError_brdr";
		}else{
			id = "clr_inputLoyalty_bg clr_inputLoyalty_brdr";
		}
		
		for (final Checkable c : passViewArr) {
			View view = (View) c;
			if (!id.equals(view.getTag())) {
				view.setTag(id);
				c.setChecked(false);
				LayoutApplier.getInstance().applyColors(view);
			}
		}
	}

	private void hideKeyBoard() {
		// hide keyboard
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Below API 11 the window's focused view supplies the token. Otherwise the keyboard is
		// hidden only while the input method is accepting text, preferring the code field's token.
		if(Build.VERSION.SDK_INT < 11){
			imm.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
		} else { // Honeycomb and higher
			if (imm.isAcceptingText()) {
				View focus = mPassEditText!=null?mPassEditText:getActivity().getCurrentFocus();
				if(focus!=null){
					imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
				}
			}	
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The keyboard was force-opened in initializePasswordBox, so it is hidden again when the
		// view goes away.
		hideKeyBoard();
	}

	@Override
	public void onResume() {
		super.onResume();
		Utils.Usages.sendScreenAnalytics("loyaltycard.entercode_screen");
		Utils.Usages.sendAnalytics("loyaltycard.entercode.view", "loyaltycard.entercode", null, false);
	}

}
