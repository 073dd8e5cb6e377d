/*
 * Static helpers used across the app, grouped in nested classes: logging under an app-wide tag,
 * analytics records, navigation to intents, custom tabs and fragments, bitmap sampling, scaling
 * and rotation, cache-file object storage, HTML wrapping for web views, colour conversion,
 * relative-time and calendar text, share intents and string utilities. Utils.init must run before
 * the density helpers, which read the display metrics it stores, and before play-button overlays,
 * which draw an icon it decodes; it also sets the log tag and switch and loads the stored device
 * id. Helpers that need analytics, localization, app data or the page environment fetch them from
 * Injector at each call rather than holding references. Shared mutable state lives in static
 * fields: the metrics, a cached density bucket, the log switch and tag, the decoded icons and a
 * lazily built list of email-app packages.
 */
package com.zalnovio.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.androidquery.AQuery;
import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.data.initialization.DeveloperModeSettings;
import com.zalnovio.app.gallery.PhotoGalleryActivity;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.aboutus.AboutUsInfoFragment;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.appx.analytics.IAnalyticsManager;
import com.zalnovio.appx.analytics.Properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import saschpe.android.customtabs.CustomTabsHelper;
import saschpe.android.customtabs.WebViewFallback;

import timber.log.Timber;

public class Utils {
    /**
     * Placement values are mutable statics; TAB_PLACEMENT is never assigned here and keeps the int
     * default of 0.
     */
    public static int ABOUT_US_PLACEMENT = 3, TAB_PLACEMENT;
    public static int GRID_PLACEMENT = 1;
    public static int LIST_PLACEMENT = 2;
    /**
     * Placeholder tokens exposed as constants; no method in this class substitutes them.
     */
    public static final String CONT_TYPE_REPLACE = "%contTypeReplace%";
    public static final String ITEM_TYPE_REPLACE = "%itemTypeReplace%";
    public static final String SOCIAL_BTN_REPLACE = "%socialBtnReplace%";
    private static final String EMAIL_REGEX = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Appended as the sizeId query value by UI.getIconUrl.
     */
    private static final int ICON_SIZE_ID = 14;

    /**
     * Null until init or an explicit setApplicationVersion call.
     */
    private static String APP_VERSION_CODE;
    private static DisplayMetrics mDisplayMetrics;
    /**
     * Cache for UI.getScreenDensity; -1 means not yet computed, and once set it is not recomputed,
     * even if the metrics change later.
     */
    private static int mScreenDensity = -1;
    /**
     * Loaded once from preferences during init; a value stored afterwards is not seen by
     * getDeviceUDID.
     */
    private static String mDeviceID;

    /**
     * Order matters: the metrics are stored first because the UI scaling helpers dereference
     * mDisplayMetrics, and the icon bitmaps decoded below are what getBitmap draws when a play
     * button is requested.
     */
    public static void init(Context context) {
        Resources resources = context.getResources();
        mDisplayMetrics = resources.getDisplayMetrics();

        setApplicationVersion(context.getString(R.string.app_version));
        // The environment flag is applied first and a developer-mode override, when present,
        // replaces it, so the override always wins.
        Log.setLogable(EnvironmentSettings.getInstance().isLoggable());

        final DeveloperModeSettings devSettings = DeveloperModeSettings.getInstance();
        if (devSettings.isLogsEnabledParameterOverridden()) {
            Log.setLogable(devSettings.isLogsEnabled());
        }

        // Each cast assumes the resource is a plain bitmap drawable; a vector or other drawable
        // type would throw ClassCastException during init.
        UI.PLAY_VIDEO_ICON = ((BitmapDrawable) resources.getDrawable(R.drawable.play_video)).getBitmap();
        UI.PHOTO_PLACEHOLDER_ICON = ((BitmapDrawable) resources.getDrawable(UI.PHOTO_PLACEHOLDER_ICON_ID)).getBitmap();
        UI.VIDEO_PLACEHOLDER_ICON = ((BitmapDrawable) resources.getDrawable(UI.VIDEO_PLACEHOLDER_ICON_ID)).getBitmap();

        setDeviceID();
    }

    private static void setDeviceID() {
        // Null when no device_udid preference has been stored.
        mDeviceID = PreferencesWrapper.getStringValue("device_udid", null);
    }

    public static String getDeviceUDID() {
        return mDeviceID;
    }

    /**
     * Also rebuilds the log tag as the fixed prefix, the version and a backslash, so every Log
     * call carries the version before its subTag.
     */
    public static void setApplicationVersion(String versionCode) {
        APP_VERSION_CODE = versionCode;
        Log.APPLICATION_TAG = Log.APPLICATION_TAG_PREFIX + versionCode + "\\";
    }

    public static String getApplicationVersion() {
        return APP_VERSION_CODE;
    }

    /**
     * Returns either an empty string or a block starting with two newlines: the translated
     * powered-by text with the brand name substituted, then ": " and the link when a link is set.
     * Empty when brand links are switched off or the brand name is blank. Social.parseShareData
     * appends this to the shared body text.
     */
    public static String getApplicationBrandText() {
        IAppData appData = Injector.getInstance().inject(IAppData.class);
        IAppData.IBrand brand = appData.getApplicationBrand();
        if (brand.showBrandLinks()) {
            String brandLink = brand.getBrandLink();
            String brandText = brand.getBrandName();
            if (!Strings.isBlankString(brandText)) {
                StringBuilder builder = new StringBuilder();

                HashMap<String, String> params = new HashMap<>();
                params.put("brand", brandText);
                builder.append("\n\n");
                // The brand name reaches the template through the params map under the key
                // "brand".
                builder.append(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$SShareMailPowerByBrand}", null, params));
                if (!Strings.isBlankString(brandLink)) {
                    builder.append(": ");
                    builder.append(brandLink);
                }
                return builder.toString();
            }
        }

        return "";
    }

    /**
     * Only NameNotFoundException maps to false; any resolvable package name, whatever its
     * activities, returns true.
     */
    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static class Keyboard {
        /**
         * Hides the soft keyboard using the given view's window token, or the activity's focused
         * view when none is passed. On API levels below 11 it uses the window's current focus
         * directly. On newer levels it does nothing unless the input method is accepting text and
         * some view ends up as the target.
         */
        public static void hideKeyBoard(FragmentActivity activity, View focussedView) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (Build.VERSION.SDK_INT < 11) {
                inputManager.hideSoftInputFromWindow(activity.getWindow().getCurrentFocus().getWindowToken(), 0);
            } else {
                if (inputManager.isAcceptingText()) {
                    if (focussedView == null) {
                        focussedView = activity.getCurrentFocus();
                    }

                    if (focussedView != null) {
                        inputManager.hideSoftInputFromWindow(focussedView.getWindowToken(), 0);
                    }
                }
            }
        }
    }

    /**
     * Each method builds one record with category 0 and a fixed action number and hands it to the
     * injected IAnalytics; changing a number changes which record kind is sent.
     */
    public static final class Usages {
        public static void sendGetDirectionUsage() {
            Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
                    .category(0)
                    .action(19)
                    .type(1)
                    .build()
            );
        }


        public static void sendItemViewUsage(String itemId, boolean showUrl, String itemTypeName, String urlAddress) {
            Injector.getInstance().inject(IAnalytics.class)
                    .addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
                            .category(0)
                            .action(14)
                            .itemId(itemId)
                            .list(showUrl)
                            .itemType(itemTypeName)
                            .link(urlAddress)
                            .build()
                    );
        }

        /**
         * Optional fields are added only when meaningful: prevItemId only if non-blank, and origin
         * only when audienceOriginType is zero or more, so callers pass -1 for no origin.
         */
        public static void sendCartInteractionUsage(int type, String cartId, String catalogId, String itemId,
                                                    String prevItemId, boolean isFirstInteraction, boolean isLastInteraction, int audienceOriginType) {
            IAnalytics analyticsAgent = Injector.getInstance().inject(IAnalytics.class);
            AnalyticsBuilderObject.Builder builder = new AnalyticsBuilderObject.Builder()
                    .category(0)
                    .action(25)
                    .type(type)
                    .cartId(cartId)
                    .catalogId(catalogId)
                    .itemId(itemId)
                    .first(isFirstInteraction)
                    .empty(isLastInteraction);
            if (!Strings.isBlankString(prevItemId)) {
                builder = builder.prevItemId(prevItemId);
            }

            if (audienceOriginType > -1) {
                builder = builder.origin(audienceOriginType);
            }

            analyticsAgent.addGlobalAnalyticsRecord(builder.build());
        }

        /**
         * Unlike the cart variant, every field is set unconditionally, including originModuleType
         * and originId even when they are null.
         */
        public static void sendListInteractionUsage(int type, String itemId, String listId, int listType,
                                                    int originType, Integer originModuleType, String originId, boolean isFirstInteraction, boolean isLastInteraction) {
            IAnalytics analyticsAgent = Injector.getInstance().inject(IAnalytics.class);
            AnalyticsBuilderObject.Builder builder = new AnalyticsBuilderObject.Builder()
                    .category(0)
                    .action(26)
                    .type(type)
                    .listId(listId)
                    .listType(listType)
                    .itemId(itemId)
                    .first(isFirstInteraction)
                    .empty(isLastInteraction)
                    .originType(originType)
                    .originModuleType(originModuleType)
                    .originId(originId);

            analyticsAgent.addGlobalAnalyticsRecord(builder.build());
        }

        /**
         * The moduleType argument is recorded as the origin module type of the record.
         */
        public static void sendModuleOpenedUsage(String moduleId, int originType, int moduleType, String originId) {
            IAnalytics analyticsAgent = Injector.getInstance().inject(IAnalytics.class);
            AnalyticsBuilderObject.Builder builder = new AnalyticsBuilderObject.Builder()
                    .category(0)
                    .action(28)
                    .id(moduleId)
                    .originType(originType)
                    .originModuleType(moduleType)
                    .originId(originId);

            analyticsAgent.addGlobalAnalyticsRecord(builder.build());
        }

        /**
         * Accepts any object with a public no-argument getId. The result is turned into text with
         * String.valueOf, so numeric ids work and a null result is sent as "null". A missing
         * method surfaces as NoSuchMethodException; that and any invocation failure are caught,
         * logged at debug level and dropped.
         */
        public static void sendFeedItemViewUsage(Object item) {
            if (item != null) {
                try {
                    Method getIdMethod = item.getClass().getMethod("getId");
                    if (getIdMethod != null) {
                        sendItemViewUsage((String.valueOf(getIdMethod.invoke(item))), false, null, null);
                    }
                } catch (Exception e) {
                    Log.d(Usages.class.getName(), "failed to send FeedItemView usage. missing getId function");
                }
            }
        }

        /**
         * Does nothing when the manager, event name or category is null. A null label becomes an
         * empty string, and the non-interaction flag is added only when true.
         */
        public static void sendAnalytics(String eventName, String category, String label, boolean isNonInteraction) {
            IAnalyticsManager analyticsManager = Injector.getInstance().inject(IAnalyticsManager.class);
            if (analyticsManager != null && eventName != null && category != null) {
                if (label == null) {
                    label = "";
                }

                Properties properties = new Properties()
                        .putCategory(category)
                        .putLabel(label);
                if (isNonInteraction) {
                    properties = properties.putNonInteraction(true);
                }

                analyticsManager.track(eventName, properties);
            }
        }

        /**
         * Unlike sendAnalytics there is no null check, so the injected manager must be available.
         */
        public static void sendScreenAnalytics(String screenName) {
            IAnalyticsManager analyticsManager = Injector.getInstance().inject(IAnalyticsManager.class);
            analyticsManager.screen(screenName);
        }
    }

    /**
     * Turns URLs into intents, browser tabs, gallery launches and fragment replacements, recording
     * analytics for most of them.
     */
    public static final class Navigation {
        public static final String PLAY_STORE_URL2 = "http://play.google.com";
        public static final String PLAY_STORE_URL = "https://play.google.com";
        public static final String MARKET_PREFIX = "market://";
        public static final String TEL_PREFIX = "tel:";
        public static final String MMS_PREFIX = "mms:";
        public static final String SMS_PREFIX = "sms:";
        public static final String MAILTO_PREFIX = "mailto:";
        public static final String PDF_SUFFIX = ".pdf";
        public static final String HTTPS_PREFIX = "https:";
        public static final String HTTP_PREFIX = "http:";
        public static final String GOOGLE_PDF_VIEWER_URL = "https://docs.google.com/gview?embedded=true&url=";

        /**
         * open action URI(market/tel/sms/email etc.)
         *
         * @return - true if handled, false otherwise
         */
        public static boolean handleActionUri(String url, WebView wv, Fragment fragment) {
            Intent intent = null;
            String loweCaseUrl = url.toLowerCase();
            if (url.startsWith(MARKET_PREFIX) || url.startsWith(PLAY_STORE_URL) || url.startsWith(PLAY_STORE_URL2)) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            } else if (loweCaseUrl.startsWith(TEL_PREFIX)) {
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            } else if (loweCaseUrl.startsWith(SMS_PREFIX) || loweCaseUrl.startsWith(MMS_PREFIX)) {
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            } else if (loweCaseUrl.startsWith(MAILTO_PREFIX)) {
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            } else if (url.endsWith(PDF_SUFFIX) && !url.startsWith(GOOGLE_PDF_VIEWER_URL)) {
                // Show the PDF through the Google Docs viewer
                wv.loadUrl(GOOGLE_PDF_VIEWER_URL + url);
                // PDF links are tested before the http branch, so an http(s) PDF goes to the
                // viewer; the prefix check keeps a viewer URL, which also ends with the PDF path,
                // from being wrapped a second time. The suffix test is case-sensitive.
                return true;
            } else if (loweCaseUrl.startsWith(HTTP_PREFIX) || loweCaseUrl.startsWith(HTTPS_PREFIX)) {
                // http(s) links are not handled here
            } else {
                // Any other scheme is offered to the system as a plain view intent.
                intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
            }

            // Only http(s) links that are not PDFs reach here with no intent; returning false
            // leaves loading to the caller.
            if (intent != null) {
                try {
                    fragment.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    Log.i("Utils.Navigation", "handleActionUri: Unable to perform action: " + intent.getAction());

                    Toast.makeText(fragment.getActivity(),
                            Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$ToastMessageActionNotSupported}", null, null),
                            Toast.LENGTH_SHORT).show();

                    // Still reports true after the failure: a toast was shown, so the caller
                    // treats the URL as consumed.
                    return true;
                }
            } else {
                return false;
            }
        }

        /**
         * Overload that passes no content type or page name.
         */
        public static void openInternalBrowser(Context context, String url, boolean useSecretUrlGenerator, String additionalData, String itemId) {
            openInternalBrowser(context, url, useSecretUrlGenerator, additionalData, itemId, null, null);
        }

        /**
         * Open the url in a custom tab, falling back to a web view.
         */
        public static void openInternalBrowser(Context context, String url, boolean useSecretUrlGenerator, String additionalData,
                                               String itemId, String contType, String pageName) {

            if (!Strings.isBlankString(url)) {
                // The address opened and recorded below is the one returned by UrlGenerator, not
                // the raw url.
                String counterId = UrlGenerator.getInstance().generateUrl(url, null);
                try {
                    CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().setShowTitle(true).build();
                    // If no custom-tab browser can be used, the WebViewFallback passed to
                    // openCustomTab handles the address instead.
                    CustomTabsHelper.addKeepAliveExtra(context, customTabsIntent.intent);
                    CustomTabsHelper.openCustomTab(context, customTabsIntent, Uri.parse(counterId), new WebViewFallback());

                    // loadingTime is the moment the tab was requested, in epoch milliseconds.
                    Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
                            .action(0)
                            .action(2)
                            .url(counterId)
                            .additionalData(additionalData)
                            .loadingTime(System.currentTimeMillis())
                            .itemId(itemId)
                            .build());
                } catch (ActivityNotFoundException e) {
                    // On ActivityNotFoundException only the localized not-supported toast is
                    // shown; no analytics record is sent.
                    Toast.makeText(context, Injector.getInstance().inject(ILocalization.class).getTranslatedString(
                                    "{$ToastMessageActionNotSupported}", null, null),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        public static boolean canBeOpenedInBrowswer(String url) {
            return url.startsWith("http://") || url.startsWith("https://");
        }

        /**
         * Returns false with no side effects unless selectedImageIndex is a valid index into
         * imageUrls, titles and timesArr. The temp-URL and share arrays are not checked and go
         * through as given, possibly null or shorter.
         */
        public static boolean showGallery(Context context, int selectedImageIndex, String[] imageUrls, String[] imageTempUrls,
                                          String[] titles, String[] timesArr, String[] shareInfoTitles, String[] shareInfoSubjects,
                                          String[] shareInfoTexts, String galleryName) {
            if (selectedImageIndex < 0 || imageUrls == null || imageUrls.length <= selectedImageIndex ||
                    titles == null || titles.length <= selectedImageIndex ||
                    timesArr == null || timesArr.length <= selectedImageIndex ) {
                return false;
            }

            // The guard above has already rejected a null imageUrls, so the count recorded is its
            // length.
            Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
                    .action(0)
                    .action(15)
                    .galleryIndex(selectedImageIndex)
                    .galleryCount(imageUrls != null ? imageUrls.length : null)
                    .build());

            // The gallery activity receives the arrays and the index under the extra names below.
            Intent photoGallery = new Intent(context, PhotoGalleryActivity.class);
            photoGallery.putExtra("SelectedImageIndex", selectedImageIndex);
            photoGallery.putExtra("ImageUrls", imageUrls);
            photoGallery.putExtra("ImageTempUrls", imageTempUrls);
            photoGallery.putExtra("Titles", titles);
            photoGallery.putExtra("TimesArr", timesArr);
            photoGallery.putExtra("ShareInfoTitles", shareInfoTitles);
            photoGallery.putExtra("ShareInfoSubjects", shareInfoSubjects);
            photoGallery.putExtra("ShareInfoTexts", shareInfoTexts);
            context.startActivity(photoGallery);

            return true;
        }

        /**
         * Builds a JSON context of app id, device type, app version and, when stored, the udid;
         * passes it with the staff entrance URL to UrlGenerator; opens StaffOnlyActivity on the
         * result; and sends two analytics events. parens, when non-null, is appended to the URL
         * before generation.
         */
        public static String openComoToGo(Activity activity, String parens) {
            IAppData applicationData = Injector.getInstance().inject(IAppData.class);

            JSONObject logInfo = new JSONObject();
            try {
                logInfo.put("appId", applicationData.getAppId());
                logInfo.put("deviceType", DeviceSettings.getDeviceType());
                logInfo.put("appVersion", activity.getString(R.string.app_version));
                String udid = PreferencesWrapper.getStringValue("device_udid", null);
                if (udid != null) {
                    logInfo.put("udid", udid);
                }
            } catch (JSONException e) {
                // A JSON failure returns null before anything is started or recorded.
                return null;
            }

            String staffEntranceUrlString = applicationData.getFeature("staffEntranceUrl").getStringValue();
            // A feature without a URL also returns null with nothing started.
            if (staffEntranceUrlString == null) {
                return null;
            }

            if (parens != null) {
                staffEntranceUrlString += parens;
            }
            // The generated address is both the activity's target_uri extra and the method's
            // return value.
            String counterId = UrlGenerator.getInstance().generateUrl(staffEntranceUrlString, logInfo);
            Intent intent = new Intent(activity, StaffOnlyActivity.class);
            intent.putExtra("target_uri", counterId);
            activity.startActivity(intent);

            AnalyticsBuilderObject.Builder analyticsRecordBuilder = new AnalyticsBuilderObject.Builder()
                    .category(0)
                    .action(21)
                    .schemeType(String.valueOf(6))
                    .targetUrl(counterId);

            Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(analyticsRecordBuilder.build());
            Usages.sendAnalytics("infopage.staff.click", "infopage.staff", null, false);

            return counterId;
        }

        /**
         * A missing dialer is only logged; the caller gets no signal.
         */
        public static void showDialPhoneNumberScreen(String phoneNumber, Activity activity) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(TEL_PREFIX + phoneNumber));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Timber.e(e, "Failed to open dial number UI.");
            }
        }

        /**
         * The chooser gets a null title; unlike the dial helper, ActivityNotFoundException is not
         * caught here.
         */
        public static void showSendEmailScreen(String email, Activity activity) {
            activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri
                    .fromParts("mailto", email, null)), null));
        }

        public static void openInfoFragment(FragmentActivity activity) {
            openInfoFragment(activity, true, true);
        }

        /**
         * Replaces the content area with a new info fragment, then sends the same action-21 record
         * as openComoToGo but with no target URL.
         */
        public static void openInfoFragment(FragmentActivity activity, boolean addToBackStack, boolean withAnim) {
            Fragment fragment = new AboutUsInfoFragment();
            openFragment(fragment, "Info", activity, addToBackStack, withAnim);

            AnalyticsBuilderObject.Builder analyticsRecordBuilder = new AnalyticsBuilderObject.Builder()
                    .category(0)
                    .action(21)
                    .schemeType(String.valueOf(6));
            Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(analyticsRecordBuilder.build());
        }

        /**
         * Replaces whatever is in R.id.app_content, optionally on the back stack. With animations,
         * RTL apps use the mirrored pair, entering from the left instead of the right, so motion
         * follows reading direction. commit only schedules the transaction, so the page
         * environment is cleared and told about pageName before the new fragment is attached.
         */
        public static void openFragment(Fragment fragment, String pageName, FragmentActivity activity,
                                        boolean addToBackStack, boolean withAnimations) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            if (withAnimations) {
                if (Injector.getInstance().inject(IAppData.class).isRtl()) {
                    transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
                } else {
                    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                }
            }

            transaction.replace(R.id.app_content, fragment);
            transaction.commit();
            Injector.getInstance().inject(IPageEnvironment.class).emptyActions();
            Injector.getInstance().inject(IPageEnvironment.class).onPageChanged(pageName);
        }
    }

    /**
     * Every call is gated on mIsLogActive and tagged with APPLICATION_TAG followed by the caller's
     * subTag, so a filter on the prefix catches the whole app.
     */
    public static final class Log {
        /**
         * True until Utils.init applies the environment and developer-mode settings.
         */
        private static boolean mIsLogActive = true;
        private static final String APPLICATION_TAG_PREFIX = "ConduitApp\\";
        /**
         * Starts as the bare prefix and gains the version once setApplicationVersion runs.
         */
        private static String APPLICATION_TAG = APPLICATION_TAG_PREFIX;

        public static boolean isLoggable() {
            return mIsLogActive;
        }

        /**
         * Private, yet reachable from the enclosing Utils class, where init sets it.
         */
        private static void setLogable(boolean isLogable) {
            mIsLogActive = isLogable;
        }

        public static void v(String subTag, String msg) {
            if (mIsLogActive) {
                android.util.Log.v(APPLICATION_TAG + subTag, msg);
            }
        }

        public static void v(String subTag, String msg, Throwable e) {
            if (mIsLogActive) {
                android.util.Log.v(APPLICATION_TAG + subTag, msg, e);
            }
        }

        public static void d(String subTag, String msg) {
            if (mIsLogActive) {
                android.util.Log.d(APPLICATION_TAG + subTag, msg);
            }
        }

        public static void d(String subTag, String msg, Throwable e) {
            if (mIsLogActive) {
                android.util.Log.d(APPLICATION_TAG + subTag, msg, e);
            }
        }

        public static void i(String subTag, String msg) {
            if (mIsLogActive) {
                android.util.Log.i(APPLICATION_TAG + subTag, msg);
            }
        }

        public static void i(String subTag, String msg, Throwable e) {
            if (mIsLogActive) {
                android.util.Log.i(APPLICATION_TAG + subTag, msg, e);
            }
        }

        public static void w(String subTag, String msg) {
            if (mIsLogActive) {
                android.util.Log.w(APPLICATION_TAG + subTag, msg);
            }
        }

        public static void w(String subTag, String msg, Throwable e) {
            if (mIsLogActive) {
                android.util.Log.w(APPLICATION_TAG + subTag, msg, e);
            }
        }

        public static void e(String subTag, String msg) {
            if (mIsLogActive) {
                android.util.Log.e(APPLICATION_TAG + subTag, msg);
            }
        }

        public static void e(String subTag, String msg, Throwable e) {
            if (mIsLogActive) {
                android.util.Log.e(APPLICATION_TAG + subTag, msg, e);
            }
        }
    }

    /**
     * Bitmap helpers for subsampled decoding, scaling and EXIF-based rotation.
     */
    public static class Images {
        /**
         * options must already hold outWidth and outHeight from a bounds-only decode. Each ratio
         * is rounded rather than floored, and the smaller is used so one side stays near the
         * requested size. Example: 4000x3000 into 1000x1000 gives ratios 4 and 3, so 3. A 1200x900
         * source into 1000x1000 gives round(1.2)=1 and round(0.9)=1, so 1; when both sides already
         * fit, 1 is returned directly.
         */
        public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
            // Raw height and width of image
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            if (height > reqHeight || width > reqWidth) {
                final int halfHeight = Math.round((float) height / (float) reqHeight);
                final int halfWidth = Math.round((float) width / (float) reqWidth);

                // Choose the smaller ratio as inSampleSize value
                inSampleSize = halfHeight < halfWidth ? halfHeight : halfWidth;
            }

            return inSampleSize;
        }

        /**
         * width is used as both the width and the height bound. Two streams are opened because the
         * bounds-only first pass consumes the first. Returns null when either stream cannot be
         * opened or read.
         */
        public static Bitmap sampleBitmapFromUri(Uri uri, ContentResolver contentResolver, int width) {
            Bitmap sampledBitmap = null;
            try {
                InputStream imageStream = contentResolver.openInputStream(uri);

                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(imageStream, null, options);
                imageStream.close();

                InputStream secondStream = contentResolver.openInputStream(uri);

                options.inJustDecodeBounds = false;
                options.inSampleSize = Utils.Images.calculateInSampleSize(options, width, width);
                sampledBitmap = BitmapFactory.decodeStream(secondStream, null, options);
                secondStream.close();
            } catch (IOException e) {

            }

            return sampledBitmap;
        }

        /**
         * Multiplies both sides by scaleFactor and truncates: 0.5 on 301x200 gives 150x100. Any
         * Throwable, including OutOfMemoryError, is swallowed and the input is returned unchanged;
         * the input is not recycled here.
         */
        public static Bitmap scaleImage(Bitmap recyclableBitmap, float scaleFactor) {
            Bitmap scaledBitmap = recyclableBitmap;
            try {
                scaledBitmap = Bitmap.createScaledBitmap(
                        recyclableBitmap,
                        (int) (recyclableBitmap.getWidth() * scaleFactor),
                        (int) (recyclableBitmap.getHeight() * scaleFactor),
                        false);
            } catch (Throwable t) {

            }

            return scaledBitmap;
        }

        /**
         * With preserveAspectRatio, non-positive bounds are ignored and the smaller remaining
         * ratio is used, so the image fits inside both: 1000x500 into 200x200 gives ratios 0.2 and
         * 0.4, hence 200x100. If neither bound is positive the image is returned as is. Without
         * it, -1 keeps that side's size and the result is stretched to exactly the given
         * dimensions. Failures return the input.
         */
        public static Bitmap scaleImage(Bitmap image, int finalWidth, int finalHeight, boolean preserveAspectRatio) {
            Bitmap result = image;
            try {
                if (preserveAspectRatio) {
                    float scale = -1.0f;
                    if (finalWidth > 0) {
                        scale = finalWidth / (float) image.getWidth();
                    }

                    if (finalHeight > 0) {
                        float scaleY = finalHeight / (float) image.getHeight();
                        if (scale > 0.0f) {
                            if (scaleY < scale) {
                                scale = scaleY;
                            }
                        } else {
                            scale = scaleY;
                        }
                    }

                    if (scale > 0.0f) {
                        result = scaleImage(image, scale);
                    }
                } else {
                    if (-1 == finalWidth) {
                        finalWidth = image.getWidth();
                    }
                    if (-1 == finalHeight) {
                        finalHeight = image.getHeight();
                    }
                    result = Bitmap.createScaledBitmap(image, finalWidth, finalHeight, false);
                }
            } catch (Throwable t) {

            }

            return result;
        }

        /**
         * Above API 23 the EXIF data comes from the content stream; on older levels it is read
         * from uri.getPath(), which only works when that path names a real file.
         */
        public static Bitmap rotateImageIfNeeded(Context context, Uri uri, Bitmap src) throws IOException {
            InputStream input = context.getContentResolver().openInputStream(uri);
            ExifInterface exifImage = null;
            if (Build.VERSION.SDK_INT > 23) {
                exifImage = new ExifInterface(input);
            } else {
                exifImage = new ExifInterface(uri.getPath());
            }
            return rotateImageIfNeeded(exifImage, src);
        }

        /**
         * Rotates clockwise by the angle the orientation tag names; a missing tag defaults to 1,
         * normal. Flipped and transposed orientations fall to the default branch and return src
         * untouched. When a rotation happens, rotateImage recycles src, so callers must use only
         * the returned bitmap.
         */
        public static Bitmap rotateImageIfNeeded(ExifInterface img, Bitmap src) throws IOException {
            //Obtain the image's orientation messure of how you would rotate the image to get it to the
            //  proper orientation
            int orientation = img.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

            //Use matrix to rotate image accordingly
            Bitmap bmRotated = null;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bmRotated = rotateImage(src, 90);  // 90 Degrees
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bmRotated = rotateImage(src, 180);  // 180 Degrees
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bmRotated = rotateImage(src, 270);  // 270 Degrees
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    bmRotated = src;  // 0 Degrees
                    break;
            }
            return bmRotated;
        }

        /**
         * Creates a rotated, filtered copy and then recycles src, so src must not be drawn or
         * reused afterwards. For 90 and 270 degrees the result's width and height are swapped.
         */
        public static Bitmap rotateImage(Bitmap src, int degree) {
            int w = src.getWidth();
            int h = src.getHeight();

            Matrix mtx = new Matrix();
            mtx.postRotate(degree);

            Bitmap rotatedBitmap = Bitmap.createBitmap(src, 0, 0, w, h, mtx, true);

            src.recycle();
            return rotatedBitmap;
        }
    }

    /**
     * Paths for temp images and for objects serialized into the app's cache directory.
     */
    public static class FileManager {
        /**
         * Uses the external app-cache path when external storage is mounted, otherwise the
         * internal cache, and ensures a tempImages subfolder exists; a failed mkdirs is only
         * logged and the path is still returned.
         */
        private static File getImgTempDirectory(Context context) {
            File cacheDir;

            if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
                cacheDir = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/Android/data/"
                        + context.getPackageName()
                        + "/cache");
            else
                cacheDir = context.getCacheDir();

            File imageTempDir = new File(cacheDir.getAbsolutePath() + "/tempImages");
            if (!imageTempDir.exists())
                if (!imageTempDir.mkdirs())
                    Log.i("FileManager", "CacheFolder did not create");
            return imageTempDir;
        }

        /**
         * Returns only a path; no file is created. The name is the current time in milliseconds,
         * so two calls within the same millisecond get the same path.
         */
        public static String createTempImgFile(Context context) {
            File tempImagesDir = getImgTempDirectory(context);
            String time = Long.toString(System.currentTimeMillis());
            File imageFile = new File(tempImagesDir, time + ".jpg");
            return imageFile.getAbsolutePath();
        }

        /**
         * A null name yields just "file_" with no timestamp; otherwise the epoch-millisecond time
         * is appended directly after the given name.
         */
        public static String getUniqueImageFilename(String filename) {
            return filename == null ? "file_" : filename + new Date().getTime();
        }

        /**
         * Write object to a file in the cache directory
         */
        public static void saveObjectToFile(String filename, Serializable object, Context context) {
            try {
                Log.d("Utils.Files", "saveObjectToFile filename = " + filename);
                // saveObjectToFile, getObjectFromFile and deleteObjectFile all build the path as
                // the cache dir, a backslash and filename; they must stay identical for a saved
                // object to be found or deleted. Any exception, including NotSerializableException
                // for a partly serializable graph, is logged at debug and dropped.
                FileOutputStream fos = new FileOutputStream(context.getCacheDir() + "\\" + filename);
                ObjectOutputStream os = new ObjectOutputStream(fos);
                os.writeObject(object);
                os.close();
            } catch (Exception ex) {
                Log.d("Utils.Files", "saveObjectToFile", ex);
            }
        }

        /**
         * Returns null when the file is absent or reading or deserializing fails; the stream is
         * closed in finally whenever it was created.
         */
        public static Serializable getObjectFromFile(String filename, Context context) {
            Log.d("Utils.Files", "getObjectFromFile filename = " + filename);

            Serializable ret = null;
            ObjectInputStream is = null;
            try {
                String path = context.getCacheDir() + "\\" + filename;
                if (!new File(path).exists()) {
                    return null;
                }

                FileInputStream fi = new FileInputStream(path);
                is = new ObjectInputStream(fi);
                ret = (Serializable) is.readObject();

            } catch (Exception ex) {
                Log.d("Utils.Files", "getObjectFromFile", ex);
            } finally {
                if (is != null)
                    try {
                        is.close();
                    } catch (IOException ex) {
                        Log.d("Utils.Files", "getObjectFromFile", ex);
                    }
            }
            return ret;
        }

        /**
         * A missing file or failed delete is silent; File.delete reports failure only through a
         * false return, which is not checked.
         */
        public static void deleteObjectFile(String filename, Context context) {
            try {
                Log.d("Utils.Files", "deleteObjectFile filename = " + filename);
                File file = new File(context.getCacheDir() + "\\" + filename);
                file.delete();
            } catch (Exception ex) {
                Log.d("Utils.Files", "deleteObjectFile", ex);
            }
        }
    }

    /**
     * Contrast colours for themed backgrounds, density conversions that read the metrics stored by
     * init, bitmap compositing, share buttons, HTML for web views and simple animations.
     */
    public static class UI {
        private final static int SHORT_DURATION = 1000; // ms
        private static final String BUTTON_BACKGROUND_TAG = "clr_contTypeB_actBtn_bg";
        public static final int DENSITY_XHIGH = 320;
        public static final int DENSITY_XXHIGH = 480;
        /****** FOR PHONE DENSITY *******/
        private static final int DENSITY_LOW = 0;
        private static final int DENSITY_MEDIUM = 1;
        private static final int DENSITY_HIGH = 2;
        private static final int DENSITY_XHIGH2 = 3;

        public static int VIDEO_PLACEHOLDER_ICON_ID = R.drawable.video_placeholder;
        public static int PHOTO_PLACEHOLDER_ICON_ID = R.drawable.photo_placeholder;

        /**
         * Decoded in Utils.init; null before it runs.
         */
        public static Bitmap PHOTO_PLACEHOLDER_ICON, VIDEO_PLACEHOLDER_ICON;
        /**
         * Drawn centred by getBitmap when a play button is requested.
         */
        private static Bitmap PLAY_VIDEO_ICON;

        public static void setTextColorDependingOnBackground(TextView textView) {
            setTextColorDependingOnBackground(textView, BUTTON_BACKGROUND_TAG);
        }

        /**
         * White text when the colour LayoutApplier maps to bgTag is dark, black otherwise;
         * "default" is passed as the second argument of that lookup.
         */
        public static void setTextColorDependingOnBackground(TextView textView, String bgTag) {
            int brightColor = android.R.color.white, darkColor = android.R.color.black;
            int colorId = isColorDark(LayoutApplier.getInstance().getColorForTag(bgTag, "default")) ? brightColor : darkColor;
            int textColor = ResourcesCompat.getColor(textView.getResources(), colorId, null);
            textView.setTextColor(textColor);
        }

        /**
         * Same choice as the text colour, applied as a MULTIPLY filter: white keeps the icon's own
         * colours and black turns it fully black.
         */
        public static void setTintDependingOnBackground(ImageView imageView, String bgTag) {
            int brightColor = android.R.color.white;
            int darkColor = android.R.color.black;
            int colorId = isColorDark(LayoutApplier.getInstance().getColorForTag(bgTag, "default")) ? brightColor : darkColor;

            int iconColor = ResourcesCompat.getColor(imageView.getResources(), colorId, null);
            imageView.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
        }

        /**
         * Returns a colour resource id, not an ARGB value; resolve it with
         * ResourcesCompat.getColor before use.
         */
        public static int getContrastColorForTag(String bgTag) {
            int brightColor = android.R.color.white;
            int darkColor = android.R.color.black;
            return isColorDark(LayoutApplier.getInstance().getColorForTag(bgTag, "default")) ? brightColor : darkColor;
        }


        /**
         * Weights the channels 0.299, 0.587 and 0.114 and calls the colour dark when one minus the
         * weighted brightness over 255 is at least 0.5. Pure red: 0.299*255/255 = 0.299, darkness
         * 0.701, dark. Grey 128: brightness 0.502, darkness 0.498, light. Alpha is ignored.
         */
        public static boolean isColorDark(int color) {
            double darkness = 1 - (0.299 * android.graphics.Color.red(color) + 0.587 * android.graphics.Color.green(color)
                    + 0.114 * android.graphics.Color.blue(color)) / 255;
            return !(darkness < 0.5);
        }

        /**
         * Fills and returns sizePoint, creating it and dm when null; pass your own dm to read the
         * metrics, since a locally created one is discarded. With a null context nothing is
         * queried and the point keeps its values, (0,0) if new. API 14 and up use getSize, older
         * levels the width and height getters.
         */
        public static Point getScreenDimensions(Context context, Point sizePoint, DisplayMetrics dm) {
            if (dm == null) {
                dm = new DisplayMetrics();
            }
            if (sizePoint == null) {
                sizePoint = new Point();
            }

            if (context != null) {
                Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                display.getMetrics(dm);

                if (Build.VERSION.SDK_INT >= 14) {
                    display.getSize(sizePoint);
                } else {
                    sizePoint.x = display.getWidth();
                    sizePoint.y = display.getHeight();
                }
            }

            return sizePoint;
        }

        /**
         * Appends sizeId=14 with an ampersand when a '?' occurs after the first character, else
         * with '?': "a/b?x=1" becomes "a/b?x=1&sizeId=14" and "a/b" becomes "a/b?sizeId=14". Null
         * is returned unchanged.
         */
        public static String getIconUrl(String originalUrl) {
            String iconUrl = originalUrl;
            if (originalUrl != null) {
                iconUrl = originalUrl.indexOf('?') > 0 ?
                        originalUrl + "&sizeId=" : originalUrl + "?sizeId=";
                iconUrl += (ICON_SIZE_ID);
            }
            return iconUrl;
        }

        /**
         * if phone size gets bigger, we need to scale to maintain relative size.
         */
        public static int scaleFromDensity(int origin) {
            // scaledDensity includes the user's font scale; adding 0.5 before the cast rounds half
            // up: 10 at 1.75 gives 17.5 + 0.5, so 18.
            return (int) (origin * mDisplayMetrics.scaledDensity + 0.5f);
        }

        /**
         * Scales both axes by scaledDensity with filtering into a new bitmap; the source is left
         * as is.
         */
        public static Bitmap scaleBitmapDensity(Bitmap bitmap) {
            int originalWidth = bitmap.getWidth();
            int originalHeight = bitmap.getHeight();

            float xScalar = mDisplayMetrics.scaledDensity;
            float yScalar = mDisplayMetrics.scaledDensity;
            Matrix matrix = new Matrix();
            matrix.postScale(xScalar, yScalar);

            return Bitmap.createBitmap(bitmap, 0, 0, originalWidth, originalHeight, matrix, true);
        }

        /**
         * Maps densityDpi to a bucket once and caches it: medium dpi to 0, high to 1, tv and
         * exactly 320 to 2, 480 and above to 3, values strictly between 320 and 480 to 2, and any
         * other value to 0.
         */
        private static int getScreenDensity() {
            if (mScreenDensity > -1)
                return mScreenDensity;

            switch (mDisplayMetrics.densityDpi) {
                case DisplayMetrics.DENSITY_MEDIUM:
                    mScreenDensity = DENSITY_LOW;
                    break;
                case DisplayMetrics.DENSITY_TV:
                    mScreenDensity = DENSITY_HIGH;
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    mScreenDensity = DENSITY_MEDIUM;
                    break;
                case DENSITY_XHIGH:
                    mScreenDensity = DENSITY_HIGH;
                    break;
                case DENSITY_XXHIGH:
                    mScreenDensity = DENSITY_XHIGH2;
                    break;
                default:
                    mScreenDensity = DENSITY_LOW;
                    if (mDisplayMetrics.densityDpi > DENSITY_XXHIGH) {
                        mScreenDensity = DENSITY_XHIGH2;
                    } else if (mDisplayMetrics.densityDpi > DENSITY_XHIGH) {
                        mScreenDensity = DENSITY_HIGH;
                    }
            }

            return mScreenDensity;
        }

        /**
         * Uses the density in mDisplayMetrics and truncates: 3dp at density 1.5 is 4.5 px,
         * returned as 4.
         */
        public static int convertDpToPx(float dp) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mDisplayMetrics);
        }

        /**
         * A mutable input is drawn on in place and returned; an immutable one is copied first,
         * leaving the caller's bitmap untouched. The offsets use integer halves and go negative
         * when the icon is larger than the bitmap, clipping it.
         */
        private static Bitmap drawPlayOnBitmap(Bitmap bitmap, Bitmap playImage) {
            Canvas canvas;
            Bitmap workingBitmap = bitmap;
            if (bitmap.isMutable()) {
                canvas = new Canvas(bitmap);
            } else {
                workingBitmap = bitmap.copy(bitmap.getConfig(), true);
                canvas = new Canvas(workingBitmap);
            }

            int iconX = (bitmap.getWidth() / 2) - (playImage.getWidth() / 2);
            int iconY = (bitmap.getHeight() / 2) - (playImage.getHeight() / 2);
            canvas.drawBitmap(playImage, iconX, iconY, null);

            return workingBitmap;
        }

        /**
         * build bitmap which adjusts itself to new W&H, and adds play button icon if needed.
         */
        public static Bitmap getBitmap(Bitmap bitmap, float widthParam,
                                       float heightParam, boolean addPlayButtonParam) {
            // Fits to widthParam first, then shrinks further if the height would exceed
            // heightParam, keeping the aspect ratio: 200x100 into 400x150 gives ratio 2 and height
            // 200, then 150/200 = 0.75 shrinks it to 300x150. The result can be larger than the
            // input.
            float ratio = (widthParam / (float) bitmap.getWidth());
            float heightRatio = (float) bitmap.getHeight() * ratio;

            float newWidth = widthParam;
            float newHeight = heightRatio;
            if ((heightParam / heightRatio) < 1) {
                newWidth = newWidth * (heightParam / heightRatio);
                newHeight = heightParam;
            }

            bitmap = Bitmap
                    .createScaledBitmap(bitmap, (int) newWidth, (int) newHeight, false);

            if (addPlayButtonParam) {
                bitmap = drawPlayOnBitmap(bitmap, PLAY_VIDEO_ICON);
            }

            return bitmap;
        }

        /**
         * Builds an ARGB_8888 copy with corners of radius pixels: an opaque rounded rectangle is
         * drawn on a transparent canvas, then SRC_IN draws the bitmap only where that shape has
         * alpha. The mask colour never shows; only its full alpha matters.
         */
        public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float pixels) {
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                    .getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final int color = 0xff424242;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap
                    .getHeight());
            final RectF rectF = new RectF(rect);
            final float roundPx = pixels;

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
            return output;
        }

        /**
         * AQuery overload with no custom text, detail lines or analytics, so the button shows only
         * when shareInfo is non-null.
         */
        public static void addShareButton(SocialInfo shareInfo, AQuery aq, FragmentActivity activity,
                                          JSONObject translations, String itemId) {
            addShareButton(shareInfo, aq, activity, translations, null, null, itemId, null, null);
        }

        /**
         * Always shares generated app-level info, so the button is always shown and shares the app
         * itself.
         */
        public static void addShareButton(View itemDetailsView, FragmentActivity activity, JSONObject localizationLabels,
                                          String preText, String detailLines, String itemId, String analyticsEvent,
                                          String analyticsCategory) {
            addShareButton(generateShareInfo(), itemDetailsView, activity, localizationLabels, preText, detailLines,
                    itemId, analyticsEvent, analyticsCategory);
        }

        /**
         * Shows the button when there is share info or detailLines, labelling it with preText or
         * the translated default, and wires the click to onShareButtonClick; otherwise the
         * container is hidden. The listener keeps references to the arguments, so changes made to
         * shareInfo before the click are what gets shared.
         */
        public static void addShareButton(final SocialInfo shareInfo, AQuery aq, final FragmentActivity activity,
                                          final JSONObject translations, String preText, final String detailLines, final String itemId,
                                          final String analyticsEvent, final String analyticsCategory) {
            AQuery shareButtonQuery = aq.id(R.id.share_button_container);

            if (shareInfo != null || detailLines != null) {
                if (preText == null) {
                    preText = Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextShareButtonText}", translations, null);
                }
                aq.id(R.id.share_button_text).text(preText);
                shareButtonQuery.clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onShareButtonClick(shareInfo, activity, translations, detailLines, itemId, analyticsEvent, analyticsCategory);
                    }
                });
            } else {
                shareButtonQuery.gone();
            }

        }

        /**
         * Same contract as the AQuery overload, using findViewById; the view must contain
         * share_button_container with share_button_text inside it.
         */
        public static void addShareButton(final SocialInfo shareInfo, View itemDetailsView, final FragmentActivity activity,
                                          final JSONObject translations, String preText, final String detailLines, final String itemId,
                                          final String analyticsEvent, final String analyticsCategory) {
            View shareButtonView = itemDetailsView.findViewById(R.id.share_button_container);

            if (shareInfo != null || detailLines != null) {
                if (preText == null) {
                    preText = Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextShareButtonText}", translations, null);
                }

                TextView shareButtonTextView = (TextView) shareButtonView.findViewById(R.id.share_button_text);
                shareButtonTextView.setText(preText);
                shareButtonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onShareButtonClick(shareInfo, activity, translations, detailLines, itemId, analyticsEvent, analyticsCategory);
                    }
                });
            } else {
                shareButtonView.setVisibility(View.GONE);
            }
        }

        /**
         * The analytics call does nothing when analyticsEvent or analyticsCategory is null, since
         * sendAnalytics requires both.
         */
        public static void onShareButtonClick(SocialInfo shareInfo, FragmentActivity activity, JSONObject translations,
                                              String detailLines, String itemId, String analyticsEvent, String analyticsCategory) {
            openShareIntent(shareInfo, detailLines, activity, translations, itemId);
            Utils.Usages.sendAnalytics(analyticsEvent, analyticsCategory, null, false);
        }

        /**
         * Builds share data for the application from its label, its link and localized templates.
         * The email body is the HTML-stripped short description, then the URL, then the translated
         * app-link line. Since url is set from appLink, both are appended when the link is
         * non-blank. The token map is cleared and reused between the two translations.
         */
        public static SocialInfo generateShareInfo() {
            IAppData appData = Injector.getInstance().inject(IAppData.class);
            String appName = appData.getApplicationLabel();
            HashMap<String, String> sShareMailBodyTokens = new HashMap<>();
            sShareMailBodyTokens.put("appName", appName);

            String appLink = appData.getApplicationLink();
            SocialInfo shareInfo = new SocialInfo();
            shareInfo.setUrl(appLink);
            shareInfo.setTitle(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$SShareAppMailSubject}", null, null));
            shareInfo.setShortDesc(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$SShareAppMailBody}", null, sShareMailBodyTokens));
            shareInfo.setTwitterTitle(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$SShareApp}", null, sShareMailBodyTokens));

            StringBuilder emailBodyBuilder = new StringBuilder(Strings.stripHTMLTags(shareInfo.getShortDesc()));
            if (!Strings.isBlankString(shareInfo.getUrl())) {
                emailBodyBuilder.append("\n\n");
                emailBodyBuilder.append(shareInfo.getUrl());
            }
            if (!Strings.isBlankString(appLink)) {
                sShareMailBodyTokens.clear();
                sShareMailBodyTokens.put("appLink", appLink);
                emailBodyBuilder.append("\n\n");
                emailBodyBuilder.append(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$SShareMailApplinkSimple}", null, sShareMailBodyTokens));
            }

            shareInfo.setEmailBody(emailBodyBuilder.toString());

            return shareInfo;
        }

        /**
         * Sends the share analytics record first, then starts either the multi-app chooser from
         * parseShareData or, with no share info, a view intent on detailLines parsed as a URI.
         */
        public static void openShareIntent(SocialInfo shareInfo, String detailLines, FragmentActivity activity,
                                           JSONObject translations, String itemId) {
            Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
                    .category(1)
                    .action(5)
                    .socialProviderType(0)
                    .itemId(itemId)
                    .build()
            );

            Intent targetShareIntent = shareInfo != null ? Social.parseShareData(activity, shareInfo, translations)
                    : new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(detailLines));
            activity.startActivity(targetShareIntent);
        }

        /**
         * Only the list, dynamic grid and grid navigations get animations; other types leave the
         * transaction unchanged.
         */
        public static void setTransactionAnimByNav(FragmentTransaction transaction) {
            // RTL swaps the slide directions as Navigation.openFragment does; the grid type fades
            // both ways.
            switch (Injector.getInstance().inject(INavigationProvider.class).getNavigationType()) {
                case INavigationProvider.NAV_LIST:
                case INavigationProvider.NAV_DYNAMIC_GRID:
                    if (Injector.getInstance().inject(IAppData.class).isRtl()) {
                        transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
                    } else {
                        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                    }
                    break;

                case INavigationProvider.NAV_GRID:
                    transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
                    break;
            }
        }

        /**
         * Horizontal gradient from lineColor to fully transparent; fromToLeft puts the colour at
         * the right edge. A lineColor of 0 yields null, so callers must handle a missing divider.
         */
        public static Drawable createDrawableForScreenDivider(int lineColor, boolean fromToLeft) {
            if (lineColor != 0) {
                return new GradientDrawable(
                        fromToLeft ? GradientDrawable.Orientation.RIGHT_LEFT : GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{lineColor, 0});
            }

            return null;
        }

        /**
         * Resolves the colour tags to hex, using fixed default tags when blank, builds the base
         * font style, colours every link and delegates the document wrapping to the five-argument
         * overload.
         */
        public static String wrapHTMLWithStyle(Resources resources, String htmlCode, boolean fromRight,
                                               String baseFontColorTag, String linkColorTag, String fontFamilyHead, String backgroundColorTag, String fontSize) {
            if (Strings.isBlankString(htmlCode)) {
                return htmlCode;
            }

            if (Strings.isBlankString(baseFontColorTag)) {
                baseFontColorTag = "clr_contTypeA_txt";
            }
            if (Strings.isBlankString(linkColorTag)) {
                linkColorTag = "clr_contTypeA_lnkTxt";
            }

            String baseFontStyle = "";
            String linkStyle = "0000FF";
            // If either lookup throws, links fall back to 0000FF and the base colour may be left
            // out; the size is still applied.
            try {
                linkStyle = Color.getRGBColorForTag(linkColorTag);
                baseFontStyle = "; color: #" + Color.getRGBColorForTag(baseFontColorTag);
            } catch (Exception e) {
                Utils.Log.e("Utils.UI", "Error during color conversion: ", e);
                linkStyle = "0000FF";
            }

            if (fontSize == null) {
                fontSize = resources.getString(R.dimen.text_title_size_1);
            }
            // The last two characters are dropped as a unit before parsing: "16px" becomes 16.0
            // and is emitted as "font-size: 16.0px". A value without a numeric prefix throws
            // NumberFormatException.
            float originalFontSize = Float.parseFloat(fontSize.substring(0, fontSize.length() - 2));
            baseFontStyle += "; font-size: " + originalFontSize + "px";
            // Every anchor opening gets an inline colour style, so links use the link tag's colour
            // rather than the page default.
            htmlCode = htmlCode.replaceAll("<a ", "<a style=\"color: #" + linkStyle + "\"");

            return wrapHTMLWithStyle(htmlCode, fromRight, fontFamilyHead, backgroundColorTag, baseFontStyle);
        }

        /**
         * Wraps the fragment in a full html document: a dir=rtl attribute when fromRight, a head
         * style that caps iframes, divs and images at the available width followed by
         * fontFamilyHead, and a body style built from baseFontStyle and backgroundColorTag. Blank
         * input is returned unchanged, and null optional parts become empty strings.
         */
        public static String wrapHTMLWithStyle(String htmlCode, boolean fromRight, String fontFamilyHead,
                                               String backgroundColorTag, String baseFontStyle) {
            if (Strings.isBlankString(htmlCode)) {
                return htmlCode;
            }

            StringBuilder htmlCodeBuilder = new StringBuilder();

            htmlCodeBuilder.append("<html");
            if (fromRight) {
                htmlCodeBuilder.append(" dir=rtl");
            }

            if (fontFamilyHead == null) {
                fontFamilyHead = "";
            }
            if (baseFontStyle == null) {
                baseFontStyle = "";
            }
            // Inserted verbatim into the body's style attribute after a semicolon.
            if (backgroundColorTag != null) {
                backgroundColorTag = "; " + backgroundColorTag + " ";
            } else {
                backgroundColorTag = "";
            }


            String headerString = "<head>"
                    + "<style>" +
                    "iframe,div,img{" +
                    "max-width: 100% !important; " +
                    "width:auto; " +
                    "height: auto;" +
                    "} " +
                    fontFamilyHead +
                    " </style></head>";
            // The html element is closed only here, after the optional dir attribute.
            htmlCodeBuilder.append(">");
            htmlCodeBuilder.append(headerString);

            // The body background is always fully transparent; with the WebView set transparent in
            // loadHtmlInWebView, the parent view shows through.
            htmlCodeBuilder.append("<body style=\"background-color: ")
                    .append("rgba(0, 0, 0, 0.00);")
                    .append(" word-wrap:break-word ")
                    .append(baseFontStyle)
                    .append(backgroundColorTag)
                    .append("\">");

            htmlCodeBuilder.append(htmlCode);
            htmlCodeBuilder.append("</body></html>");

            return htmlCodeBuilder.toString();
        }

        /**
         * Walks the view tree depth-first and replaces every occurrence of from with to in each
         * string tag; views whose tag is not a String are left alone but their children are still
         * visited.
         */
        public static void changeContType(View v, String from, String to) {
            Object tagObj = v.getTag();
            if (tagObj != null && tagObj instanceof String) {
                v.setTag(((String) tagObj).replace(from, to));
            }
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); ++i) {
                    changeContType(vg.getChildAt(i), from, to);
                }
            }
        }

        /**
         * Tints both the determinate and indeterminate drawables with MULTIPLY; a null bar or
         * missing drawable is skipped.
         */
        public static void setProgressBarProgressColor(ProgressBar progressBar, int color) {
            if (progressBar != null) {
                Drawable progressDrawable = progressBar.getProgressDrawable();
                if (progressDrawable != null) {
                    progressDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                }

                Drawable indeterminateDrawable = progressBar.getIndeterminateDrawable();
                if (indeterminateDrawable != null) {
                    indeterminateDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                }
            }
        }

        /**
         * Prepares wv with no horizontal scrollbar and cleared cache and history, routes link taps
         * to the in-app browser, wraps content with theme colours and the app's RTL direction, and
         * loads it as data. The 120 percent text zoom is applied only when shouldIncreaseZoom.
         */
        public static void loadHtmlInWebView(final Context activityContext, final WebView wv, String content,
                                             boolean shouldIncreaseZoom, String headStyle, String baseFontColorTag,
                                             String linkColorTag, String backgroundColorTag, String fontSize,
                                             final String itemId) {
            if (wv != null) {
                wv.setHorizontalScrollBarEnabled(false);
                wv.clearCache(true);
                wv.clearHistory();

                wv.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView wv, String url) {
                        // Returning true for a non-blank URL keeps the WebView itself from
                        // navigating; blank URLs return false and load in place.
                        return openUrlInInternalBrowser(activityContext, url, itemId);
                    }
                });

                WebSettings webSettings = wv.getSettings();
                webSettings.setFixedFontFamily("DroidSansHebrew.ttf");

                boolean isRTL = Injector.getInstance().inject(IAppData.class).isRtl();
                String contentLoaded = wrapHTMLWithStyle(activityContext.getResources(), content, isRTL, baseFontColorTag,
                        linkColorTag, headStyle, backgroundColorTag, fontSize);

                // A null base URL gives the content no site origin, so relative links and
                // resources inside it cannot resolve.
                wv.loadDataWithBaseURL(null,
                        contentLoaded, "text/html", "UTF-8", null);
                wv.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                if (shouldIncreaseZoom) {
                    webSettings.setTextZoom(120);
                }
            }
        }

        /**
         * Opens non-blank URLs through Navigation.openInternalBrowser and reports whether it did.
         */
        public static boolean openUrlInInternalBrowser(Context context, String url, String itemId) {
            if (url != null && url.trim().length() > 0) {
                Navigation.openInternalBrowser(context, url, true, null, itemId);
                return true;
            }

            return false;
        }

        /**
         * Cross-fades from the resource currentImage to newImage over 500 ms; the scale type is
         * changed only when one is given.
         */
        public static void crossFadeDrawables(int currentImage, Drawable newImage, ImageView imgView, ImageView.ScaleType scaleType) {
            Drawable[] transition = new Drawable[2];
            transition[0] = imgView.getResources().getDrawable(currentImage);
            transition[1] = newImage;
            final int transitionDuration = 500;
            final TransitionDrawable td = new TransitionDrawable(transition);
            imgView.setImageDrawable(td);
            if (scaleType != null) {
                imgView.setScaleType(scaleType);
                td.startTransition(transitionDuration);
            } else {
                td.startTransition(transitionDuration);
            }
        }

        /**
         * Starts the bitmap at zero alpha and animates to opaque over SHORT_DURATION; setting the
         * listener to null drops any listener an earlier animation left on the view's animator.
         */
        public static void fadeInAmination(ImageView imageView, Bitmap imageBitmap) {
            imageView.setAlpha(0f);
            imageView.setImageBitmap(imageBitmap);
            imageView.animate().alpha(1f).setDuration(SHORT_DURATION).setListener(null);
        }
    }

    /**
     * Converts layout colour tags to six-digit hex strings without a leading hash, going through
     * HSV.
     */
    public static class Color {
        public static final int DEGREES = 360;

        /**
         * A blank tag returns "#999999" with a hash, while colorToRGB returns plain hex digits.
         */
        private static String getRGBColorForTag(String colorIdentifier) {
            if (!Strings.isBlankString(colorIdentifier)) {
                int colorNum = LayoutApplier.getInstance().getDefaultBgColorForTag(colorIdentifier);
                return colorToRGB(colorNum);
            } else {
                return "#999999";
            }
        }

        /**
         * Divides the 0 to 360 hue by DEGREES so hsvToRgb gets 0 to 1; alpha is dropped.
         */
        private static String colorToRGB(int colorNum) {
            float[] hsvColor = new float[3];
            android.graphics.Color.colorToHSV(colorNum, hsvColor);

            float h = hsvColor[0] / DEGREES;

            return hsvToRgb(h, hsvColor[1], hsvColor[2]);
        }

        /**
         * Expects s and v in 0 to 1 and h such that h*6 falls in 0 to 5. h*6 picks one of six
         * sectors and f is the position inside it; p, q and t are the channel values at the sector
         * edges. Example: hue 120 degrees gives h 0.333, sector 2 with f near 0, so with s=v=1 the
         * channels are p, v, t = 0, 1, 0, giving "00ff00". A sector outside 0 to 5, such as from h
         * 1.0, throws.
         */
        public static String hsvToRgb(float h, float s, float v) {
            int i;
            float f, p, q, t;
            float sector = h * 6; // sector 0 to 5
            i = (int) sector;
            f = sector - i; // fractional part of the sector
            p = v * (1 - s);
            q = v * (1 - s * f);
            t = v * (1 - s * (1 - f));
            switch (i) {
                case 0:
                    return rgbToString(v, t, p);
                case 1:
                    return rgbToString(q, v, p);
                case 2:
                    return rgbToString(p, v, t);
                case 3:
                    return rgbToString(p, q, v);
                case 4:
                    return rgbToString(t, p, v);
                case 5:
                    return rgbToString(v, p, q);
                default: // sector out of range
                    throw new RuntimeException("Something went wrong when converting from HSV to RGB. Input was " + h + ", " + s + ", " + v);
            }
        }

        /**
         * Each channel is multiplied by 256 and written in hex, then normalised by validateRGB:
         * 1.0 gives "100", returned as "ff"; 0.5 gives "80"; anything below 16/256 gives one
         * digit, returned as "00".
         */
        public static String rgbToString(float r, float g, float b) {
            String rs = Integer.toHexString((int) (r * 256));
            String gs = Integer.toHexString((int) (g * 256));
            String bs = Integer.toHexString((int) (b * 256));

            return validateRGB(rs) + validateRGB(gs) + validateRGB(bs);
        }

        /**
         * Keeps two-digit hex, maps "100" to "ff", and returns "00" for null or any other length.
         */
        private static String validateRGB(String s) {
            if (s != null) {
                if (s.equals("100")) {
                    return "ff";
                }
                if (s.length() == 2) {
                    return s;
                }
            }

            return "00";
        }
    }

    public static class DateTime {
        /**
         * Pattern for UTC timestamps with milliseconds and a literal Z suffix.
         */
        public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

        /**
         * Takes epoch seconds; the difference from now picks the phrase, so a future time
         * (negative difference) reads as now.
         */
        public static String toTimeAgo(long timeUTCInSeconds, JSONObject overrideLabels) {
            long nowInSeconds = new Date().getTime() / 1000;
            long timeAgoInSeconds = nowInSeconds - timeUTCInSeconds;
            HashMap<String, String> params = new HashMap<>();

            return getTimeAgoAsString(overrideLabels, params, timeAgoInSeconds);
        }

        /**
         * With useDate and an age over one week (604800 s), shows an absolute date as abbreviated
         * month, day and year in the default locale and time zone; otherwise the relative phrase.
         */
        public static String toTimeAgo(long timeUTCInSeconds, JSONObject overrideLabels, boolean useDate) {
            long nowInSeconds = new Date().getTime() / 1000;
            long timeAgoInSeconds = nowInSeconds - timeUTCInSeconds;
            HashMap<String, String> params = new HashMap<>();
            if (useDate && timeAgoInSeconds > 604800) {
                SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM d, yyyy");
                return dateFormatter.format(new Date(timeUTCInSeconds * 1000));
            } else {
                return getTimeAgoAsString(overrideLabels, params, timeAgoInSeconds);
            }
        }

        /**
         * Buckets the age and picks a localization key, adding a "number" param only for plural
         * forms. Under 2 s is now, under 60 s seconds, under an hour minutes, under a day hours,
         * under a week days, under 2540160 s (4.2 weeks) weeks, under 31449600 s (52 weeks)
         * months, else years. A count of 1 uses the singular key. Zero or negative ages give the
         * now key. params is mutated.
         */
        public static String getTimeAgoAsString(JSONObject overrideLabels, HashMap<String, String> params, long timeAgoInSeconds) {
            String resourceCode = "{$NowTimeAgoFormat}";

            if (timeAgoInSeconds > 0) {
                if (timeAgoInSeconds < 60) {
                    if (timeAgoInSeconds < 2) {
						/* < 2s, now */
                        resourceCode = "{$NowTimeAgoFormat}";
                    } else {
						/* seconds ago */
                        resourceCode = "{$SNumberSecondsAgo}";
                        params.put("number", String.valueOf(timeAgoInSeconds));
                    }
                } else if (timeAgoInSeconds < 3600) {
                    // Counts truncate: 150 s is 2 minutes and 119 s is 1, so the singular key.
                    long minutes = timeAgoInSeconds / 60;
                    if (minutes < 2) {
						/* <2 minutes */
                        resourceCode = "{$SMinuteAgo}";
                    } else {
						/* in minutes */
                        resourceCode = "{$SNumberMinutesAgo}";
                        params.put("number", String.valueOf(minutes));
                    }
                } else if (timeAgoInSeconds < 86400) {
                    long hours = timeAgoInSeconds / 3600;
                    if (hours < 2) {
						/* one hour ago */
                        resourceCode = "{$SHourAgo}";
                    } else {
                        resourceCode = "{$SNumberHoursAgo}";
                        params.put("number", String.valueOf(hours));
                    }
                } else if (timeAgoInSeconds < 604800) {
                    long days = timeAgoInSeconds / 86400;
                    if (days < 2) {
						/* one day ago */
                        resourceCode = "{$SDayAgo}";
                    } else {
						/* in days */
                        resourceCode = "{$SNumberDaysAgo}";
                        params.put("number", String.valueOf(days));
                    }
                } else if (timeAgoInSeconds < 2.54016e6) {
                    long weeks = timeAgoInSeconds / 604800;
                    if (weeks < 2) {
						/* one week ago */
                        resourceCode = "{$SWeekAgo}";
                    } else {
						/* in weeks */
                        resourceCode = "{$SNumberWeeksAgo}";
                        params.put("number", String.valueOf(weeks));
                    }
                } else if (timeAgoInSeconds < 31449600L) {
                    // Months alone are rounded, using 4.2-week months: 10000000 s is 3.94, so 4.
                    // Across this band the result runs from 1 to 12.
                    long months = Math.round(timeAgoInSeconds / 2.54016e6);
                    if (months < 2) {
						/* one month ago */
                        resourceCode = "{$SMonthAgo}";
                    } else {
						/* months ago */
                        resourceCode = "{$SNumberMonthsAgo}";
                        params.put("number", String.valueOf(months));
                    }
                } else {
					/* longer than a year ago */
                    long years = (timeAgoInSeconds / 31449600L);
                    if (years < 2) {
						/* one year ago */
                        resourceCode = "{$SYearAgo}";
                    } else {
						/* years ago */
                        resourceCode = "{$SNumberYearsAgo}";
                        params.put("number", String.valueOf(years));
                    }
                }
            }

            return Injector.getInstance().inject(ILocalization.class).getTranslatedString(resourceCode,
                    overrideLabels, params);
        }

        /**
         * A null date gives null; otherwise milliseconds become seconds and the relative form is
         * used with no absolute-date cutoff.
         */
        public static String toTimeAgo(Date timeAgo, JSONObject overrideLabels) {
            if (timeAgo == null) {
                return null;
            }

            long timeAgoInSeconds = timeAgo.getTime() / 1000;
            return toTimeAgo(timeAgoInSeconds, overrideLabels);
        }

        /**
         * Convert from string to date
         */

        public static long dateToLong(String originalDateFormat,
                                      String dateString) {
            // Parses in UTC. On a parse failure the error is logged and the current time is
            // returned, so a failure yields the present moment in milliseconds.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    originalDateFormat);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date convertedDate = new Date();
            try {
                convertedDate = simpleDateFormat.parse(dateString);
            } catch (ParseException e) {
                e.printStackTrace();
                Log.v("Utils Class",
                        "Error when trying to convert from String to Date");
            }
            return convertedDate.getTime();
        }

        /**
         * Convert from date to string
         */

        public static String dateStringFromUNIXWithFormat(String dateOutputFormat,
                                                          long unixSeconds) {
            SimpleDateFormat simpleDateFormat;
            Date date;
            String dateString = "";
            // Non-positive seconds return an empty string; otherwise the instant is formatted in
            // UTC with the given pattern, and a formatting error also leaves the empty string.
            if (unixSeconds > 0) {

                simpleDateFormat = new SimpleDateFormat(dateOutputFormat);
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = new Date(unixSeconds * 1000);
                try {
                    dateString = simpleDateFormat.format(date);
                } catch (Exception e) {
                    Log.v("Utils Class",
                            "Error when trying to convert from String to Date String with Format");
                }
            }
            return dateString;
        }

        /**
         * Builds "weekday, date month, year" when viewDateNumberFirst, else "weekday, month date,
         * year", using localized long day and month names. Calendar.MONTH is zero-based and
         * indexes the month array directly; DAY_OF_WEEK runs 1 (Sunday) to 7, hence the minus one.
         */
        public static String fullDateToString(Calendar c, JSONObject labels,
                                              boolean viewDateNumberFirst) {

            String dateDescription = "";
            int dateNumber = c.get(Calendar.DAY_OF_MONTH);
            int dayNumber = c.get(Calendar.DAY_OF_WEEK);
            int monthNumber = c.get(Calendar.MONTH);
            int yearNumber = c.get(Calendar.YEAR);

            String monthName = getMonthsNames(labels)[monthNumber];
            String dayName = getDaysLongNames(labels)[dayNumber - 1];
            StringBuilder dateDescriptionBuilder = new StringBuilder();
            if (viewDateNumberFirst) {
                dateDescriptionBuilder.append(dayName);
                dateDescriptionBuilder.append(", ");
                dateDescriptionBuilder.append(dateNumber);
                dateDescriptionBuilder.append(" ");
                dateDescriptionBuilder.append(monthName);
                dateDescriptionBuilder.append(", ");
                dateDescriptionBuilder.append(yearNumber);
            } else {
                dateDescriptionBuilder.append(dayName);
                dateDescriptionBuilder.append(", ");
                dateDescriptionBuilder.append(monthName);
                dateDescriptionBuilder.append(" ");
                dateDescriptionBuilder.append(dateNumber);
                dateDescriptionBuilder.append(", ");
                dateDescriptionBuilder.append(yearNumber);
            }

            dateDescription = dateDescriptionBuilder.toString();
            return dateDescription;
        }

        /**
         * Localized full month name, a space, then the year.
         */
        public static String dateToMonthYear(Calendar c, JSONObject labels) {

            String dateDescription = "";
            int monthNumber = c.get(Calendar.MONTH);
            int yearNumber = c.get(Calendar.YEAR);

            String monthName = getMonthsNames(labels)[monthNumber];

            dateDescription = monthName + " " + yearNumber;
            return dateDescription;
        }

        /**
         * Short localized weekday; Calendar.SUNDAY lands on index 0 of the array.
         */
        public static String dateToDayName(Calendar c, JSONObject labels) {

            String dateDescription = null;
            int dayNumber = c.get(Calendar.DAY_OF_WEEK);
            dateDescription = getDaysNames(labels)[dayNumber - 1];
            return dateDescription;
        }

        /**
         * The seven short day labels, each resolved with labels as the override; callers index
         * them by DAY_OF_WEEK minus one, so the first label is used for Sunday.
         */
        public static String[] getDaysNames(JSONObject labels) {
            ILocalization local = Injector.getInstance().inject(ILocalization.class);
            String[] daysNames = {local.getTranslatedString("{$_day1s}", labels, null),
                    local.getTranslatedString("{$_day2s}", labels, null),
                    local.getTranslatedString("{$_day3s}", labels, null),
                    local.getTranslatedString("{$_day4s}", labels, null),
                    local.getTranslatedString("{$_day5s}", labels, null),
                    local.getTranslatedString("{$_day6s}", labels, null),
                    local.getTranslatedString("{$_day7s}", labels, null)};
            return daysNames;
        }

        /**
         * Long day labels in the same order as getDaysNames.
         */
        public static String[] getDaysLongNames(JSONObject labels) {
            ILocalization local = Injector.getInstance().inject(ILocalization.class);
            String[] daysNames = {local.getTranslatedString("{$_day1}", labels, null),
                    local.getTranslatedString("{$_day2}", labels, null),
                    local.getTranslatedString("{$_day3}", labels, null),
                    local.getTranslatedString("{$_day4}", labels, null),
                    local.getTranslatedString("{$_day5}", labels, null),
                    local.getTranslatedString("{$_day6}", labels, null),
                    local.getTranslatedString("{$_day7}", labels, null)};
            return daysNames;
        }

        /**
         * Twelve month labels; callers index by Calendar.MONTH, so the first is used for January.
         */
        public static String[] getMonthsNames(JSONObject labels) {
            ILocalization local = Injector.getInstance().inject(ILocalization.class);
            String[] monthrNames = {local.getTranslatedString("{$_month1}", labels, null),
                    local.getTranslatedString("{$_month2}", labels, null),
                    local.getTranslatedString("{$_month3}", labels, null),
                    local.getTranslatedString("{$_month4}", labels, null),
                    local.getTranslatedString("{$_month5}", labels, null),
                    local.getTranslatedString("{$_month6}", labels, null),
                    local.getTranslatedString("{$_month7}", labels, null),
                    local.getTranslatedString("{$_month8}", labels, null),
                    local.getTranslatedString("{$_month9}", labels, null),
                    local.getTranslatedString("{$_month10}", labels, null),
                    local.getTranslatedString("{$_month11}", labels, null),
                    local.getTranslatedString("{$_month12}", labels, null)};
            return monthrNames;
        }

        /**
         * Short month labels in the same order as getMonthsNames.
         */
        public static String[] getMonthsShortNames(JSONObject labels) {
            ILocalization local = Injector.getInstance().inject(ILocalization.class);
            String[] monthrNames = {local.getTranslatedString("{$_month1s}", labels, null),
                    local.getTranslatedString("{$_month2s}", labels, null),
                    local.getTranslatedString("{$_month3s}", labels, null),
                    local.getTranslatedString("{$_month4s}", labels, null),
                    local.getTranslatedString("{$_month5s}", labels, null),
                    local.getTranslatedString("{$_month6s}", labels, null),
                    local.getTranslatedString("{$_month7s}", labels, null),
                    local.getTranslatedString("{$_month8s}", labels, null),
                    local.getTranslatedString("{$_month9s}", labels, null),
                    local.getTranslatedString("{$_month10s}", labels, null),
                    local.getTranslatedString("{$_month11s}", labels, null),
                    local.getTranslatedString("{$_month12s}", labels, null)};
            return monthrNames;
        }

        /**
         * Parses startTime in the default time zone, with pattern yyyy-MM-dd'T'HH:mm unless
         * dateFormat is given, into eight strings: start minute, start hour, year, three-letter
         * upper-case month, day of month, localized short weekday, then end minute and end hour
         * after adding durationMin. Example: a 09:30 start with 90 minutes gives "30" and "09"
         * first and "00" and "11" last. Null or unparsable input returns null.
         */
        public static String[] parseStartTime(String dateFormat, String startTime, int durationMin, JSONObject labels) {
            if (startTime != null) {

                String format = "yyyy-MM-dd'T'HH:mm";

                if (dateFormat != null)
                    format = dateFormat;

                String[] result = new String[8];
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                try {
                    Date startDate = sdf.parse(startTime);
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(startDate.getTime());

                    // Minutes, hours and day are zero-padded to two digits.
                    result[0] = String.format("%02d", cal.get(Calendar.MINUTE));        // minutes
                    result[1] = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY));    // hours
                    result[2] = String.valueOf(cal.get(Calendar.YEAR));                    // year
                    // This slot uses the default locale's month names, not the localization labels
                    // used for the weekday.
                    result[3] = new DateFormatSymbols().getMonths()[cal.get(Calendar.MONTH)].substring(0, 3).toUpperCase();    // month
                    result[4] = String.format("%02d", cal.get(Calendar.DATE));            // day
                    result[5] = getDaysNames(labels)[cal.get(Calendar.DAY_OF_WEEK) - 1];

                    // Adding minutes can roll into the next day; only the end hour and minute are
                    // reported.
                    cal.add(Calendar.MINUTE, durationMin);

                    result[6] = String.format("%02d", cal.get(Calendar.MINUTE));        // minutes to
                    result[7] = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY));    // hours to

                    return result;

                } catch (ParseException pe) {
                    pe.printStackTrace();
                    return null;
                }
            }
            return null;

        }

        /**
         * Parses in the default time zone and returns epoch milliseconds.
         */
        public static long convertTimeFromSimpleDateFormatToMilliSeconds(String dataFormat, String timeToConvert) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dataFormat);
            Date convertedDate = null;
            try {
                convertedDate = simpleDateFormat.parse(timeToConvert);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return convertedDate.getTime();
        }

        /**
         * Formats the current time in the default time zone with the given pattern.
         */
        public static String getCurrentDeviceTime(String dataFormat) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dataFormat);
            return simpleDateFormat.format(Calendar.getInstance().getTime());
        }
    }


    /**
     * Builds share chooser intents with text tailored per target app.
     */
    public static class Social {
        /**
         * Package names that answer mailto; filled once by buildEmailApps and reused for the
         * process lifetime, so apps installed later are not added.
         */
        static List<String> EMAIL_APPS;

        /**
         * After the first call the list exists and later calls return immediately, whatever the
         * context.
         */
        private static void buildEmailApps(Context context) {
            if (EMAIL_APPS == null) {
                final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentActivities(emailIntent, 0);
                EMAIL_APPS = new ArrayList<>();

                if (!resolveInfo.isEmpty()) {
                    for (ResolveInfo r : resolveInfo) {
                        String packageName = r.activityInfo.packageName;
                        if (!Strings.isBlankString(packageName)) {
                            EMAIL_APPS.add(packageName);
                        }
                    }
                }
            }
        }

        /**
         * build a share chooser Intent with different text for Facebook, Twitter and email apps.
         *
         * @return the chooser Intent, or null if no app can share text
         */
        public static Intent parseShareData(Context context, SocialInfo socialInfo, JSONObject localization) {
            // EMAIL_APPS must be filled before the per-package loop reads it.
            buildEmailApps(context);

            List<Intent> targetedShareIntents = new ArrayList<>();
            final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(shareIntent, 0);

            String url = socialInfo.getUrl();
            String title = socialInfo.getTitle();
            CharSequence content = null;
            // With no activity able to receive a plain-text send, nothing is built and null is
            // returned.
            if (!resInfo.isEmpty()) {
                String detailLines = socialInfo.getEmailBody();

                // Add the alternate text or URL if needed
                if (!Strings.isBlankString(url)) {
                    // The URL is added to the body only when the body lacks it: a null body
                    // becomes just the URL, a blank one gets the URL with no separator, and other
                    // text gets two newlines and then the URL.
                    if (detailLines == null) {
                        detailLines = url;
                    } else if (!detailLines.contains(url)) {
                        if (!Strings.isBlankString(detailLines)) {
                            detailLines += "\n\n";
                        }
                        detailLines += url;
                    }
                }
                // Brand text is appended and HTML removed once here, before any per-app branching.
                detailLines = Strings.stripHTMLTags(detailLines + Utils.getApplicationBrandText());

                // One explicit intent per resolved activity, bound by package, so each app can get
                // its own text; a package with several share activities gets one intent per
                // activity.
                for (ResolveInfo resolveInfoItem : resInfo) {
                    String packageName = resolveInfoItem.activityInfo.packageName;
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.setPackage(packageName);

                    // Two apps matched by package name get special text; within the branch the
                    // "com.twitter" test picks the first, and the other app gets the bare URL.
                    if (packageName.contains("com.facebook.katana") ||
                            packageName.contains("com.twitter.android")) {
                        if (packageName.contains("com.twitter")) {
                            // Starts from the twitter title: a blank title becomes just the URL,
                            // and a title with no http or https link gets a space and the URL
                            // appended.
                            String sharedText = socialInfo.getTwitterTitle();

                            if (Strings.isBlankString(sharedText)) {
                                sharedText = url;
                            } else {
                                if (!(sharedText.contains("http://") || sharedText.contains("https://"))) {
                                    sharedText += " " + url;
                                }
                            }

                            intent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
                            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, socialInfo.getTwitterFrom());
                            intent.putExtra(android.content.Intent.EXTRA_TITLE, socialInfo.getTwitterTitle());

                        } else if (!Strings.isBlankString(url) &&
                                (!url.contains("fbcdn.net") && !url.contains("facebook.com/photo"))) {
                            // Only a non-blank URL that matches neither excluded host fragment is
                            // shared to this app; otherwise the continue below leaves the app out
                            // of the chooser.
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, url);
                            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, socialInfo.getEmailSubject());
                            intent.putExtra(android.content.Intent.EXTRA_TITLE, title);
                        } else {
                            continue;
                        }
                    } else {
                        // Email apps get a Spanned body, built once and reused, where newlines
                        // become line breaks and inline images are removed; every other app gets
                        // the plain stripped text.
                        if (EMAIL_APPS.contains(packageName)) {
                            if (content == null) {
                                content = Strings.getEmailContent(detailLines);
                            }
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, content);
                        } else {
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, detailLines);
                        }
                        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, socialInfo.getEmailSubject());
                        intent.putExtra(android.content.Intent.EXTRA_TITLE, title);
                    }

                    targetedShareIntents.add(intent);
                }

                // The first targeted intent becomes the chooser's base and the rest are offered as
                // initial intents, so each app appears with its own extras; at least one intent
                // must remain after the skips above.
                String headerText = socialInfo.getDialogTitle(localization);
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), headerText);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[0]));

                return chooserIntent;
            }

            return null;
        }
    }

    public static class Strings {

        /**
         * True for null, empty or only whitespace as Character.isWhitespace defines it; a
         * non-breaking space counts as content.
         */
        public static boolean isBlankString(String text) {
            if (text != null) {
                int length = text.length();
                if (length != 0) {
                    for (int i = 0; i < length; ++i) {
                        if (!Character.isWhitespace(text.charAt(i))) {
                            return false;
                        }
                    }
                }
            }

            return true;
        }

        /**
         * set Value field to textview.
         *
         * @param defaultText - shown if value is empty
         */

        public static void setTextToTextView(String value, TextView textToShow, String defaultText) {
            // Falls back to defaultText through the two-argument form, so a blank default leaves
            // the view's current text in place.
            if (value != null && value.trim().length() > 0) {
                textToShow.setText(value);
            } else {
                setTextToTextView(defaultText, textToShow);
            }
        }

        /**
         * set Value field to textview.
         */

        public static void setTextToTextView(String value, TextView textToShow) {
            // Null or whitespace-only values are ignored and the current text is kept.
            if (value != null && value.trim().length() > 0) {
                textToShow.setText(value);
            }
        }

        /**
         * Blank URLs are skipped, leaving whatever image the view already shows.
         */
        public static void setImageUrlToImageView(String url, ImageView imageView) {
            if (!isBlankString(url)) {
                ImageLoader.getInstance().loadImage(imageView, url);
            }
        }

        /**
         * Skipped for a null view and in the layout editor preview, where isInEditMode is true.
         */
        public static void setTranslatedString(TextView textView, String target, JSONObject labels) {
            if ((textView != null) && !textView.isInEditMode()) {
                textView.setText(getTranslatedText(target, labels, null));
            }
        }

        /**
         * Returns the raw translation; unlike the three-argument form, literal backslash-n pairs
         * are not turned into newlines.
         */
        public static String getTranslatedText(String label, JSONObject labels) {
            return Injector.getInstance().inject(ILocalization.class).getTranslatedString(label, labels, null);
        }

        /**
         * Turns each two-character backslash-n in the translation into a real newline; a null
         * translation is returned as null.
         */
        public static String getTranslatedText(String label, JSONObject labels, HashMap<String, String> params) {
            String translation = Injector.getInstance().inject(ILocalization.class).getTranslatedString(label, labels, params);
            if (translation != null) {
                return translation.replace("\\n", "\n");
            }

            return translation;
        }

        public static void setTranslatedString(TextView textView, String target, JSONObject labels, HashMap<String, String> params) {
            String value = getTranslatedText(target, labels, params);
            textView.setText(value);
        }

        /**
         * Any failure while formatting, including a missing localization service, is swallowed; a
         * blank result leaves the view unchanged.
         */
        public static void setFormattedNumberToTextView(TextView targetTextView, int number) {
            try {
                String value = Injector.getInstance().inject(ILocalization.class).formatNumber(number);
                if (!isBlankString(value)) {
                    targetTextView.setText(value);
                }
            } catch (Exception ex) {
                return;
            }
        }

        /**
         * Whole-string match against EMAIL_REGEX.
         */
        public static boolean isValidEmail(String emailVal) {
            return Pattern.matches(EMAIL_REGEX, emailVal);
        }

        /**
         * Pads with leading zeros using a DecimalFormat pattern of digits zeros: (7, 3) gives
         * "007". Longer numbers are not truncated, so (1234, 3) gives "1234", and a negative
         * number keeps its sign in front: (-7, 3) gives "-007".
         */
        public static String intToString(int num, int digits) {
            char[] chars = new char[digits];

            Arrays.fill(chars, '0');

            DecimalFormat df = new DecimalFormat(String.valueOf(chars));

            return df.format(num);
        }


        /**
         * Takes the first '<' and the next '>' and removes every occurrence of that exact tag
         * text, repeating until none remain, then Html.fromHtml decodes entities and any
         * leftovers: Hi inside bold tags followed by " &amp; bye" becomes "Hi & bye". A '<' with
         * no later '>' ends the loop and is left for fromHtml. The input must not be null.
         */
        public static String stripHTMLTags(String htmlStr) {
            int tagOpenIdx = 0;
            while ((tagOpenIdx = htmlStr.indexOf("<")) >= 0) {
                int tagEndIdx = htmlStr.indexOf(">", tagOpenIdx);
                if (tagEndIdx > 0) {
                    String tagText = htmlStr.substring(tagOpenIdx, tagEndIdx + 1);

                    htmlStr = htmlStr.replace(tagText, "");
                } else {
                    break;
                }
            }

            //Now we can call the API method to parse any remaining HTML markup.
            return Html.fromHtml(htmlStr).toString();
        }

        /**
         * Newlines become line-break tags so they survive HTML parsing; then every
         * ReplacementSpan, image spans included, is removed together with the characters it
         * covers, so emails get formatted text without embedded images.
         */
        public static CharSequence getEmailContent(String text) {
            //Convert the HTML source.
            text = (text != null) ? text.replace("\n", "<br/>") : text;
            Spanned t = Html.fromHtml(text);
            if (t != null) {
                //Check and remove the imageSpans so they don't appear in emails
                SpannableStringBuilder ssb = new SpannableStringBuilder(t);
                int len = ssb.length();
                Object[] spans = ssb.getSpans(0, len, ReplacementSpan.class);
                for (Object spanObj : spans) {
                    int start = ssb.getSpanStart(spanObj);
                    int end = ssb.getSpanEnd(spanObj);

                    ssb.replace(start, end, "");
                    ssb.removeSpan(spanObj);
                }

                t = ssb;
            }
            return t;
        }

        /**
         * Removes each tagName element with its content, finding opening tags case-insensitively
         * on a lower-cased copy. A self-closing tag, with a slash before '>', is cut alone;
         * otherwise the cut runs to the first closing tag after it, searched in the original text
         * and so matched only in lower case. If the computed end is not beyond the opening tag or
         * not before the end of the text, everything from the opening tag on is dropped. Example:
         * removeTag("a<B>x</b>c", "b") gives "ac".
         */
        public static String removeTag(String source, String tagName) {
            String resultString = source;
            String openedTag = "<" + tagName.toLowerCase();
            String closedTag = "</" + tagName.toLowerCase() + ">";
            String template = resultString.toLowerCase();
            int index = template.indexOf(openedTag);
            while (index >= 0) {
                int endOfOpenTag = template.indexOf(">", index);
                int endOfClosedTag = 0;
                if (resultString.charAt(endOfOpenTag - 1) == '/') {
                    endOfClosedTag = endOfOpenTag + 1;
                } else {
                    endOfClosedTag = resultString.indexOf(closedTag, endOfOpenTag) + closedTag.length();
                }

                String prev = resultString.substring(0, index);
                if (endOfClosedTag > index && endOfClosedTag < resultString.length()) {
                    resultString = prev + resultString.substring(endOfClosedTag);
                } else {
                    resultString = prev;
                }

                template = resultString.toLowerCase();
                index = template.indexOf(openedTag);
            }

            return resultString;
        }

        /**
         * Strips braces and dollar signs anywhere in the key: "{$SDayAgo}" becomes "SDayAgo". Null
         * passes through.
         */
        public static String getLMSKeyName(String keyName) {
            if (keyName != null) {
                keyName = keyName.replace("{", "").replace("}", "").replace("$", "");
            }

            return keyName;
        }

        /**
         * An empty list gives an empty string; null items appear as "null".
         */
        public static String join(List<String> stringList, String separator) {
            StringBuilder sb = new StringBuilder();
            boolean first = true;

            for (String item : stringList) {
                if (first) {
                    first = false;
                } else {
                    sb.append(separator);
                }
                sb.append(item);
            }

            return sb.toString();
        }

        /**
         * Sizes the buffer from available(), reads once and decodes the bytes as UTF-8. Returns
         * null on an IOException, which is logged with its message.
         */
        public static String loadStringFromFile(File file) {
            String text = null;
            try {
                FileInputStream fis = new FileInputStream(file.getAbsolutePath());

                int size = fis.available();

                byte[] buffer = new byte[size];

                fis.read(buffer);

                fis.close();

                text = new String(buffer, "UTF-8");

            } catch (IOException e) {
                Log.e("com.zalnovio.app.Utils.Logs", e.getMessage());
            }
            return text;
        }
    }
}
