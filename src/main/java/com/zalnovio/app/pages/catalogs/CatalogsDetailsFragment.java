/*
 * Shows one catalog entry in detail: the entry is taken from the controller's active feed in
 * onCreate, and the views are bound once they exist. updateUIByData drives the work, filling the
 * localized labels, name, price and HTML details, then populateImages and populateLinks.
 * populateImages builds a main image, optional thumbnails and the image lists for the gallery.
 * populateLinks wires the buy, email and web buttons. mCurrentImageIndex is shared between the
 * thumbnail clicks and the gallery launch.
 */
package com.zalnovio.app.pages.catalogs;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The controller must have an active feed with a current item before onCreate runs, because
 * setData reads the item from it.
 */
public class CatalogsDetailsFragment extends ConduitFragment{
	public static final String COLLECTIONS_CURRENT_PRICE_KEY = "CollectionsCurrentPrice";
	public static final String COLLECTIONS_BUY_NOW_KEY = "CollectionsBuyNow";
	private WebView mItemDetailsWebView;
	private LinearLayout mItemPriceLayout;
	private LinearLayout mItemBuyBtn;
	private ICatalogsController mController;
	private ICatalogsPageData.ICatalogsFeedItemData mEntry;
	private ImageView mEmailImage;
	private ImageView mLinkImage;
	private TextView mCurrentPrice;
	private TextView mBuyNow;
	private TextView mItemName;
	private TextView mItemPrice;
	private TextView mItemPriceCents;
	private TextView mItemCurrency;
	private LinearLayout mMain3ImageLayout; 
	private LinearLayout mItemMainImageLayout;
	private LinearLayout mItemImagesLayout;
    private ImageView mItemImage;
    private ImageView mItemMain1Image;
    private ImageView mItemMain2Image;
    private ImageView mItemMain3Image;
    private RelativeLayout mPriceAndBuyLayout;
    /**
     * Gallery start position; thumbnail clicks set it to 0, 1 or 2 and each data bind resets it to
     * 0.
     */
    private int mCurrentImageIndex;
    /**
     * These three lists stay parallel, with one image URL, title and description per visible
     * image, and are turned into arrays when the gallery opens.
     */
    ArrayList<String> mImageArray = new ArrayList<String>();
    ArrayList<String> mTitleArray = new ArrayList<String>();
    ArrayList<String> mDescArray = new ArrayList<String>();

	public CatalogsDetailsFragment(ICatalogsController controller) {
		mController = controller;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before onCreateView, so updateUIByData finds no views yet and only mEntry is set
		// here.
		setData();
	}
	
	private void setData() {
		mEntry = mController.getActiveFeed().getCurrentFeedItem();
		updateUIByData();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The right-to-left layout variant is picked from app data; both layouts must define every
		// id looked up below, or the casts get null.
		int layoutId = Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.catalog_page_details_item_rtl: R.layout.catalog_page_details_item;
		View fragment = inflater.inflate(layoutId, container, false);
		mEmailImage = (ImageView)fragment.findViewById(R.id.catalog_item_details_email);
		mLinkImage = (ImageView)fragment.findViewById(R.id.catalog_item_details_link);
		mCurrentPrice = (TextView)fragment.findViewById(R.id.catalog_item_details_current_price);
		mBuyNow = (TextView)fragment.findViewById(R.id.catalog_item_details_buy_now);
		mItemName = (TextView)fragment.findViewById(R.id.catalog_item_details_name);
		mItemPrice = (TextView)fragment.findViewById(R.id.catalog_item_details_price_value);
		mItemPriceCents = (TextView) fragment.findViewById(R.id.catalog_item_details_price_cents);
		mItemPriceLayout = (LinearLayout) fragment.findViewById(R.id.catalog_item_details_price_layout);
		mItemCurrency = (TextView)fragment.findViewById(R.id.catalog_item_details_price_currency);
		mItemDetailsWebView = (WebView)fragment.findViewById(R.id.catalog_item_details_details_webview);
		mItemBuyBtn = (LinearLayout)fragment.findViewById(R.id.catalog_item_details_btn_layout);
		mItemImagesLayout = (LinearLayout)fragment.findViewById(R.id.catalog_item_details_images_layout);
		mItemMainImageLayout = (LinearLayout)fragment.findViewById(R.id.catalog_item_details_main_image_layout);
		mPriceAndBuyLayout = (RelativeLayout) fragment.findViewById(R.id.catalog_details_price_and_buy_layout);
		mItemImage = (ImageView)fragment.findViewById(R.id.catalog_item_details_image);
		mItemMain1Image = (ImageView)fragment.findViewById(R.id.catalog_item_details_main1_image);
		mItemMain2Image = (ImageView)fragment.findViewById(R.id.catalog_item_details_main2_image);
		mItemMain3Image = (ImageView)fragment.findViewById(R.id.catalog_item_details_main3_image);
		mMain3ImageLayout = (LinearLayout)fragment.findViewById(R.id.catalog_item_details_main3_image_layout);
		// Colors are applied to the freshly inflated tree before data binding, so anything the
		// bind changes afterwards keeps the bound values.
		LayoutApplier.getInstance().applyColors(fragment);
		// This second call does the real binding, because the views are now assigned.
		updateUIByData();
		return fragment;
	}

	/**
	 * The mCurrentPrice check is what makes the early call from onCreate a no-op; it also guards
	 * every other view field, since all are assigned together in onCreateView.
	 */
	private void updateUIByData() {
		if(mEntry != null){
			if(mCurrentPrice != null){
				mCurrentImageIndex = 0;
				ILocalization localization = Injector.getInstance().inject(ILocalization.class);
				// Label lookups pass the feed's custom translation object so a feed can override
				// the default strings.
				mCurrentPrice.setText(localization.getTranslatedString(COLLECTIONS_CURRENT_PRICE_KEY, getCustomTranslation(), null));
				mBuyNow.setText(localization.getTranslatedString(COLLECTIONS_BUY_NOW_KEY, getCustomTranslation(), null));
				mItemName.setText(mEntry.getName());
				// A zero or NaN price means "no price"; the layout is made INVISIBLE rather than
				// GONE, so it still takes up space.
				if (mEntry.getPriceValue() == 0 || Double.isNaN(mEntry.getPriceValue())){
					mItemPriceLayout.setVisibility(View.INVISIBLE);
					/* this is a specific case - no buy button, no price*/ 
					/* we should also hide the whole price and buy layout */
					if (Utils.Strings.isBlankString(mEntry.getStoreLink())){
						mPriceAndBuyLayout.setVisibility(View.GONE);
					}
				} else {
					// The whole part is formatted separately from the fraction; for 12.5,
					// priceToConvert is 12 and the cents view later gets "50".
					int priceToConvert = (int) mEntry.getPriceValue();
					mItemPrice.setText(localization.formatNumber(priceToConvert));
					mItemCurrency.setText(mEntry.getCurrencySign());
					// The remainder modulo 1 keeps only the fraction, e.g. 12.5 % 1 = 0.5, and 0.5
					// * 100 rounded gives 50.
					double cents = mEntry.getPriceValue()%1;
					int x = (int)Math.round(cents*100); 
					// A whole price such as 12.0 gives x = 0, so the cents field is cleared and
					// does not keep text from an earlier bind.
					if (x != 0){
						mItemPriceCents.setText(String.valueOf(x));
					} else {
						mItemPriceCents.setText(""); 
					}
				}
				Utils.UI.loadHtmlInWebView(getActivity(), mItemDetailsWebView, mEntry.getDetails(), false, null, null, null, null, null, mEntry.getId());
				// populateImages clears and refills the image lists, so each further call here
				// rebuilds the gallery entries.
				populateImages();
				populateLinks();
			}
		}
	}
	
	/**
	 * Each click handler reads mEntry when it is clicked, so a handler uses whatever entry is set
	 * at that moment.
	 */
	private void populateLinks(){
		if(Utils.Strings.isBlankString(mEntry.getStoreLink())){
			// The buy button becomes INVISIBLE but keeps its space, while the email and link icons
			// below are removed with GONE.
			mItemBuyBtn.setVisibility(View.INVISIBLE);
		} else {
			mItemBuyBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Utils.Navigation.openInternalBrowser(view.getContext(), mEntry.getStoreLink(), true, null, mEntry.getId());
				}
			});
		}
		
		if(Utils.Strings.isBlankString(mEntry.getEmail())){
			mEmailImage.setVisibility(View.GONE);
		} else {
			mEmailImage.setVisibility(View.VISIBLE);
			mEmailImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// The address gets the mailto scheme and goes through the internal browser
					// like the other links.
					String mailto = "mailto:" + mEntry.getEmail();
					Utils.Navigation.openInternalBrowser(view.getContext(), mailto, true, null, mEntry.getId());
				}
			});
		}
		
		if(Utils.Strings.isBlankString(mEntry.getWebLink())){
			mLinkImage.setVisibility(View.GONE);
		} else {
			mLinkImage.setVisibility(View.VISIBLE);
			mLinkImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Utils.Navigation.openInternalBrowser(view.getContext(), mEntry.getWebLink(), true, null, mEntry.getId());
				}
			});
		}
	}
	
	/**
	 * With no first image the whole main-image area is hidden. With a first image but no second,
	 * only the thumbnail strip is hidden. With both, the thumbnails are shown, and the third one
	 * appears only if a third image exists.
	 */
	private void populateImages(){
	    if (Utils.Strings.isBlankString(mEntry.getMain1Image())){
	        mItemMainImageLayout.setVisibility(View.GONE);
	    } else {
	        if (Utils.Strings.isBlankString(mEntry.getMain2Image())){
	            mItemImagesLayout.setVisibility(View.GONE);
	        } else {
	            mItemImagesLayout.setVisibility(View.VISIBLE);
	            ImageLoader.getInstance().loadImage(mItemMain1Image, mEntry.getMain1Image(), Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
	            mItemMain1Image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Thumbnail indexes match list positions because the strip is only shown
                        // when images 1 and 2 exist, so they sit at positions 0 and 1.
                        mCurrentImageIndex = 0;
                        ImageLoader.getInstance().loadImage(mItemImage, mEntry.getMain1Image(), Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
                    }
                });
	            ImageLoader.getInstance().loadImage(mItemMain2Image, mEntry.getMain2Image(), Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
	            mItemMain2Image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mCurrentImageIndex = 1;
                        ImageLoader.getInstance().loadImage(mItemImage, mEntry.getMain2Image(), Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
                    }
                });
    	        if (Utils.Strings.isBlankString(mEntry.getMain3Image())){
                    mMain3ImageLayout.setVisibility(View.GONE);
                } else {
                    mMain3ImageLayout.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().loadImage(mItemMain3Image, mEntry.getMain3Image(), Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
                    mItemMain3Image.setOnClickListener(new View.OnClickListener() {
    					
    					@Override
    					public void onClick(View view) {
    					    mCurrentImageIndex = 2;
    					    ImageLoader.getInstance().loadImage(mItemImage, mEntry.getMain3Image(), Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
    					}
    				});
                }
	        }
	    }
	    // The lists are cleared before refilling, so rebinding the same fragment does not add
	    // duplicate gallery entries.
	    mImageArray.clear();
	    mTitleArray.clear();
	    mDescArray.clear();
	    // Only non-blank images are added, in order 1, 2, 3; with only images 1 and 3 present,
	    // image 3 sits at position 1.
	    if (!Utils.Strings.isBlankString(mEntry.getMain1Image())){
	        ImageLoader.getInstance().loadImage(mItemMain1Image, mEntry.getMain1Image(), Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
	        mImageArray.add(mEntry.getMain1Image());
	        mTitleArray.add(mEntry.getName());
	        mDescArray.add("");
	    }
	    if (!Utils.Strings.isBlankString(mEntry.getMain2Image())){
	        ImageLoader.getInstance().loadImage(mItemMain2Image, mEntry.getMain2Image(), Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
            mImageArray.add(mEntry.getMain2Image());
            mTitleArray.add(mEntry.getName());
            mDescArray.add("");
	    }
	    if (!Utils.Strings.isBlankString(mEntry.getMain3Image())){
	        ImageLoader.getInstance().loadImage(mItemMain3Image, mEntry.getMain3Image(), Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
	        mImageArray.add(mEntry.getMain3Image());
            mTitleArray.add(mEntry.getName());
            mDescArray.add("");
	    }
	    // The large image always starts at the first image, matching the index reset to 0 in
	    // updateUIByData.
	    ImageLoader.getInstance().loadImage(mItemImage, mEntry.getMain1Image(), Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
	    mItemImage.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View view) {
                // The arrays are copied at click time, so the gallery gets the lists as they stand
                // when the image is tapped.
                String[] imagesArray = mImageArray.toArray(new String[mImageArray.size()]);
                String[] titlesArray = mTitleArray.toArray(new String[mTitleArray.size()]);
                String[] descriptionsArray = mDescArray.toArray(new String[mDescArray.size()]);
                Utils.Navigation.showGallery(getActivity(), mCurrentImageIndex, imagesArray, null, titlesArray, descriptionsArray, null, null, null, mEntry.getId());
	    	}
	    });
	}
	
	/**
	 * This is the translation object passed to every label lookup in this fragment.
	 */
	private JSONObject getCustomTranslation(){
        return mController.getActiveFeed().getCustomTranslation();
	}
}
