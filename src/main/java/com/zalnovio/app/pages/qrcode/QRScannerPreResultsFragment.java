/*
 * Offers a QR scan screen that switches between a pre-scan state with a scan button and a results
 * state that shows the scanned link. The static SCREEN_MODE field holds the state and is shared by
 * all instances. onCreateView resets it to pre-scan, and generateView redraws the same view for
 * the current mode. The scan button starts QRScannerActivity, and a successful result switches the
 * screen to results mode. setBottomHeader wires the open-link row and the share and copy actions;
 * these read mLinkString when pressed, so they use the latest scanned link.
 */
package com.zalnovio.app.pages.qrcode;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.IPageEnvironment.Action;
import com.zalnovio.app.pages.IPageEnvironment.Action.ActionResponder;
import com.zalnovio.app.pages.qrcode.data.IQRScannerPageData;
import com.zalnovio.app.views.ActionsContainer;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class QRScannerPreResultsFragment extends ConduitFragment {
    
	private IQRScannerController mController;
	/**
	 * Link shown in results mode; set by the constructor and replaced by each successful scan.
	 */
	private String mLinkString;
	/**
	 * Intent extra key from which onActivityResult reads the scanned link.
	 */
	public static final String RESULT_LINK = "resultLink";
	public static final int SCREEN_MODE_PRE = 1;
	public static final int SCREEN_MODE_RESULTS = 2;
	/**
	 * Current screen state, static and so shared by every instance; it is 0 before onCreateView,
	 * then SCREEN_MODE_PRE or SCREEN_MODE_RESULTS.
	 */
	public static int SCREEN_MODE = 0;
	private static final String TAG_SUBTITLE_PRE_SCREEN = "clr_contTypeB_txt";
	private static final String TAG_SUBTITLE_RESULTS_SCREEN = "clr_contTypeB_lnkTxt";
	
	public QRScannerPreResultsFragment(IQRScannerController controller, String link) {
		mController = controller;
		mLinkString= link;
	}
	
	
	/**
	 * Chooses the RTL or LTR layout from the app's text direction, and always starts in pre-scan
	 * mode.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		IAppData appData = Injector.getInstance().inject(IAppData.class);
		boolean isLocaleRTL = appData.isRtl();
		View v;
		if (isLocaleRTL) {
			v = inflater.inflate(R.layout.qr_scanner_pre_results_view_rtl, container, false);
		} else {
			v = inflater.inflate(R.layout.qr_scanner_pre_results_view_ltr, container, false);
		}
		SCREEN_MODE = SCREEN_MODE_PRE;
		generateView(v);
		setBottomHeader(v);
		return v;		
	}
	
	/**
	 * Redraws the view for the current mode. Calling it again on the same view switches modes
	 * cleanly, because each branch sets the visibility of both the scan button and the bottom
	 * header.
	 */
	public void generateView (View v) {
		if (SCREEN_MODE == SCREEN_MODE_PRE) {
			ILocalization localization = Injector.getInstance().inject(ILocalization.class);
			View scanButton = v.findViewById(R.id.button_with_image_container);
			String title, subtitle, buttonTitle;
			ImageView image = (ImageView) v.findViewById(R.id.error_page_image);
			image.setImageResource(R.drawable.qr_icn);
			title = localization.getTranslatedString("{$HtmlTextQRScanTitle}", mController.getIPageData().getCustomTranslation(), null);
			((TextView)v.findViewById(R.id.error_page_title)).setText(title);
			subtitle = Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextQRScanSubTitle}",mController.getIPageData().getCustomTranslation(),null);
			TextView tvSubtitle = (TextView) v.findViewById(R.id.error_page_subtitle);
			// The subtitle's tag is switched per mode before applyColors runs over the view below.
			tvSubtitle.setTag(TAG_SUBTITLE_PRE_SCREEN);
			tvSubtitle.setText(subtitle);
			// Clears any link listener the results branch set on the subtitle, so tapping it in
			// pre-scan mode does nothing.
			v.findViewById(R.id.error_page_subtitle).setOnClickListener(null);
			buttonTitle = Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextQRScanBeforeScanningButtonTitle}", 
					mController.getIPageData().getCustomTranslation(),null);
			((TextView)scanButton.findViewById(R.id.scan_button_text)).setText(buttonTitle);
			scanButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openQRScanActivity();					
				}
			});	
			v.findViewById(R.id.button_with_image_container).setVisibility(View.VISIBLE);
			v.findViewById(R.id.bottomHeaderContainer).setVisibility(View.GONE);
		} else if (SCREEN_MODE == SCREEN_MODE_RESULTS) {
			String title;
			v.findViewById(R.id.bottomHeaderContainer).setVisibility(View.VISIBLE);
			v.findViewById(R.id.button_with_image_container).setVisibility(View.GONE);
			ImageView image = (ImageView) v.findViewById(R.id.error_page_image);
			image.setImageResource(R.drawable.qr_icn);
			title = Injector.getInstance().inject(ILocalization.class)
					.getTranslatedString("{$HtmlTextQRScanLinkFoundTitle}", mController.getIPageData().getCustomTranslation(), null);
			((TextView)v.findViewById(R.id.error_page_title)).setText(title);
			TextView tvSubtitle = (TextView) v.findViewById(R.id.error_page_subtitle);
			tvSubtitle.setText(mLinkString);
			tvSubtitle.setTag(TAG_SUBTITLE_RESULTS_SCREEN);
			tvSubtitle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Utils.Navigation.openInternalBrowser(getActivity(), mLinkString, true, null, null);
				}
			});		
		}
		// Rebuilds the page actions for the mode, then reapplies colors and takes focus so the key
		// listener below receives the back key.
		buildActions(Injector.getInstance().inject(IPageEnvironment.class));	
		LayoutApplier.getInstance().applyColors(v);
		v.setFocusableInTouchMode(true);
		v.requestFocus();
		// Back from the results screen returns to the pre-scan screen
		v.setOnKeyListener(new View.OnKeyListener() {
            
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only back is handled; in pre-scan mode it returns false so the default back
                // handling runs.
                if( keyCode == KeyEvent.KEYCODE_BACK ) {
                    if (SCREEN_MODE == SCREEN_MODE_RESULTS) {
                    	SCREEN_MODE = SCREEN_MODE_PRE;
                    	generateView(v);
                    	return true;
                    } else {
                    	return false;
                    }
                } else {
                    return false;
                }
            }
        });
	}
	
	private void openQRScanActivity() {
		Intent intent = new Intent(getActivity(), QRScannerActivity.class);
		// Request code 12345 must match the check in onActivityResult.
		startActivityForResult(intent, 12345);
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled scan or another request code leaves the mode and the link unchanged.
		if (requestCode == 12345 && resultCode == Activity.RESULT_OK) {
			mLinkString = data.getStringExtra(QRScannerPreResultsFragment.RESULT_LINK);
			SCREEN_MODE = SCREEN_MODE_RESULTS;
	    	generateView(getView());
		}
	}
	
	/**
	 * Sets the translated label of the open-link row, then fills the actions container in the root
	 * view with a share action and a copy-to-clipboard action, both acting on mLinkString.
	 */
	@SuppressWarnings("deprecation")
	protected void setBottomHeader(View convertView) {
		((TextView)convertView.findViewById(R.id.bottomHeaderTextView))
			.setText(Injector
					.getInstance()
					.inject(ILocalization.class)
					.getTranslatedString(
							"{$HtmlTextQRScanFoundLinkButtonTitle}",
							mController.getIPageData().getCustomTranslation(), null));					
		convertView.findViewById(R.id.openLinkLinearLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.Navigation.openInternalBrowser(getActivity(), mLinkString, true, null, null);
			}
		});
		ActionsContainer actionsContainer = (ActionsContainer) convertView.getRootView().findViewById(R.id.actions_container);
		List<Action> actions = new ArrayList<Action>();
		actions.add(new Action.Builder()
				.setActionResponder(new ActionResponder() {
					@Override
					public void onActionPressed(Action action) {
						SocialInfo socialInfo = new SocialInfo(mLinkString);
						Utils.UI.openShareIntent(socialInfo, mLinkString, getActivity(), ((IQRScannerPageData) mController.getIPageData()).getCustomTranslation(), null);
					}
				}).setActionIcon(R.drawable.share)
				.setActionId(8)
				.setActionTitle("share", null)
				.setActionPriority(1)
				.setActionToggle(false).build());
		actions.add(new Action.Builder()
				.setActionResponder(new ActionResponder() {
					@SuppressWarnings("deprecation")
					@Override
					public void onActionPressed(Action action) {
						// Below API 11 only the text-based android.text.ClipboardManager exists;
						// newer versions store a plain-text ClipData as the primary clip.
						if (Build.VERSION.SDK_INT < 11) {
						    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
						    clipboard.setText(mLinkString);
						}
						else {
						    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
						    ClipData clip = ClipData.newPlainText("Text",mLinkString);
						    clipboard.setPrimaryClip(clip);
						}
					}
				}).setActionIcon(R.drawable.ic_menu_copy_holo_dark)
				.setActionId(8)
				.setActionTitle("scan", null)
				.setActionPriority(2)
				.setActionToggle(false).build());
		actionsContainer.buildAction(actions);
		actionsContainer.setVisibility(View.VISIBLE);
	}
	
	/**
	 * In results mode adds an action that starts a new scan; in pre-scan mode clears all actions.
	 * Both then defer to the base class, and mode 0 does neither.
	 */
	@Override
    protected void buildActions(IPageEnvironment pageEnvironment) {
    	if (SCREEN_MODE == SCREEN_MODE_RESULTS) {
    		IPageEnvironment environment = Injector.getInstance().inject(IPageEnvironment.class);
    		environment.addAction(new Action.Builder()
    		.setActionResponder(new ActionResponder() {
    			@Override
    			public void onActionPressed(Action action) {
    				openQRScanActivity();
    			}
    		})
    		.setActionIcon(R.drawable.scan)
    		.setActionId(8)
    		.setActionTitle("scan", null)
    		.setActionPriority(1)
    		.setActionToggle(false)
    		.build());
    	} else if (SCREEN_MODE == SCREEN_MODE_PRE) {
    		pageEnvironment.emptyActions();
    	}
        super.buildActions(pageEnvironment);
    }


}
