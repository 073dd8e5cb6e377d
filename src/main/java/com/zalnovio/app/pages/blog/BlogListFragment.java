/*
 * Lists the posts of a blog feed inside the generic list fragment. There is one row type, 0, which
 * maps to a pair of layouts. processNewRowType builds a view holder once for each new row view and
 * stores it under VIEW_HOLDER_TAG, and bindRow reads that holder back to fill in the title, the
 * relative date, the description and the image. When there are no posts, the
 * "HtmlTextBlogNoPostsStr" empty view is shown.
 */
package com.zalnovio.app.pages.blog;

import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.blog.data.IBlogPageData;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

/**
 * The posts of the active blog feed: image, title, age and description per row.
 */
public class BlogListFragment extends BaseListFragment<IBlogPageData.IBlogFeedData, IBlogPageData.IBlogFeedItemData> {

	public BlogListFragment(IBlogController controller) {
		super(controller);
	}

	/**
	 * Keeps the row's child views so bindRow does not have to look them up again each time it
	 * fills the row.
	 */
	private static class BlogViewHolder {
		ImageView mImage;
		TextView mTitle;
		TextView mDate;
		TextView mDescription;
	}

	@Override
	public View getNoItemsView(LayoutInflater inflater, ViewGroup parent) {
		return createEmptyView(inflater, parent, "HtmlTextBlogNoPostsStr", 0);
	}

	@Override
	public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
		SparseArray<Pair<Integer, Integer>> result = new SparseArray<Pair<Integer, Integer>>();
		// Row type 0 is the only key, so every row goes through the same holder and bind path.
		result.put(0, new Pair<Integer, Integer>(R.layout.blog_page_list_item, R.layout.blog_page_list_item_rtl));
		return result;
	}

	@Override
	public void processNewRowType(View rowView, int type) {
		BlogViewHolder holder = new BlogViewHolder();
		holder.mImage = (ImageView) rowView.findViewById(R.id.item_image);
		holder.mTitle = (TextView) rowView.findViewById(R.id.item_title);
		holder.mDate = (TextView) rowView.findViewById(R.id.item_date);
		holder.mDescription = (TextView) rowView.findViewById(R.id.item_description);
		// bindRow casts whatever is stored under this tag, so a row has to pass through this
		// method before it is bound.
		rowView.setTag(VIEW_HOLDER_TAG, holder);
	}

	@Override
	public void bindRow(View rowView, int type, IBlogPageData.IBlogFeedItemData item, int position, ViewGroup parent) {
		BlogViewHolder holder = (BlogViewHolder) rowView.getTag(VIEW_HOLDER_TAG);
		setValueIfNotEmpty(holder.mTitle, item.getTitle());
		// A zero or negative time is passed on as null instead of being turned into a relative
		// age.
		setValueIfNotEmpty(holder.mDate, item.getDateTime() > 0
				? Utils.DateTime.toTimeAgo(item.getDateTime(), getFeedOverrideTranslation()) : null);
		setValueIfNotEmpty(holder.mDescription, item.getDescription());
		// A blank URL hides the image view so the row collapses around it.
		if (Utils.Strings.isBlankString(item.getImageUrl())) {
			holder.mImage.setVisibility(View.GONE);
		} else {
			// Visibility is set on both branches so the row does not keep the state left by an
			// earlier bind.
			holder.mImage.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().loadImage(holder.mImage, item.getImageUrl(), Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
		}
	}
}
