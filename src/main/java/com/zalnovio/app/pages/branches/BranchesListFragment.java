/*
 * Renders the branches feed as a list. The row and header layout maps pair a left-to-right layout
 * id with a right-to-left one for each view type. processNewRowType caches a new row's child views
 * in a holder stored under VIEW_HOLDER_TAG, and bindRow later reads that holder back to fill in
 * each item's name, opening state, image and address. The header shows the translated item count
 * in lowercase; when a data load completes the adapter is refreshed and the first item is opened
 * if none is selected, while resume and item clicks send usage analytics.
 */
package com.zalnovio.app.pages.branches;

import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.pages.branches.data.IBranchesPageData;
import com.zalnovio.app.pages.generic.AdapterController;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.utils.ViewExtensionsKt;
import com.zalnovio.app.utils.businesshours.OpeningTime;

import java.util.Map;

public class BranchesListFragment extends BaseListFragment<IBranchesPageData.IBranchesFeedData, IBranchesPageData.IBranchesFeedItemData>
{

	/**
	 * Key of the only header view type, registered in getHeaderViewTypesMap.
	 */
	private static final int BRANCHES_PAGE_HEADER = 0;
	
	//Row ViewTypes
	private static final int ROW_LAYOUT_TYPE_0 = 0;
	private static final int ROW_LAYOUT_TYPE_1 = 1;

	public BranchesListFragment(IBranchesController controller) {
		super(controller);
	}

	@Override
	public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
		// Each key is a row view type and each value holds the LTR layout id first and the RTL
		// layout id second; both row types are registered even though getRowType reports a single
		// type for every row.
		SparseArray<Pair<Integer, Integer>> rowViewTypes = new SparseArray<Pair<Integer,Integer>>(2);
		rowViewTypes.put(ROW_LAYOUT_TYPE_1, new Pair<Integer, Integer>(R.layout.branches_page_list_item_1_ltr, R.layout.branches_page_list_item_1_rtl));
		rowViewTypes.put(ROW_LAYOUT_TYPE_0, new Pair<Integer, Integer>(R.layout.branches_page_list_item_0_ltr, R.layout.branches_page_list_item_0_rtl));
		return rowViewTypes;
	}

	@Override
	public int getRowType(IBranchesPageData.IBranchesFeedItemData data, int position) {
		// Data and position are ignored, so all rows share one layout and the list never mixes the
		// two row types.
		return mLayoutType;
	}

	@Override
	public void processNewRowType(View view, int viewType) {
        // Runs once per newly inflated row, so bindRow can fetch the views from the tag instead of
        // calling findViewById on every bind.
        BranchesViewHolder viewHolder = new BranchesViewHolder();
        viewHolder.image = (ImageView) view.findViewById(R.id.image);
        viewHolder.title = (TextView) view.findViewById(R.id.title);
        viewHolder.address = (TextView) view.findViewById(R.id.address);
        viewHolder.openingTime = (TextView) view.findViewById(R.id.openingTime);

        view.setTag(VIEW_HOLDER_TAG, viewHolder);
		
	}

	@Override
	public void bindRow(View rowView, int viewType,	IBranchesPageData.IBranchesFeedItemData data, int position, ViewGroup parent) 
	{
		// The first row gets 20dp top and 10dp bottom padding, the last row 10dp top and 20dp
		// bottom; a one-item list matches only the first branch, so its single row gets first-row
		// padding.
		if (position==0){
			ViewExtensionsKt.setPaddingDp(rowView, 20f, 20f, 20f, 10f);
		}
		else if (position== mController.getActiveFeed().getFeedItemsCount()-1){
			ViewExtensionsKt.setPaddingDp(rowView, 20f, 10f, 20f, 20f);
		}

        BranchesViewHolder viewHolder = (BranchesViewHolder) rowView.getTag(VIEW_HOLDER_TAG);

        if (data != null) {
			viewHolder.title.setText(data.getName());
			// Rows are reused, so address and opening time are cleared and hidden first and become
			// visible again only when this item has something to show.
			viewHolder.address.setText(null);
			viewHolder.openingTime.setText(null);
			viewHolder.address.setVisibility(View.GONE);
			viewHolder.openingTime.setVisibility(View.GONE);

			OpeningTime openingTime = data.getBranchesOpeningTime();
			if (openingTime != null) {
				viewHolder.openingTime.setText(null);
				// Only the always-open case produces text; an OpeningTime that is not always open
				// leaves the opening-time view hidden.
				if (openingTime.getAlwaysOpen()) {
					viewHolder.openingTime.setText(Injector.getInstance().inject(ILocalization.class)
							.getTranslatedString("{$BranchesOpeningHoursAlwaysOpen}",
									mController.getActiveFeed().getCustomTranslation(), null));
					viewHolder.openingTime.setVisibility(View.VISIBLE);
				}
			}


			if (data.getImages() != null) {
				String url = null;
	            // Layout type 0 shows the main image and type 1 the thumbnail; any other type
	            // passes a null URL to the loader together with the placeholder id.
	            if (mLayoutType == ROW_LAYOUT_TYPE_0) {
					url = data.getImages().getMainImageUrl();
				} else if (mLayoutType == ROW_LAYOUT_TYPE_1) {
					url = data.getImages().getThumbnailUrl();
				}
				ImageLoader.getInstance().loadImage(viewHolder.image, url,
	                    Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
			} else {
				ImageLoader.getInstance().loadImage(viewHolder.image, Utils.UI.PHOTO_PLACEHOLDER_ICON_ID, false);
			}

			if (data.getMap() != null) {
				String address = data.getMap().getAddress();
				// An empty address string is treated like a missing one, so the address view stays
				// hidden.
				if (address != null && !address.isEmpty()) {
					viewHolder.address.setText(address);
					viewHolder.address.setVisibility(View.VISIBLE);
				}
			}
        }
	}

	/****** HEADER VIEW IMPLEMENTATION ************/
	@Override
	public SparseArray<Pair<Integer, Integer>> getHeaderViewTypesMap() {
		SparseArray<Pair<Integer, Integer>> headerViewTypes = new SparseArray<Pair<Integer,Integer>>(1);
		headerViewTypes.put(BRANCHES_PAGE_HEADER, new Pair<Integer, Integer>(R.layout.branches_page_header_ltr, R.layout.branches_page_header_rtl));
		return headerViewTypes;
	}

	@Override
	public boolean bindHeaderView(View headerView,	IBranchesPageData.IBranchesFeedData data, int position) {
		// The item count fills the "count" placeholder, e.g. 12 items give "12", and the whole
		// translated text is then lowercased.
		Map<String, String> params = new ArrayMap<String, String>();
		params.put("count",""+data.getFeedItemsCount());
		TextView headerText = ((TextView)headerView.findViewById(R.id.header_text));
		headerText.setText(getFeedTranslatedString("{$BranchesBranchesCount}", params).toLowerCase());
		return false;
	}
		
	@Override
	public AdapterController.AdapterDataSource.OnDataCompletionHandler<IBranchesPageData.IBranchesFeedData> getDataHandler() {
		return (adapter, data) -> {
			// The adapter is notified before openFirstIfNotSelected, so the newly loaded items are
			// already in the adapter when the first one is opened.
			adapter.notifyDataSetChanged();
			mFeedNavigation.getAdapterController().openFirstIfNotSelected();
		};
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// getView is non-null here because super.onViewCreated has run with the created view.
		getView().setBackgroundResource(android.R.color.white);
	}
	
	@Override
	public void onResume() {
    	super.onResume();
    	Utils.Usages.sendScreenAnalytics("branches.list_screen");
    	Utils.Usages.sendAnalytics("branches.list.view", "branches.list", null, false);
    }
	
    @Override
    public void onItemClicked(int header, AdapterView<?> parent, View view,
			int position, long id) {
    	super.onItemClicked(header, parent, view, position, id);
    	Utils.Usages.sendAnalytics("branches.list.branch_click", "branches.list", null, false);		

    }
    
    /**
     * Holds a row's child views, found once in processNewRowType and read back in bindRow.
     */
    private static class BranchesViewHolder{
        ImageView image;
        TextView title;
        TextView address;
        TextView openingTime;
    }
	
}
