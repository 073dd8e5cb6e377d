package com.zalnovio.app.fragments.nav;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.util.List;

/**
 * The pages of the sliding menu, one row each with the page's label and icon. One row at most is
 * shown selected; the row position is the page index.
 */
public class SlidingMenuAdapter extends RecyclerView.Adapter<SlidingMenuAdapter.ViewHolder> {

    /**
     * Told the page index of a clicked row.
     */
    public interface OnItemClickListener {
        void onItemClick(int page);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView labelTextView;
        private final ImageView iconImageView;

        ViewHolder(View itemView) {
            super(itemView);
            labelTextView = (TextView) itemView.findViewById(R.id.list_item_text);
            iconImageView = (ImageView) itemView.findViewById(R.id.list_item_icon);
        }
    }

    private final int mItemLayoutResId;
    /**
     * The caller's list is used as it is. Changes to it show only after a notify call.
     */
    private final List<IPageData> mPages;
    /**
     * May stay null, and clicks are then ignored.
     */
    private OnItemClickListener mOnItemClickListener;
    /**
     * The selected row, or RecyclerView.NO_POSITION (-1) when none is.
     */
    private int mSelectedPosition = RecyclerView.NO_POSITION;

    public SlidingMenuAdapter(int itemLayoutResId, List<IPageData> pages) {
        mItemLayoutResId = itemLayoutResId;
        mPages = pages;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Shows the row at position selected and the one selected before as not selected. A position
     * outside the rows, such as -1, leaves no row selected.
     */
    public void selectItem(int position) {
        final int previous = mSelectedPosition;
        // Checked against the current row count: for example, 5 with 3 rows clears the selection.
        mSelectedPosition = (position >= 0 && position < getItemCount()) ? position : RecyclerView.NO_POSITION;
        // Nothing changed, so no row needs redrawing.
        if (previous == mSelectedPosition) {
            return;
        }
        // Both the old row and the new row are redrawn, so at most one row shows as selected.
        if (previous != RecyclerView.NO_POSITION) {
            notifyItemChanged(previous);
        }
        if (mSelectedPosition != RecyclerView.NO_POSITION) {
            notifyItemChanged(mSelectedPosition);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mItemLayoutResId, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder may be bound to another row by now, so the position is read at click
                // time. A row being removed has no position and is ignored.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The row position is the index into the page list.
        IPageData page = mPages.get(position);
        holder.labelTextView.setText(page.getLabel());
        ImageLoader.getInstance().loadImage(holder.iconImageView, Utils.UI.getIconUrl(page.getIcon()));
        // Set on every bind because holders are reused. Otherwise a recycled row could keep an old
        // selected state.
        holder.itemView.setSelected(position == mSelectedPosition);
    }

    @Override
    public int getItemCount() {
        return mPages.size();
    }
}
