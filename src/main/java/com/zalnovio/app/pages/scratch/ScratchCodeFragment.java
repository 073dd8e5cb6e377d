/*
 * Code-entry screen that either unlocks a scratch card or redeems a prize. A code is typed into an
 * edit text whose four characters are mirrored by four checkable circles, or it is scanned through
 * QRScannerActivity. Both routes end in validatePassword, which posts the code with the item id to
 * the SCRATCH_CARD_POST service. On success, the redeem flow removes the prize at position from
 * the stored list and opens the redeem screen, while the unlock flow stores the returned keys on
 * the feed item and opens the scratch screen. A failed typed code shakes the circles, and a failed
 * scanned code shows a dialog.
 */
package com.zalnovio.app.pages.scratch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.animation.AbstractAnimation;
import com.zalnovio.app.animation.CustomAnimationListener;
import com.zalnovio.app.animation.ShakeAnimation;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.qrcode.QRScannerActivity;
import com.zalnovio.app.pages.scratch.data.IScratchPageData;
import com.zalnovio.app.views.CheckableView;
import com.zalnovio.app.views.CheckedLinearLayout;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ScratchCodeFragment extends ConduitFragment{

    private final static String TAG = ScratchMainFragment.class.getName();
    /**
     * Service name passed to IServices.executeService when posting a code for validation.
     */
    public final static String SCRATCH_CARD_POST_SERVICE = "SCRATCH_CARD_POST";

    private final static String LMS_SCRATCH_CODE_TITLE_KEY = "{$ScratchCard_LockTitle}";
    private final static String LMS_SCRATCH_CODE_SUB_TITLE_KEY = "{$ScratchCard_LockSubTitle}";
    /**
     * Localization key handed to the scanner activity as its bottom text.
     */
    public static final String SCRATCH_CARD_QRTEXT = "{$ScratchCardQRText}";
    /**
     * Localization key for the message of the wrong-code dialog shown after a failed scan.
     */
    public static final String SCRATCH_CARD_LOCK_WRONG_CODE = "{$ScratchCard_QRWrongCode}";

    private final IScratchController mController;
    /**
     * One slot per code character, filled in initializePasswordBox; indexes 0 to 3 match
     * view_pass_1 to view_pass_4.
     */
    private Checkable[] passViewArr;
    private EditText mPassEditText;
    private InputMethodManager mInputManager;
    /**
     * Feed item whose id is sent with the code and which receives the returned keys on a
     * successful unlock. It stays null when there is no current content, and
     * prepCodeValidationParams then returns null.
     */
    private IScratchPageData.IScratchFeedItemData mItemData = null;
    private JSONObject customTranslation = null;
    /**
     * Ensures the "started entering a code" usage is sent at most once per fragment instance.
     */
    private boolean mSentStartCodeInputUsage = false;
    private View root;
    /**
     * True selects the redeem flow on success, and it also becomes the analytics location: 1 for
     * redeem, 0 for unlock.
     */
    private boolean redeemedFlag = false;
    private String imageUrl;
    /**
     * Index of the prize to remove from the stored list after a successful redeem; -1 skips the
     * removal.
     */
    private int position;

    public ScratchCodeFragment(IScratchController controller, String url, int position, boolean redeemedFlag) {
        mController = controller;
        this.redeemedFlag = redeemedFlag;
        imageUrl = url;
        this.position = position;

        // The runtime array type is CheckableView[], so each view stored later must be a
        // CheckableView or the store throws ArrayStoreException.
        passViewArr = new CheckableView[4];
        mPassEditText = null;

        // The current feed item is captured once here, so the fragment keeps this item even if the
        // content's current item changes later.
        IScratchPageData.IScratchFeedData scratchData = mController
                .getIPageData().getCurrentContent();
        if (scratchData != null) {
            mItemData = scratchData.getCurrentFeedItem();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.scratch_cards_code_fragment, container, false);

        // Kept for onResume, which forces the keyboard open; the lifecycle runs onCreateView
        // before onResume, so it is set by then.
        mInputManager = (InputMethodManager) getActivity().getSystemService(
                Activity.INPUT_METHOD_SERVICE);

        TextView title = (TextView) root.findViewById(R.id.title);
        IScratchPageData.IScratchFeedData feedData = mController.getIPageData().getCurrentContent();
        // Without current content, customTranslation stays null and every lookup below receives
        // null.
        if(feedData != null)
            customTranslation = feedData.getCustomTranslation();
        Utils.Strings.setTextToTextView(Injector.getInstance().inject(ILocalization.class)
                .getTranslatedString(LMS_SCRATCH_CODE_TITLE_KEY, customTranslation, null), title);

        TextView subTitle = (TextView) root.findViewById(R.id.sub_title);
        Utils.Strings.setTextToTextView(Injector.getInstance().inject(ILocalization.class)
                .getTranslatedString(LMS_SCRATCH_CODE_SUB_TITLE_KEY, customTranslation, null), subTitle);

        CheckedLinearLayout qr_button = (CheckedLinearLayout) root.findViewById(R.id.qr_button_container);
        qr_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //close the keyboard if it is there.
                hideKeyBoard();
                // The keyboard is hidden first, so the scanner does not open with the keyboard
                // still up.
                openQRScanActivity();
            }
        });

        TextView qr_text = (TextView) root.findViewById(R.id.qr_button);
        qr_text.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString((SCRATCH_CARD_SCAN_CODE), customTranslation, null));

        mPassEditText = (EditText)root.findViewById(R.id.password);
        // Removing the background leaves the circles as the only visible sign of typed input,
        // while the field still receives key presses.
        mPassEditText.setBackgroundResource(0);
        // Must run after mPassEditText is assigned, because initializePasswordBox attaches its
        // listener to that field.
        initializePasswordBox(root);
        mPassEditText.setVisibility(View.VISIBLE);
        LayoutApplier.getInstance().applyColors(root);
        return root;
    }

    private void openQRScanActivity() {
        Intent myIntent = new Intent(getActivity(), QRScannerActivity.class);
        myIntent.putExtra("QR_BOTTOM_LMS", SCRATCH_CARD_QRTEXT);
        myIntent.putExtra("QR_HEADER_LMS", "Scratch Card");
        myIntent.putExtra("QR_LINK_FOUND_LMS", " ");
        int location = redeemedFlag ? 1 : 0;
        // Records a scan attempt: status 0 (started), codeType 1 (scanned).
        sendCodeEnteredUsage(0, 1, location);
        // Request code 12345 is matched in onActivityResult.
        startActivityForResult(myIntent, 12345);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled scans and other request codes are ignored; a scanned result is validated with
        // source 1 so that a failure shows the dialog instead of the shake.
        if (requestCode == 12345 && resultCode == Activity.RESULT_OK) {
            String resultLink = intent.getStringExtra("resultLink");
            validatePassword(resultLink, 1);
        }
    }

    public void initializePasswordBox(View rootView) {

        View tmp;

        tmp = rootView.findViewById(R.id.view_pass_1);
        // All four views must exist and be Checkable, because the later loops call methods on
        // every slot without a null check.
        if(tmp != null && tmp instanceof Checkable)
            passViewArr[0] = (Checkable)tmp;

        tmp = rootView.findViewById(R.id.view_pass_2);
        if(tmp != null && tmp instanceof Checkable)
            passViewArr[1] = (Checkable)tmp;

        tmp = rootView.findViewById(R.id.view_pass_3);
        if(tmp != null && tmp instanceof Checkable)
            passViewArr[2] = (Checkable)tmp;

        tmp = rootView.findViewById(R.id.view_pass_4);
        if(tmp != null && tmp instanceof Checkable)
            passViewArr[3] = (Checkable)tmp;


        mPassEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // nothing
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // Resets the circles to the normal tag before each edit; setPasswordViewsTag only
                // touches circles whose tag differs.
                setPasswordViewsTag(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: after typing "12" the length is 2, so slots 0 and 1 are checked and
                // slots 2 and 3 are unchecked; clearing the text to "" unchecks all four.
                int passwordLength = s.length();
                for (int i = 0; i < passViewArr.length; i++)
                    passViewArr[i].setChecked(i < passwordLength);
                reportUsageOnce();
                // Validation fires only when the length is exactly 4, and such a typed code is
                // sent with source 0.
                if (passwordLength == 4)
                    validatePassword(s.toString(), 0);
            }
        });
    }

    /**
     * The flag plus synchronized lets only the first text change send the usage record, with
     * status 0 and codeType 0.
     */
    private synchronized void reportUsageOnce(){
        if(!mSentStartCodeInputUsage) {
            mSentStartCodeInputUsage = true;
            int location = redeemedFlag ? 1 : 0;
            sendCodeEnteredUsage(0, 0, location);
        }
    }

    @Override
    protected void buildActions(IPageEnvironment environment) {
        Context context = getActivity().getApplicationContext();
        // The prize-list action is added only when the current content reports prizes for this
        // context.
        if(mController.getIPageData().getCurrentContent().hasPrizes(context)) {
            IPageEnvironment.Action prizeIndicatorIcon = new IPageEnvironment.Action.Builder()
                    .setActionResponder(new IPageEnvironment.Action.ActionResponder() {
                        @Override
                        public void onActionPressed(IPageEnvironment.Action action) {
                            // doPop is true, so this code screen is popped before the prize list
                            // opens; the click is then reported with scheme 19.
                            mController.openNextFragment(getActivity(), IScratchController.ScratchFragmentType.PRIZE_LIST, null, -1, false, true);
                            mController.sendClickUsage(19);
                        }
                    })
                    .setActionId(16)
                    .setActionIcon(R.drawable.prize_list)
                    .setActionPriority(1)
                    .setBadgeCenter(true)
                    .setBadgeTextColorTag("clr_appHeader_btn_icnTxt")
                    .setBadgeBg(0)
                    .setBadgeBorder(0)
                    .build();
            // The badge shows the prize count as text, for example "3".
            prizeIndicatorIcon.setBadge(String.valueOf(((IScratchPageData.IScratchFeedData) mController.getIPageData().getCurrentContent()).getPrizeCount(context)));
            environment.addAction(prizeIndicatorIcon);
        }

    }

    /**
     * codeSource is 0 for a typed code and 1 for a scanned one; it picks the failure feedback and
     * the codeType sent to analytics.
     */
    private void validatePassword(String password, final Integer codeSource) {
        JSONObject params = prepCodeValidationParams();
        HashMap<String, Object> postParams = getPostParams(password);
        HashMap<String, String> headers = getHeaderParams();
        try {
            IServices inject = Injector.getInstance().inject(IServices.class);
            // params carry the item id, postParams carry the JSON body, and headers mark it as
            // JSON; FORCE_NETWORK is passed as the exec type.
            inject.executeService(SCRATCH_CARD_POST_SERVICE, params, new CallBack<JSONObject>() {
                @Override
                public void success(JSONObject jsonObject) {

                    boolean success = false;
                    JSONObject keys = null;

                    // Success needs an outer "data" object whose "isSuccess" is true and whose
                    // nested "data" object exists. For example,
                    // {"data":{"isSuccess":true,"data":{...}}} succeeds, while isSuccess true
                    // without the nested object is handled as an invalid code.
                    JSONObject data = jsonObject.optJSONObject("data");
                    if(data != null) {
                        success = data.optBoolean("isSuccess",false);
                        keys = data.optJSONObject("data");
                    }

                    if (success && keys != null) {
                        hideKeyBoard();
                        if(redeemedFlag) {
                            // The prize list is read, the entry at position is removed, and the
                            // list is written back through setPrizeList before the redeem screen
                            // opens.
                            if(position > -1) {
                                ArrayList<WinPrizeObject> mPrizeList = ((IScratchPageData.IScratchFeedData)((IScratchPageData) mController.getIPageData()).getCurrentContent()).getPrizeList(getActivity());
                                mPrizeList.remove(position);
                                ((IScratchPageData.IScratchFeedData)((IScratchPageData) mController.getIPageData()).getCurrentContent()).setPrizeList(mPrizeList, getActivity());
                            }
                            // Passes the image URL and position on; doPop removes this code
                            // screen, so the next screen replaces it.
                            mController.openNextFragment(getActivity(), IScratchController.ScratchFragmentType.REDEEM_PRIZE, imageUrl, position, false, true);
                        } else {
                            // The returned keys are stored on the item before the scratch screen
                            // opens.
                            mItemData.setScratchCardDetails(keys);
                            mController.openNextFragment(getActivity(), IScratchController.ScratchFragmentType.SCRATCH, null, -1, false, true);
                        }
                        int location = redeemedFlag ? 1 : 0;
                        // Status 1 marks a valid code.
                        sendCodeEnteredUsage(1, codeSource, location);
                        Utils.Usages.sendAnalytics("scratch.entercode.validcode_click", "scratch.entercode", null, false);
                    } else {
                        handleInvalidCode(codeSource);
                    }
                }

                @Override
                public void fail(String s) {
                    // A service failure gets the same user feedback and analytics as a wrong code.
                    handleInvalidCode(codeSource);
                    Utils.Log.e(TAG, s);
                }
            }, postParams, IServices.ExecType.FORCE_NETWORK, null, headers);
        } catch (Exception e) {
            // Exceptions thrown while starting the call are only printed, so the user gets no
            // feedback in that case.
            e.printStackTrace();
        }
    }

    private JSONObject prepCodeValidationParams() {
        JSONObject params = new JSONObject();
        // Returns null when no feed item was captured at construction.
        if (mItemData == null) {
            return null;
        }

        try {
            params.putOpt("itemId", mItemData.getId());
        } catch (JSONException e) {
            Utils.Log.e(TAG, "Failed to create params json objects", e);
            return null;
        }
        return params;
    }

    private HashMap<String, Object> getPostParams(String password) {
        JSONObject params = new JSONObject();
        try {
            // Builds a body such as {"code":"1234"}.
            params.put("code",password);
        } catch (JSONException e) {
        }
        // This empty entity is kept only if building the UTF-8 StringEntity throws.
        HttpEntity entity = new BasicHttpEntity();
        try {
            entity = new StringEntity(params.toString(),"UTF-8");
        } catch (UnsupportedEncodingException e) { }
        HashMap<String,Object> result = new HashMap<>();
        // The service call receives the body entity under the "%entity" key.
        result.put("%entity",entity);
        return result;
    }

    private HashMap<String, String> getHeaderParams() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type","application/json");
        return headers;
    }

    private void handleInvalidCode(int codeSource){
        // A scanned code filled no circles, so the dialog is shown instead of shaking them.
        if(codeSource == 1)
            codeErrorDialog();
        else
            startShakeAnimation();
        int location = redeemedFlag ? 1 : 0;
        // Status 2 marks an invalid code.
        sendCodeEnteredUsage(2, codeSource, location);
    }

    private void startShakeAnimation(){
        View view = root.findViewById(R.id.circles_wrapper);
        // A single 160 ms shake; when it ends, the circles are unchecked and the text is cleared,
        // and clearing fires afterTextChanged with length 0.
        ShakeAnimation animation = new ShakeAnimation(view).setNumOfShakes(1).setDuration(160);
        animation.setListener(new CustomAnimationListener() {
            @Override
            public void onAnimationEnd(AbstractAnimation animation) {
                for (int i = 0; i < passViewArr.length; i++) {
                    passViewArr[i].setChecked(false);
                }
                mPassEditText.setText("");

            }
        });

        // Vibrates for 500 ms alongside the shake, only when the device reports a vibrator.
        Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for 500 milliseconds
        if(v.hasVibrator()) {
            v.vibrate(500);
            Utils.Log.v(TAG, "Vibrate is supported");

        } else {
            Utils.Log.v(TAG, "Vibrate is not supported");
        }

        animation.animate();
    }

    /**
     * Shows the translated wrong-code message with a translated OK button that just dismisses the
     * dialog.
     */
    private void codeErrorDialog(){
        new AlertDialog.Builder(getActivity())
                .setMessage(Injector.getInstance().inject(ILocalization.class).getTranslatedString((SCRATCH_CARD_LOCK_WRONG_CODE), customTranslation, null))
                .setPositiveButton(Injector.getInstance().inject(ILocalization.class).getTranslatedString((BUTTON_OK), customTranslation, null), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    private void setPasswordViewsTag(boolean isWrong){
        // The tag string holds the color and shape tags that LayoutApplier reads; the only call
        // here passes false, which selects the normal style.
        String tag = isWrong?"clr_inputLoyaltyError_bg clr_inputLoyaltyError_brdr shape_circle"  : "clr_inputLoyalty_bg clr_inputLoyalty_brdr shape_circle";
        for(Checkable checkBx : passViewArr)
        {
            View checkView =(View)checkBx;
            // Only circles whose tag changes are unchecked and recolored, so repeated edits do not
            // restyle every circle each time.
            if (!tag.equals(checkView.getTag())) {
                checkView.setTag(tag);
                checkBx.setChecked(false);
                LayoutApplier.getInstance().applyColors(checkView);
            }
        }
    }

    private void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // On API levels below 11 the keyboard is hidden through the window's current focus.
        if(Build.VERSION.SDK_INT < 11)
            imm.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
        else
        {
            // On newer levels the token of the code field is preferred, with the activity's
            // focused view used as a fallback.
            if(imm.isAcceptingText()){ // verify if the soft keyboard is open
                View currentFocusedView = mPassEditText;
                if(currentFocusedView == null)
                    currentFocusedView = getActivity().getCurrentFocus();
                if(currentFocusedView != null)
                    imm.hideSoftInputFromWindow(currentFocusedView .getWindowToken(), 0);
            }
        }
    }
    @Override
    public void onPause()
    {
        super.onPause();
        // Hides the keyboard when the screen is left.
        hideKeyBoard();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces the soft keyboard open on each resume, so typing can start at once.
        mInputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        Utils.Usages.sendScreenAnalytics("scratch.enter_code_screen");
        Utils.Usages.sendAnalytics("scratch.entercode.view", "scratch.entercode", null, false);
    }

    public static final String SCRATCH_CARD_SCAN_CODE = "{$ScratchCardScanCode}";
    public static final String BUTTON_OK = "{$ButtonOk}";

    /**
     * status is 0 for started, 1 for valid and 2 for invalid; codeType is 0 for typed and 1 for
     * scanned; location is 1 for redeem and 0 for unlock.
     */
    public void sendCodeEnteredUsage(int code_validation, int codeType, int location) {
        Injector.getInstance()
                .inject(IAnalytics.class)
                .addGlobalAnalyticsRecord(
                        new AnalyticsBuilderObject.Builder().
                                category(0).
                                action(22).
                                status(code_validation).
                                codeType(codeType).
                                codeLocation(location).
                                build());
    }

}
