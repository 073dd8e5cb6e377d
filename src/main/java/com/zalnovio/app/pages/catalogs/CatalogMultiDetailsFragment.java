/*
 * Shows a catalog feed as a list beside a details pane for the feed's current item. Row views get
 * a holder in processNewRowType and are filled in bindRow. Picking a row in onItemClicked moves
 * the feed's current index and rebinds the pane through bindDetailsData. bindDetailsData fills
 * texts, web views, price and thumbnails, and rebuilds the parallel image, title and description
 * lists that a click on the main image passes to the gallery. The listeners set once in setupView
 * read mEntry and mCurrentImageIndex at click time, and an orientation change detaches and
 * reattaches the fragment so its view is rebuilt.
 */
package com.zalnovio.app.pages.catalogs;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.util.ArrayList;

import org.json.JSONObject;

public class CatalogMultiDetailsFragment extends
		BaseListFragment<ICatalogsPageData.ICatalogsFeedData, ICatalogsPageData.ICatalogsFeedItemData> 
{	
	/**
	 * Localization key for the buy-now label, looked up in populateLinks together with the feed's
	 * custom translation.
	 */
	public static final String COLLECTIONS_BUY_NOW_KEY = "CollectionsBuyNow";	
	/**
	 * Gallery start position: a position within mImageArray, not a thumbnail number. It is reset
	 * to 0 on every rebind and set by the thumbnail listeners.
	 */
	private int mCurrentImageIndex;
	/**
	 * These three lists are filled in step by bindDetailsData, one entry per non-blank image, so
	 * they always have the same length; titles repeat the entry name and descriptions are empty.
	 */
	ArrayList<String> mImageArray= new ArrayList<String>();
	ArrayList<String> mTitleArray= new ArrayList<String>();
	ArrayList<String> mDescArray= new ArrayList<String>();
	/**
	 * Item shown in the details pane. It is set in onCreate and replaced in onItemClicked; every
	 * listener reads it when clicked.
	 */
	private ICatalogsPageData.ICatalogsFeedItemData mEntry;
	private ImageView mItemImage;
	private ImageView mEmailImage;
	private ImageView mLinkImage;
	private ImageView mItemMain1Image;
	private ImageView mItemMain2Image;
	private ImageView mItemMain3Image;
	private LinearLayout mItemBuyBtn;
	private TextView mBuyNow;
	private View root;
	/**
	 * Last seen orientation, so setConfiguration only reloads when it actually changes.
	 */
	private int mOrientation;
	private LinearLayout mThumbImagesLayout;
	
	public CatalogMultiDetailsFragment(ICatalogsController controller) 
	{
		super(controller);
		// This flag is later passed to loadHtmlInWebView as isMultiPaneDisplay() for both web
		// views.
		setMultiPaneDisplay(true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The pane starts on whatever item the active feed already marks as current.
		mEntry = mController.getActiveFeed().getCurrentFeedItem();
		mOrientation = getResources().getConfiguration().orientation;
	}
	
	private ICatalogsController getController() 
	{
		return (ICatalogsController) mController;
	}
	
	protected int getLayoutRes() 
	{		
		// mIsRTL picks the mirrored layout; both must define the same view ids, because setupView
		// and bindDetailsData look them up by id.
		return mIsRTL ? R.layout.catalog_multi_details_layout_rtl : 
			R.layout.catalog_multi_details_layout; 
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		// root must be assigned before setupView, because bindDetailsData returns early while root
		// is null.
		root = super.onCreateView(inflater, container, savedInstanceState);
		
		setupView();
				
		return root;
	}
	
	private void setupView()
	{
		// Fields are looked up first, since bindDetailsData and the populate methods use them.
		this.mEmailImage = (ImageView) root.findViewById(R.id.catalog_item_details_email);
		this.mLinkImage = (ImageView) root.findViewById(R.id.catalog_item_details_link);		
		this.mBuyNow = (TextView) root.findViewById(R.id.catalog_item_details_buy_now);
		this.mItemBuyBtn = (LinearLayout) root.findViewById(R.id.catalog_item_details_btn_layout);
		this.mItemImage = (ImageView) root.findViewById(R.id.catalog_item_details_image);
		this.mItemMain1Image = (ImageView) root.findViewById(R.id.catalog_item_details_main1_image);
		this.mItemMain2Image = (ImageView) root.findViewById(R.id.catalog_item_details_main2_image);
		this.mItemMain3Image = (ImageView) root.findViewById(R.id.catalog_item_details_main3_image);
		mThumbImagesLayout = (LinearLayout) root.findViewById(R.id.catalog_details_images_thumb_layout);
		
		// bindDetailsData only sets content and visibility, while the two populate methods attach
		// listeners that depend on the lists and index it fills.
		bindDetailsData();
		populateImages();
		populateLinks();
		
		LayoutApplier applier = LayoutApplier.getInstance();
		// Colors are applied last, so they cover the views already bound above.
		applier.applyColors(root);
		
		
	}
	
	private void populateLinks() {
		ILocalization localization = Injector.getInstance().inject(ILocalization.class);
		// The label is set once per view creation; rebinding to another item does not change it.
		mBuyNow.setText(localization.getTranslatedString(COLLECTIONS_BUY_NOW_KEY,  getCustomTranslation(), null));
		// Listeners are attached only here, in setupView, for the entry current at that time. Each
		// click reads mEntry again, so it uses the item selected later. Buttons of items with an
		// empty link are hidden in bindDetailsData.
			mItemBuyBtn.setOnClickListener(new View.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View v) {
	    				Utils.Navigation.openInternalBrowser(v.getContext(), mEntry.getStoreLink(), true, null, mEntry.getId());
	    			}
	    		});

			mEmailImage.setOnClickListener(new View.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View v) {
	    				// The email address is prefixed with the mailto scheme and opened through
	    				// the same internal browser call as the other links.
	    				String URL = "mailto:"+mEntry.getEmail();
	    				Utils.Navigation.openInternalBrowser(v.getContext(), URL, true, null, mEntry.getId());
	    			}
	    		});
			mLinkImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Utils.Navigation.openInternalBrowser(v.getContext(), mEntry.getWebLink(), true, null, mEntry.getId());
				}
			});
	}
	
	private void populateImages() {
		// set the on click listeners
				mItemMain1Image.setOnClickListener( new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The first thumbnail is only visible when main1 is non-blank, so it is
						// always position 0 in the gallery lists.
						mCurrentImageIndex = 0;
						ImageLoader.getInstance().loadImage(mItemImage, mEntry.getMain1Image(), Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
					}
				});
				
				mItemMain2Image.setOnClickListener( new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// If main1 is blank it was never added, so main2 moves to position 0.
						// Example: main1 blank and main2 set gives lists [main2, ...] and index 0.
						mCurrentImageIndex = Utils.Strings.isBlankString(mEntry.getMain1Image()) ? 0 : 1;
						ImageLoader.getInstance().loadImage(mItemImage, mEntry.getMain2Image(), Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
					}
				});
				
				mItemMain3Image.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Main3 is the last image added when it is non-blank. Example: main1
						// blank, main2 and main3 set gives lists [main2, main3] and index 1.
						mCurrentImageIndex = mImageArray.size() - 1;
						ImageLoader.getInstance().loadImage(mItemImage, mEntry.getMain3Image(), Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
					}
				});

				mItemImage.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Opens the gallery with the current entry's images, titles and
						// descriptions, starting at mCurrentImageIndex.
						Utils.Navigation.showGallery(
								getActivity(),
								mCurrentImageIndex,
								mImageArray.toArray(new String [mImageArray.size()]),
								null,
								mTitleArray.toArray(new String [mTitleArray.size()]),
								mDescArray.toArray(new String [mDescArray.size()]),
								null, null, null,
								mEntry.getId());
					}
				});
	}
	
	@Override
    public void onPause() {
		super.onPause();

		// Paired with onResume: the flag is true only while this fragment is resumed.
		getController().setFeedItemsOnly(mController.getActiveFeed(), false);		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		getController().setFeedItemsOnly(mController.getActiveFeed(), true);
	}
	
	@Override
	public void onItemClicked(int page, AdapterView<?> parent, View view,
			int position, long id) {
		// Negative positions are clamped to the first row before being stored or used as the feed
		// index.
		if (position < 0) {
			position = 0;
		}
			
		// Selection is remembered per page only when the base class has allocated the array.
		if (mSelectedItemPosition != null) {
			mSelectedItemPosition[page] = position;
		}
				
		// The feed's current index is set first, so that getCurrentFeedItem returns the clicked
		// row before rebinding.
		mController.getActiveFeed().setCurrentItemIndex(position);
		mEntry = mController.getActiveFeed().getCurrentFeedItem();
		bindDetailsData();		
	}
	
	@Override
	public void setConfiguration(Configuration config) {
		super.setConfiguration(config);

		// Other configuration changes only reach the base class; a new orientation also rebuilds
		// the view.
		if (config.orientation != mOrientation) {
			mOrientation = config.orientation;
			// Reload self
			FragmentTransaction mCurrentTransaction = getFragmentManager().beginTransaction();
			// Detach followed by attach recreates the view, which runs onCreateView and setupView
			// again and rebinds mEntry.
			mCurrentTransaction.detach(this);
			mCurrentTransaction.attach(this);
			mCurrentTransaction.commitAllowingStateLoss();
		}
	}
	
	/**
	 * There is a single row type, 0, which maps to the regular row layout paired with its _rtl
	 * counterpart.
	 */
	public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
		SparseArray<Pair<Integer, Integer>> map =
				new SparseArray<Pair<Integer,Integer>>();

		map.put(0, new Pair<Integer, Integer>(R.layout.catalog_multi_details_list_item,
				R.layout.catalog_multi_details_list_item_rtl));

		return map;
	}
	
	public void processNewRowType(View view, int type) {
		CatalogItemViewHolder holder = new CatalogItemViewHolder();

		holder.catalogItemName = (TextView) view.findViewById(R.id.catalog_item_name);
		holder.catalogItemImage = (ImageView) view.findViewById(R.id.catalog_item_image);
		holder.catalogItemPrice = (TextView) view.findViewById(R.id.catalog_item_price);
		holder.catalogItemImageLayout = (LinearLayout) view.findViewById(R.id.catalog_item_image_layout);

		// The holder is stored under VIEW_HOLDER_TAG, and bindRow reads it back from the same tag,
		// so bindRow needs processNewRowType to have run on that view first.
		view.setTag(VIEW_HOLDER_TAG, holder);
	}
	
	public void bindRow(View view, int type, ICatalogsPageData.ICatalogsFeedItemData data, int position, ViewGroup parent) {
		CatalogItemViewHolder holder = (CatalogItemViewHolder) view.getTag(VIEW_HOLDER_TAG);

		// catalog item name
		setValueIfNotEmpty(
				holder.catalogItemName,
				data.getName());

		// catalog item price
		if (!data.isItem() || Utils.Strings.isBlankString(data.getPrice())) {
			// Rows that are not items, or have a blank price, show no price at all.
			holder.catalogItemPrice.setVisibility(View.GONE);
		} else {
			holder.catalogItemPrice.setVisibility(View.VISIBLE);

			// The list price is the currency sign followed by the value formatted as a float; the
			// details pane instead splits whole units from cents.
			String value = data.getCurrencySign()
					+ Injector.getInstance().inject(ILocalization.class).formatNumber((float) data.getPriceValue());
			setValueIfNotEmpty(
					holder.catalogItemPrice,
					value);
		}

		String mainImage = data.getMainImage();
		if (!Utils.Strings.isBlankString(mainImage)) {
			ImageLoader.getInstance().loadImage(
					holder.catalogItemImage,
					data.getMainImage(),
					Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
		} else {
			// A blank image falls back to the bundled empty image rather than leaving whatever the
			// view showed before.
			holder.catalogItemImage.setImageResource(R.drawable.empty_image);
		}
				
	}
	
	private void bindDetailsData() {
		// Nothing is bound before the view exists or when the feed has no current item;
		// onItemClicked relies on this guard.
		if (mEntry == null || root == null) {
			return;
		}

		// Resetting here keeps the gallery from mixing images of the previous item with the new
		// one.
		mCurrentImageIndex = 0;
		mImageArray.clear();
		mTitleArray.clear();
		mDescArray.clear();
		
		final TextView name = (TextView) root
				.findViewById(R.id.catalog_item_details_name);
		final TextView priceValue = (TextView) root
				.findViewById(R.id.catalog_item_details_price_value);
		final TextView priceCents = (TextView) root
				.findViewById(R.id.catalog_item_details_price_cents);
		final LinearLayout priceLayout = (LinearLayout) root
				.findViewById(R.id.catalog_item_details_price_layout);
		final TextView priceCurrency = (TextView) root
				.findViewById(R.id.catalog_item_details_price_currency);
		final WebView description = (WebView) root
				.findViewById(R.id.catalog_item_details_description_webview);
		
		// These locals hold the same views as the fields found in setupView and are used only for
		// visibility below.
		final ImageView mEmailImage = (ImageView) root.findViewById(R.id.catalog_item_details_email);
		final ImageView mLinkImage = (ImageView) root.findViewById(R.id.catalog_item_details_link);
		final LinearLayout mItemBuyBtn = (LinearLayout) root.findViewById(R.id.catalog_item_details_btn_layout);
		final WebView details = (WebView) root.findViewById(R.id.catalog_item_details_details_webview);
		final LinearLayout mPriceLayout = (LinearLayout) root.findViewById(R.id.catalog_item_details_price_buy_now_layout);
		
		// The thumbnail strip is shown only when a second image exists; with one image only the
		// main view is shown.
		if (Utils.Strings.isBlankString(mEntry.getMain2Image())) {
			mThumbImagesLayout.setVisibility(View.GONE);
		} else {
			mThumbImagesLayout.setVisibility(View.VISIBLE);
		}
		
		// The gallery arrays gain one entry per non-blank image, so indexes shift when an earlier
		// image is blank. The thumbnail listeners account for this when setting
		// mCurrentImageIndex.
		if (!Utils.Strings.isBlankString(mEntry.getMain1Image())) {
			mItemMain1Image.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().loadImage(mItemImage,mEntry.getMain1Image());
			ImageLoader.getInstance().loadImage(mItemMain1Image,mEntry.getMain1Image());
			mImageArray.add(mEntry.getMain1Image());
			mTitleArray.add(mEntry.getName());
			mDescArray.add("");
		} else {
			mItemMain1Image.setVisibility(View.INVISIBLE);
			mItemImage.setImageResource(R.drawable.empty_image);
		}
		if (!Utils.Strings.isBlankString(mEntry.getMain2Image())) {
			mItemMain2Image.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().loadImage(mItemMain2Image,mEntry.getMain2Image());
			mImageArray.add(mEntry.getMain2Image());
			mTitleArray.add(mEntry.getName());
			mDescArray.add("");
		} else {
			mItemMain2Image.setVisibility(View.INVISIBLE);
		}
		if (!Utils.Strings.isBlankString(mEntry.getMain3Image())) {
			mItemMain3Image.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().loadImage(mItemMain3Image,mEntry.getMain3Image());
			mImageArray.add(mEntry.getMain3Image());
			mTitleArray.add(mEntry.getName());
			mDescArray.add("");
		} else {
			mItemMain3Image.setVisibility(View.INVISIBLE);
		}
		
		name.setText(mEntry.getName());
		Utils.UI.loadHtmlInWebView(
				getActivity(),
				description,
				mEntry.getDescription(),
				isMultiPaneDisplay(),
				null,
				null,
				null,
				null,
				null,
				mEntry.getId());
		
		// Unlike the description, which is always loaded, the details web view is hidden when its
		// HTML is blank.
		if (!Utils.Strings.isBlankString(mEntry.getDetails())) {
			details.setVisibility(View.VISIBLE);
			Utils.UI.loadHtmlInWebView(
					getActivity(),
					details,
					mEntry.getDetails(),
					isMultiPaneDisplay(),
					null,
					null,
					null,
					null,
					null,
					mEntry.getId());
		} else {
			details.setVisibility(View.GONE);
		}
		
		// The price and buy-now area is hidden only when there is neither a store link nor a
		// usable price (zero or NaN).
		if (Utils.Strings.isBlankString(mEntry.getStoreLink()) && 
				(mEntry.getPriceValue() == 0 || Double.isNaN(mEntry.getPriceValue()))) {
			mPriceLayout.setVisibility(View.GONE);
		} else {
			mPriceLayout.setVisibility(View.VISIBLE);
		}

		if (mEntry.getPriceValue() != 0 && !Double.isNaN(mEntry.getPriceValue())) {
			priceLayout.setVisibility(View.VISIBLE);
			priceValue
			.setText(Injector.getInstance().inject(ILocalization.class).formatNumber((int) mEntry.getPriceValue()));
			priceCurrency.setText(mEntry.getCurrencySign());
			// Cents are the fractional part times 100, rounded. Example: 12.5 shows "12" with
			// cents "50"; 12.05 gives round(5.00…)=5 and shows "5".
			final int priceCentVal = (int)Math.round((mEntry.getPriceValue() % 1) * 100);
			// Whole prices leave the cents field empty instead of showing 0.
			if (priceCentVal != 0) {
				priceCents.setText(String.valueOf(priceCentVal));
			} else {
				priceCents.setText("");
			}
		} else {
			priceLayout.setVisibility(View.GONE);		
		}
		
		
		// Each link control is hidden when its target is blank, so its listener in populateLinks
		// is only reachable with a non-blank value.
		if (Utils.Strings.isBlankString(mEntry.getStoreLink())) {
			mItemBuyBtn.setVisibility(View.GONE);
		} else {
			mItemBuyBtn.setVisibility(View.VISIBLE);
		}
		
		if (Utils.Strings.isBlankString(mEntry.getEmail())) {
			mEmailImage.setVisibility(View.GONE);
		} else {
			mEmailImage.setVisibility(View.VISIBLE);
		}
		
		if (Utils.Strings.isBlankString(mEntry.getWebLink())) {
			mLinkImage.setVisibility(View.GONE);
		} else {
			mLinkImage.setVisibility(View.VISIBLE);
		}
	}
	
	private JSONObject getCustomTranslation(){
		return mController.getActiveFeed().getCustomTranslation();
	}
	
	@Override
	protected boolean shouldOpenFirstOnMultiPane() 
	{
		// Returns false, so the base list is not asked to open its first item in multi-pane mode;
		// the pane starts from the item taken in onCreate.
		return false;
	}
	
	/**
	 * Holds the row's child views so bindRow does not have to look them up on every bind.
	 */
	private static class CatalogItemViewHolder {
		TextView catalogItemName;
		ImageView catalogItemImage;
		TextView catalogItemPrice;
		LinearLayout catalogItemImageLayout;
	}
}
