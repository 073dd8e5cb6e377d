package com.zalnovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;

import java.util.List;

/**
 * A scrolling row of titled tabs, one per feed; the picked tab shows selected and is reported to
 * the listener.
 */
public class TabsView extends HorizontalScrollView {

	public interface OnTabChangedListener {
		public void onTabChanged(int index);
	}

	private final LinearLayout mTabsContainer;
	private OnTabChangedListener mListener;
	private int mSelectedIndex = -1;

	public TabsView(Context context) {
		this(context, null);
	}

	public TabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		mTabsContainer = new LinearLayout(context);
		mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		// The container is WRAP_CONTENT wide so it can grow past the view's width and scroll.
		addView(mTabsContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setOnTabChangedListener(OnTabChangedListener listener) {
		mListener = listener;
	}

	/**
	 * Replaces the tabs; right to left puts the first tab at the right end.
	 */
	public void setTabs(List<String> titles, boolean isRtl) {
		mTabsContainer.removeAllViews();
		mTabsContainer.setLayoutDirection(isRtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
		// Reset so that selecting any tab of the new set is not skipped as unchanged; no tab shows
		// selected until selectTab.
		mSelectedIndex = -1;
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < titles.size(); i++) {
			// Inflated with the container as parent for its layout params but added only after its
			// colors are applied.
			TextView tab = (TextView) inflater.inflate(R.layout.feed_tab_item, mTabsContainer, false);
			tab.setText(titles.get(i));
			final int index = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTab(index, true);
				}
			});
			LayoutApplier.getInstance().applyColors(tab);
			mTabsContainer.addView(tab);
		}
	}

	public int getSelectedTab() {
		return mSelectedIndex;
	}

	/**
	 * @param notify whether the listener hears of the change; picking the shown tab again is no
	 *               change
	 */
	public void selectTab(int index, boolean notify) {
		// Out of range indexes and the current tab are ignored and never reach the listener.
		if (index < 0 || index >= mTabsContainer.getChildCount() || index == mSelectedIndex) {
			return;
		}
		mSelectedIndex = index;
		for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
			mTabsContainer.getChildAt(i).setSelected(i == index);
		}
		final View tab = mTabsContainer.getChildAt(index);
		// Posted so the widths and position are read after layout. It centers the tab: view 400
		// wide, tab at 600 and 100 wide gives 600 - 150 = 450, kept within the scroll range by
		// smoothScrollTo.
		post(new Runnable() {
			@Override
			public void run() {
				smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
			}
		});
		if (notify && mListener != null) {
			mListener.onTabChanged(index);
		}
	}
}
