/*
 * Builds a report form screen from page data supplied by the controller: a header (logo, title,
 * description), a column of input controls created by reflection from a type-to-class map, and a
 * send button. On submit, each control is validated and its result gathered into a JSON object
 * under "formData". That object is sent as a UTF-8 string entity through the injected services,
 * together with the form id and version. A progress dialog covers the request and a snackbar
 * reports the outcome. Built controls are kept in one list so activity results, permission results
 * and post-success clearing reach them, and onCreate must fill the control map before onCreateView
 * builds the controls.
 */
package com.zalnovio.app.pages.reports;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.androidquery.AQuery;
import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.reports.controls.CheckBoxControl;
import com.zalnovio.app.pages.reports.controls.DateControl;
import com.zalnovio.app.pages.reports.controls.InputTextControl;
import com.zalnovio.app.pages.reports.controls.LocationCheckBoxControl;
import com.zalnovio.app.pages.reports.controls.PhotoControl;
import com.zalnovio.app.pages.reports.controls.RadioButtonsControl;
import com.zalnovio.app.pages.reports.controls.RatingBarControl;
import com.zalnovio.app.pages.reports.controls.ReportsControl;
import com.zalnovio.app.pages.reports.controls.TextAreaControl;
import com.zalnovio.app.pages.reports.controls.TimeControl;
import com.zalnovio.app.pages.reports.controls.combobox.ComboboxControl;
import com.zalnovio.app.pages.reports.data.IReportsPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.utils.ViewExtensionsKt;
import com.zalnovio.app.views.AlertSnackbar;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsFragment extends ConduitFragment {

    private static final String TYPE_CHECKBOX = "checkbox";
    private static final String TYPE_INPUTTEXT = "inputtext";
    private static final String TYPE_TEXTEARE = "textarea";
    private static final String TYPE_RADIO = "radio";
    private static final String TYPE_LOCATION = "location";
    private static final String TYPE_PHOTO = "photo";
    private static final String TYPE_COMBOBOX = "combobox";
    private static final String TYPE_DATE = "date";
    private static final String TYPE_TIME = "time";
    private static final String TYPE_RATING = "rating";

    /**
     * Maps a control type string from page data to the class that renders it; entries whose type
     * is not a key here are skipped when the form is built.
     */
    private static HashMap<String, Class<? extends ReportsControl>> mSupportedControlsMap;

    /**
     * Source of page data; it is read again at submit and analytics time rather than cached in
     * this fragment.
     */
    private IReportsController mController;

    private AQuery mRootAq;
    /**
     * Holds the built controls in the same order as they appear in the layout; every forwarding
     * loop and the submit loop walk this list.
     */
    private List<ReportsControl<Object>> mControlsArray = new LinkedList<>();

    /**
     * Null whenever no submit dialog is showing; dismissSubmitProgressDialog resets it so a second
     * dismiss does nothing.
     */
    private ProgressDialog mSubmitReportDlg = null;

    public ReportsFragment(IReportsController controller) {
        mController = controller;
    }

    /**
     * Centres the content on wide screens by padding the header so the form keeps a width of about
     * 3.5 inches. Example: a 1600 px wide screen at 320 xdpi gives 1600 - 1120 = 480, so 240 px on
     * each side, and vertical padding is the smaller of 20dp in pixels and 240. When the screen is
     * narrower than 3.5 inches, padPx is zero or negative and both paddings stay 0.
     */
    private void setAdditionalPadding() {
        DisplayMetrics metrics = new DisplayMetrics();
        int screenWidth = Utils.UI.getScreenDimensions(getActivity(), null, metrics).x;

        // Pixels left over beyond a content width of 3.5 inches
        int padPx = (int) (screenWidth - metrics.xdpi * 3.5);

        int additionalPad = 0;
        int verticalPad = 0;

        if (padPx > 0) {
            additionalPad = padPx / 2;
            verticalPad = Math.min(Utils.UI.convertDpToPx(20.0F), additionalPad);
        }

        // Send button side margin in pixels, shrinking as the header padding grows: 11 px when
        // additionalPad is 0, and 0 once additionalPad reaches 11 or more.
        int horizontalMargin = Math.max(11 - additionalPad, 0);

        mRootAq.find(R.id.report_page_header_container).getView().setPadding(additionalPad, verticalPad, additionalPad, verticalPad);
        // These paddings are fixed dp values and do not depend on screen width; the method also
        // runs on configuration change, so only the header padding and button margin change on
        // rotation.
        ViewExtensionsKt.setPaddingDp(mRootAq.find(R.id.report_page_controls_container).getView(), 20, 5, 20, 13);
        ViewExtensionsKt.setPaddingDp(mRootAq.find(R.id.report_page_button_container).getView(), 20, 0, 20, 0);
        View sendButton = mRootAq.find(R.id.report_page_send_btn).getView();
        if(sendButton != null) {
            ViewGroup.LayoutParams layoutParams = sendButton.getLayoutParams();
            // The margins are set only when the button sits in a LinearLayout; with other parent
            // layouts they are left untouched.
            if(layoutParams instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) layoutParams).leftMargin = horizontalMargin;
                ((LinearLayout.LayoutParams) layoutParams).rightMargin = horizontalMargin;
            }
        }
    }

    /**
     * Resets every built control; called only after a successful submit so the user can fill in a
     * new report.
     */
    private void clearReport() {
        for (ReportsControl<Object> elem : mControlsArray) {
            elem.clear();
        }
    }

    /**
     * A null list hides the controls container with invisible, which keeps its space in the
     * layout. For each entry, an inactive control or an unknown type is skipped. A class must
     * expose a public constructor taking (IReportControl, ReportsFragment), since getConstructor
     * finds only public ones. If reflection throws for one entry, that control is left out and the
     * loop goes on with the rest.
     */
    private void createControls (List<IReportsPageData.IReportControl> controlsList) {
        if (controlsList == null) {
            mRootAq.find(R.id.report_page_controls_container).invisible();
            return;
        }

        LinearLayout layout = (LinearLayout) mRootAq.find(R.id.report_page_controls_container).getView();
        LayoutInflater inflator = getActivity().getLayoutInflater();

        // The RTL flag is read once per build and passed to every control so they all lay out the
        // same way.
        boolean isRtl = Injector.getInstance().inject(IAppData.class).isRtl();
        for (IReportsPageData.IReportControl control : controlsList) {
            String controlType = control.getType();
            if (!control.isActive() || !mSupportedControlsMap.containsKey(controlType)) {
                continue;
            }

            try {
                Class<? extends ReportsControl> controlClass = mSupportedControlsMap.get(controlType);
                Constructor<? extends ReportsControl> controlConstructor =
                        controlClass.getConstructor(IReportsPageData.IReportControl.class, ReportsFragment.class);
                ReportsControl reportsControl =
                        controlConstructor.newInstance(control, this);

                // The control is added to the list only after createControl returns, so the list
                // and the container children stay in the same order.
                View view = (View)reportsControl.createControl(inflator, layout, isRtl);
                mControlsArray.add(reportsControl);
                layout.addView(view);
            } catch (NoSuchMethodException | InvocationTargetException |
                    java.lang.InstantiationException | IllegalAccessException ignored) {}
        }
    }

    /**
     * Hides the whole header when logo path, title and description are all blank; otherwise shows
     * or hides each part separately. Without a logo the description gets 20dp side padding, and
     * when the description is the only part it also gets 20dp top padding.
     */
    private void createHeader(String headerText, String headerPath, String headerDescr) {
        boolean hasLogoImage = !Utils.Strings.isBlankString(headerPath);
        boolean hasTextHeader = !Utils.Strings.isBlankString(headerText);
        boolean hasDescription = !Utils.Strings.isBlankString(headerDescr);

        if (!hasLogoImage && !hasDescription && !hasTextHeader) {
            mRootAq.find(R.id.report_page_header_container).gone();
            return;
        }

        mRootAq.find(R.id.report_page_header_container).visible();

        if (hasLogoImage) {
            mRootAq.find(R.id.report_page_header_image).visible();
            ImageLoader.getInstance().loadImage(mRootAq.find(R.id.report_page_logo_image).getImageView(), headerPath,
                    Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
        } else {
            mRootAq.find(R.id.report_page_logo_image).gone();
            ViewExtensionsKt.setPaddingDp(mRootAq.find(R.id.report_page_description_text_view).getView(), 20, 0, 20, 0);
        }

        if (hasTextHeader) {
            mRootAq.find(R.id.report_page_name_text).text(headerText);
        }
        else {
            mRootAq.find(R.id.report_page_name_text_holder).gone();
        }

        if (hasDescription) {
            mRootAq.find(R.id.report_page_description_text_view).visible().text(headerDescr);
            if (!hasLogoImage && !hasTextHeader) {
                ViewExtensionsKt.setPaddingDp(mRootAq.find(R.id.report_page_description_text_view).getView(), 20, 20, 20, 0);
            }
        } else {
            mRootAq.find(R.id.report_page_description_text_view).gone();
        }
    }

    /**
     * A null button config hides the button's parent, so the whole button row disappears rather
     * than just the button.
     */
    private void createPostButton(IReportsPageData.IReportFeedPostButton btn) {
        if (btn == null) {
            ((View)( mRootAq.find(R.id.report_page_send_btn).getView().getParent())).setVisibility(View.GONE);
            return;
        }

        mRootAq.find(R.id.report_page_send_btn)
                .text(btn.getCaption())
                .clicked(new SubmitButtonClickListener());

        // Picks the caption colour from the button background so the text stays readable whatever
        // colours the layout applies.
        Utils.UI.setTextColorDependingOnBackground(mRootAq.find(R.id.report_page_send_btn).getTextView());
    }

    /**
     * Can be called on every submit outcome, including when no dialog was shown.
     */
    private void dismissSubmitProgressDialog() {
        if (mSubmitReportDlg != null) {
            mSubmitReportDlg.dismiss();
            mSubmitReportDlg = null;
        }
    }

    /**
     * Passes each result to every control without filtering by request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ReportsControl<Object> elem : mControlsArray) {
            elem.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map is rebuilt on each onCreate; it must be filled before onCreateView calls
        // createControls, which the fragment lifecycle ensures.
        mSupportedControlsMap = new HashMap<>();
        mSupportedControlsMap.put(TYPE_CHECKBOX, CheckBoxControl.class);
        mSupportedControlsMap.put(TYPE_INPUTTEXT, InputTextControl.class);
        mSupportedControlsMap.put(TYPE_TEXTEARE, TextAreaControl.class);
        mSupportedControlsMap.put(TYPE_RADIO, RadioButtonsControl.class);
        mSupportedControlsMap.put(TYPE_LOCATION, LocationCheckBoxControl.class);
        mSupportedControlsMap.put(TYPE_PHOTO, PhotoControl.class);
        mSupportedControlsMap.put(TYPE_COMBOBOX, ComboboxControl.class);
        mSupportedControlsMap.put(TYPE_DATE, DateControl.class);
        mSupportedControlsMap.put(TYPE_TIME, TimeControl.class);
        mSupportedControlsMap.put(TYPE_RATING, RatingBarControl.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is chosen by the app's RTL setting, matching the flag later passed to each
        // control.
        CoordinatorLayout layout = (CoordinatorLayout) inflater.inflate(Injector.getInstance()
                .inject(IAppData.class).isRtl() ? R.layout.report_page_rtl :
                R.layout.report_page, container, false);
        mRootAq = new AQuery(getActivity(), layout);
        IReportsPageData pageData = mController.getIPageData();

        IReportsPageData.IReportContent contentData = pageData.getCurrentContent();
        // With no current content, no header, controls or button are built, but padding and
        // colours are still applied to the empty layout.
        if (contentData != null) {
            createHeader(contentData.getName(), contentData.getLogoImageUrl(), contentData.getDescription());
            createControls(contentData.getControlsList());
            createPostButton(contentData.getPostButton());
        }

        setAdditionalPadding();
        // Runs after the content has been added to the layout.
        LayoutApplier.getInstance().applyColors(layout);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends a view event on every resume, not only on the first display.
        sendAnalytics(true,false, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request codes and permission names are forwarded; grantResults are not passed to
        // the controls.
        for (ReportsControl<Object> elem : mControlsArray) {
            elem.onRequestPermissionsResult(requestCode, permissions);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the header padding and button margins for the new screen width.
        setAdditionalPadding();
    }

    private class SubmitButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            boolean isFormValid = true;
            JSONObject post2Json = new JSONObject();
            JSONObject json = new JSONObject();
            // Every control's result is collected even when some control is invalid; isFormValid
            // stays false once any control fails. Results are keyed by control id, so a duplicate
            // id overwrites the earlier value, and a null result removes the key, since org.json's
            // put does that for null.
            for (ReportsControl<Object> elem : mControlsArray) {
                if (!elem.isValid()) {
                    isFormValid = false;
                }

                try {
                    post2Json.put(elem.getControlId(), elem.getControlResult());
                } catch (JSONException ignored) {
                }
            }
            try {
                json.put("formData", post2Json);
            } catch (JSONException ignored) {
            }

            if (isFormValid) {
                // Falls back to an empty entity if creating the UTF-8 string entity throws.
                Object entity = new BasicHttpEntity();
                try {
                    StringEntity se = new StringEntity(json.toString(), "UTF-8");
                    entity = se;
                } catch (UnsupportedEncodingException ignore) {
                }

                HashMap<String, Object> postData = new HashMap<>();
                postData.put("%entity", entity);

                // Re-read at click time and made final so the success callback can use the current
                // content's success message.
                final IReportsPageData.IReportContent reportFeedData =
                        ((IReportsPageData)mController.getIPageData()).getCurrentContent();

                JSONObject reportContent = new JSONObject();
                try {
                    reportContent.put("formId", reportFeedData.getId());
                    reportContent.put("version", reportFeedData.getVersion());
                    reportContent.put("postUrl", "");
                } catch (JSONException ignored) {
                }

                mSubmitReportDlg = new ProgressDialog(getActivity());
                mSubmitReportDlg.setMessage(getFeedTranslationOverride("ReportsSavingMessage", null));
                mSubmitReportDlg.setCancelable(true);
                mSubmitReportDlg.show();

                try {
                    // The usage record is sent before the request, so it is recorded whatever the
                    // outcome.
                    sendUsage();

                    // Runs the post with FORCE_NETWORK; the JSON body goes in postData under
                    // "%entity", and reportContent carries the form id and version. Each callback
                    // dismisses the dialog before showing its snackbar.
                    Injector.getInstance().inject(IServices.class)
                            .executeService("CONTACT_CONTENT_POST", reportContent,
                                    new CallBack<JSONObject>() {
                                        @Override
                                        public void success(JSONObject result) {
                                            dismissSubmitProgressDialog();
                                            // A custom success message from the form content is
                                            // passed through showToast like a key. It is shown as
                                            // written unless a translation exists under that text.
                                            String successMessage = reportFeedData.getSuccessMessage();
                                            if(successMessage == null) {
                                                successMessage = "ReportsSavedSuccessfullyMessage";
                                            }
                                            showToast(successMessage);
                                            sendAnalytics(false,false, null);
                                            clearReport();
                                        }

                                        @Override
                                        public void fail(String reason) {
                                            dismissSubmitProgressDialog();
                                            showToast("ReportsSaveFailedMessage");
                                            String errorMessage = "Network error. Please try again later";
                                            sendAnalytics(false,true, errorMessage);
                                        }
                                    }, postData, IServices.ExecType.FORCE_NETWORK, null);
                }
                catch (Exception e)
                {
                    // Any exception thrown synchronously by sendUsage or executeService is
                    // reported exactly like a failed request.
                    dismissSubmitProgressDialog();
                    showToast("ReportsSaveFailedMessage");
                    String errorMessage = "Network error. Please try again later";
                    sendAnalytics(false,true, errorMessage);
                }
            } else {
                // No request was started on this path; the dismiss only clears a dialog still
                // showing from an earlier submit.
                dismissSubmitProgressDialog();
                showToast("ReportsInvalidFormPopupTitle");
                String validationError = "Please fill all mandatory fields";
                sendAnalytics(false,true, validationError);
            }
        }
    }

    /**
     * Looks up the translation for the given key and shows the key itself when the translation is
     * blank. Returns without showing anything once the fragment has no view, for example after a
     * late callback. The snackbar is anchored to the button container so it appears above the send
     * button.
     */
    private void showToast(String overrideStringName){
        String description = getFeedTranslationOverride(overrideStringName, null);
        if (Utils.Strings.isBlankString(description))
        {
            description = overrideStringName;
        }
        if (getView() == null) {
            return;
        }
        AlertSnackbar snackbar = AlertSnackbar.Companion.make((ViewGroup) getView(), 
                -1, description, 0);
        snackbar.setAnchorView(R.id.report_page_button_container);
        snackbar.show();
    }

    /**
     * Passes the page's custom translations to the localization lookup when both controller and
     * page data exist, otherwise null.
     */
    public String getFeedTranslationOverride(String key, HashMap<String, String> params) {
        return Injector.getInstance().inject(ILocalization.class).getTranslatedString(key,
                mController==null || mController.getIPageData() == null ? null :
                        mController.getIPageData().getCustomTranslation(), params);
    }

    /**
     * isView takes precedence over isFail, so a view event ignores both isFail and message.
     * Nothing is sent when page data or current content is null, or when the form type is not 1, 2
     * or 3. Only view events also send a screen event.
     */
    private void sendAnalytics(boolean isView, boolean isFail, String message) {
        IReportsPageData pageData = mController.getIPageData();
        if (pageData == null) {
            return;
        }

        IReportsPageData.IReportContent contentData = pageData.getCurrentContent();
        if (contentData == null) {
            return;
        }

        int type = contentData.getType();
        switch (type) {
            case 1: // mailing list
                if (isView) {
                    Utils.Usages.sendAnalytics("form.mailinglist.view", "form.mailinglist", null, false);
                    Utils.Usages.sendScreenAnalytics("form.mailinglist_screen");
                } else if(isFail) {
                    Utils.Usages.sendAnalytics("form.mailinglist.click.fail", "form.mailinglist", message, false);
                } else {
                    Utils.Usages.sendAnalytics("form.mailinglist.click.success", "form.mailinglist", null, false);
                }
                break;
            case 2: // inquiry
                if (isView) {
                    Utils.Usages.sendAnalytics("form.inquiry.view", "form.inquiry", null, false);
                    Utils.Usages.sendScreenAnalytics("form.inquiry_screen");
                } else if(isFail) {
                    Utils.Usages.sendAnalytics("form.inquiry.click.fail", "form.inquiry", message, false);
                } else {
                    Utils.Usages.sendAnalytics("form.inquiry.click.success", "form.inquiry", null, false);
                }
                break;
            case 3: // custom form
                if (isView) {
                    Utils.Usages.sendAnalytics("form.custom.view", "form.custom", null, false);
                    Utils.Usages.sendScreenAnalytics("form.custom_screen");
                } else if(isFail) {
                    Utils.Usages.sendAnalytics("form.custom.click.fail", "form.custom", message, false);
                } else {
                    Utils.Usages.sendAnalytics("form.custom.click.success", "form.custom", null, false);
                }
                break;
        }
    }

    /**
     * Records a submit usage event with the form id and its numeric type as a string; nothing is
     * recorded when page data or current content is null.
     */
    private void sendUsage() {
        IAnalytics analytics = Injector.getInstance().inject(IAnalytics.class);
        AnalyticsBuilderObject.Builder builder = new AnalyticsBuilderObject.Builder().category(0)
                .action(23);
        IReportsPageData pageData = mController.getIPageData();
        if(pageData != null) {
            IReportsPageData.IReportContent currentContent = pageData.getCurrentContent();
            if(currentContent != null) {
                analytics.addGlobalAnalyticsRecord(builder.formId(currentContent.getId())
                        .formType(String.valueOf(currentContent.getType())).build());
            }
        }
    }


}
