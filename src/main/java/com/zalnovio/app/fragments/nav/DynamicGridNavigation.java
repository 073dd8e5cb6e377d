/*
 * Lays out a home-page navigation grid from JSON presets for portrait and landscape, and can
 * reserve space for one injected module view beside it. Each time the container's size or
 * orientation changes, or the fragment resumes, applyPreset picks the preset for the orientation
 * and subtracts any module height. It then scales the preset to the new device size and pushes
 * columns, rows, spacing, padding and per-cell sizes into the TwoWayGridView and its
 * DynamicAdapter. Preset turns reference-sized JSON values into pixels through one ratio, and its
 * inner Element, Icon and Text classes read that ratio. After every application with a positive
 * size, the grid is asked to scroll back to its first item.
 */
package com.zalnovio.app.fragments.nav;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.fragments.nav.modules.IModule;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.views.OnDrawListener;
import com.zalnovio.app.views.OnSizeChangedListener;
import com.zalnovio.app.views.SizeChangedListenerLinearLayout;
import com.zalnovio.app.views.TwoWayGridView.TwoWayAdapterView;
import com.zalnovio.app.views.TwoWayGridView.TwoWayGridView;

import java.util.List;

import org.json.JSONObject;

/**
 * Pages come from the inherited mPages list, and a tap on a cell reports its position to the
 * navigation listener.
 */
public class DynamicGridNavigation extends HomePageNavigationFragment {

    private static final String TAG = "DynamicGridNavigation";
    private TwoWayGridView mGrid;
    private DynamicAdapter mAdapter;
    private View mContainer;
    private ViewGroup mModuleContainer;

    /**
     * Read from the injected app data each time the view is created; it mirrors the grid, the
     * cells and left/right values.
     */
    private boolean mIsRtl = false;

    /**
     * Together with isSet, this gates the flagged branch of animateTransition: both must be true,
     * and that branch clears both.
     */
    private boolean mAnimateAfterApplying = false;
    private boolean isSet = false;
    /**
     * The -1 values mean nothing has been applied yet, so the first real size or orientation never
     * matches them and is never skipped.
     */
    private int mPreviousWidth = -1;
    private int mPreviousHeight = -1;
    private int mPreviousOrientation = -1;
    private Preset mPresetPortrait = null;
    private Preset mPresetLandscape = null;
    private String  mModuleId = null;

    /**
     * Either preset may be missing. Landscape falls back to the portrait preset, but if portrait
     * is missing, a portrait layout gets no preset values at all.
     */
    public DynamicGridNavigation(NavigationListener listener, JSONObject data) {
        super(listener);
        if (data != null) {
            JSONObject presetPortrait = data.optJSONObject("portrait");
            if (null != presetPortrait) {
                mPresetPortrait = new Preset(presetPortrait);
            }

            JSONObject presetLandscape = data.optJSONObject("landscape");
            if (null != presetLandscape) {
                mPresetLandscape = new Preset(presetLandscape);
            }

            // With no moduleId the module area stays at zero height in portrait, and landscape
            // never gets one.
            mModuleId = ParseUtils.getStringValueNotNull(data, "moduleId", null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mIsRtl = Injector.getInstance().inject(IAppData.class).isRtl();

        mContainer = inflater.inflate(R.layout.navigation_dynamic_grid, container, false);
        // Drawing must stay enabled so the container's OnDrawListener below is called.
        mContainer.setWillNotDraw(false);
        mModuleContainer = (ViewGroup) mContainer.findViewById(R.id.container);

        mGrid = (TwoWayGridView) mContainer.findViewById(R.id.grid_view);
        mGrid.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
                mNavigationListener.onPageClicked(position);
            }
        });

        mAdapter = new DynamicAdapter(getActivity(), R.layout.navigation_dynamic_grid_item,
                R.id.title, mPages, mIsRtl);
        mGrid.setAdapter(mAdapter);
        mGrid.setClipToPadding(true);

        // The listeners are attached only when the inflated root is the size-aware LinearLayout,
        // and onDestroyView detaches them under the same check.
        if (mContainer instanceof SizeChangedListenerLinearLayout) {
            ((SizeChangedListenerLinearLayout) mContainer)
                    .setOnSizeChangedListener(new OnSizeChangedListener() {

                        @Override
                        public void onSizeChanged(int newW, int newH) {
                            // Size changes that arrive while the fragment is not visible are
                            // ignored, and onResume applies the size later.
                            if (isVisible()) {
                                Utils.Log.i(TAG, "OnSizeChangeListener");
                                applyPreset(getResources().getConfiguration(), newW, newH);
                            }
                        }
                    });
            ((SizeChangedListenerLinearLayout) mContainer).setOnDrawListener(new OnDrawListener() {

                @Override
                public void onDraw(Canvas c) {
                    // Each draw of the container requests another layout pass.
                    mContainer.requestLayout();
                }
            });
        }

        // The grid is rotated 180 degrees about Y to mirror its column order, and each cell gets
        // the same rotation in the adapter, so cell contents are turned back to read normally.
        if (mIsRtl && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
            mGrid.setRotationY(180);
        }

        // Colours are applied once to the whole tree here, and the adapter reapplies them per cell
        // when a cell's tag strings change.
        LayoutApplier.getInstance().applyColors(mContainer);

        return mContainer;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mContainer instanceof SizeChangedListenerLinearLayout) {
            ((SizeChangedListenerLinearLayout) mContainer).setOnSizeChangedListener(null);
            ((SizeChangedListenerLinearLayout) mContainer).setOnDrawListener(null);
        }
        mGrid = null;
        mModuleContainer = null;
        mContainer = null;
        // Resetting the remembered orientation and size means the next created view's first
        // applyPreset cannot be skipped as a duplicate of the old view's size.
        mPreviousOrientation = -1;
        mPreviousWidth = -1;
        mPreviousHeight = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isVisible() && null != mContainer) {
            Utils.Log.i(TAG, "onResume");
            // On a first resume the measured size can still be 0 x 0. That size is recorded but
            // not animated, and the later size callback differs from it, so the preset is applied
            // again.
            applyPreset(getResources().getConfiguration(), mContainer.getMeasuredWidth(),
                    mContainer.getMeasuredHeight());
        }
    }

    @Override
    public void performAnimation() {
        Utils.Log.v(TAG, "configuring animation");
        // Setting the flag alone is not enough: the flagged branch of animateTransition also needs
        // isSet, which only applyPreset sets after a positive size.
        mAnimateAfterApplying = true;
        animateTransition();
    }

    @Override
    protected boolean shouldHaveInfoButton() {
        return super.shouldHaveInfoButton();
    }

    /**
     * Must run after onCreateView, because it writes to mAdapter, mGrid and mModuleContainer
     * without null checks.
     */
    private void applyPreset(Configuration config, int width, int height) {
        // Repeated callbacks with the same orientation and size return here, so layout params,
        // module views and the scroll are not redone.
        if ((mPreviousOrientation == config.orientation) && (mPreviousWidth == width)
                && (mPreviousHeight == height)) {
            return;
        }

        mPreviousOrientation = config.orientation;
        mPreviousWidth = width;
        mPreviousHeight = height;

        Preset resPreset = mPresetPortrait;
        boolean isLandscape = (config.orientation == Configuration.ORIENTATION_LANDSCAPE);
        // A missing landscape preset leaves resPreset on the portrait one, and isLandscape still
        // picks the landscape scroll setter below.
        if (isLandscape && (null != mPresetLandscape)) {
            resPreset = mPresetLandscape;
        }
        Utils.Log.i(TAG, "Applying preset configuration: (" + width + ", " + height
                + ") orientation: "
                + (isLandscape ? "Landscape" : "Portrait"));

        if (resPreset != null) {
            int heightModule = 0;
            boolean isVerticalScroll = (Preset.SCROLL_TYPE_VERTICAL == resPreset.getScrollDirection());
            // A module area is only computed in portrait when a module id was given; otherwise
            // heightModule stays 0 and the grid gets the full height.
            if (!isLandscape && !Utils.Strings.isBlankString(mModuleId)) {
                float ratioW = (float) width / (float) resPreset.getOriginalReferenceWidth();
                if (isVerticalScroll) {
                    // The module height scales with width. For example, width 640 with reference
                    // width 320 gives ratioW 2, so a moduleHeight of 100 becomes 200 px.
                    heightModule = (int) (ratioW * resPreset.getModuleHeight());
                } else {
                    // For horizontal scroll the module takes whatever height is left below the
                    // grid's scaled reference height, but only if that is at least the minimum.
                    // moduleMinHeight falls back to moduleHeight and is given in dp.
                    int minH = resPreset.getModuleMinHeight();
                    minH = (minH < 0)? resPreset.getModuleHeight() : minH;
                    minH = Utils.UI.convertDpToPx(minH);
                    int heightCalculated = (int) (height - (ratioW * resPreset.getOriginalReferenceHeight()));
                    // Example: height 1200, ratioW 2 and reference height 480 leave 1200 - 960 =
                    // 240. With a 150 px minimum the module gets 240; with a 300 px minimum it
                    // gets 0 and the grid keeps all the height.
                    heightModule = (heightCalculated >= minH)? heightCalculated : 0;
                }
            }
            // The grid preset is scaled against the height left after the module. In horizontal
            // scroll this makes the ratio (height - module) / referenceHeight.
            height -= heightModule;
            resPreset.setDeviceDimensions(width, height);
            mAdapter.setLandscapeOrientation(isLandscape);
            // The adapter keeps references to the preset's elements, and their sizes are computed
            // on demand from the ratio set just above. Cells built later therefore use the current
            // dimensions.
            mAdapter.setSlot(resPreset.getElementItem());
            mAdapter.setIcon(resPreset.getElementIcon());
            mAdapter.setText(resPreset.getElementText());

            int direction = resPreset.getScrollDirection();
            if (isLandscape) {
                mGrid.setScrollDirectionLandscape(direction);
            } else {
                mGrid.setScrollDirectionPortrait(direction);
            }

            // Horizontal scrolling fixes the row count and lets the columns grow; vertical
            // scrolling fixes the column count and lets the rows grow.
            if (direction == Preset.SCROLL_TYPE_HORIZONTAL) {
                mGrid.setNumRows(resPreset.getRowsCount());
                mGrid.setNumColumns(TwoWayGridView.AUTO_FIT);
            } else {
                mGrid.setNumColumns(resPreset.getColumnsCount());
                mGrid.setNumRows(TwoWayGridView.AUTO_FIT);
            }
            mGrid.setVerticalSpacing(resPreset.getRowsMargin());
            mGrid.setHorizontalSpacing(resPreset.getColumnsMargin());

            int left = resPreset.getLeftMargin();
            int right = resPreset.getRightMargin();
            if (mIsRtl) {
                // Swaps the two values without a temporary: with left 10 and right 30, tmp is 40,
                // right becomes 10 and left becomes 30.
                int tmp = left + right;
                right = tmp - right;
                left  = tmp - right;
            }
            mGrid.setPadding(left, resPreset.getTopMargin(),
                    right, resPreset.getBottomMargin());

            // Vertical scroll gives the module a fixed height and lets the grid take the remaining
            // weight. Horizontal scroll does the opposite: the grid gets its scaled reference
            // height and the module fills the rest.
            if (isVerticalScroll) {
                LinearLayout.LayoutParams paramsModule = (LinearLayout.LayoutParams) mModuleContainer.getLayoutParams();
                paramsModule.height = heightModule;
                paramsModule.weight = 0f;

                LinearLayout.LayoutParams paramsGrid = (LinearLayout.LayoutParams) mGrid.getLayoutParams();
                paramsGrid.weight = 1f;
                paramsGrid.height = LinearLayout.LayoutParams.MATCH_PARENT;
            } else {
                LinearLayout.LayoutParams paramsGrid = (LinearLayout.LayoutParams) mGrid.getLayoutParams();
                // Here the ratio came from the remaining height, so this is about that height. For
                // example, 960 left with reference 480 gives ratio 2 and a grid 960 px tall.
                paramsGrid.height = resPreset.getReferenceHeight();
                paramsGrid.weight = 0f;

                LinearLayout.LayoutParams paramsModule = (LinearLayout.LayoutParams) mModuleContainer.getLayoutParams();
                paramsModule.weight = 1f;
                paramsModule.height = LinearLayout.LayoutParams.MATCH_PARENT;
            }
            // The module view is rebuilt and replaces any previous child on every non-duplicate
            // application that reserves module space.
            if (heightModule > 0) {
                IModule module = Injector.getInstance().inject(IAppData.class).getModuleByID(mModuleId);
                if (null != module) {
                    View v = module.getView(getActivity(), mModuleContainer, mIsRtl);
                    mModuleContainer.removeAllViews();
                    mModuleContainer.addView(v);
                }
            }
        }

        if (null != mContainer) {
            mContainer.requestLayout();
        }
        // Only a real, positive size arms both animation flags. A 0 x 0 application from onResume
        // or early layout lays out but does not scroll.
        if ((width > 0) && (height > 0)) {
            Utils.Log.v(TAG, "running animation");
            isSet = true;
            mAnimateAfterApplying = true;
            animateTransition();
        }
    }

    private void animateTransition() {
        Utils.Log.v(TAG, "animate Transition:" + " isSet - " + isSet + " animateAfterApplying - "
                + mAnimateAfterApplying);
        // Both flags must be set. The branch clears them at once, so a later call without a new
        // applyPreset or performAnimation skips it.
        if (mAnimateAfterApplying && isSet) {
            isSet = false;
            mAnimateAfterApplying = false;

            new Handler(mGrid.getHandler().getLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (mGrid != null) {
                        switch (msg.what) {
                            case 0:
                                mGrid.setSelection(mGrid.getAdapter().getCount() - 1);
                                break;
                            case 1:
                                mGrid.smoothScrollToPositionWithScrollPerItem(0, 200);
                                break;
                        }
                    }
                    return false;
                }
            });
        }
        // The smooth scroll to position 0 is posted for every call, whatever the state of the
        // flags. It runs after the current message and is skipped when onDestroyView has since
        // set mGrid to null.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (mGrid != null) {
                    mGrid.smoothScrollToPositionWithScrollPerItem(0, 0);
                }
            }
        }, 0);

    }

    /**
     * Builds grid cells from page data, sizes them from the current preset elements and re-tags
     * them with colour keys. The per-cell view holder is stored under its own key, so the plain
     * tag stays free for those strings.
     */
    private static class DynamicAdapter extends ArrayAdapter<IPageData> {

        private static class ViewHolder {
            private View rootView;
            private ImageView imageView;
            private TextView textView;
        }

        /**
         * These space-separated keys become the views' plain tags, with a round_edges suffix added
         * by buildRoundEdges.
         */
        private static final String TAG_SLOT = "clr_dynamicGrid_slot_bg clr_dynamicGrid_slot_brdr";
        private static final String TAG_ICON = "clr_dynamicGrid_slot_icon_bg clr_dynamicGrid_slot_icon_brdr";
        private static final String TAG_TEXT = "clr_dynamicGrid_slot_text_bg clr_dynamicGrid_slot_text_brdr clr_dynamicGrid_slot_text_hdlTxt";

        private boolean mIsLandscapeOrientation;

        private Preset.Element mViewSlot;
        private Preset.Icon mViewIcon;
        private Preset.Text mViewText;

        private boolean mIsRtl;

        public DynamicAdapter(Context context, int resource, int textViewResourceId,
                List<IPageData> objects, boolean isRtl) {
            super(context, resource, textViewResourceId, objects);
            mIsRtl = isRtl;
        }

        public void setLandscapeOrientation(boolean isLandscape) {
            mIsLandscapeOrientation = isLandscape;
        }

        public void setSlot(Preset.Element element) {
            mViewSlot = element;
        }

        public void setIcon(Preset.Icon icon) {
            mViewIcon = icon;
        }

        public void setText(Preset.Text text) {
            mViewText = text;
        }

        @Override
        public int getViewTypeCount() {
            // One view type per orientation, so a cell built for one orientation is never recycled
            // into the other.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Every position gets the same type, chosen by the orientation that applyPreset set
            // last.
            return (mIsLandscapeOrientation) ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;

            if (v == null) {
                // The base ArrayAdapter inflates the item layout and writes the item's toString
                // into the title view. The label logic below then overwrites that text or hides
                // the view.
                v = super.getView(position, null, parent);
                holder = new ViewHolder();
                holder.rootView = v;
                holder.imageView = (ImageView) v.findViewById(R.id.icon);
                holder.textView = (TextView) v.findViewById(R.id.title);

                v.setTag(R.id.view_holder, holder);
                // Each cell is rotated to cancel the grid's own 180-degree Y rotation in RTL,
                // keeping icon and text readable.
                if (mIsRtl && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    v.setRotationY(180);
                }
            } else {
                holder = (ViewHolder) v.getTag(R.id.view_holder);
            }

            IPageData item = getItem(position);
            // The icon is loaded from the URL built from the page's icon value on every bind,
            // including recycled cells.
            new AQuery(holder.imageView).image(Utils.UI.getIconUrl(item.getIcon()));

            if (Utils.Strings.isBlankString(item.getLabel())) {
                holder.textView.setVisibility(View.GONE);
            } else {
                holder.textView.setText(item.getLabel());
                holder.textView.setVisibility(View.VISIBLE);
            }

            // If configuring throws, the exception is only logged. For example, getWidth throws
            // when no preset has set mViewSlot yet. The cell is still returned with its inflated
            // sizes.
            try {
                configureViewSlot(holder.rootView, mViewSlot);
                configureViewIcon(holder.imageView, mViewIcon, mIsRtl, mViewSlot.getWidth());
                configureViewText(holder.textView, mViewText, mIsRtl, mViewSlot.getWidth());
            } catch (Exception e) {

                Utils.Log.e(TAG, "Crush happens here when using DynamicGrid ," +
                		"and going Back from Loyalty card template" , e);
            }

            boolean forceInvalidate = false;

            // On a new cell the old tag is null, so equalsIgnoreCase returns false and the first
            // bind always invalidates.
            String tmp = (String) holder.rootView.getTag();
            holder.rootView.setTag(buildRoundEdges(DynamicAdapter.TAG_SLOT, mViewSlot));
            if ( !((String)holder.rootView.getTag()).equalsIgnoreCase(tmp) ) {
                forceInvalidate = true;
            }

            tmp = (String) holder.imageView.getTag();
            holder.imageView.setTag(buildRoundEdges(DynamicAdapter.TAG_ICON, mViewIcon));
            // Each comparison after the first is skipped or forced once any earlier tag has
            // already changed.
            if ( !forceInvalidate && !((String)holder.imageView.getTag()).equalsIgnoreCase(tmp) ) {
                forceInvalidate = true;
            }

            tmp = (String) holder.textView.getTag();
            holder.textView.setTag(buildRoundEdges(DynamicAdapter.TAG_TEXT, mViewText));
            if ( forceInvalidate || !((String)holder.textView.getTag()).equalsIgnoreCase(tmp) ) {
                forceInvalidate = true;
            }

            // Backgrounds are cleared and colours reapplied only when a tag string changed. A
            // recycled cell with the same preset and radii keeps its existing backgrounds.
            if (forceInvalidate) {
                holder.rootView.setBackgroundDrawable(null);
                holder.imageView.setBackgroundDrawable(null);
                holder.textView.setBackgroundDrawable(null);
                LayoutApplier.getInstance().applyColors(v);
            }

            return v;
        }

        /**
         * With a radius of 6 after scaling, the result is the prefix followed by "
         * round_edges_6_6_6_6". A null element returns the prefix unchanged.
         */
        private String buildRoundEdges(String prefixTag, Preset.Element viewElement) {
            if ((null != prefixTag) && (null != viewElement)) {
                int radius = viewElement.getRadius();
                prefixTag += " round_edges_" + radius +"_" + radius +"_" + radius + "_" + radius ;
            }
            return prefixTag;
        }

        /**
         * The size is set in place on the view's existing layout params, which must not be null. A
         * null view or element leaves it untouched and returns null.
         */
        private static ViewGroup.LayoutParams configureViewSlot(View view, Preset.Element element) {
            ViewGroup.LayoutParams lp = null;
            if (null != view && null != element) {
                lp = view.getLayoutParams();
                lp.width = element.getWidth();
                lp.height = element.getHeight();
            }
            return lp;
        }

        /**
         * Icons and texts are placed by margins, so this only works inside a FrameLayout. Any
         * other parent, or a missing icon preset, hides the view.
         */
        private static ViewGroup.LayoutParams configureViewIcon(View view, Preset.Icon icon, boolean isRtl, int slotWidth) {
            ViewGroup.LayoutParams lp = DynamicAdapter.configureViewSlot(view, icon);

            if ((null != lp) && (lp instanceof FrameLayout.LayoutParams)) {
                FrameLayout.LayoutParams lpFrame = (FrameLayout.LayoutParams) lp;
                lpFrame.topMargin = icon.getTop();
                int left = icon.getLeft();
                // In RTL the left offset is measured from the right edge. With slot width 100,
                // icon width 40 and left 10, the margin becomes 100 - 50 = 50.
                lpFrame.leftMargin = (isRtl) ? (slotWidth - (lp.width + left)) : left;
            } else {
                if (null != view) {
                    view.setVisibility(View.GONE);
                }
            }
            return lp;
        }

        private static ViewGroup.LayoutParams configureViewText(View view, Preset.Text text, boolean isRtl, int slotWidth) {
            // Text is sized and placed exactly like an icon, then font size and gravity are added.
            // If the icon step hid the view or returned null, nothing more is set.
            ViewGroup.LayoutParams lp = DynamicAdapter.configureViewIcon(view, text, isRtl, slotWidth);
            if ((null != lp) && (view instanceof TextView)) {
                TextView tv = (TextView)view;
                // The preset font size is applied as dip, so it scales with screen density rather
                // than with the preset ratio.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, text.getFontSize());
                // Center stays centered. Right maps to RIGHT, or LEFT in RTL. Left and any other
                // value map to LEFT, or RIGHT in RTL.
                int align = (text.getTextAlignment() == Preset.Text.ALIGN_CENTER)? Gravity.CENTER :
                            ((text.getTextAlignment() == Preset.Text.ALIGN_RIGHT)? ((!isRtl)?Gravity.RIGHT:Gravity.LEFT)
                            :((isRtl)?Gravity.RIGHT:Gravity.LEFT));
                tv.setGravity(align);
            }

            return lp;
        }
    }

    /**
     * Holds one orientation's grid description. Sizes are given in reference units and turned into
     * pixels by multiplying by mRatio, which only setDeviceDimensions changes.
     */
    private static class Preset {

        public static final int SCROLL_TYPE_VERTICAL = 0;
        public static final int SCROLL_TYPE_HORIZONTAL = 1;

        /**
         * Inner (non-static) classes, so each element reads the owning preset's ratio, scroll
         * type, counts and margins when its sizes are requested.
         */
        private class Element {

            protected int mWidth = 0;
            protected int mHeight = 0;
            private int mRadius = 0;

            protected Element(JSONObject data) {
                // A "size" object takes precedence over "box". Missing keys keep 0, so an element
                // with neither object has zero size and radius.
                JSONObject box = data.optJSONObject("size");
                if (null == box) {
                    box = data.optJSONObject("box");
                }
                if (null != box) {
                    mWidth  = box.optInt("w", mWidth);
                    mHeight = box.optInt("h", mHeight);
                    mRadius   = box.optInt("radius", mRadius);
                }
            }

            public int getRadius() {
                double r = (double)mRadius * Preset.this.getRatio();
                return (int) r;
            }

            public int getHeight() {
                int h = 0;
                // In horizontal scroll, cell height fills the rows evenly. For example, height
                // 960, row margin 10, 3 rows and no top or bottom margin give (960 - 20) / 3 =
                // 313. mRows must be positive here.
                if (SCROLL_TYPE_HORIZONTAL == mScrollType) {
                    h = (mDeviceHeight - (getRowsMargin() * (mRows - 1))
                            - getTopMargin() - getBottomMargin()) / mRows;
                } else {
                    double dim = (double) mHeight * Preset.this.getRatio();
                    h = (int) dim;
                }
                return h;
            }

            public int getWidth() {
                int w = 0;
                // In vertical scroll, cell width fills the columns. For example, width 640 at
                // ratio 2 with column margin 10, left and right margins 20 and 3 columns gives
                // (640 - 40 - 40) / 3 = 186. mColumns must be positive.
                if (Preset.this.mScrollType == SCROLL_TYPE_VERTICAL) {
                    w = (mDeviceWidth - (getColumnsMargin() * (mColumns - 1))
                            - getLeftMargin() - getRightMargin()) / mColumns;
                } else {
                    double dim = (double) mWidth * Preset.this.getRatio();
                    w = (int) dim;
                }
                return w;
            }
        }

        /**
         * An icon is always scaled from its own size and is never stretched to fill a column or
         * row. Its position comes from the "box" offsets even when its size came from "size".
         */
        private class Icon extends Element {

            private int mTop = 0;
            private int mLeft = 0;

            protected Icon(JSONObject data) {
                super(data);
                JSONObject box = data.optJSONObject("box");
                if (null != box) {
                    mLeft = box.optInt("left", mLeft);
                    mTop  = box.optInt("top", mTop);
                }
            }

            public int getTop() {
                double t = (double) mTop * Preset.this.getRatio();
                return (int) t;
            }

            public int getLeft() {
                double l = (double) mLeft * Preset.this.getRatio();
                return (int) l;
            }

            @Override
            public int getWidth() {
                double w = (double)mWidth * Preset.this.getRatio();
                return (int) w;
            }

            @Override
            public int getHeight() {
                double h = (double) mHeight * Preset.this.getRatio();
                return (int) h;
            }
        }

        private class Text extends Icon {
            public static final int ALIGN_LEFT = 0;
            public static final int ALIGN_CENTER = 1;
            public static final int ALIGN_RIGHT = 2;

            public static final String VALUE_TEXT_ALIGN_LEFT  = "left";
            public static final String VALUE_TEXT_ALIGN_RIGHT = "right";

            /**
             * Blank or unrecognised "align" values keep the default, center.
             */
            private int mAlign = ALIGN_CENTER;
            private int mFontSize;
            private int mLineHeight;

            protected Text(JSONObject data) {
                super(data);
                String value  = ParseUtils.getStringValueNotNull(data, "align", null);
                if (!Utils.Strings.isBlankString(value)) {
                    if (VALUE_TEXT_ALIGN_RIGHT.equalsIgnoreCase(value)) {
                        mAlign = ALIGN_RIGHT;
                    } else if (VALUE_TEXT_ALIGN_LEFT.equalsIgnoreCase(value)) {
                        mAlign = ALIGN_LEFT;
                    }
                }

                JSONObject font = data.optJSONObject("font");
                if (null != font) {
                    mFontSize = font.optInt("size", mFontSize);
                    mLineHeight = font.optInt("lineHeight", mLineHeight);
                }
            }

            public int getTextAlignment() {
                return mAlign;
            }

            public int getFontSize() {
                return mFontSize;
            }
        }

        /**
         * Used by applyPreset in portrait only, in reference units for vertical scroll and in dp
         * for the horizontal minimum.
         */
        private int mModuleHeight      = -1;
        private int mModuleMinHeight   = -1;

        private int mId               = -1;
        private int mScrollType       = SCROLL_TYPE_VERTICAL;
        private int mColumns          = -1;
        private int mRows             = -1;
        /**
         * Reference size used when the JSON gives no "reference" object. Device size divided by
         * one side of it becomes mRatio.
         */
        private int mReferenceSizeWidth  = 320;
        private int mReferenceSizeHeight = 480;

        private int mDeviceWidth      = -1;
        private int mDeviceHeight     = -1;
        /**
         * Stays 1.0 until setDeviceDimensions runs, so any size read before the first applyPreset
         * is unscaled.
         */
        private double mRatio = 1.0;

        private int mMarginRows;
        private int mMarginColumns;
        private int mMarginLeft;
        private int mMarginTop;
        private int mMarginRight;
        private int mMarginBottom;

        private Element mItem;
        private Icon mIcon;
        private Text mText;

        /**
         * Without a "preset" object only the module heights are read, and the item, icon and text
         * elements stay null.
         */
        public Preset(JSONObject data) {
            mModuleHeight = data.optInt("moduleHeight", mModuleHeight);
            mModuleMinHeight = data.optInt("moduleMinHeight", mModuleMinHeight);

            JSONObject preset = data.optJSONObject("preset");

            if (null != preset) {
                mId = preset.optInt("id", mId);
                String val = ParseUtils.getStringValueNotNull(preset, "scroll", null);

                // Any other scroll value keeps the default, vertical scrolling.
                if (null != val) {
                    if ("vertical".equalsIgnoreCase(val)) {
                        mScrollType = SCROLL_TYPE_VERTICAL;
                    } else if ("horizontal".equalsIgnoreCase(val)) {
                        mScrollType = SCROLL_TYPE_HORIZONTAL;
                    }
                }

                mColumns = preset.optInt("columns", mColumns);
                mRows = preset.optInt("rows", mRows);

                JSONObject ref = preset.optJSONObject("reference");
                if (null != ref) {
                    mReferenceSizeWidth = ref.optInt("w", mReferenceSizeWidth);
                    mReferenceSizeHeight = ref.optInt("h", mReferenceSizeHeight);
                }

                JSONObject margins = preset.optJSONObject("margins");
                if (null != margins) {
                    mMarginRows = margins.optInt("rows", mMarginRows);
                    mMarginColumns = margins.optInt("cols", mMarginColumns);
                    mMarginLeft = margins.optInt("left", mMarginLeft);
                    mMarginTop = margins.optInt("top", mMarginTop);
                    mMarginRight = margins.optInt("right", mMarginRight);
                    mMarginBottom = margins.optInt("bottom", mMarginBottom);
                }

                // The slot element reads "size" or "box" directly from the preset object, while
                // the icon and text read theirs from the nested "elements".
                mItem = new Element(preset);
                JSONObject elements = preset.optJSONObject("elements");

                if (null != elements) {
                    JSONObject tmp = elements.optJSONObject("icon");
                    if (null != tmp) {
                        mIcon = new Icon(tmp);
                    }

                    tmp = elements.optJSONObject("text");
                    if (null != tmp) {
                        mText = new Text(tmp);
                    }
                }
            }
        }

        public void setDeviceDimensions(int width, int height) {
            mDeviceWidth = width;
            mDeviceHeight = height;
            // Vertical presets scale by width and horizontal presets by height. With a reference
            // width of 320, a width of 640 gives a ratio of 2.0.
            if (SCROLL_TYPE_VERTICAL == mScrollType) {
                mRatio = (double)width / (double)mReferenceSizeWidth;
            } else if (SCROLL_TYPE_HORIZONTAL == mScrollType) {
                mRatio = (double)height / (double)mReferenceSizeHeight;
            }
        }

        public double getRatio() {
            return mRatio;
        }

        public Element getElementItem() {
            return mItem;
        }

        public Icon getElementIcon() {
            return mIcon;
        }

        public Text getElementText() {
            return mText;
        }

        public int getScrollDirection() {
            return mScrollType;
        }

        public int getColumnsCount() {
            return mColumns;
        }

        public int getRowsCount() {
            return mRows;
        }

        public int getModuleHeight() {
            return mModuleHeight;
        }

        public int getModuleMinHeight() {
            return mModuleMinHeight;
        }

        public int getColumnsMargin() {
            // Each margin getter multiplies by the ratio and truncates toward zero. A margin of 5
            // at ratio 1.5 gives 7.
            double m = mMarginColumns * getRatio();
            return (int) m;
        }

        public int getRowsMargin() {
            double m = mMarginRows * getRatio();
            return (int) m;
        }

        public int getLeftMargin() {
            double m = mMarginLeft * getRatio();
            return (int) m;
        }

        public int getTopMargin() {
            double m = mMarginTop * getRatio();
            return (int) m;
        }

        public int getRightMargin() {
            double m = mMarginRight * getRatio();
            return (int) m;
        }

        public int getBottomMargin() {
            double m = mMarginBottom * getRatio();
            return (int) m;
        }

        public int getReferenceHeight() {
            double m = mReferenceSizeHeight * getRatio();
            return (int)m;
        }

        public int getOriginalReferenceWidth() {
            return mReferenceSizeWidth;
        }

        public int getOriginalReferenceHeight() {
            return mReferenceSizeHeight;
        }
    }

}
