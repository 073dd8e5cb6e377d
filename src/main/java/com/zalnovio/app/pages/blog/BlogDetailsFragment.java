/*
 * Shows one blog post from the controller's active feed: its title, a relative date, the HTML body
 * in a WebView, an optional link to the original post, an optional show-on-map button and a share
 * button. onCreate copies the feed's current item into mBlogFeedItemData. onCreateView,
 * buildActions and every click handler then read that field, so the controller must already have
 * an active feed with a current item when the fragment is created. The link and share checks are
 * made twice, once for the on-screen controls and once for the actions handed to the page
 * environment. Every localization call receives the active feed's custom translation object.
 */
package com.zalnovio.app.pages.blog;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.androidquery.AQuery;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.IGeoLocation;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.blog.data.IBlogPageData;
import com.zalnovio.app.pages.map.IMapDisplay;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Blog item details page.
 */
public class BlogDetailsFragment extends ConduitFragment implements IMultiPaneSupport {

	/*
	 * FIELDS
	 */
	private IBlogController mController = null;

	/**
	 * Snapshot of the item being shown. It is set once in onCreate and stays null until then.
	 */
	private IBlogPageData.IBlogFeedItemData mBlogFeedItemData = null;

	/*
	 * METHODS
	 */
	public BlogDetailsFragment(IBlogController controller) {
		super();
		// Kept so the fragment can look up the active feed later and ask the controller to open
		// the map.
		mController = controller;
	}

	/*
	 * OVERRIDDEN METHODS
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before onCreateView, which dereferences mBlogFeedItemData with no null check.
		setData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// get a reference to the xml view representation
		int layout = Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.blog_page_details_view_rtl
				: R.layout.blog_page_details_view;
		// The layout is chosen from the app-wide RTL flag, so a right-to-left app inflates the
		// mirrored details layout.
		View root = inflater.inflate(layout, container, false);
		AQuery aQuery = new AQuery(getActivity(), root);

		/* Title */
		aQuery.id(R.id.blog_detail_page_title).text(mBlogFeedItemData.getTitle());

		/* Date */
		aQuery.id(R.id.blog_detail_page_date).text(
				Utils.DateTime.toTimeAgo(mBlogFeedItemData.getDateTime(), getOverrideTranslation()));

		/* Description */
		WebView blogDetailPageDescriptionWebView = aQuery.id(R.id.blog_detail_page_description).getWebView();
		// JavaScript is enabled before the HTML is loaded, so scripts inside the post content can
		// run.
		blogDetailPageDescriptionWebView.getSettings().setJavaScriptEnabled(true);
		// The multi-pane argument is always false here, because isMultiPaneDisplay below always
		// returns false. The item id is passed as the last argument.
		Utils.UI.loadHtmlInWebView(getActivity(), blogDetailPageDescriptionWebView,
				mBlogFeedItemData.getManipulatedHtml(), isMultiPaneDisplay(), null, null, null, null, null,
				mBlogFeedItemData.getId());
		// setLayerType exists only from Honeycomb on, so the software layer is applied to the
		// whole root view only on those API levels.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			root.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		/* Link */
		AQuery blogDetailPageUrlAQuery = aQuery.id(R.id.blog_detail_page_url_link);
		// The link is shown only when it is non-blank and URLUtil accepts it as a network URL.
		// Otherwise gone() removes the control from the layout. buildActions applies the same
		// test.
		if (Utils.Strings.isBlankString(mBlogFeedItemData.getLink())
				|| !URLUtil.isNetworkUrl(mBlogFeedItemData.getLink())) {
			blogDetailPageUrlAQuery.gone();
		} else {
			blogDetailPageUrlAQuery.text(
					Injector.getInstance().inject(ILocalization.class)
							.getTranslatedString("{$HtmlTextBlogViewOriginalPost}", getOverrideTranslation(), null))
					.clicked(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Uses the clicked view's context rather than getActivity().
							openOriginalPost(v.getContext(), mBlogFeedItemData);
						}
					});
		}

		/* Show on map button */
		AQuery showOnMapButtonAQuery = aQuery.id(R.id.show_on_map_button_container);
		final IGeoLocation location = mBlogFeedItemData.getGeo();
		// A location of exactly (0, 0) counts as no location. For example, lat 0 with long 12.5
		// still shows the button, but a geo object whose lat and long keys were missing parses to
		// 0, 0 and hides it.
		boolean isRealLocation = (location != null && (location.getLatitude() != 0 || location.getLongitude() != 0));
		if (mBlogFeedItemData.getGeo() == null || !isRealLocation) {
			showOnMapButtonAQuery.gone();
		} else {
			showOnMapButtonAQuery
					.id(R.id.show_on_map_button_text)
					.text(Injector.getInstance().inject(ILocalization.class)
							.getTranslatedString("{$HtmlTextShowOnMapButtonStr}", getOverrideTranslation(), null));
			showOnMapButtonAQuery.clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The location is read again from the item at click time, not from the
					// captured local.
					IGeoLocation geo = mBlogFeedItemData.getGeo();
					List<IMapDisplay.MapMarker> markers = new ArrayList<IMapDisplay.MapMarker>();
					markers.add(new IMapDisplay.MapMarker(geo.getLatitude(), geo.getLongitude(),
							mBlogFeedItemData.getTitle(), null));
					// The map receives a single marker at the post's coordinates, labelled with
					// the post title.
					mController.showMap(getActivity(), markers);
				}
			});
		}

		/* Share button */
		Utils.UI.addShareButton(mBlogFeedItemData.getShareInfo(), aQuery, getActivity(), getOverrideTranslation(),
				mBlogFeedItemData.getId());

		// Registers this page's actions with the injected page environment.
		buildActions(Injector.getInstance().inject(IPageEnvironment.class));

		/* Style */
		LayoutApplier.getInstance().applyColors(root);

		return root;
	}

	/*
	 * PRIVATE METHODS
	 */
	private void setData() {
		mBlogFeedItemData = mController.getActiveFeed().getCurrentFeedItem();
	}

	/**
	 * Returns null when there is no controller or no active feed, so callers pass null as the
	 * override translation.
	 */
	protected JSONObject getOverrideTranslation() {
		return (mController != null && mController.getActiveFeed() != null ? mController.getActiveFeed()
				.getCustomTranslation() : null);
	}

	@Override
	protected void buildActions(IPageEnvironment environment) {
		super.buildActions(environment);
		// Adds nothing while no item is loaded.
		if (mBlogFeedItemData != null) {
			JSONObject translation = getOverrideTranslation();
			List<IPageEnvironment.Action> actions = new ArrayList<IPageEnvironment.Action>();

			if (!Utils.Strings.isBlankString(mBlogFeedItemData.getLink())
					&& URLUtil.isNetworkUrl(mBlogFeedItemData.getLink())) {
				// This action gets id 9 and priority 1. Its title key is passed without the {$...}
				// wrapper that direct getTranslatedString calls use.
				actions.add(new IPageEnvironment.Action.Builder()
						.setActionResponder(new IPageEnvironment.Action.ActionResponder() {
					@Override
					public void onActionPressed(IPageEnvironment.Action action) {
						openOriginalPost(getActivity(), mBlogFeedItemData);
					}
				}).setActionTitle("HtmlTextBlogViewOriginalPost", translation)
						.setActionId(9).setActionPriority(1).build());
			}

			// The share action exists only when the item has share info.
			if (mBlogFeedItemData.getShareInfo() != null) {
				actions.add(new IPageEnvironment.Action.Builder()
						.setActionResponder(new IPageEnvironment.Action.ActionResponder() {
					@Override
					public void onActionPressed(IPageEnvironment.Action action) {
						// The translation and dialog title are resolved when the action is
						// pressed, not when it is built.
						JSONObject translation = getOverrideTranslation();
						String shareDialogTitle = Injector.getInstance().inject(ILocalization.class)
								.getTranslatedString("{$HtmlTextShareButtonText}", translation, null);

						Utils.UI.openShareIntent(mBlogFeedItemData.getShareInfo(), shareDialogTitle, getActivity(),
								translation, mBlogFeedItemData.getId());
					}
				}).setActionTitle("HtmlTextShareButtonText", translation)
						.setActionIcon(R.drawable.ic_action_share).setActionId(3)
						.setActionPriority(4).build());
			}

			environment.addActions(actions);
		}
	}

	private void openOriginalPost(Context context, IBlogPageData.IBlogFeedItemData data) {
		// Opens the item's link in the in-app browser and passes the item id along.
		Utils.Navigation.openInternalBrowser(context, data.getLink(), false, null, data.getId());
	}

	/*
	 * IMultiPaneSupport INTERFACE
	 */
	@Override
	public void setMultiPaneDisplay(boolean isMultiPaneDisplay) {
		// Actions are cleared on resume only in single-pane display.
		setClearActionsOnResume(!isMultiPaneDisplay);
	}

	@Override
	public boolean isMultiPaneDisplay() {
		// Always false, whatever setMultiPaneDisplay was given.
		return false;
	}
}
