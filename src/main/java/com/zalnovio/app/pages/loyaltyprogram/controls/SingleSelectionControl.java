/*
 * Drop-down form field that lets the user pick one entry from a list shown in a single-choice
 * dialog. createControl must run first: it creates the item list and, for the COUNTRY subtype,
 * fills it from an XML resource of caption, value and phone entries. Tapping the field opens the
 * dialog, where a tap on a row stores its index. Done writes the item's text to the field, clears
 * the error look and notifies the listener, and Clear restores the default text. The stored index
 * and the inherited mItemSelected flag drive isValid, and the phone-code and country-code setters
 * select an entry from code.
 */
package com.zalnovio.app.pages.loyaltyprogram.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SingleSelectionControl extends DropDownListAbstractControl {
	
	/**
	 * Translation keys, not display text: they go through Utils.Strings.getTranslatedText with
	 * mOverrideTranslation to label the dialog's Done and Clear buttons.
	 */
	public static final String LMS_DONE_KEY = "{$OrderingSelectionDone}";
	public static final String LMS_CLEAR_KEY = "{$OrderingSelectionClear}";
	
	/**
	 * Called from the Done button, and only when an index is stored, with the chosen item.
	 */
	public interface OnItemSelectedListener{
		void onItemSelected(ComboBoxItem selectedItem);
	}

	private OnItemSelectedListener mItemSelectedListener;

	/**
	 * Null until createControl runs; every lookup by index reads this list, so the phone and
	 * country setters return early while it is null.
	 */
	ArrayList<ComboBoxItem> mComboItems;
	/**
	 * -1 means no choice; otherwise an index into mComboItems, which is shown checked when the
	 * dialog opens.
	 */
	private int mSelectedIndex = -1;

	public SingleSelectionControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SingleSelectionControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SingleSelectionControl(Context context) {
		super(context);
	}
	
	@Override
	public void createControl(LayoutInflater inflater, boolean setHeight)
	{
		super.createControl(inflater, setHeight);
		mComboItems = new ArrayList<SingleSelectionControl.ComboBoxItem>();
		// Only COUNTRY loads entries; every other subtype keeps an empty list, so the dialog shows
		// no rows.
		switch (mSubType) {
		
			case COUNTRY:
				putFromFile("countries", mComboItems);
				break;

			default:
				break;
		}
	}
	
	/**
	 * mItemSelected becomes true only for a non-negative index with a non-empty list; e.g.
	 * setSelectedIndex(3) before createControl leaves it false. The text view is not touched here.
	 */
	public void setSelectedIndex(int index) {
		mSelectedIndex = index;
		if (index > -1 && mComboItems != null && mComboItems.size() > 0)
			mItemSelected = true;
		else
			mItemSelected = false;
	}

	/**
	 * Needs a stored index: at -1 the list lookup throws IndexOutOfBoundsException.
	 */
	public ComboBoxItem getSelectedItem() {
		return mComboItems.get(mSelectedIndex);
	}
	
	@Override
	protected View.OnClickListener getOnClickListener () {

		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(mCaption);
				// The row layout is swapped for its RTL variant when the injected app data reports
				// right-to-left.
				int resource = R.layout.ordering_checked_text_view;
				if (Injector.getInstance().inject(IAppData.class).isRtl())
				{
					resource = R.layout.ordering_checked_text_view_rtl;	
				}
				final ArrayAdapter<ComboBoxItem> arrayAdapter = new ArrayAdapter<ComboBoxItem>(getContext(),
						resource, mComboItems);
				// mSelectedIndex is passed as the checked row so the dialog reopens on the last
				// choice; -1 leaves no row checked.
				builder.setSingleChoiceItems(arrayAdapter, mSelectedIndex, new DialogInterface.OnClickListener() {
		
					@Override
					public void onClick(DialogInterface dialog, int which) {
		
					}	
				});
				// This listener stores the tapped row's index; the field text and the flag stay
				// unchanged until Done or Clear is pressed.
				builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mSelectedIndex = which;
					}
				});
				final AlertDialog dialog = builder.create();
				final String clearButtonText = Utils.Strings.getTranslatedText(LMS_CLEAR_KEY, mOverrideTranslation, null);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.Strings.getTranslatedText(LMS_DONE_KEY, mOverrideTranslation, null), new DialogInterface.OnClickListener() {
		
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// When nothing was picked, Done still shows the default text and sets
						// mItemSelected to false, so a mandatory field fails isValid without a
						// real choice.
						String selection = mDefaultSelectionText;
						if (mSelectedIndex > -1) {
							ComboBoxItem selectedItem = mComboItems.get(mSelectedIndex);
							selection = selectedItem.toString();
							if (mItemSelectedListener != null)
								mItemSelectedListener.onItemSelected(selectedItem);
						}

						mSelectionTextView.setText(selection);
						
						mSelectionTextView.setError(null);
						markAsValid();
						mItemSelected = mSelectedIndex > -1;
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, clearButtonText, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clear resets the text and the flag but leaves mSelectedIndex, so that
						// row is still checked the next time the dialog opens.
						mSelectionTextView.setText(mDefaultSelectionText);
						mItemSelected = false;
					}
				});
				dialog.show();
			}
		};
	}
	
	/**
	 * The message is ignored; only the field's background changes to the error drawable.
	 */
	@Override
	public void showAsInvalid(String message)
	{
		markAsInvalid();
	}

	@Override
	public boolean isValid(boolean showAsInvalid) {
		// Optional fields always pass; a mandatory one passes only while isItemSelected() reports
		// a choice, and showAsInvalid decides whether a failure is also drawn.
		boolean isVerified = true;
		if (isMandatory() && !isItemSelected()) {
			isVerified = false;
			if (showAsInvalid)
				markAsInvalid();
		}
		return isVerified;
	}

	private void markAsInvalid() {
		mSelectionLayout.setBackgroundResource(R.drawable.field_error_bg_thick);
	}
	
	private void markAsValid()
	{
		// Resource id 0 removes the background, undoing markAsInvalid.
		mSelectionLayout.setBackgroundResource(0);
	}

	/**
	 * Reads res/xml/<region>.xml as a flat run of caption, value and phone elements. A caption
	 * inserts a new item at listIndex, value and phone fill that same item, and phone advances
	 * listIndex, so each entry must give its caption first and its phone last; caption, value,
	 * phone, caption, value, phone builds items 0 and 1.
	 */
	private void putFromFile(String region, ArrayList<ComboBoxItem> list) {

		Context context = getContext();
		int resID = context.getResources().getIdentifier(region, "xml", context.getPackageName());
		// getIdentifier returns 0 when no such resource exists, and the list then stays empty.
		if (resID == 0) {
			return;
		}

		XmlResourceParser xml = context.getResources().getXml(resID);
		// A parse or read error ends the loop; items added so far stay in the list and the parser
		// is still closed.
		try {
			int eventType = xml.getEventType();
			int listIndex = 0;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String name = xml.getName();
					if (name.equals("caption")) {
						ComboBoxItem item = new ComboBoxItem();
						eventType = xml.next(); // eventType = Text
						// The first character of the caption text is dropped, and the rest is
						// passed on as a translation key.
						String caption = xml.getText().substring(1);
						item.mCaption = Utils.Strings.getTranslatedText(caption, mOverrideTranslation, null);
						list.add(listIndex, item);
					} else if (name.equals("value")) {
						eventType = xml.next(); // eventType = Text
						list.get(listIndex).mValue = xml.getText();
					} else if (name.equals("phone")) {
						eventType = xml.next(); // eventType = Text
						list.get(listIndex).mPhoneCode = xml.getText();
						listIndex++;
					}
				}
				eventType = xml.next();
			}
		} catch (XmlPullParserException e) {
			// Do nothing
		} catch (IOException e) {
			// Do nothing
		}

		xml.close();
	}

	/**
	 * Selects the first item whose phone code equals phone, which must be non-null. An empty phone
	 * shows the default text with no choice, and no match shows unknownString with no choice;
	 * neither of those paths calls markAsValid.
	 */
	public void setSelectedPhoneCode(String phone, String unknownString) {

		if (mComboItems == null) {
			return;
		}

		if (phone.isEmpty()) {
			setSelectedIndex(-1);
			setSelectedText(mDefaultSelectionText);
			return;
		}

		for (int i = 0; i < mComboItems.size(); ++i) {
			ComboBoxItem item = mComboItems.get(i);
			// For code "1" only the item whose value is "US" matches, so every other "1" entry is
			// skipped, while a code such as "44" matches the first item that has it.
			if (phone.equals(item.mPhoneCode) && (!item.mPhoneCode.equals("1") || item.mValue.equals("US"))) { // In order to eliminate Canada
				setSelectedIndex(i);
				setSelectedText(item.mCaption);
				markAsValid();
				return;
			}
		}

		setSelectedIndex(-1);
		setSelectedText(unknownString);
	}
	
	/**
	 * Despite its name, phone is compared with item values; on a match the item is selected and
	 * its phone code returned. A null list, blank input or no match returns null and leaves the
	 * current selection as it was.
	 */
	public String setSelectedCountryCode(String phone) {

		if (mComboItems == null)
		{
			return null;
		}

		if (Utils.Strings.isBlankString(phone))
		{
			return null;
		}
		
		for (int i = 0; i < mComboItems.size(); ++i) {
			ComboBoxItem item = mComboItems.get(i);
			if (phone.equals(item.mValue)) { 
				setSelectedIndex(i);
				setSelectedText(item.mCaption);
				markAsValid();
				return item.mPhoneCode;
			}
		}

		return null;
	}
	
	/**
	 * Inner, non-static class whose constructors are private, so items are created only by this
	 * control; ArrayAdapter shows each row through toString().
	 */
	public class ComboBoxItem {
		
		protected static final int REPORT_ITEM_DEFAULT = 0;
		protected static final int REPORT_ITEM_LABEL = 1;
		protected static final int REPORT_ITEM_IN_GROUP = 2;

		private String mCaption;
		private String mValue;
		private String mPhoneCode;
		private int mType;

		/**
		 * Leaves mPhoneCode null, unlike the no-argument form used by the XML loader.
		 */
		private ComboBoxItem(String caption, String value, int type) {

			mCaption = caption;
			mValue = value;
			mType = type;
		}

		private ComboBoxItem() {

			mCaption = "";
			mValue = "";
			mPhoneCode = "";
			mType = REPORT_ITEM_DEFAULT;
		}

		@Override
		public String toString() {

			// Label items show their caption in upper case; the XML loader only creates
			// REPORT_ITEM_DEFAULT items.
			if (mType == REPORT_ITEM_LABEL)
				return mCaption.toUpperCase();
			else
				return mCaption;
		}
		
		public String getPhoneCode() {
			
			return mPhoneCode;
		}
	}
	
	public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
		mItemSelectedListener = onItemSelectedListener;
	}
}
