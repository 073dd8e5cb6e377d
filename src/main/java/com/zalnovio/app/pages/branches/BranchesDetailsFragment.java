/*
 * Builds the detail screen for the feed's current branch: a header image and title, an optional
 * row of link buttons, then one block per layout item in the branch's own order. The item types
 * "text", "hours", "url" and "map" each fill their own views, and any other type adds nothing. A
 * map item also reveals a web view that loads a static map once its size is measured and opens an
 * external map when tapped. Url and map rows send a view analytics event when built and a click
 * event when used. LayoutApplier colors the whole tree last, after every view, including the
 * tagged buttons, is in place.
 */
package com.zalnovio.app.pages.branches;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.branches.data.IBranchesPageData.IBranchesFeedItemData;
import com.zalnovio.app.pages.branches.data.IBranchesPageData.IBranchesFeedItemMapData;
import com.zalnovio.app.pages.branches.data.IBranchesPageData.IBranchesFeedLayoutItemData;
import com.zalnovio.app.utils.DateTime.DateTimeFormatter;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.utils.businesshours.OpeningDay;
import com.zalnovio.app.utils.businesshours.OpeningHours;
import com.zalnovio.app.utils.businesshours.OpeningTime;
import com.zalnovio.app.views.EllipsizedTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class BranchesDetailsFragment extends ConduitFragment implements IMultiPaneSupport {

    /**
     * Arrow rotations for the collapsed (0°) and expanded (180°) opening-hours list.
     */
    private static final float DOWN_ARROW_DEFAULT_ROTATION = 0f;
    private static final float DOWN_ARROW_UPWARD_ROTATION = 180f;
    /**
     * Source of the active feed, whose current item is the branch shown and whose custom
     * translation is used for every label.
     */
    private final IBranchesController controller;
    /**
     * Set by the controller through setMultiPaneDisplay and only read back through
     * isMultiPaneDisplay.
     */
    private boolean isLargeScreen = false;
    /**
     * Touch-down position on the map, kept between touch events so a later move can be measured
     * against it.
     */
    private float downPosX;
    private float downPosY;
    /**
     * In pixels: density times 20, e.g. 40 px at density 2.0.
     */
    private float moveThresholdPx;
    /**
     * Reset on each touch down and set once the finger drifts past moveThresholdPx on either axis;
     * a release with it still false counts as a tap.
     */
    private boolean moveOccured;

    public BranchesDetailsFragment(IBranchesController controller) {
        this.controller = controller;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parentViewGroup, Bundle savedInstanceState) {
        boolean isRtl = Injector.getInstance().inject(IAppData.class).isRtl();

        View view = inflater.inflate(R.layout.branches_page_details_view, parentViewGroup, false);

        DisplayMetrics metrics = requireActivity().getResources().getDisplayMetrics();
        // Twenty density-independent pixels turned into real pixels, so the tap tolerance feels
        // the same on every screen density.
        moveThresholdPx = metrics.density * 20;

        // The controller's active feed must already point at a current item before this view is
        // built; every block below reads from this branch.
        IBranchesFeedItemData branch = controller.getActiveFeed().getCurrentFeedItem();

        // set image & title
        ImageLoader.getInstance().loadImage((ImageView) view.findViewById(R.id.header_img), branch.getImages().getMainImageUrl(), Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
        ((TextView) view.findViewById(R.id.header_text)).setText(branch.getName());

        // add buttons
        ArrayList<IBranchesFeedLayoutItemData> bottomButtonsArray = branch.getBottomButtonsArray();
        // A null or empty button list leaves the button row hidden.
        if (bottomButtonsArray != null && bottomButtonsArray.size() > 0) {
            LinearLayout buttonsLayout = view.findViewById(R.id.buttons_layout);
            buttonsLayout.setVisibility(View.VISIBLE);

            for (int i = 0; i < bottomButtonsArray.size(); i++) {
                final IBranchesFeedLayoutItemData button = bottomButtonsArray.get(i);
                TextView btnTextView = new TextView(getActivity());
                // Button titles go through localization with the feed's custom translation, so a
                // title that is a translation key shows its translated text.
                btnTextView.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString(button.getTitle(), controller.getActiveFeed().getCustomTranslation(), null));
                LinearLayout.LayoutParams newBtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                // Each button has weight 1 and width WRAP_CONTENT, so the row's free space is
                // shared equally, e.g. three buttons each get a third of the leftover width.
                newBtnParams.weight = 1;
                newBtnParams.gravity = Gravity.CENTER_VERTICAL;
                btnTextView.setLayoutParams(newBtnParams);
                btnTextView.setGravity(Gravity.CENTER);
                btnTextView.setTag("clr_contTypeA_vrtBrdrRight clr_images_catImage_txt"); // colorize the text and border
                // The click opens the button's URL in the in-app browser and passes the usage data
                // and branch id along.
                btnTextView.setOnClickListener(v -> Utils.Navigation.openInternalBrowser(BranchesDetailsFragment.this.getActivity(), button.getData().getUrl(), true, button.getData().getUsageData(), branch.getId()));
                buttonsLayout.addView(btnTextView);
            }
        }

        // add layout items
        LinearLayout container = view.findViewById(R.id.container);
        // The layout list must not be null, because it is iterated with no check.
        ArrayList<IBranchesFeedLayoutItemData> layout = branch.getLayoutItemsArray();
        for (int i = 0, layoutSize = layout.size(); i < layoutSize; i++) {
            final IBranchesFeedLayoutItemData currLayoutItem = layout.get(i);
            switch (currLayoutItem.getType()) {
                case "text": {
                    // Both description views are fixed views in the page layout, so several "text"
                    // items overwrite the same pair and the last one wins.
                    EllipsizedTextView fullDescription = view.findViewById(R.id.description_short);
                    TextView shortDescription = view.findViewById(R.id.description_full);
                    fullDescription.setVisibility(View.VISIBLE);
                    final int gravity = isRtl ? Gravity.RIGHT : Gravity.LEFT;
                    fullDescription.setGravity(gravity);
                    shortDescription.setGravity(gravity);
                    // The "read more" ellipsis takes the default background color of the
                    // action-button tag so it stands out from the body text.
                    fullDescription.setEllipsisTextColor(LayoutApplier.getInstance().getDefaultBgColorForTag("clr_contTypeB_actBtn_bg"));
                    String translatedEllipsis = Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextAboutUsReadMore}", null, null);
                    // The leading space separates the ellipsis from the cut text, and Locale.US
                    // keeps the formatting the same whatever the device locale.
                    fullDescription.setEllipsis(String.format(Locale.US, " %s", translatedEllipsis));
                    String description = currLayoutItem.getTitle();
                    fullDescription.setText(description);
                    shortDescription.setText(description);
                    // Tapping the ellipsis hides the truncated view and shows the other, which
                    // holds the same text in full.
                    fullDescription.setOnEllipsisClickListener(v -> {
                        fullDescription.setVisibility(View.GONE);
                        shortDescription.setVisibility(View.VISIBLE);
                    });
                }
                break;
                case "hours": {
                    // RTL and LTR use separate layout files; inflating with the container as
                    // parent but not attached gives correct layout params before the explicit
                    // addView at the end of this case.
                    LinearLayout hoursMainLayout = (LinearLayout) inflater.inflate(isRtl ? R.layout.branches_hour_layout_item_rtl : R.layout.branches_hour_layout_item_ltr, container, false);
                    ImageLoader.getInstance().loadImage((ImageView) hoursMainLayout.findViewById(R.id.icon), currLayoutItem.getIcon(), Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);

                    TextView hoursTitleTextView = hoursMainLayout.findViewById(R.id.hours_title);

                    OpeningTime openingTime = branch.getBranchesOpeningTime();
                    // An always-open branch shows only the "always open" title, with no arrow and
                    // no day list.
                    if (openingTime.getAlwaysOpen()) {
                        hoursTitleTextView.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$BranchesOpeningHoursAlwaysOpen}", controller.getActiveFeed().getCustomTranslation(), null));
                    }
                    else {
                        hoursTitleTextView.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$BranchesOpeningHoursDefault}", controller.getActiveFeed().getCustomTranslation(), null));
                        final ImageView arrowImageView = hoursMainLayout.findViewById(R.id.arrow);
                        arrowImageView.setVisibility(View.VISIBLE);
                        final LinearLayout hoursContainerLayout = hoursMainLayout.findViewById(R.id.hours_container);
                        RelativeLayout hoursLayout = hoursMainLayout.findViewById(R.id.hours_header_layout);
                        // Tapping the header toggles the day list and turns the arrow to match,
                        // 180° while the list is shown.
                        hoursLayout.setOnClickListener(v -> {
                            if (hoursContainerLayout.getVisibility() == View.VISIBLE) {
                                hoursContainerLayout.setVisibility(View.GONE);
                                arrowImageView.setRotation(DOWN_ARROW_DEFAULT_ROTATION);
                            }
                            else {
                                hoursContainerLayout.setVisibility(View.VISIBLE);
                                arrowImageView.setRotation(DOWN_ARROW_UPWARD_ROTATION);
                            }
                        });

                        int startDay = DateTimeFormatter.getFirstDayOfWeek();
                        HashMap<Integer, OpeningDay> openingDays = openingTime.getOpeningDays();
                        if (openingDays != null) {
                            // Walks the seven day keys starting at the locale's first day of week,
                            // wrapping past 6, e.g. a start of 1 visits 1, 2, 3, 4, 5, 6, 0.
                            for (int index = 0; index < 7; index++) {
                                int dayNumber = (startDay + index) % 7;
                                OpeningDay openingDay = openingDays.get(dayNumber);
                                // Days missing from the map get no row.
                                if (openingDay != null) {
                                    // The label uses the day number stored in the OpeningDay
                                    // rather than the map key, and % 7 keeps the name index in 0
                                    // to 6.
                                    dayNumber = openingDay.getDay();
                                    ArrayList<OpeningHours> hoursArray = openingDay.getDayHours();
                                    RelativeLayout hourItemLayout = (RelativeLayout) inflater.inflate(isRtl ? R.layout.branches_hour_item_rtl : R.layout.branches_hour_item_ltr, container, false);
                                    TextView dayText = hourItemLayout.findViewById(R.id.days_text);
                                    LinearLayout hoursTextItemContainerLayout = hourItemLayout.findViewById(R.id.hours_text_container);

                                    dayText.setText(Utils.DateTime.getDaysNames(controller.getActiveFeed().getCustomTranslation())[dayNumber % 7]);

                                    // A day whose hours list is null gets no row; an empty list
                                    // still adds the day row with no times.
                                    if (hoursArray != null) {
                                        for (int k = 0; k < hoursArray.size(); k++) {
                                            OpeningHours hour = hoursArray.get(k);
                                            final int startTime = hour.getStartTime();
                                            final int endTime = hour.getEndTime();
                                            // Each interval becomes one "start - end" line, e.g.
                                            // 32400 and 61200 seconds become "09:00 - 17:00"
                                            // before the locale formatter is applied.
                                            final String dayTimes = getStringTime(startTime) + " - " + getStringTime(endTime);
                                            TextView textView = (TextView) inflater.inflate(R.layout.branches_opening_hours_item, hoursTextItemContainerLayout, false);
                                            textView.setText(dayTimes);
                                            LinearLayout.LayoutParams linLayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                            // Times sit on the side opposite the day name: right
                                            // in LTR, left in RTL.
                                            linLayParams.gravity = (isRtl) ? Gravity.LEFT : Gravity.RIGHT;
                                            hoursTextItemContainerLayout.addView(textView, linLayParams);
                                        }

                                        hoursContainerLayout.addView(hourItemLayout);
                                    }
                                }
                            }
                        }
                    }

                    container.addView(hoursMainLayout);
                }
                break;
                case "url": {
                    RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate((isRtl ? R.layout.branches_url_item_rtl : R.layout.branches_url_item_ltr), container, false);
                    TextView textView = relativeLayout.findViewById(R.id.content);
                    textView.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString(currLayoutItem.getTitle(), controller.getActiveFeed().getCustomTranslation(), null));
                    ImageView iconImageView = relativeLayout.findViewById(R.id.icon);
                    ImageLoader.getInstance().loadImage(iconImageView, currLayoutItem.getIcon(), Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
                    // The view event fires as the row is built, so it counts every time this
                    // screen is created.
                    sendAnalytics(currLayoutItem, true);

                    relativeLayout.setOnClickListener(v -> {
                        // The tap opens the item's URL in the in-app browser with its usage data
                        // and the branch id, then records the click event.
                        Utils.Navigation.openInternalBrowser(getActivity(), currLayoutItem.getData().getUrl(), true, currLayoutItem.getData().getUsageData(), branch.getId());
                        sendAnalytics(currLayoutItem, false);
                    });

                    container.addView(relativeLayout);
                }
                break;
                case "map": {
                    final IBranchesFeedItemMapData currData = branch.getMap();
                    // A map item for a branch without map data adds nothing and sends no
                    // analytics.
                    if (currData != null) {
                        sendAnalytics(currLayoutItem, true);

                        // The map row reuses the URL row layout, with the address as its text.
                        View rowContainer = inflater.inflate((isRtl ? R.layout.branches_url_item_rtl : R.layout.branches_url_item_ltr), container, false);
                        ImageView iconImageView = rowContainer.findViewById(R.id.icon);
                        ImageLoader.getInstance().loadImage(iconImageView, currLayoutItem.getIcon(), Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
                        TextView mapTextView = rowContainer.findViewById(R.id.content);
                        mapTextView.setText(currData.getAddress());
                        // The web view is part of the page layout, not the row, so it is just made
                        // visible here.
                        final WebView mapWebView = view.findViewById(R.id.map_web_view);
                        mapWebView.setVisibility(View.VISIBLE);

                        // The URL needs the view's measured size, which is only known at the first
                        // pre-draw pass, so loading waits until then.
                        mapWebView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                            @Override
                            public boolean onPreDraw() {
                                DisplayMetrics metrics = requireActivity().getResources().getDisplayMetrics();
                                // Measured pixels are divided by density to get
                                // density-independent sizes, e.g. 720×400 px at density 2.0
                                // requests 360x200; scale=2 asks for an image with twice as many
                                // pixels per side to fill the real screen.
                                int height = (int) (mapWebView.getMeasuredHeight() / metrics.density);
                                int width = (int) (mapWebView.getMeasuredWidth() / metrics.density);
                                String map = "http://maps.google.com/maps/api/staticmap?key=YOUR_API_KEY&" +
                                        "center=" + Uri.encode(currData.getAddress()) + "&zoom=13&size=" + width + "x" + height + "&" +
                                        "markers=" + currData.getLat() + "," + currData.getLong() + "&scale=2";

                                mapWebView.loadUrl(map);
                                // Removing the listener makes the map load only once; returning
                                // false cancels this frame's draw, since the content is about to
                                // change.
                                mapWebView.getViewTreeObserver().removeOnPreDrawListener(this);

                                return false;
                            }
                        });
                        mapWebView.getSettings().setJavaScriptEnabled(true);
                        mapWebView.getSettings().setLoadWithOverviewMode(true);
                        mapWebView.getSettings().setUseWideViewPort(true);
                        mapWebView.requestFocusFromTouch();
                        mapWebView.setWebViewClient(new WebViewClient() {

                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                // Any link followed inside the map is loaded in the same web view;
                                // returning true stops the system from passing it to another app.
                                view.loadUrl(url);
                                return true;
                            }
                        });

                        rowContainer.setOnClickListener(view1 -> openMap(currData));
                        // Returning false leaves the event to the web view as well, so it can
                        // still scroll or zoom while a plain tap also opens the external map.
                        mapWebView.setOnTouchListener((v, event) -> {
                            boolean ret = false;
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    moveOccured = false;
                                    downPosX = event.getX();
                                    downPosY = event.getY();
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    // Movement is checked per axis, e.g. at density 2.0 a 30 px
                                    // drift still counts as a tap and a 50 px drift does not.
                                    if (Math.abs(event.getX() - downPosX) > moveThresholdPx || Math.abs(event.getY() - downPosY) > moveThresholdPx) {
                                        moveOccured = true;
                                    }
                                    break;
                                case MotionEvent.ACTION_UP:
                                    if (!moveOccured) openMap(currData);
                                    break;
                                default:
                                    break;
                            }
                            return ret;
                        });
                        container.addView(rowContainer);
                    }
                }
                break;
            }
        }

        // Applied after every block is added, so views created in the loop get colored too.
        LayoutApplier.getInstance().applyColors(view);

        return view;
    }

    /**
     * Maps the item's type to a view or click event name; any other type sends an empty event
     * name.
     */
    private void sendAnalytics(IBranchesFeedLayoutItemData currLayoutItem, boolean isView) {
        String dynamicEvent;
        switch (currLayoutItem.getCPType()) {
            case "phone":
                dynamicEvent = isView ? "branches.branch.clicktocall_view" : "branches.branch.clicktocall_click";
                break;
            case "email":
                dynamicEvent = isView ? "branches.branch.email_view" : "branches.branch.email_click";
                break;
            case "fb":
                dynamicEvent = isView ? "branches.branch.facebook_view" : "branches.branch.facebook_click";
                break;
            case "twitter":
                dynamicEvent = isView ? "branches.branch.twitter_view" : "branches.branch.twitter_click";
                break;
            case "website":
                dynamicEvent = isView ? "branches.branch.website_view" : "branches.branch.website_click";
                break;
            case "sceduling":
                dynamicEvent = isView ? "branches.branch.scheduling_view" : "branches.branch.scheduling_click";
                break;
            case "reviews":
                dynamicEvent = isView ? "branches.branch.reviews_view" : "branches.branch.reviews_click";
                break;
            case "menu":
                dynamicEvent = isView ? "branches.branch.menu_view" : "branches.branch.menu_click";
                break;
            case "book_table":
                dynamicEvent = isView ? "branches.branch.bookatable_view" : "branches.branch.bookatable_click";
                break;
            case "order_food":
                dynamicEvent = isView ? "branches.branch.orderfood_view" : "branches.branch.orderfood_click";
                break;
            case "map":
                dynamicEvent = isView ? "branches.branch.navigate_view" : "branches.branch.navigate_click";
                break;
            default:
                dynamicEvent = "";
        }

        Utils.Usages.sendAnalytics(dynamicEvent, "branches.branch", null, false);
    }

    /**
     * Opens the coordinates in whatever app handles a map URL, then records a direction usage and
     * the navigate click event.
     */
    private void openMap(IBranchesFeedItemMapData map) {
        startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=" + map.getLat() + "," + map.getLong())));
        Utils.Usages.sendGetDirectionUsage();
        Utils.Usages.sendAnalytics("branches.branch.navigate_click", "branches.branch", null, false);
    }

    /**
     * Takes seconds since midnight and drops leftover seconds, e.g. 34245 gives hour 9 and minutes
     * 30 ("09:30"), which the formatter then converts to the display style.
     */
    private String getStringTime(int seconds) {
        int hour = seconds / (60 * 60);
        int leftOverSeconds = seconds % (60 * 60);
        int minutes = leftOverSeconds / 60;

        String hourString = twoDigitString(hour);
        String minuteString = twoDigitString(minutes);
        String times = hourString + ":" + minuteString;
        return DateTimeFormatter.formatTimeList(times);
    }

    /**
     * Pads single digits with a leading zero, e.g. 0 gives "00", 7 gives "07", and 15 stays "15".
     */
    private String twoDigitString(int number) {

        if (number == 0) return "00";

        if (number / 10 == 0) return "0" + number;

        return String.valueOf(number);
    }

    @Override
    public void setMultiPaneDisplay(boolean isLargeScreen) {
        this.isLargeScreen = isLargeScreen;
    }

    @Override
    public boolean isMultiPaneDisplay() {
        return isLargeScreen;
    }

    @Override
    public void onResume() {
        // Screen and view analytics are sent on each resume, so coming back to this screen counts
        // again.
        super.onResume();
        Utils.Usages.sendScreenAnalytics("branches.branch_screen");
        Utils.Usages.sendAnalytics("branches.branch.view", "branches.branch", null, false);
    }
}
