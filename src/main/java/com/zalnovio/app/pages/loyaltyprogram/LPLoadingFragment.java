/*
 * Runs a queue of loyalty-program service calls one after another behind an empty page, then
 * reports the outcome to the ILoadingWait listener. onCreateView starts the chain. executeServices
 * takes the first name off mServiceNames and dispatches it, and the CallBack from getCallBack
 * re-enters executeServices when that step ends. A failed step, an unknown name or an empty queue
 * ends the chain through finishLoading, which only notifies the listener while onAttach and
 * onDetach report the fragment as attached. With no service names, the fragment shows a no-results
 * view instead.
 */
package com.zalnovio.app.pages.loyaltyprogram;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.ILoadingWait;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData;
import com.zalnovio.app.pages.loyaltyprogram.data.LPProfile;

import java.util.HashMap;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class LPLoadingFragment extends ConduitFragment
{
	public static final String ACCESS_TOKEN_KEY = "accessToken";
	public static final String PROGRAM_PROFILE_ID_KEY = "programProfileId";
	public static final String POINTS_BALANCE_KEY = "pointsBalance";
	private static final String DATA_KEY = "data";

	/**
	 * Localization key that ILocalization translates into the title of the no-results view.
	 */
	public static final String LMS_NO_ITEMS_TITLE = "{$HtmlTextNoItemsTitle}";

	private final List<String> mServiceNames;
	private final ILPController mController;
	private final ILoadingWait mListener;

	/**
	 * Set by onAttach and cleared by onDetach. finishLoading checks it, so a chain that ends after
	 * the fragment has left its activity does not call the listener.
	 */
	boolean isAttached = false;

	/**
	 * The service list is kept by reference and executeServices removes entries from it, so it
	 * must be mutable, and the caller's list empties as the chain runs.
	 */
	public LPLoadingFragment(final ILPController controller, final List<String> serviceNames, final ILoadingWait source)
	{
		mController = controller;
		mListener = source;
		mServiceNames = serviceNames;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = null;
		// Only a non-empty queue starts the chain. A null or empty list leaves root null and falls
		// through to the no-results layout below.
		if (mServiceNames != null && mServiceNames.size() > 0)
		{
			root = inflater.inflate(R.layout.page_empty_view, container, false);
			// The first service is dispatched before the view is returned. Later steps run from
			// the service callbacks.
			executeServices(true);
		}
		if (root == null)
		{
			root = inflater.inflate(R.layout.event_no_results, container, false);
			final AQuery aq = new AQuery(root);
			aq.id(R.id.title).text(Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_NO_ITEMS_TITLE, null, null));
			aq.id(R.id.icon).gone();
		}
		LayoutApplier.getInstance().applyColors(root);
		return root;
	}

	/**
	 * Advances the chain by one step. For the queue [LOYALTY_PROGRAM_PROFILE_GET,
	 * LOYALTY_PROGRAM_CUSTOMER_GET], the first call removes and runs the profile request. Its
	 * success removes and runs the customer request. That success finds the queue empty and calls
	 * finishLoading(true). A failure at any step calls finishLoading(false), and the remaining
	 * names are not run.
	 */
	private void executeServices(final boolean success)
	{
		if (!success)
		{
			finishLoading(success);
		}
		else
		{
			if (mServiceNames.size() > 0)
			{
				String service = mServiceNames.get(0);
				// The head is removed before dispatch, so the next call to this method moves on to
				// the following name.
				mServiceNames.remove(0);
				switch (service)
				{
				case "LOYALTY_PROGRAM_PROFILE_GET":
					getProgramProfile(getCallBack());
					break;

				case "LOYALTY_PROGRAM_CUSTOMER_GET":
					mController.getCustomer(getCallBack());
					break;

				case "LOYALTY_PROGRAM_CREDIT_HISTORY_GET":
					loadGiftCards(getCallBack());
					break;

				// An unrecognised name ends the chain as a success, and any names after it are not
				// run.
				default:
					finishLoading(success);
					break;
				}
			}
			else
			{
				finishLoading(success);
			}
		}
	}

	/**
	 * Reports the result to the listener with a null second argument. When the fragment is
	 * detached or has no activity, nothing is reported.
	 */
	private void finishLoading(final boolean success)
	{
		final FragmentActivity activity = getActivity();
		if (isAttached && activity != null)
		{
			activity.getSupportFragmentManager().beginTransaction().remove(LPLoadingFragment.this);
			mListener.dataFinishedLoading(activity, null, success);
		}
	}

	/**
	 * Builds a fresh callback for each step. The response body is ignored, and only success or
	 * failure decides whether executeServices continues or ends the chain.
	 */
	private CallBack<JSONObject> getCallBack()
	{
		return new CallBack<JSONObject>()
				{

					@Override
					public void success(final JSONObject response)
					{
						executeServices(true);
					}

					@Override
					public void fail(final String error)
					{
						executeServices(false);
					}
				};
	}

	/**
	 * Without page data, or when the first content is not feed data, the callback fails, which
	 * ends the run.
	 */
	public void getProgramProfile(final CallBack<JSONObject> callBack)
	{
		try
		{
			final ILPPageData lpPageData = mController.getIPageData();
			if (lpPageData == null)
			{
				callBack.fail(null);
				return;
			}
			final IPageData.IPageContent lmsContent = lpPageData.getContent(0);
			if (lmsContent == null || !(lmsContent instanceof IPageData.IPageFeedData))
			{
				callBack.fail(null);
				return;
			}
			// The content is cast to the loyalty feed type to read the program id.
			// JSONObject.putOpt adds no entry when that id is null.
			final String programProfileId = ((ILPPageData.ILoyaltyProgramFeedData) lmsContent).getLoyaltyProgramId();
			final JSONObject params = new JSONObject();
			params.putOpt(PROGRAM_PROFILE_ID_KEY, programProfileId);
			// The request carries the program id plus the globalAppId that executeService adds,
			// and it shows progress.
			executeService("LOYALTY_PROGRAM_PROFILE_GET", null, params, true, new CallBack<JSONObject>()
								{
									@Override
									public void success(final JSONObject response)
									{
										// On success the response is parsed into a profile and its
										// card image is fetched ahead of display. The step then
										// reports success with no body.
										LPProfile profile = createProgramProfile(response);
										loadCardImage(profile);
										callBack.success(null);
									}

									@Override
									public void fail(final String error)
									{
										// A failed request resets the stored profile by passing
										// null, and then the chain ends as a failure.
										lpPageData.createProgramProfile(null);
										callBack.fail(error);
									}

									// Stores the parsed profile on the page controller currently
									// in focus when its data is loyalty page data. It also stores
									// it on the page data this fragment got from its controller,
									// and returns that second result.
									protected LPProfile createProgramProfile(JSONObject jsonProfile) {
                                        LPProfile programProfile;
                                        IAppData appData = Injector.getInstance().inject(IAppData.class);
                                        IPageData pageData = appData.getCurrentPageControllerInFoucs().getIPageData();
                                        if(pageData instanceof ILPPageData) {
                                            ((ILPPageData)pageData).createProgramProfile(jsonProfile);
                                        }
                                        programProfile = lpPageData.createProgramProfile(jsonProfile);
                                        return programProfile;
                                    }
								});
		} catch (JSONException jex)
		{
			Utils.Log.e(getClass().getName(), "Failed to send get profile from server. ", jex);
			callBack.fail(null);
		}
	}

	/**
	 * Preloads the card image by giving AQuery a throwaway ImageView as a target. The image at the
	 * profile's URL is downloaded with memory and file caching at target width 399, with the card
	 * placeholder bitmap as preset and fallback. A null profile or blank URL is skipped, and the
	 * placeholder must be a BitmapDrawable for the cast to hold.
	 */
	private void loadCardImage(final LPProfile profile) {
		if (profile != null) {
			final String cardImageUrl = profile.getCardImageUrl();
			if (!Utils.Strings.isBlankString(cardImageUrl)) {
				ImageView imageView = new ImageView(getActivity());
				AQuery aq = new AQuery(imageView);
				final BitmapDrawable placeHolder = (BitmapDrawable) getActivity().getResources().getDrawable(R.drawable.card_placeholder);
				final Bitmap placeHolderBitmap = placeHolder.getBitmap();
				aq.image(cardImageUrl, true, true, 399, R.drawable.card_placeholder, placeHolderBitmap, AQuery.FADE_IN);
			}
		}
	}

	/**
	 * Asks the first page content, when it is feed data, for its initial items. The feed result
	 * reports success whether or not it succeeded, so the chain goes on; only an exception thrown
	 * here fails the step.
	 */
	public void loadGiftCards(final CallBack<JSONObject> callBack)
	{
		try
		{
			final ILPPageData lmsPageData = mController.getIPageData();
			if (lmsPageData == null)
			{
				return;
			}
			final IPageData.IPageContent lmsContent = lmsPageData.getContent(0);
			if (lmsContent == null || !(lmsContent instanceof IPageData.IPageFeedData))
			{
				return;
			}
			IPageData.IPageFeedData feedData = (IPageData.IPageFeedData) lmsContent;
			feedData.getFeedInitialItems(new IPageData.IPageFeedData.IPageFeedCallback(){
				@Override
				public void getFeedItemsResult(final Object key, final List items, final boolean isLast, final boolean success)
				{
					if (success)
					{
						callBack.success(null);
					}
					else
					{

						callBack.success(null);
					}
				}
			});
		}
		catch (Exception ex)
		{
			Utils.Log.e(getClass().getName(), "Failed to send get profile from server. ", ex);
			callBack.fail(null);
		}
	}

	/**
	 * Wraps IServices.executeService. globalAppId is added to the query parameters, into the
	 * passed object itself when one is given. A non-null body is sent as a UTF-8 StringEntity
	 * under the "%entity" payload key, a JSON Content-Type header is set, and the result goes
	 * straight to callBack. Exceptions thrown while building or sending the request are logged.
	 */
	public void executeService(final String serviceId, final JSONObject requestBody, final JSONObject queryParams, final boolean showProgress, final CallBack<JSONObject> callBack)
	{
		try
		{
			JSONObject tempParams = queryParams == null ? new JSONObject() : queryParams;
			tempParams.putOpt("globalAppId", AppEngine.getInstance().getAppId());
			HashMap<String, Object> payload = new HashMap<String, Object>();
			if (requestBody != null)
			{
				payload.put("%entity", new StringEntity(requestBody.toString(), "UTF-8"));
			}
			final HashMap<String, String> headers = createRequestHeaders();
            Injector.getInstance().inject(IServices.class).executeService(serviceId, tempParams, new CallBack<JSONObject>()
            {
                @Override
                public void success(final JSONObject response)
                {
                    callBack.success(response);
                }

                @Override
                public void fail(final String error)
                {
                    callBack.fail(error);
                }
            }, payload, IServices.ExecType.HIT_ON_NETWORK_FAIL, null, headers, 30000, showProgress);
		}
        catch (Exception ex)
        {
            Utils.Log.e(getClass().getName(), "Failed to send number to server. ", ex);
        }
	}

	private HashMap<String, String> createRequestHeaders()
	{
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		return headers;
	}

	/**
	 * Paired with onDetach to keep isAttached current for finishLoading.
	 */
	@Override
	public void onAttach(Activity activity) {
		isAttached = true;
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		isAttached = false;
		super.onDetach();
	}
}
