/*
 * Text input with a send button; the hint, the initial text and the button label come from the
 * fragment arguments. Send passes the current text to the hosting activity and clears the field. A
 * text watcher enables the button only while the field holds text. The fragment registers as a
 * soft-keyboard listener when its view is created and unregisters when the view is destroyed,
 * though both keyboard callbacks are empty.
 */
package com.zalnovio.app.pages.inbox;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.utils.KeyboardListenerManager;

public class InputBoxFrag extends Fragment implements KeyboardListenerManager.SoftKeyboardListener {
	private static final String CLEAN_ET = "";
	private AQuery mAq;
	public static final String ARG_HINT_TXT = "hintTxt";
	public static final String ARG_SEND_BTN_TXT = "sendBtnTxt";
	public static final String ARG_INITIAL_TXT = "initialTxt";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Arguments must be set before the view is created; a key that is missing gives null,
		// which leaves the text, hint or label empty.
		Bundle args = getArguments();
		String hintTxt = args.getString(ARG_HINT_TXT);
		String initialTxt = args.getString(ARG_INITIAL_TXT);
		String sendBtnTxt = args.getString(ARG_SEND_BTN_TXT);
		LinearLayout fragLayout = (LinearLayout) inflater.inflate(R.layout.input_box, container, false);
		mAq = new AQuery(getActivity(), fragLayout);
		mAq.id(R.id.input_box_et).text(initialTxt);
		mAq.id(R.id.input_box_et).getEditText().setHint(hintTxt);
		mAq.id(R.id.input_box_send_btn).text(sendBtnTxt);

		// The host activity must be a ConduitFragAct or the cast throws. Clearing the field
		// afterwards fires the watcher, which disables the button.
		mAq.id(R.id.input_box_send_btn).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ConduitFragAct) getActivity()).inputSendClicked(mAq.id(R.id.input_box_et).getText().toString());
				mAq.id(R.id.input_box_et).text(CLEAN_ET);
			}
		});

		// The watcher is added after the initial text is set, so the button's starting enabled
		// state comes from the layout and not from initialTxt.
		mAq.id(R.id.input_box_et).getEditText().addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The enabled state is recomputed from the whole field on every change, so
				// deleting the last character disables the button.
				if (mAq.id(R.id.input_box_et).getText().length() > 0) {
					mAq.id(R.id.input_box_send_btn).getView().setEnabled(true);
				} else {
					mAq.id(R.id.input_box_send_btn).getView().setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		LayoutApplier.getInstance().applyColors(fragLayout);
		// The registration key is the activity's simple class name; onDestroyView removes the
		// listener with the same key, so both calls need the fragment to be attached.
		KeyboardListenerManager.getInstance().addSoftKeyboardListener(this, getActivity().getClass().getSimpleName());
		return fragLayout;
	}

	@Override
	public void onDestroyView() {
		KeyboardListenerManager.getInstance().removeSoftKeyboardListener(this, getActivity().getClass().getSimpleName());
		super.onDestroyView();
	}

	public interface InputBoxListener {
		public void sendButtonClicked(String currTxt);
	}

	public void onKeyBoardShown() {
	}

	public void onKeyboardHidden() {
	}
}
