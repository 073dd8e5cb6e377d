package com.zalnovio.app.fragments.nav;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.util.List;

/**
 * One item per page for the list and grid home navigations: the page's label in the view with
 * the given text id and its icon in R.id.list_item_icon of the item layout.
 */
public class NavigationAdapter extends ArrayAdapter<IPageData> {

    private static class ViewHolder {
        private TextView labelTextView;
        private ImageView iconImageView;
    }

    private final LayoutInflater mInflater;
    private final int mResource;
    private final int mTextViewResourceId;
    /**
     * Where the items are shown: Utils.GRID_PLACEMENT or Utils.LIST_PLACEMENT.
     */
    private final int mPlacement;

    /**
     * textViewResourceId must name a TextView in the resource layout, and that layout must also
     * hold an ImageView R.id.list_item_icon. Without them the holder's views are null and binding
     * fails.
     */
    public NavigationAdapter(Context context, int resource, int textViewResourceId,
            List<IPageData> pages, int placement) {
        super(context, resource, textViewResourceId, pages);
        mInflater = LayoutInflater.from(context);
        mResource = resource;
        mTextViewResourceId = textViewResourceId;
        mPlacement = placement;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        // The holder's views are looked up only when a view is inflated. A recycled view reuses
        // them.
        if (view == null) {
            view = mInflater.inflate(mResource, parent, false);
            holder = new ViewHolder();
            holder.labelTextView = (TextView) view.findViewById(mTextViewResourceId);
            holder.iconImageView = (ImageView) view.findViewById(R.id.list_item_icon);
            // Kept under its own key so a colour tag on the item root stays untouched.
            view.setTag(R.id.view_holder, holder);
        } else {
            holder = (ViewHolder) view.getTag(R.id.view_holder);
        }

        IPageData page = getItem(position);
        String label = page.getLabel();
        // The label and icon are set on every bind, so a recycled view never keeps the previous
        // page's content.
        holder.labelTextView.setText(label);
        if (mPlacement == Utils.GRID_PLACEMENT) {
            // A grid cell without a label leaves the whole cell to the icon. List rows keep their
            // text view so every row has the same height.
            holder.labelTextView.setVisibility(Utils.Strings.isBlankString(label) ? View.GONE : View.VISIBLE);
        }
        // Loaded on every bind, so a recycled view shows this page's icon, not the one it held
        // before.
        ImageLoader.getInstance().loadImage(holder.iconImageView, Utils.UI.getIconUrl(page.getIcon()));
        return view;
    }
}
