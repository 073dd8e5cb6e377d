/*
 * Builds and drives the app's top header bar, registering itself with the injector as the page
 * environment as soon as it is constructed. applyHeader, which must run after the view exists,
 * inflates an RTL or LTR layout into the stub, shows either a text or an image title, and creates
 * a header controller chosen by the header's display mode. Page, feed, back-button and
 * configuration events are forwarded to that controller. The ordered action list lives here and is
 * rebuilt into the actions container whenever it changes. Methods that touch mHeaderController or
 * mActionsLayout need applyHeader to have run first.
 */
package com.zalnovio.app.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.utils.ImageLoader.ImageLoaderCallbackWrapper;
import com.zalnovio.app.views.ActionsContainer;
import com.zalnovio.app.views.PopupUtils;

import java.util.LinkedList;
import java.util.List;

public class HeaderFragment extends Fragment implements IPageEnvironment {

    private static final String TAG = "HeaderFragment";
    private static final float HEADER_TEXT_SIZE = 18f;
    /**
     * Actions in display order; re-adding an action that is already present moves it to the end
     * rather than duplicating it.
     */
    private final List<Action> mActionBarActions = new LinkedList<Action>();

    private ActionsContainer mActionsLayout;
    private IHeaderController mHeaderController;
    /**
     * Set by both setEnable overloads and reported by isEnable.
     */
    private boolean mIsEnable = true;
    private OnClickListener mHomeClickListener = null;
    private BackListener mBackListener = null;
    /**
     * Cached by showCustomView so removeCustomView can tell the custom container apart from its
     * siblings.
     */
    private ViewGroup mCustomLayout = null;
    /**
     * Guards removeCustomView so that it only restores sibling visibility after a custom view was
     * actually shown.
     */
    private boolean mCustomLayoutVisible = false;
    /**
     * Read from app data in applyHeader and used by the controllers to pick gravity, padding side
     * and icon mirroring.
     */
    private boolean mIsRtl;

    /**
     * Registration happens in the constructor, before any view exists, so code that reaches this
     * object through the injector may call in before applyHeader has set up the controller and the
     * actions container.
     */
    public HeaderFragment() {
        Injector.getInstance().registerInjection(IPageEnvironment.class, this);
    }

    /**
     * Display mode 1 gives the page-title controller; every other value gives the app-header
     * controller, which extends the page-title one and keeps the app title visible.
     */
    protected IHeaderController getHeaderController(int display) {
        switch (display) {
            case 1:
                return new HeaderControllerPageTitle();
            default:
                return new HeaderControllerAppHeader();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the stub inside this layout is filled later by applyHeader.
        return inflater.inflate(R.layout.header_action, container, false);
    }

    public void applyHeader() {
        final View view = getView();

        // The RTL flag is read first because it decides which stub layout is inflated below.
        mIsRtl = Injector.getInstance().inject(IAppData.class).isRtl();

        final IAppData.IHeader applicationHeader = Injector.getInstance().inject(IAppData.class).getApplicationHeader();

        mHeaderController = getHeaderController(applicationHeader.getDisplay());
        final View root = getRoot(view);
        if(root == null) {
            return;
        }

        // A ViewStub is replaced in the hierarchy once inflated, so a second applyHeader call
        // finds no stub and returns here without rebuilding the header.
        ViewStub stub = (ViewStub) root.findViewById(R.id.stub);
        if(stub == null) {
            return;
        }
        stub.setLayoutResource(mIsRtl ? R.layout.header_action_rtl : R.layout.header_action_ltr);

        stub.inflate();
        final AQuery aq = new AQuery(getActivity(), root);

        final AQuery headerTxt = aq.find(R.id.header_text);
        final AQuery headerImg = aq.find(R.id.header_img);
        mActionsLayout = (ActionsContainer) root.findViewById(R.id.actions_container);
        mActionsLayout.setIsRtl(mIsRtl);

        // Header type 0 shows text and 1 shows an image; for any other type neither branch runs
        // and setLayout receives a null title view.
        View titleView = null;
        // Header type: 0 - text, 1 - image
        switch (applicationHeader.getType()) {
            case 0:
                headerImg.gone();
                headerTxt.visible().text(applicationHeader.getContent()).textSize(HEADER_TEXT_SIZE);
                titleView = headerTxt.getView();
                break;
            case 1:
                headerTxt.gone();
                headerImg.visible();
                titleView = headerImg.getView();
                break;
        }

        // The controller looks up back_area, title and the feed views, so it can only bind after
        // the stub has been inflated.
        mHeaderController.setLayout(root, titleView);

        // Apply colors
        LayoutApplier.getInstance().applyColors(root);
        // Runs after the controller is set, so the controller also gets its first
        // onConfigurationChanged call from here.
        configureHeaderHeight(root, getResources().getConfiguration());

        ImageView headerImageView = headerImg.getImageView();
        // The image is requested whatever the header type, so for a text header it loads into the
        // hidden image view.
        ImageLoader.getInstance().loadImage(headerImageView, applicationHeader.getImageUrl(),
                new ImageLoaderCallbackWrapper() {

                    @Override
                    public void success(String url, ImageView view, Bitmap bm, int loadedFrom) {
                        // The bitmap is scaled using the portrait action bar height even when the
                        // device is in landscape.
                        bm = Utils.Images.scaleImage(bm, -1, HeaderFragment.this.getResources()
                                .getDimensionPixelSize(R.dimen.action_bar_height_portrait), true);
                        view.setImageBitmap(bm);
                    }
                });
    }

    /**
     * Returns the child with id root when there is one, otherwise the view itself; a null view
     * gives null.
     */
    private View getRoot(View view) {
        if(view != null) {
            final View root = view.findViewById(R.id.root);
            if(root != null) {
                return root;
            }
        }
        return view;
    }

    @Override
    public void setHomeClickListener(OnClickListener listener) {
        this.mHomeClickListener = listener;
    }

    @Override
    public void onNavigationPageDisplaying() {
        // Forwarded to the controller created in applyHeader; the same holds for the other page
        // and feed calls below.
        mHeaderController.onNavigationPageDisplaying();
    }

    @Override
    public void onPageChanged(String pageTitle) {
        mHeaderController.onPageChanged(pageTitle);
    }

    @Override
    public void setFeedsNavigation(List<String> feeds, OnFeedChangeListener onChangeListener) {
        mHeaderController.setFeedsNavigation(feeds, onChangeListener);
    }

    @Override
    public void displayFeed(int position) {
        mHeaderController.setCurrentFeed(position);
    }

    @Override
    public void emptyActions() {
        // Clears the list and the views directly without going through rebuildActionsLayout.
        mActionBarActions.clear();
        if(mActionsLayout != null) {
            mActionsLayout.removeAllViews();
        }
    }

    @Override
    public void addAction(Action action) {
        if (action == null)
            return;

        // indexOf relies on Action.equals; for example, with [A, B, C], adding B again yields [A,
        // C, B] and the container is rebuilt.
        final int index = mActionBarActions.indexOf(action);
        if (index >= 0)
            mActionBarActions.remove(index);

        mActionBarActions.add(action);
        rebuildActionsLayout();
    }

    @Override
    public void addActions(List<Action> actions) {
        if (actions == null)
            return;

        // The layout is rebuilt once after the whole batch, and not at all for an empty list.
        boolean toRebuild = false;
        for (final Action action : actions) {
            final int index = mActionBarActions.indexOf(action);
            if (index >= 0)
                mActionBarActions.remove(index);

            mActionBarActions.add(action);
            toRebuild = true;
        }
        if (toRebuild)
            rebuildActionsLayout();
    }

    @Override
    public void removeAction(final int actionId) {
        // When no action has this id, nothing is removed and the layout is not rebuilt.
        performOnAction(actionId, new Visitor<Action>() {

            @Override
            public boolean perform(Action action) {
                synchronized (mActionBarActions) {
                    mActionBarActions.remove(action);
                    return true;
                }
            }

        });
    }

    /**
     * Finds the first action with a matching id, runs the visitor on it and rebuilds the layout;
     * the return value says whether an action was found, not what the visitor returned.
     */
    private boolean performOnAction(int actionId, Visitor<Action> runnable) {
        Action action = null;
        for (final Action ba : mActionBarActions) {
            if (ba.getId() == actionId) {
                action = ba;
                break;
            }
        }
        if (action != null) {
            if(runnable != null) {
                runnable.perform(action);
            }
            rebuildActionsLayout();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isEnable() {
        return mIsEnable;
    }

    @Override
    public void setEnable(float state) {
        // Only a fully opaque state counts as enabled; for example, 0.5 fades the actions to half
        // alpha and disables them, while 1.0 enables them.
        mIsEnable = (state > 0.9999d);
        // Alpha is applied only on API 11 and above; below that, only the enabled flag changes.
        if (Build.VERSION.SDK_INT >= 11)
            mActionsLayout.setAlpha(state);
        mActionsLayout.setEnabled(mIsEnable);
    }

    @Override
    public void setEnable(boolean enable) {
        mIsEnable = enable;
        Utils.Log.i(TAG, "isEnable: " + mIsEnable);
        // Unlike the float overload, this one hides or shows the actions container instead of
        // fading it.
        mActionsLayout.setVisibility(mIsEnable ? View.VISIBLE : View.GONE);
    }

    @Override
    public void addBackButton() {
        mHeaderController.addBackRecord();
    }

    @Override
    public void removeBackButton() {
        mHeaderController.resetBackStack();
    }

    @Override
    public void setBackHandler(BackListener backListener) {
        mBackListener = backListener;
    }

    @Override
    public boolean handleBackAction() {
        // Without a listener, back is reported as not handled.
        return mBackListener != null && mBackListener.handleBackPressed();
    }

    @Override
    public boolean setBadge(int actionId, final String label) {
        // Returns false when no action has this id; otherwise the badge is set and the actions are
        // rebuilt.
        return performOnAction(actionId, new Visitor<Action>() {
            @Override
            public boolean perform(Action action) {
                action.setBadge(label);
                return true;
            }
        });
    }

    @Override
    public boolean clearBadge(int actionId) {
        // A null label is how a badge is cleared.
        return setBadge(actionId, null);
    }

    @Override
    public void showCustomView(View v) {
        View root = getRoot(getView());
        if(root != null) {
            // The container is looked up on every call and kept for removeCustomView; any previous
            // custom view is dropped before the new one is added.
            mCustomLayout = (ViewGroup) root.findViewById(R.id.custom_layout);
            mCustomLayout.removeAllViews();
            mCustomLayout.addView(v);
            mCustomLayout.setVisibility(View.VISIBLE);
            mCustomLayoutVisible = true;
            // Every other direct child of the root is hidden, so the custom view takes over the
            // whole header.
            if(root instanceof ViewGroup) {
                ViewGroup viewGroup = ((ViewGroup) root);
                int count = viewGroup.getChildCount();
                for(int i = 0; i < count; i++) {
                    View view = viewGroup.getChildAt(i);
                    if(view != mCustomLayout) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
            // Colors are reapplied so the newly added view picks up the header color scheme.
            LayoutApplier.getInstance().applyColors(root);
        }
    }

    @Override
    public void removeCustomView() {
        if(mCustomLayoutVisible) {
            final View view = getView();
            View root = getRoot(view);
            if(mCustomLayout != null && root != null) {
                mCustomLayout.setVisibility(View.GONE);
                mCustomLayout.removeAllViews();
                // Every other direct child is set VISIBLE, whatever visibility it had before
                // showCustomView hid it.
                if(root instanceof ViewGroup) {
                    ViewGroup viewGroup = ((ViewGroup) root);
                    int count = viewGroup.getChildCount();
                    for(int i = 0; i < count; i++) {
                        View v = viewGroup.getChildAt(i);
                        if(v != mCustomLayout) {
                            v.setVisibility(View.VISIBLE);
                        }
                    }
                }
                mCustomLayoutVisible = false;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The action display limit depends on orientation, so the actions are rebuilt before the
        // height is recalculated.
        rebuildActionsLayout();

        final View view = getView();

        if(view != null) {
            configureHeaderHeight(view, newConfig);
            view.invalidate();
        }
    }

    /**
     * Does nothing until applyHeader has created the actions container.
     */
    private void rebuildActionsLayout() {
        if (mActionsLayout == null)
            return;

        final Resources resources = getResources();
        final boolean isMultipane = resources.getBoolean(R.bool.isMultipane);
        final boolean isLandscape = (Configuration.ORIENTATION_LANDSCAPE == resources.getConfiguration().orientation);

        // Define number of displayed actions.
        int action_display_limit = 0;
        // The limit depends on pane mode and orientation: multipane gives 5 in landscape and 4 in
        // portrait, and single pane gives 3 in landscape. Single-pane portrait gives 1, except
        // with an image header under the app-header controller, where it stays 0.
        if (isMultipane) {
            action_display_limit = isLandscape ? 5 : 4;
        } else {
            if (isLandscape) {
                action_display_limit = 3;
            } else if (Injector.getInstance().inject(IAppData.class).getApplicationHeader().getType() == 1) {
                if(mHeaderController == null || !(mHeaderController instanceof HeaderControllerAppHeader)) {
                    action_display_limit = 1;
                }
            } else {
                action_display_limit = 1;
            }
        }

        // Setup navButtons limit and build actions layout
        mActionsLayout.setActionDisplayLimit(action_display_limit);
        // The whole action list is handed over each time; the limit set above decides how many are
        // shown.
        mActionsLayout.buildAction(mActionBarActions);
    }

    /**
     * Writes the height into the existing layout params, so the view must already have them, and
     * then lets the controller adjust its own sizes.
     */
    private void configureHeaderHeight(View view, Configuration newConfig) {
        final boolean landscape = Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation;

        final int height = landscape ? getResources().getDimensionPixelSize(R.dimen.action_bar_height_landscape)
                : getResources().getDimensionPixelSize(R.dimen.action_bar_height_portrait);
        view.getLayoutParams().height = height;

        if(mHeaderController != null) {
            mHeaderController.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Callback run by performOnAction on the matched action.
     */
    private interface Visitor<A> {

        public boolean perform(A action);

    }

    /**
     * Shows a back area, a page title text and an optional feed spinner next to the app's title
     * view. It also tracks back entries from the fragment manager, from manual back records and
     * from the back listener.
     */
    private class HeaderControllerPageTitle implements IHeaderController {

        protected View mBackArea;
        protected ImageView mBackIcon;
        protected TextView mPageTitle;
        protected TextView mFeedSpinnerTitle;
        protected ImageView mFeedSpinnerIcon;
        protected PopupWindow mFeedWindow;
        protected OnFeedChangeListener mFeedChangeListener;
        protected View mTitleView;
        protected View mFeedSelectionView;
        /**
         * Counts back records added through addBackRecord; it is added to the fragment manager's
         * entry count in getBackStackSize.
         */
        protected int mBackStackSize = 0;

        /**
         * The controller listens to fragment back-stack changes from the moment it is created in
         * applyHeader.
         */
        public HeaderControllerPageTitle() {
            getFragmentManager().addOnBackStackChangedListener(this);
        }

        @Override
        public void setLayout(final View root, final View titleView) {
            mTitleView = titleView;
            mBackArea = root.findViewById(R.id.back_area);
            mPageTitle = (TextView) root.findViewById(R.id.title);
            mBackIcon = (ImageView) mBackArea.findViewById(R.id.back_icon);

            // The back icon is tinted with the header text color, using multiply mode.
            final int color = LayoutApplier.getInstance().getColorForTag("clr_appHeader_hdlTxt",
                                                       "default");
            mBackIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

            mBackArea.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The soft keyboard is hidden first. With any pending back entry, a full down
                    // and up back key pair is sent through the activity; otherwise the home
                    // listener, if any, handles the tap.
                    int backStackSize = getBackStackSize();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    View view = getActivity().getCurrentFocus();
                    if (view != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    if (backStackSize > 0) {
                        getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                        getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    } else if (mHomeClickListener != null) {
                        mHomeClickListener.onClick(v);
                    }
                }
            });

            mFeedSpinnerTitle = (TextView) root.findViewById(R.id.description);
            mFeedSpinnerIcon = (ImageView) root.findViewById(R.id.spinner_icon);
            mFeedSelectionView = root.findViewById(R.id.feed_selection_area);
            mFeedSelectionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupUtils.handlePopupWindowDisplaying(mFeedWindow, v, root);
                }
            });

            // Feed selection starts inactive and hidden until setFeedsNavigation is given more
            // than one feed.
            mFeedSelectionView.setClickable(false);
            mFeedSpinnerTitle.setVisibility(View.GONE);
            mFeedSpinnerIcon.setVisibility(View.GONE);
            // Initial call so the back icon, padding and title state match the current back stack.
            onBackStackChanged();
        }

        /**
         * Switches between the app title view and the page title text; the spinner title and icon
         * are always hidden here.
         */
        protected void setTitleVisible(boolean toTitle) {
            final int textVisibility = toTitle ? View.GONE : View.VISIBLE;
            final int titleVisibility = toTitle ? View.VISIBLE : View.GONE;

            mTitleView.setVisibility(titleVisibility);
            mPageTitle.setVisibility(textVisibility);
            mFeedSpinnerTitle.setVisibility(View.GONE);
            mFeedSpinnerIcon.setVisibility(View.GONE);
        }

        @Override
        public void onNavigationPageDisplaying() {
            // On the navigation page, the app title is shown, the whole feed row is hidden and an
            // image title may use the full screen width.
            setTitleVisible(true);
            mFeedSelectionView.setClickable(false);
            ((View)mFeedSelectionView.getParent()).setVisibility(View.GONE);
            if(mTitleView instanceof ImageView) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                Point points = Utils.UI.getScreenDimensions(getActivity(), null, metrics);
                ((ImageView)mTitleView).setMaxWidth(points.x);
            }
            // Without a home listener, the back area cannot be tapped on the navigation page.
            if(mHomeClickListener == null) {
                mBackArea.setClickable(false);
            }
        }

        @Override
        public void onPageChanged(String pageTitle) {
            setPageTitle(pageTitle, true);
        }

        /**
         * A null title keeps the current text. The feed listener is dropped, so feeds must be set
         * again after each page change, and an image title is capped at half the screen width, for
         * example 540 px on a 1080 px wide screen.
         */
        protected void setPageTitle(String pageTitle, boolean removeBack) {
            if(removeBack) {
                resetBackStack();
            }
            setTitleVisible(false);
            if(pageTitle != null) {
                mPageTitle.setText(pageTitle);
            }
            mFeedChangeListener = null;
            mFeedSelectionView.setClickable(false);
            ((View)mFeedSelectionView.getParent()).setVisibility(View.VISIBLE);
            mActionsLayout.setVisibility(View.VISIBLE);
            ((FrameLayout.LayoutParams)mPageTitle.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL | (mIsRtl ? Gravity.RIGHT : Gravity.LEFT);
            mBackArea.setClickable(true);
            if(mTitleView instanceof ImageView) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                Point points = Utils.UI.getScreenDimensions(getActivity(), null, metrics);
                ((ImageView)mTitleView).setMaxWidth(points.x / 2);
            }
        }

        @Override
        public void setFeedsNavigation(List<String> feeds, OnFeedChangeListener onChangeListener) {
            // A null feed list changes nothing.
            if (feeds != null) {
                mFeedChangeListener = onChangeListener;
                mFeedWindow = PopupUtils.getPopupWindow(mFeedSelectionView.getContext(), feeds, mIsRtl, new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The listener is told about the new position before the spinner text is
                        // updated from the adapter item.
                        mFeedChangeListener.onFeedChanged(position);
                        Object feed = parent.getAdapter().getItem(position);
                        mFeedSpinnerTitle.setText(feed.toString());
                    }
                });

                // More than one feed - enable spinner
                if (feeds.size() > 1) {
                    mFeedSpinnerTitle.setVisibility(View.VISIBLE);
                    ((FrameLayout.LayoutParams)mPageTitle.getLayoutParams()).gravity =  Gravity.TOP | (mIsRtl ? Gravity.RIGHT : Gravity.LEFT);
                    mFeedSelectionView.setClickable(true);
                    mFeedSpinnerIcon.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void setCurrentFeed(int position) {
            // Reads the adapter from the popup built in setFeedsNavigation, so that must run
            // first; positions outside the adapter range are ignored.
            ListView listView = (ListView) mFeedWindow.getContentView().findViewById(android.R.id.list);
            Adapter adapter = listView.getAdapter();
            if (position >= 0 && position < adapter.getCount()) {
                mFeedSpinnerTitle.setText(adapter.getItem(position).toString());
            }
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            Resources resources = getResources();
            int feedSelectionHeight = resources.getDimensionPixelSize(R.dimen.action_bar_feed_selection_height);
            // Sizes are read as pixels and applied with COMPLEX_UNIT_PX, so they are not scaled a
            // second time.
            float actionBarTitleFontSize = resources.getDimensionPixelSize(R.dimen.action_bar_page_title_font_size);
            float actionBarFeedTitleFontSize = resources.getDimensionPixelSize(R.dimen.action_bar_feed_title_font_size);

            int typeFiace = Typeface.NORMAL;
            // The feed title is bold only on single-pane devices in landscape.
            if (!resources.getBoolean(R.bool.isMultipane)
                    && (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                typeFiace = Typeface.BOLD;
            }
            mPageTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, actionBarTitleFontSize);
            mFeedSpinnerTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, actionBarFeedTitleFontSize);
            mFeedSpinnerTitle.setTypeface(null, typeFiace);
            mFeedSelectionView.getLayoutParams().height = feedSelectionHeight;
        }

        @Override
        public void onBackStackChanged() {
            // The existing vertical padding is kept. Horizontally, the base dimension goes on both
            // sides and the additional padding on the left in RTL or on the right in LTR.
            int paddingBottom = mBackIcon.getPaddingBottom();
            int paddingTop = mBackIcon.getPaddingTop();
            int paddingDimen = getResources().getDimensionPixelSize(R.dimen.action_bar_back_icon_padding);
            mBackIcon.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_back, null));
            if(mIsRtl) {
                // In RTL the back arrow is mirrored horizontally.
                mBackIcon.setScaleX(-1);
            }
            int paddingLeft = mIsRtl ? getAdditionalPadding() : 0;
            paddingLeft += paddingDimen;
            int paddingRight = mIsRtl ? 0 : getAdditionalPadding();
            paddingRight += paddingDimen;
            mBackIcon.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            int backStackSize = getBackStackSize();
            Injector.getInstance().inject(INavigationProvider.class).handleBackIcon(mBackIcon, backStackSize);
            handleBackStackChanged(backStackSize);
            // With pending back entries, the page title is shown without resetting the manual back
            // records.
            if(backStackSize > 0) {
                setPageTitle(null, false);
            }
        }

        private int getBackStackSize() {
            // For example, 2 fragment entries, 1 manual record and a listener with a back action
            // give 4.
            int count = getFragmentManager().getBackStackEntryCount() + mBackStackSize;
            return count + (mBackListener != null && mBackListener.hasBackAction() ? 1 : 0);
        }

        protected void handleBackStackChanged(int backStackSize) {
            // Only a text title is padded, on its start side: 5dp while there are back entries and
            // 28dp when there are none.
            if(mTitleView instanceof TextView) {
                if(mIsRtl) {
                    mTitleView.setPadding(0, 0, Utils.UI.convertDpToPx(backStackSize != 0 ? 5f : 28f), 0);
                } else {
                    mTitleView.setPadding(Utils.UI.convertDpToPx(backStackSize != 0 ? 5f : 28f), 0, 0, 0);
                }
            }
        }

        @Override
        public void addBackRecord() {
            // The count changes at once, while the refresh is posted through runOnUiThread, which
            // runs it immediately if already on the UI thread.
            mBackStackSize++;
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    onBackStackChanged();
                }
            });
        }

        @Override
        public void resetBackStack() {
            // When there are no manual records, nothing is refreshed.
            if(mBackStackSize != 0) {
                mBackStackSize = 0;
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        onBackStackChanged();
                    }
                });
            }
        }

        @Override
        public View getCustomView() {
            View view = getView();
            if(view != null) {
                return view.findViewById(R.id.custom_layout);
            }
            return null;
        }

        /**
         * The base controller adds no extra padding beside the back icon.
         */
        protected int getAdditionalPadding() {
            return 0;
        }
    }

    /**
     * Keeps the app title view visible at all times and keeps the page title vertically centered.
     */
    private class HeaderControllerAppHeader extends HeaderControllerPageTitle {

        @Override
        public void setLayout(View root, View titleView) {
            super.setLayout(root, titleView);
            // 8dp is added to the existing bottom margins, so each setLayout call adds another
            // 8dp.
            int dp8 = Utils.UI.convertDpToPx(8f);
            ((FrameLayout.LayoutParams)mFeedSpinnerTitle.getLayoutParams()).bottomMargin += dp8;
            ((RelativeLayout.LayoutParams)mFeedSpinnerIcon.getLayoutParams()).bottomMargin += dp8;
        }

        @Override
        protected void setTitleVisible(boolean toTitle) {
            final int textVisibility = toTitle ? View.GONE : View.VISIBLE;

            mTitleView.setVisibility(View.VISIBLE);
            mPageTitle.setVisibility(textVisibility);
            mFeedSpinnerTitle.setVisibility(View.GONE);
            mFeedSpinnerIcon.setVisibility(View.GONE);
        }

        @Override
        public void onPageChanged(String pageTitle) {
            // The given title is ignored; null keeps the current text while the back records are
            // still reset.
            setPageTitle(null, true);
        }

        @Override
        protected void setPageTitle(String pageTitle, boolean removeBack) {
            super.setPageTitle(pageTitle, removeBack);
            // Undoes any TOP gravity set for feeds and hides the spinner icon's container.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mPageTitle.getLayoutParams();
            layoutParams.gravity =  Gravity.CENTER_VERTICAL | (mIsRtl ? Gravity.RIGHT : Gravity.LEFT);
            ((View)mFeedSpinnerIcon.getParent()).setVisibility(View.GONE);
        }

        @Override
        public void setFeedsNavigation(List<String> feeds, OnFeedChangeListener onChangeListener) {
            super.setFeedsNavigation(feeds, onChangeListener);
            // The parent may have set TOP gravity for more than one feed; this restores vertical
            // centering and shows the spinner icon's container even for a single feed.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mPageTitle.getLayoutParams();
            layoutParams.gravity =  Gravity.CENTER_VERTICAL | (mIsRtl ? Gravity.RIGHT : Gravity.LEFT);
            ((View)mFeedSpinnerIcon.getParent()).setVisibility(View.VISIBLE);
        }

        @Override
        protected int getAdditionalPadding() {
            // An image title gets 40dp extra beside the back icon, on the side chosen in
            // onBackStackChanged.
            if(mTitleView instanceof ImageView) {
                return Utils.UI.convertDpToPx(40f);
            }
            return super.getAdditionalPadding();
        }
    }

    /**
     * Extends the back-stack listener so each controller can register itself with the fragment
     * manager.
     */
    private interface IHeaderController extends FragmentManager.OnBackStackChangedListener {

        public void setLayout(View root, View titleView);

        public void onNavigationPageDisplaying();

        public void onPageChanged(String pageTitle);

        public void setFeedsNavigation(List<String> feeds, OnFeedChangeListener onChangeListener);

        public void setCurrentFeed(int position);

        public void onConfigurationChanged(Configuration newConfig);

        public void addBackRecord();

        public void resetBackStack();

        public View getCustomView();
    }
}
