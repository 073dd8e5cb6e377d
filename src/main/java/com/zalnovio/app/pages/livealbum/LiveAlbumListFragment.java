/*
 * Shows a list of live-album channels, one row per channel, and passes the index of a tapped row
 * to the controller. onCreateView inflates the list, fills it with an adapter over the channels
 * from the controller's page data, and wires item clicks back to the controller. For each row the
 * adapter reuses a cached holder of child views, sets the title, then asks the channel for its
 * image URLs through a callback that may arrive later. The callback picks a tile arrangement from
 * the channel's total photo count. A position tag on every row lets a late callback see that the
 * row has since been recycled for another item.
 */
package com.zalnovio.app.pages.livealbum;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.IPageData.IPageContent;
import com.zalnovio.app.pages.data.IPageData.IPageContent.IChannel.ImageCallback;
import com.zalnovio.app.pages.livealbum.data.ILiveAlbumPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.CheckedLinearLayout;

import java.util.List;

/**
 * The controller comes only through the constructor and must be set before onCreateView runs,
 * since that method reads page data from it right away.
 */
public class LiveAlbumListFragment extends ConduitFragment {

	private ILiveAlbumController mController;
	private ILiveAlbumPageData.ILiveAlbumHeader mHeader;
	private static final String TEXT_PHOTOS_LMS_KEY = "{$HtmlTextLiveAlbumPhotos}";

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(
				R.layout.live_album_listview, container, false);
		 final ListView lv = (ListView) rootView.findViewById(R.id.live_album_listview);
		  // The page data supplies the channel list that backs the adapter, so row positions are
		  // indexes into getContentsTitle().
		  final ILiveAlbumPageData dataSourceObj = mController.getIPageData();		 
		
		// getView below inflates its own row layouts, so these ids only satisfy the ArrayAdapter
		// constructor and do not decide the row views.
		LiveAlbumArrayAdapter adapter = new LiveAlbumArrayAdapter(getActivity(),
		R.layout.live_album_listview,0,dataSourceObj.getContentsTitle()); 
		lv.setAdapter(adapter);
		
		lv.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(final AdapterView<?> parent, final View view,
					final int position, final long id) {
				// The position is the same index the adapter used for getItem, which lets the
				// controller find the chosen channel in the same list.
				mController.onAlbumSelected(getActivity(), position);
			}
			
		});

		return rootView;

	}


	private class LiveAlbumArrayAdapter extends ArrayAdapter<IPageContent.IChannel> {

		public LiveAlbumArrayAdapter(Context context, int resource, int textViewResourceId,
				List<IPageContent.IChannel> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		
		/**
		 * Builds or recycles a row, binds the title at once and fills the photo tiles later
		 * through the channel's image callback.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View item = convertView;
			LiveAlbumViewHolder holder;
			// A new row and holder are built only when the list offers no recycled view; otherwise
			// the holder saved in the row's tag is reused.
			if (item == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				IAppData appData = Injector.getInstance().inject(IAppData.class);

				// Both the RTL and LTR row layouts must contain every id looked up below, since
				// each holder field is read later without null checks.
				int layoutResId = appData.isRtl() ? R.layout.live_album_list_item_rtl :R.layout.live_album_list_item_ltr;
				item = inflater.inflate(layoutResId, null);
				holder = new LiveAlbumViewHolder();
				holder.headerText = (TextView)item.findViewById(R.id.header_text);
		        holder.headerNumText = (TextView)item.findViewById(R.id.header_num_text);
		            
				holder.leftBigImage = (ImageView)item.findViewById(R.id.leftBigImage);
				holder.rightBigImage = (ImageView)item.findViewById(R.id.rightBigImage);
				
				holder.leftUpSmallImage = (ImageView)item.findViewById(R.id.leftUpSmallImage);
				holder.leftBottomSmallImage = (ImageView)item.findViewById(R.id.leftBottomSmallImage);
				
				holder.rightUpSmallImage = (ImageView)item.findViewById(R.id.rightUpSmallImage);
				holder.rightBottomSmallImage = (ImageView)item.findViewById(R.id.rightBottomSmallImage);
				
				holder.rightFourImagesCheckedLinearLayout = (CheckedLinearLayout)item.findViewById(R.id.rightFourImagesCheckedLinearLayout);
				holder.leftTwoSmallImagesCheckedLinearLayout = (CheckedLinearLayout)item.findViewById(R.id.leftTwoSmallImagesCheckedLinearLayout);
				holder.rightTwoSmallImagesCheckedLinearLayout = (CheckedLinearLayout)item.findViewById(R.id.rightTwoSmallImagesCheckedLinearLayout);
				
				// The holder is stored under its own tag key so the same row can also carry the
				// position tag set below.
				item.setTag(R.id.view_holder, holder);
			}
			else{
				holder = (LiveAlbumViewHolder) item.getTag(R.id.view_holder);
			}

			// Set on every bind, recycled or new, so a callback started for an earlier position
			// sees a different tag and skips its update.
			item.setTag(R.id.track_position, position);

			IPageContent.IChannel obj = getItem(position);
			// A null item leaves the row showing whatever a recycled view held before.
			if (obj != null) {
				holder.headerText.setText(obj.getTitle());			
				obj.getImage(getImagesCallback(holder, obj, item, position));
				
			}

			// Colors are applied after binding so they also cover the views just filled.
			LayoutApplier.getInstance().applyColors(item);

			return item;
		}


		/**
		 * Captures the holder, channel, row and position, so the callback can check the row is
		 * still bound to this position before touching its views.
		 */
		private ImageCallback getImagesCallback(final LiveAlbumViewHolder holder, final IPageContent.IChannel obj, final View rootView, final int position) {			
			return new IPageData.IPageContent.IChannel.ImageCallback() {										
				@Override
				public void success(final String[] images) {
					Integer trackPosition = (Integer) rootView.getTag(R.id.track_position);
					// The tag unboxes to int for this comparison; after recycling, for example
					// from position 3 to position 10, a result for 3 no longer matches and is
					// dropped.
					if (trackPosition == position) {							
						 int numOfPhotos=0;			
						// Only live-album channels report a photo count; any other channel stays
						// at 0 and falls into the empty-image case below.
						if( obj instanceof ILiveAlbumPageData.ILiveAlbumChannel){													
							numOfPhotos = ((ILiveAlbumPageData.ILiveAlbumChannel)obj).getTotalPhotosNum();						
						}

						holder.headerNumText.setText(String.valueOf(numOfPhotos));
						
						//set the icons - by the num of the photos to show in gallery screen.						
						if(numOfPhotos>=5){				           								        
					        // Uses URLs 0 to 4: for a count of 7, the first URL fills the big left
					        // tile and the next four fill the small tiles, with the right big
					        // image hidden.
					        ImageLoader.getInstance().loadImage(holder.leftBigImage,images[0],Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
					        ImageLoader.getInstance().loadImage(holder.leftUpSmallImage,images[1],Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
					        ImageLoader.getInstance().loadImage(holder.rightUpSmallImage,images[2],Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
					        ImageLoader.getInstance().loadImage(holder.leftBottomSmallImage,images[3],Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
					        ImageLoader.getInstance().loadImage(holder.rightBottomSmallImage,images[4],Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
					        
					        holder.leftTwoSmallImagesCheckedLinearLayout.setVisibility(View.VISIBLE);
							holder.rightFourImagesCheckedLinearLayout.setVisibility(View.VISIBLE);
							holder.rightBigImage.setVisibility(View.GONE);
							holder.leftBigImage.setVisibility(View.VISIBLE);
							holder.rightTwoSmallImagesCheckedLinearLayout.setVisibility(View.VISIBLE);
							final CheckedLinearLayout fullViewOfTheImages = new CheckedLinearLayout(getActivity());
							 final LinearLayout.LayoutParams lp =
										new LinearLayout.LayoutParams(
								                 android.view.ViewGroup.LayoutParams.MATCH_PARENT,
								                 android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
								lp.setMargins(12, 12, 12, 12);	
						}
						else if(numOfPhotos==3 || numOfPhotos==4){
							ImageLoader.getInstance().loadImage(holder.leftBigImage,images[0],Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
					        ImageLoader.getInstance().loadImage(holder.leftUpSmallImage,images[1],Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
					        ImageLoader.getInstance().loadImage(holder.leftBottomSmallImage,images[2],Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
					          
							holder.rightFourImagesCheckedLinearLayout.setVisibility(View.VISIBLE);							
							holder.leftTwoSmallImagesCheckedLinearLayout.setVisibility(View.VISIBLE);
							holder.rightTwoSmallImagesCheckedLinearLayout.setVisibility(View.GONE);
							holder.leftBigImage.setVisibility(View.VISIBLE);
							holder.rightBigImage.setVisibility(View.GONE);
						}
						else if(numOfPhotos==2){							
							ImageLoader.getInstance().loadImage(holder.leftBigImage,images[0],Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
					        ImageLoader.getInstance().loadImage(holder.rightBigImage,images[1],Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
							holder.leftBigImage.setVisibility(View.VISIBLE);
							holder.rightBigImage.setVisibility(View.VISIBLE);
							holder.rightFourImagesCheckedLinearLayout.setVisibility(View.GONE);							
						}
						else if(numOfPhotos==1){
							holder.rightBigImage.setVisibility(View.GONE);
							ImageLoader.getInstance().loadImage(holder.leftBigImage,images[0],Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
					        holder.leftBigImage.setVisibility(View.VISIBLE);							
							holder.rightFourImagesCheckedLinearLayout.setVisibility(View.GONE);/*the view will includes 1 big image on the left only*/							
						}
						// This is a separate if, not part of the chain above, so a count of 0
						// reaches it; a negative count matches no branch and leaves the views as
						// they were.
						if(numOfPhotos==0){/*the view will includes 1 big image on the left only with empty icons */
							holder.leftBigImage.setVisibility(View.VISIBLE);
							holder.leftBigImage.setImageResource(R.drawable.empty_image);
							holder.rightBigImage.setVisibility(View.GONE);
							holder.rightFourImagesCheckedLinearLayout.setVisibility(View.GONE);
						}						
					}
				}
			};

		}
	}

	/**
	 * Caches a row's child views so findViewById runs once per inflated row and not on every bind.
	 */
	private static class LiveAlbumViewHolder {		
		ImageView leftBigImage;
		ImageView rightBigImage;
		ImageView leftUpSmallImage;
		ImageView leftBottomSmallImage;
		ImageView rightUpSmallImage;
		ImageView rightBottomSmallImage;
		CheckedLinearLayout rightFourImagesCheckedLinearLayout;
		CheckedLinearLayout leftTwoSmallImagesCheckedLinearLayout;
		CheckedLinearLayout rightTwoSmallImagesCheckedLinearLayout;
		
		TextView headerText;
		TextView headerNumText;
	}

	/**
	 * Stores the controller that supplies page data and handles album selection.
	 */
	public LiveAlbumListFragment(final ILiveAlbumController controller) {
		mController = controller;
	}

}
