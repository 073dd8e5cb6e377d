/*
 * Runs an ordering page. It chooses which fragment to show from the page's feed data, moves the
 * user through the order flow (order, delivery, payment, success or failure screens) and builds
 * share content for items. A feed entry that is not an item opens in a new controller built on
 * cloned feed and page data. The order, personal details and the delivery-dialog flag are written
 * to two places: the page data of the controller in focus and this controller's own page data.
 * Nothing is written when the page data in focus is not ordering page data. Personal details are
 * also stored in a file and read from it at most once, which the serialized flag tracks.
 */
package com.zalnovio.app.pages.ordering;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.Location.ILocation;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.ILoadingWait;
import com.zalnovio.app.pages.generic.LoadingFragment;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData;
import com.zalnovio.app.pages.ordering.data.Order;
import com.zalnovio.app.pages.ordering.data.OrderingPaymentProvider;
import com.zalnovio.app.pages.ordering.data.PersonalDetails;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderingController extends BaseCmsPageController<IOrderingPageData, IOrderingPageData.IOrderingFeedData> implements IOrderingController, ILoadingWait, Serializable {

    /**
     * Localization keys passed to getTranslatedString; executeShare uses the after-purchase keys
     * when isShareToAppLink is false.
     */
    public static final String LMS_AFTER_PURCHASE_SHARE_NORMAL_EMAIL_TITLE = "{$OrderingAfterPurchaseShareEmailTitle}";
    public static final String LMS_AFTER_PURCHASE_SHARE_NORMAL_EMAIL_TEXT = "{$OrderingAfterPurchaseShareEmailBody}";
    public static final String LMS_AFTER_PURCHASE_PARAM_SHARE_FACEBOOK = "{$OrderingAfterPurchaseShareFacebook}";
    public static final String LMS_AFTER_PURCHASE_PARAM_SHARE_TWITTER = "{$OrderingAfterPurchaseShareTwitter}";

    /**
     * Before-purchase keys, used by executeShare when isShareToAppLink is true.
     */
    public static final String LMS_BEFORE_PURCHASE_SHARE_NORMAL_EMAIL_TITLE = "{$OrderingBeforePurchaseShareEmailTitle}";
    public static final String LMS_BEFORE_PURCHASE_SHARE_NORMAL_EMAIL_TEXT = "{$OrderingBeforePurchaseShareEmailBody}";
    public static final String LMS_BEFORE_PURCHASE_PARAM_SHARE_FACEBOOK = "{$OrderingBeforePurchaseShareFacebook}";
    public static final String LMS_BEFORE_PURCHASE_PARAM_SHARE_TWITTER = "{$OrderingBeforePurchaseShareTwitter}";

    /**
     * Parameter names put into the substitution map that executeShare passes with every
     * translation lookup.
     */
    public static final String LMS_PARAM_APP_NAME = "appName";
    public static final String LMS_PARAM_PRODUCT_NAME = "productName";
    public static final String LMS_PARAM_APP_LINK = "appLink";

    //region serialize members
    private boolean mPersonalDetailsLoadedFromFile = false;

    //endregion

    public OrderingController(final IPageData pageData) {
        // getNextFragment also calls this constructor, passing cloned page data for a nested
        // category.
        super(pageData);

    }

    /**
     * Asks for the current address to be refreshed on every call, before any check. No page data
     * or no first content gives the empty fragment. A first content with zero feed items gives a
     * loading fragment, with this controller acting as both controller and loading listener.
     * Otherwise getDisplayFragment chooses between the list, the details or a nested category.
     */
    @Override
    public Fragment getPageFragment(){
        Injector.getInstance().inject(ILocation.class).refreshCurrentAddress();
        if(mNewPageData == null || ((IOrderingPageData)mNewPageData).getContent(0) == null){
            return new OrderingEmptyFragment(this);
        }else if(mNewPageData.getContent(0).getFeedItemsCount() == 0){
            return new LoadingFragment(this, this);
        }

        return getDisplayFragment(mNewPageData.getContent(0));
    }

    /**
     * Passes straight through to the base transition; dataFinishedLoading relies on it.
     */
    @Override
    protected void doFragmentTransition(final FragmentActivity activity, final Fragment fragment){
        super.doFragmentTransition(activity,fragment);
    }

    /**
     * Builds the list fragment for a given controller, either this one or a new nested controller
     * from getNextFragment.
     */
    public Fragment getPageFragment(IOrderingController orderingController) {
        return new OrderingListFragment(orderingController);
    }

    @Override
    public Fragment getPageDetailFragment() {
        return new OrderingDetailsFragment(this);
    }

    /**
     * A clicked entry that is not an item, such as a category, opens a nested list under a new
     * controller. A real item goes to the base handler. A view-usage event is then sent whose flag
     * is true for non-items. The custom view is removed before and after navigation.
     */
    @Override
    public void onItemClicked(final FragmentActivity activity, final int clickedItemIndex, final boolean doSwitchToDetailsFragmentUponTabletOrientation) {
        final IPageEnvironment pageEnvironment = Injector.getInstance().inject(IPageEnvironment.class);

        pageEnvironment.removeCustomView();

        final IOrderingPageData.IOrderingFeedItemData feedItemData = getActiveFeed().getFeedItem(clickedItemIndex);

        if (!feedItemData.isItem()) {
            // Records the clicked index on the current content before the nested fragment is built
            // from the active feed.
            mNewPageData.getCurrentContent().setCurrentItemIndex(clickedItemIndex);
            final Fragment nextFragmentInFlow = getNextFragment(feedItemData);
            final FragmentManager fragmentManager = activity.getSupportFragmentManager();
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            openListFragment(activity, nextFragmentInFlow, true, fragmentTransaction, true);
        }else{
            super.onItemClicked(activity, clickedItemIndex,doSwitchToDetailsFragmentUponTabletOrientation);
        }

        Utils.Usages.sendItemViewUsage(feedItemData.getId(),!feedItemData.isItem(),null,null);

        Injector.getInstance().inject(IPageEnvironment.class).removeCustomView();
    }

    /**
     * Walks the feed in order and keeps only real items that are not equal to the excluded one. It
     * stops once itemsAmount have been collected. For example, with feed [category, A, B, C], B
     * excluded and itemsAmount 2, it returns [A, C]. If itemsAmount is zero or negative the size
     * check never matches, so every qualifying item is collected.
     */
    @Override
    public boolean getRelatedItems(final IOrderingPageData.IOrderingFeedItemData excludedItem, final View view, final int itemsAmount, FragmentActivity activity) {
        final ArrayList<IOrderingPageData.IOrderingFeedItemData> items = new ArrayList<IOrderingPageData.IOrderingFeedItemData>();
        final int itemsCount = getActiveFeed().getFeedItemsCount();

        // Collect the first real items of the feed, skipping the excluded one
        for (int i = 0; i < itemsCount; i++) {
            final IOrderingPageData.IOrderingFeedItemData feedItemData = getActiveFeed().getFeedItem(i);

            if (feedItemData.isItem() && !feedItemData.equals(excludedItem)) {
                items.add(feedItemData);

                if (items.size() == itemsAmount) {
                    break;
                }
            }
        }

        // Returns true only when at least one item was found and the view was populated.
        if (items.size() > 0) {
            OrderingUtils.populateRelatedItemsView(view, items, this,activity);
            return true;

        }

        return false;
    }

    /**
     * Builds the share payload for one item. The app name, app link and item name are substituted
     * into translated strings. The flag chooses the before-purchase or after-purchase set of keys,
     * and each lookup passes the feed's custom translation.
     */
    @Override
    public void executeShare(final FragmentActivity activity, final IOrderingPageData.IOrderingFeedItemData itemData, final boolean isShareToAppLink) {
        final IAppData appData = Injector.getInstance().inject(IAppData.class);

        final String appName = appData.getApplicationLabel();
        final String shareUrl = appData.getApplicationLink();

        final String defaultTranslatedTitle;
        final String defaultTranslatedTextForEmail;
        final String defaultTranslatedTextForEmailTitle;
        final String defaultTranslatedTextForTwitter;
        final String defaultTranslatedTextForFacebook;
        final HashMap<String, String> paramsHashMap = new HashMap<>();

        paramsHashMap.put(LMS_PARAM_APP_NAME, appName);
        paramsHashMap.put(LMS_PARAM_APP_LINK, shareUrl);
        paramsHashMap.put(LMS_PARAM_PRODUCT_NAME, itemData.getName());

        final JSONObject socialInfo = new JSONObject();

        if(isShareToAppLink) {
            // The title uses the Facebook key, so title and fbDesc end up as the same translated
            // text.
            defaultTranslatedTitle = Injector.getInstance().inject(ILocalization.class).getTranslatedString(
                    LMS_BEFORE_PURCHASE_PARAM_SHARE_FACEBOOK, getActiveFeed().getCustomTranslation(), paramsHashMap);

            defaultTranslatedTextForEmailTitle = Injector.getInstance().inject(ILocalization.class).getTranslatedString(
                    LMS_BEFORE_PURCHASE_SHARE_NORMAL_EMAIL_TITLE, getActiveFeed().getCustomTranslation(), paramsHashMap);
            defaultTranslatedTextForEmail = Injector.getInstance().inject(ILocalization.class).getTranslatedString(
                    LMS_BEFORE_PURCHASE_SHARE_NORMAL_EMAIL_TEXT, getActiveFeed().getCustomTranslation(), paramsHashMap);

            defaultTranslatedTextForFacebook = Injector.getInstance().inject(ILocalization.class).getTranslatedString(
                    LMS_BEFORE_PURCHASE_PARAM_SHARE_FACEBOOK, getActiveFeed().getCustomTranslation(), paramsHashMap);
            defaultTranslatedTextForTwitter = Injector.getInstance().inject(ILocalization.class).getTranslatedString(
                    LMS_BEFORE_PURCHASE_PARAM_SHARE_TWITTER, getActiveFeed().getCustomTranslation(), paramsHashMap);

        }else{
            defaultTranslatedTitle = Injector.getInstance().inject(ILocalization.class).getTranslatedString(
                    LMS_AFTER_PURCHASE_PARAM_SHARE_FACEBOOK, getActiveFeed().getCustomTranslation(), paramsHashMap);

            defaultTranslatedTextForEmailTitle = Injector.getInstance().inject(ILocalization.class).getTranslatedString(
                    LMS_AFTER_PURCHASE_SHARE_NORMAL_EMAIL_TITLE, getActiveFeed().getCustomTranslation(), paramsHashMap);
            defaultTranslatedTextForEmail = Injector.getInstance().inject(ILocalization.class).getTranslatedString(
                    LMS_AFTER_PURCHASE_SHARE_NORMAL_EMAIL_TEXT, getActiveFeed().getCustomTranslation(), paramsHashMap);

            defaultTranslatedTextForFacebook = Injector.getInstance().inject(ILocalization.class).getTranslatedString(
                    LMS_AFTER_PURCHASE_PARAM_SHARE_FACEBOOK, getActiveFeed().getCustomTranslation(), paramsHashMap);
            defaultTranslatedTextForTwitter = Injector.getInstance().inject(ILocalization.class).getTranslatedString(
                    LMS_AFTER_PURCHASE_PARAM_SHARE_TWITTER, getActiveFeed().getCustomTranslation(), paramsHashMap);

        }

        // Maps the translations onto the fields SocialInfo.build reads. On a JSONException the
        // object keeps whatever fields were already put, and the share still opens.
        try {
            socialInfo.put("url", shareUrl);
            socialInfo.put("title", defaultTranslatedTitle);
            socialInfo.put("twitterTitle", defaultTranslatedTextForTwitter);
            socialInfo.put("fbDesc", defaultTranslatedTextForFacebook);
            socialInfo.put("emailSubject", defaultTranslatedTextForEmailTitle);
            socialInfo.put("emailBody", defaultTranslatedTextForEmail);
        } catch (JSONException e) {
        }

        // The item id goes along with the share intent, together with the feed's custom
        // translation.
        Utils.UI.openShareIntent(SocialInfo.build(socialInfo), null, activity, getActiveFeed().getCustomTranslation(), itemData.getId());
    }

    @Override
    public void dataFinishedLoading(final FragmentActivity activity, IPageData.IPageFeedData feedData ,boolean isNextPage) {
        // Called once feed data has arrived. The feed is cast to ordering feed data and passed
        // through the same choice getPageFragment uses, and the result replaces the current
        // fragment.
        final Fragment displayFragment = getDisplayFragment((IOrderingPageData.IOrderingFeedData) feedData);

        if (displayFragment == null) {
            return;
        }

        doFragmentTransition(activity, displayFragment);
    }

    /**
     * Moves the ordering flow to the requested screen. ORDER clears the back stack only when asked
     * to; SUCCESS, DELETED_ORDER and MAIN always clear it.
     */
    @Override
    public void openNextFragment(final FragmentActivity activity, final FragmentType nextFragmentType, final boolean pushMainMenuToBackStack) {

        Fragment nextFragment = null;

        switch (nextFragmentType) {

            case ORDER:
                if (pushMainMenuToBackStack) {
                    putMainMenuInTheBackStack(activity);
                }

                nextFragment = new OrderingDisplayOrderFragment(this);
                break;

            case DELIVERY_OPTIONS:
                nextFragment = new OrderingDeliveryOptionsFragment(this);
                break;

            case DELIVERY_DETAILS:
                nextFragment = new OrderingDeliveryDetailsFragment(this);
                break;

            case PAYMENT_OPTIONS:
                nextFragment = new OrderingPaymentOptionsFragment(this);
                break;

            case CREDIT_CARD_INFORMATION:
                nextFragment = new OrderingCreditCardInformationFragment(this);
                break;

            // SUCCESS opens its fragment here with the last argument false and returns early. The
            // false value differs from what openFragment passes for every other screen.
            case SUCCESS:
                putMainMenuInTheBackStack(activity);

                nextFragment = new OrderingSuccessFragment(this);
                openListFragment(activity, nextFragment, true, activity.getSupportFragmentManager().beginTransaction(), false);
                return;

            case DELETED_ORDER:
                putMainMenuInTheBackStack(activity);

                nextFragment = new OrderingDeletedOrderFragment(this);
                break;

            case FAILURE:
                nextFragment = new OrderingFailureFragment(this);
                break;

            // MAIN falls through to default and leaves nextFragment null, so openFragment does
            // nothing. The only effect is clearing the back stack.
            case MAIN:
                putMainMenuInTheBackStack(activity);

            default:
                break;
        }

        openFragment(activity, nextFragment);
    }

    /**
     * Pops the back stack inclusively down to entry 1 when a home page exists, or entry 0
     * otherwise. For example, the stack [home, menu, list, order] with a home page pops menu and
     * everything above it, leaving [home]. Any exception, such as a stack too short for the index,
     * is logged and ignored.
     */
    private void putMainMenuInTheBackStack(final FragmentActivity activity) {
        try {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            final int fragmentIndex = Injector.getInstance().inject(INavigationProvider.class).hasHomePage() ? 1 : 0;
            FragmentManager.BackStackEntry fragmentToOpenOnBackPress = fragmentManager.getBackStackEntryAt(fragmentIndex);
            int backStackEntryCount = fragmentManager.getBackStackEntryCount();

            fragmentManager.popBackStack(fragmentToOpenOnBackPress.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (final Exception ex) {
            Utils.Log.e(getClass().getName(), "Failed to putMainMenuInTheBackStack", ex);
        }
    }

    private void openFragment(final FragmentActivity activity, final Fragment nextFragment) {
        // A null fragment means nothing to open, as for MAIN, and is skipped silently.
        if (nextFragment != null) {
            final FragmentManager fragmentManager = activity.getSupportFragmentManager();
            openListFragment(activity, nextFragment, true, fragmentManager.beginTransaction(), true);
        }
    }

    /**
     * The clone keeps the active feed unchanged while the copy is narrowed to the clicked entry's
     * data. The copy is then wrapped in cloned page data, which the new controller owns.
     */
    private Fragment getNextFragment(final IOrderingPageData.IOrderingFeedItemData feedItem) {

        // Create and clone new data for the new controller + fragment to be open.
        final IOrderingPageData.IOrderingFeedData feedData = getActiveFeed().clone();
        feedData.extractDataFromItem(feedItem);
        final IOrderingPageData pageData = getIPageData().cloneData(feedData);

        return getPageFragment(new OrderingController(pageData));
    }

    private Fragment getDisplayFragment(final IOrderingPageData.IOrderingFeedData feedData) {
        Fragment fragmentToDisplay = null;

        // Exactly one entry skips the list: a category opens its nested list and an item opens its
        // details directly. A null feed, an empty feed or a feed with several entries shows the
        // list.
        if(feedData != null && feedData.getFeedItemsCount() == 1){
            final IOrderingPageData.IOrderingFeedItemData feedItem = feedData.getFeedItem(0);
            if (!feedItem.isItem()) {
                fragmentToDisplay = getNextFragment(feedItem);
            } else {
                fragmentToDisplay = getPageDetailFragment();
            }
        }else{
            fragmentToDisplay = getPageFragment(this);
        }


        return fragmentToDisplay;
    }

    @Override
    public void displayDeliveryAreasDialog(final Context context, final boolean isDisplayedFromMenu) {
        final IOrderingPageData orderingPageData = getIPageData();

        if (isDisplayedFromMenu || !orderingPageData.isDeliveryDialogDisplayed()) {
            final IOrderingPageData.IOrderingFeedData orderingFeedData = getActiveFeed();

            if (orderingFeedData == null) {
                return;
            }

            final String deliveryAreasText = orderingFeedData.getDeliveryAreas();
            final String deliveryHoursText = orderingFeedData.getDeliveryHours();

            // With no delivery areas text the method returns before the flag is set, so a later
            // call tries again.
            if (deliveryAreasText == null || deliveryAreasText.isEmpty()) {
                return;
            }
            final IAppData appData = Injector.getInstance().inject(IAppData.class);
            IPageData iPageData =  appData.getCurrentPageControllerInFoucs().getIPageData();

            // The shown flag is set on both page data objects only when the controller in focus
            // has ordering page data.
            if(iPageData instanceof IOrderingPageData){
                ((IOrderingPageData) iPageData).setDialogDisplayed(true);
                getIPageData().setDialogDisplayed(true);
            }

            OrderingUtils.displayDeliveryAreaDialog(context, orderingPageData.getCustomTranslation(), deliveryAreasText, deliveryHoursText).show();

            // After the dialog is shown, a global analytics record is added with fixed category,
            // action and type values.
            final AnalyticsBuilderObject analyticsBuilderObject = new AnalyticsBuilderObject
                    .Builder()
                    .category(0)
                    .action(24)
                    .type(1)
                    .build();

            Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(analyticsBuilderObject);
        }
    }

    @Override
    public boolean isPaymentProviderSupported() {
        IOrderingPageData.IOrderingFeedData iOrderingFeedData = getActiveFeed();

        if (iOrderingFeedData == null) {
            return false;
        }

        HashMap<Integer, OrderingPaymentProvider> orderingPaymentProvider = iOrderingFeedData.getPaymentProvidersMap();
        if (orderingPaymentProvider == null || orderingPaymentProvider.size() == 0) {
            return false;
        }

        return true;
    }

    @Override
    public boolean addItemToOrder(IOrderingPageData.IOrderingFeedItemData item, Context context) {
        Order order = getOrder(context);

        if (order == null) {
            order = new Order();
        }

        boolean isNewOrder = true;

        if (!order.isNewOrder()) {
            isNewOrder = false;
        }

        order.addOrderItem(item);
        // Stores the updated order on both page data objects. If the page data in focus is not
        // ordering page data, neither is updated and the order, even a newly created one, is kept
        // nowhere.
        setOrderToPage(order);

        return isNewOrder;
    }

    @Override
    public void deleteOrder(Context context) {
        final IAppData appData = Injector.getInstance().inject(IAppData.class);
        IPageData iPageData =  appData.getCurrentPageControllerInFoucs().getIPageData();

        if(iPageData instanceof IOrderingPageData){
            ((IOrderingPageData) iPageData).setOrder(null);
            getIPageData().setOrder(null);
        }
    }

    @Override
    public Order getOrder(Context context) {
        IOrderingPageData pageData = getIPageData();
        return pageData.getOrder();
    }

    private void setOrderToPage(Order order) {
        final IAppData appData = Injector.getInstance().inject(IAppData.class);
        IPageData iPageData =  appData.getCurrentPageControllerInFoucs().getIPageData();

        if(iPageData instanceof IOrderingPageData){
            ((IOrderingPageData) iPageData).setOrder(order);
            getIPageData().setOrder(order);
        }
    }

    @Override
    public void savePersonalDetails(Context context, PersonalDetails personalDetails) {
        setPersonalDetailsToPage(personalDetails);

        savePersonalDetails(context);
    }

    @Override
    public void savePersonalDetails(Context context) {
        String personalDetailsFileName = getPersonalDetailsFileName();
        PersonalDetails personalDetails = getPersonalDetails(context);

        Utils.FileManager.saveObjectToFile(personalDetailsFileName, personalDetails, context);
        setPersonalDetailsToPage(personalDetails);
    }

    @Override
    public PersonalDetails getPersonalDetails(Context context) {
        IOrderingPageData pageData = getIPageData();
        PersonalDetails personalDetails = pageData.getPersonalDetails();

        if (personalDetails != null || mPersonalDetailsLoadedFromFile) {
            return personalDetails;
        }

        return loadPersonalDetails(context);
    }

    /**
     * A missing or unreadable file (null result) gives an empty PersonalDetails. The flag is set
     * afterwards, so later calls never read the file again for this controller.
     */
    private PersonalDetails loadPersonalDetails(Context context) {
        String personalDetailsFileName = getPersonalDetailsFileName();
        PersonalDetails personalDetails = (PersonalDetails) Utils.FileManager.getObjectFromFile(personalDetailsFileName, context);

        if (personalDetails == null) {
            personalDetails = new PersonalDetails();
        }

        setPersonalDetailsToPage(personalDetails);
        mPersonalDetailsLoadedFromFile = true;

        return personalDetails;
    }

    /**
     * Same rule as setOrderToPage: both page data objects are updated, or neither.
     */
    private void setPersonalDetailsToPage(PersonalDetails personalDetails) {
        final IAppData appData = Injector.getInstance().inject(IAppData.class);
        IPageData iPageData =  appData.getCurrentPageControllerInFoucs().getIPageData();

        if(iPageData instanceof IOrderingPageData){
            ((IOrderingPageData) iPageData).setPersonalDetails(personalDetails);
            getIPageData().setPersonalDetails(personalDetails);
        }
    }

    /**
     * One fixed file name, shared by load and save for every OrderingController instance.
     */
    private String getPersonalDetailsFileName() {
        return "personalDetails";
    }

}
