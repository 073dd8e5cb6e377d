/*
 * Provides the footer bar of the ordering pages, whose button text and visible sections depend on
 * the current fragment type; that type also decides which click analytics sendUsage reports. It
 * shows the order price and pulses once when an item was just added. It also runs a two-step
 * PayPal checkout. startPayPalBuyProcess posts the order to get a cart token and order number,
 * then startPayPalBuyCIMPProcess registers this view with ECommerceManager under "ordering" and
 * opens an internal browser at the buy-now URL. The browser's result comes back through
 * sendInternalMessage, which reports to the stored callback and unregisters. setOrder must run
 * before checkout or analytics, since both read mOrder.
 */
package com.zalnovio.app.pages.ordering;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.e_commerce.ECommerceManager;
import com.zalnovio.app.internalbrowser.InternalBrowserActivity;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData;
import com.zalnovio.app.pages.ordering.data.Order;
import com.zalnovio.app.pages.ordering.data.OrderingPaymentProvider;
import com.zalnovio.app.pages.ordering.data.PersonalDetails;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderingFooterLayout extends RelativeLayout  implements ECommerceManager.ECommerceImplementer {
    /**
     * Key of the order number in the token response payload and in the success payload built by
     * sendInternalMessage.
     */
    public static final String ORDER_NUMBER_KEY = "orderNumber";

    private static final String DATA_KEY = "data";
    private static final String CART_TOKEN_KEY = "cartToken";
    private static final String APP_VERSION_KEY = "appVersion";
    private static final String DEVICE_TYPE_KEY = "deviceType";
    private static final String TOKEN_KEY = "token";

    /**
     * Service map entry whose URL is opened in the internal browser for the PayPal step.
     */
    public static final String ORDERING_CHECKOUT_BUYNOW_EXTERNAL = "ORDERING_CHECKOUT_BUYNOW_EXTERNAL";

    /**
     * Service executed to obtain the cart token and order number before the browser step.
     */
    private static final String ORDERING_CHECKOUT_ORDER_TOKEN = "ORDERING_CHECKOUT_ORDER_TOKEN";

    private static final String LMS_ORDER_NOW = "{$OrderingOrderTotal}";
	private static final String LMS_SEND_MY_ORDER = "{$OrderingSendMyOrder}";
	private static final String LMS_NEXT = "{$OrderingNext}";
	private static final String LMS_ADD_KEY = "{$OrderingAddOption}";
	private static final String LMS_CHECKOUT = "{$OrderingCheckout}";
    private static final String LMS_DONE = "{$OrderingFooterDone}";
    private static final String LMS_CHECKOUT_WITH = "{$OrderingCheckoutWith}";
    private static final String LMS_PLEASE_WAIT = "{$OrderingPleaseWait}";

    /**
     * Uses the runtime class's simple name, so a subclass logs under its own name.
     */
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Starts as MAIN in every constructor, is replaced by setFragmentType, and is read by
     * sendUsage.
     */
    private IOrderingController.FragmentType mType;
    private Order mOrder;
    /**
     * Callback of the current PayPal checkout, kept so that the browser result, which arrives
     * later in sendInternalMessage, can be reported. Each new checkout overwrites it.
     */
    private CallBack mPayPalCallback;
    /**
     * Order number taken from the token response and echoed back in the success payload.
     */
    private String mPayPalOrderNumber;
    /**
     * Null whenever no please-wait dialog is showing.
     */
    private ProgressDialog mPleaseWaitProgressDlg = null;

	public OrderingFooterLayout(Context context)
	{
		super(context);
		mType = IOrderingController.FragmentType.MAIN;
		// The layout must be inflated in every constructor before any other method looks up child
		// views.
		buildLayout();
	}

	public OrderingFooterLayout(Context context, AttributeSet attrs) 
	{		
		super(context, attrs);
		mType = IOrderingController.FragmentType.MAIN;
		buildLayout();
	}
	
	public OrderingFooterLayout(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		mType = IOrderingController.FragmentType.MAIN;
		buildLayout();
	}
	
	public void setFragmentType(IOrderingController.FragmentType type)
	{
		View regularBuyNowLayout = findViewById(R.id.basic_payment_layout);
		View payPalLayout = findViewById(R.id.paypal_button_layout);
		View priceLayout = findViewById(R.id.footer_price_layout);
		View addItemPriceView = findViewById(R.id.add_item_price);
		// All four sections are hidden first, so each case only turns on what it needs. The
		// regular button and the PayPal button are never visible together.
		priceLayout.setVisibility(GONE);
		addItemPriceView.setVisibility(GONE);
		regularBuyNowLayout.setVisibility(GONE);
		payPalLayout.setVisibility(GONE);
		switch(type)
		{
			case ORDER:
                setButtonText(LMS_CHECKOUT);
				regularBuyNowLayout.setVisibility(VISIBLE);
				break;
			case MAIN:
			// Unlisted types share the MAIN branch: order-total text, with the price shown.
			default:
				setButtonText(LMS_ORDER_NOW);
				priceLayout.setVisibility(VISIBLE);
				regularBuyNowLayout.setVisibility(VISIBLE);
				break;
			case ITEM_DETAILS:
				setButtonText(LMS_ADD_KEY);
				addItemPriceView.setVisibility(VISIBLE);
				regularBuyNowLayout.setVisibility(VISIBLE);
				break;
			case DELIVERY_DETAILS:
				setButtonText(LMS_NEXT);
				regularBuyNowLayout.setVisibility(VISIBLE);
				break;
			case CREDIT_CARD_INFORMATION:
				setButtonText(LMS_SEND_MY_ORDER);
				regularBuyNowLayout.setVisibility(VISIBLE);
				break;
            case DELIVERY_DETAILS_ACTIVITY:
                setButtonText(LMS_DONE);
                regularBuyNowLayout.setVisibility(VISIBLE);
                break;
            // PAYPAL shows only the PayPal layout; the regular button stays hidden and its text is
            // left unchanged.
            case PAYPAL:
                Utils.Strings.setTranslatedString((TextView)findViewById(R.id.checkout_with_text), LMS_CHECKOUT_WITH, null);
                payPalLayout.setVisibility(VISIBLE);
                break;
		}
		// Stored after the views are updated; sendUsage reads it later.
		mType = type;
	}
	
	public void setItemTotalPriceValue(double price, String currencySign)
	{
		TextView addItemPriceView = (TextView)findViewById(R.id.add_item_price);
		
		// A zero or NaN price returns early and leaves whatever text was there before instead of
		// clearing it.
		if(price==0 || Double.isNaN(price))
		{
			return;
		}
		ILocalization loc = Injector.getInstance().inject(ILocalization.class);
		// For example, 12.5 with "$" shows "$" followed by the localization's formatting of 12.5f,
		// since the double is narrowed to float first.
		Utils.Strings.setTextToTextView(currencySign + loc.formatNumber((float)price), addItemPriceView);
	}
	
	public void sendUsage()
	{
		// Only MAIN, ORDER and DELIVERY_DETAILS report anything. Each of these reads mOrder, so
		// setOrder must have been called first.
		switch(mType)
		{
			case MAIN:
				sendClickUsage(7);
				break;
			case ORDER:
				sendPaymentCheckoutUsage(0, -1, 4);
				break;
			case DELIVERY_DETAILS:
				sendClickUsage(8);
				break;
			default:
				break;
		}
	}
	
	private void buildLayout()
	{
		// In the layout editor the injector is bypassed and the left-to-right layout is used; at
		// runtime the app's RTL flag picks the mirrored layout.
		LayoutInflater.from(getContext()).inflate(isInEditMode() ? R.layout.ordering_footer : (Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.ordering_footer_rtl : R.layout.ordering_footer), this);
		setButtonText(LMS_ORDER_NOW);
		
	}
	
	private void setButtonText(String s)
	{
		TextView footerText = (TextView)findViewById(R.id.footer_text);
		Utils.Strings.setTranslatedString(footerText, s, null);
	}
	
	public void setFooterEnabled(boolean enabled)
	{
		setEnabled(enabled);
		
		TextView footerTextView = (TextView)findViewById(R.id.footer_text);
		
		// The text view is toggled as well, because enabling or disabling a layout does not change
		// the enabled state of its children.
		if (footerTextView != null)
			footerTextView.setEnabled(enabled);
	}
	
	public void setOrder(Order order)
	{
		mOrder = order;
		// The footer shows getPrice, while the checkout request and analytics use getTotalPrice.
		double price = order.getPrice();
		String currencySign = order.getCurrencySign();
		TextView priceView = (TextView)findViewById(R.id.footer_price);
		// Uses the same zero/NaN rule as the item price: such a price leaves the old text in
		// place. Here an explicit grouping pattern is passed to the localization formatter.
		if(price!=0 && !Double.isNaN(price))
		{
			ILocalization loc = Injector.getInstance().inject(ILocalization.class);
			Utils.Strings.setTextToTextView(currencySign + loc.formatNumber((float)price,"###,###,###,###,###.##"), priceView);
		}
		
		// The pulse plays once per added item. The flag is reset so that later setOrder calls with
		// the same order do not replay it.
		if(order.isNewItemAdded())
		{
			View footerPriceLayout = findViewById(R.id.footer_price_layout);
			Animation pulse = AnimationUtils.loadAnimation(getContext(), R.anim.pulse);
			footerPriceLayout.startAnimation(pulse);
			order.setNewItemAdded(false);
		}
	}

    public void startPayPalBuyProcess(final IOrderingPageData.IOrderingFeedData feedData, final CallBack callBack, String menuItemId, PersonalDetails details) {
        // The callback is stored before the null checks. With a null feedData or callback the
        // method returns silently, shows no dialog and never calls back.
        mPayPalCallback = callBack;
        if (feedData == null || callBack == null)
            return;
        try {
            // The dialog shown here is dismissed on every path of this step: success, failure and
            // exception.
            startProgressDialog();

            JSONObject data = new JSONObject();

            AppEngine engine = AppEngine.getInstance();

            // The request body carries the app id, app version and device type, plus the provider
            // JSON when the feed has one.
            data.put("globalAppId", engine.getAppId());
            data.put(APP_VERSION_KEY, engine.getAppVersion());
            data.put(DEVICE_TYPE_KEY, DeviceSettings.getDeviceType());

            OrderingPaymentProvider paypalProvider = feedData.getPaypalPaymentProvider();
            if(paypalProvider != null)
            {
                JSONObject jsonProvider = paypalProvider.getJson();
                if(jsonProvider != null)
                {
                    data.put("provider", jsonProvider);
                }
            }

            Map<String, String> headers = new ArrayMap<String, String>();
            headers.put("Content-Type", "application/json");

            // Forces a network call and posts the order built by getPaymentPostParams with a null
            // card token, so the body has no stripeToken key.
            Injector.getInstance().inject(IServices.class).executeService(ORDERING_CHECKOUT_ORDER_TOKEN, data, new CallBack<JSONObject>() {
                        @Override
                        public void success(JSONObject data) {
                            dismissProgressDialog();
                            JSONObject payload = data.optJSONObject(DATA_KEY);
                            // Starts empty, so a response without a data object fails the blank
                            // check below.
                            String cartToken = "";
                            if (payload != null) {
                                cartToken = ParseUtils.getStringValueNotNull(payload, CART_TOKEN_KEY, null);
                                mPayPalOrderNumber = ParseUtils.getStringValueNotNull(payload, ORDER_NUMBER_KEY,
                                        null);
                            }
                            // Both the cart token and the order number are needed to go on to the
                            // browser step; if either is blank, the checkout fails here.
                            if (!Utils.Strings.isBlankString(cartToken) && !Utils.Strings.isBlankString(mPayPalOrderNumber)) {
                                startPayPalBuyCIMPProcess(feedData, callBack, cartToken);
                            } else {
                                callBack.fail("token for pay pal payment order is empty");
                            }
                        }

                        @Override
                        public void fail(String error) {
                            dismissProgressDialog();
                            // The service's own error text is replaced by a fixed message.
                            callBack.fail("Failed to get token for pay pal payment order");
                        }
                    },
                    getPaymentPostParams(null, menuItemId, mOrder, details),
                    IServices.ExecType.FORCE_NETWORK,
                    null,
                    headers);

        } catch (Exception e) {
            // Any exception, including JSON or encoding errors raised while building the post
            // params, dismisses the dialog and fails the callback.
            dismissProgressDialog();
            Utils.Log.e(TAG, "Ordering paypal payment error, startBuyProcess", e);
            callBack.fail("Ordering paypal payment error, startBuyProcess");
        }
    }

    /**
     * This method supplies parameters for sending a request of cart checkout. The order is sent
     * under the "order" key, in the format:
     *
     * {
     *  "menuItemId": "[menu item ID]",
     *  "items": [ // List of the ordered items
     *      {item.getJson()
     *      }
     *      ,
     *      ...
     *   ],
     *  "totalPrice": "[Total price of the order]",
     *  "personalDetails": {
     *      "fullName": "[full name]",
     *      "phoneNumber": "[phone number]",
     *      "email": "[email address]",
     *      "address1": "[address line 1]" (Excluded for take away orders),
     *      "address2": "[address line 2]" (Excluded for take away orders),
     *      "city": "[city]" (Excluded for take away orders),
     *      "state": "[state]" (Excluded for take away orders),
     *      "zipCode": "[ZIP code]" (Excluded for take away orders)
     *   },
     *  "stripeToken": "[Stripe token, if given]",
     *  "comments": "[Comments, if added]",
     *  "tip": "[Tip]",
     *  "isPickup": <true for take away orders, false for delivery orders>
     * } 
     * @throws JSONException
     * @throws UnsupportedEncodingException 
     */
    public HashMap<String, Object> getPaymentPostParams(String stripeToken, String menuItemId, Order order, PersonalDetails details) throws JSONException, UnsupportedEncodingException
    {
        // Both order and details are dereferenced, so neither may be null.
        JSONObject postParams = new JSONObject();
        
        // Ordering items
        JSONArray orderingItems = order.convertOrderToJSONArray();
        
        // Personal details
        JSONObject jsonPersonalDetails = new JSONObject();
        // putOpt skips null values, so any missing personal detail is simply left out of the JSON.
        jsonPersonalDetails.putOpt("fullName", details.getFullName());
        jsonPersonalDetails.putOpt("phoneNumber", details.getPhoneNumber());
        jsonPersonalDetails.putOpt("email", details.getEmail());
        
        // Address fields are sent only for delivery orders; take-away orders carry name, phone and
        // email only.
        if(!order.isTakeAway())
        {
            jsonPersonalDetails.putOpt("address1", details.getAddress1());
            jsonPersonalDetails.putOpt("address2", details.getAddress2());
            jsonPersonalDetails.putOpt("city", details.getCity());
            jsonPersonalDetails.putOpt("state", details.getState());
            jsonPersonalDetails.putOpt("zipCode", details.getZipCode());
        }
        
        // Order
        postParams.putOpt("menuItemId", menuItemId);
        postParams.putOpt("items", orderingItems);
        postParams.putOpt("totalPrice", order.getTotalPrice());
        postParams.putOpt("personalDetails", jsonPersonalDetails);
        
        // The token key is added only when the token is non-blank; the PayPal path passes null and
        // therefore omits it.
        if(!Utils.Strings.isBlankString(stripeToken)) 
        {
			postParams.putOpt("stripeToken", stripeToken);      
        }
        
        postParams.putOpt("comments", order.getComments());
        postParams.putOpt("tip", order.getTip());
        postParams.putOpt("isPickup", order.isTakeAway());			
        
        // Post params
        JSONObject jsonPostParams = new JSONObject();
        jsonPostParams.putOpt("order", postParams);
        // The whole order is wrapped under "order" and serialized once as a UTF-8 string entity.
        StringEntity entity = new StringEntity(jsonPostParams.toString(), "UTF-8");
        HashMap<String, Object> payload = new HashMap<String, Object>();
        // Returned under the "%entity" key, in the map form that executeService takes as its post
        // params.
        payload.put("%entity", entity);
        return payload;
    }

    public void startPayPalBuyCIMPProcess(final IOrderingPageData.IOrderingFeedData feedData, final CallBack callBack, String cartToken) {
        // Stores the callback without a null check; sendInternalMessage checks mPayPalCallback
        // before using it.
        mPayPalCallback = callBack;
        if (feedData == null)
            return;
        try {
            startProgressDialog();

            // Subscribe to results from the browser
            ECommerceManager.getInstance().setImplementer("ordering", this);

            IServiceMap serviceMap = Injector.getInstance().inject(IServiceMap.class);
            UrlGenerator urlGenerator = UrlGenerator.getInstance();

            // Get BuyNow service
            IServiceMap.IServiceMapEntry entry = serviceMap.getServiceEntry(ORDERING_CHECKOUT_BUYNOW_EXTERNAL);

            JSONObject parameters = new JSONObject();

            // Add cart token
            parameters.put(TOKEN_KEY, cartToken);

            // Add payment provider
            OrderingPaymentProvider paypalProvider = feedData.getPaypalPaymentProvider();
            // Without a provider or its JSON, no browser opens, no analytics are sent and the
            // callback is not called.
            if (paypalProvider != null) {
                JSONObject jsonProvider = paypalProvider.getJson();
                if (jsonProvider != null) {
                    parameters.put("provider", jsonProvider);

                    // Add purchase params
                    JSONObject purchaseParams = new JSONObject();
                    addResultParams(purchaseParams);
                    parameters.put("purchaseParams", purchaseParams);

                    // Generate url to open the browser
                    String path = entry.getUrl();
                    // The URL is built from the entry's path and the parameters: the token, the
                    // provider and the success and failure URLs.
                    String url = urlGenerator.generateUrl(path, parameters);

                    InternalBrowserActivity.open(getContext(), url);

                    // Report payment checkout in ordering global analytics
                    sendPaymentCheckoutUsage(0,
                            -1,
                            1);

                    // Report the payment start without the payment sum
                    Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
                            new AnalyticsBuilderObject.Builder().category(0)
                                    .action(17)
                                    .status(0)
                                    .paymentType(1)
                                    .itemId(mOrder.getSessionId())
                                    .providerType(mOrder.getPaymentProviderType())
                                    .providerId(mOrder.getPaymentProviderId())
                                    .build());
                }
            }

        } catch (Exception e) {
            // Here exceptions are only logged; the callback is not told.
            Utils.Log.e(TAG, "Ordering paypal payment error, startBuyProcess", e);
        }
    }

    /**
     * This method adds additional params to ecommericeBuyNow params. 
     * Success and fail result urls and module key name (ordering here)
     * @param purchaseParams
     */
    private void addResultParams(JSONObject purchaseParams) {
        try {
            Uri.Builder builder = new Uri.Builder();
            String scheme = "cimp";
            String authority = "shouldclose";
            String keyName = "key_name";
            String keyValue = "ordering";
            String resultKeyName = "result";

            // Success result
            builder.scheme(scheme).authority(authority).appendQueryParameter(keyName, keyValue)
                    .appendQueryParameter(resultKeyName, "success");
            Uri successUri = builder.build();
            String successUrl = successUri.toString();

            // Fail result
            builder = new Uri.Builder();
            builder.scheme(scheme).authority(authority).appendQueryParameter(keyName, keyValue)
                    .appendQueryParameter(resultKeyName, "fail");
            Uri failUri = builder.build();
            String failUrl = failUri.toString();

            // Add to purchase params 
            purchaseParams.put("successUrl", successUrl);
            purchaseParams.put("failureUrl", failUrl);

        } catch (JSONException e) {
            Utils.Log.e(TAG, "Ordering paypal payment error, addResultParams", e);
        }
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean sendInternalMessage(String query) {
        try {
            // The query is the URL the browser reached; only its "result" parameter is read.
            Uri uri = Uri.parse(query);
            String result = uri.getQueryParameter("result");
            Utils.Log.d(TAG, "sendInternalMessage with order number: " + mPayPalOrderNumber);
            // Only the exact value "success" counts as paid; any other value reports failure.
            if(result.equals("success")) {
                // Builds the same shape as the token response, {"data":{"orderNumber":...}}. If
                // the order number is null, putOpt leaves the key out.
                JSONObject data = new JSONObject("{data: {}}");
                JSONObject dataJson = data.optJSONObject(DATA_KEY);
                dataJson.putOpt(ORDER_NUMBER_KEY, mPayPalOrderNumber);
                if (mPayPalCallback != null)
                    mPayPalCallback.success(data);

                sendPaymentCheckoutUsage(1,
                        -1,
                        1);
            } else {
                if (mPayPalCallback != null)
                    mPayPalCallback.fail(null);
                sendPaymentCheckoutUsage(2,
                        -1,
                        1);
            }
            // True tells the caller the message was handled. An exception returns false after
            // failing the callback.
            return true;
        } catch (Exception e) {
            Utils.Log.e(TAG, "Ordering paypal payment error, sendInternalMessage", e);
            if (mPayPalCallback != null)
                mPayPalCallback.fail(null);
            return false;
        } finally {
            // Unregisters on every path, so each registration handles at most one browser result.
            ECommerceManager.getInstance().setImplementer("ordering", null);
        }
    }

    private void sendClickUsage(int schemeType)
	{
		// usage
		Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
                new AnalyticsBuilderObject.Builder()
                        .category(0)
                        .action(21)
                        .schemeType(String.valueOf(schemeType))
                        .sessionId(mOrder.getSessionId())
                        .build());
	}
	
	public void sendPaymentCheckoutUsage(int status, int errorType, int paymentType)
	{
		// usage
        IAnalytics analytics = Injector.getInstance().inject(IAnalytics.class);
        AnalyticsBuilderObject.Builder builder = new AnalyticsBuilderObject.Builder()
                .category(0)
                .action(17)
                .status(status)
                .paymentType(paymentType)
                .paymentSum(mOrder.getTotalPrice())
                .itemId(mOrder.getSessionId())
                .providerType(mOrder.getPaymentProviderType())
                .providerId(mOrder.getPaymentProviderId());
        // -1 means there is no provider error; only values of 0 or above add the providerError
        // field.
        if(errorType > -1)
        {
            builder = builder.providerError(errorType);
        }
        analytics.addGlobalAnalyticsRecord(builder.build());
	}


    public void startProgressDialog() {
        // Show a "Please wait" dialog during the ordering process
        mPleaseWaitProgressDlg = new ProgressDialog(getContext());
        String plsWait = Utils.Strings.getTranslatedText(LMS_PLEASE_WAIT, null, null);
        mPleaseWaitProgressDlg.setMessage(plsWait);
        mPleaseWaitProgressDlg.setCancelable(true);
        mPleaseWaitProgressDlg.show();
    }

    public void dismissProgressDialog() {
        // The null check makes a repeat call do nothing, and clearing the field marks that no
        // dialog is showing.
        if (mPleaseWaitProgressDlg != null) {
            mPleaseWaitProgressDlg.dismiss();
            mPleaseWaitProgressDlg = null;
        }
    }


}
