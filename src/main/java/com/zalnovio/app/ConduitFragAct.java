package com.zalnovio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zalnovio.app.core.DownloadTask;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.fragments.HeaderFragment;
import com.zalnovio.app.fragments.nav.NavigationListener;
import com.zalnovio.app.gcm.Notification;
import com.zalnovio.app.gcm.NotificationDialogFragment;
import com.zalnovio.app.gcm.NotificationHandler;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.inbox.InputBoxFrag;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.util.ArrayList;

/**
 * The app's screen. It readies what the app needs, loads the app's definition from the backend
 * (AppEngine), and once it has loaded builds the header and the navigation, which open the pages;
 * a load that fails shows the failure with a retry. While it is in front it shows pushes' in-app
 * messages and carries out their buttons' actions; once the app shows, it carries out the actions
 * of the notification it was opened from and shows the in-app message a push left meanwhile.
 */
public class ConduitFragAct extends FragmentActivity implements AppEngine.AppEngineObserver, NavigationListener {
	private static final String TAG = "ConduitFragAct";

	private static final String NOTIFICATION_DIALOG_TAG = "notification_dialog";

	private View mLoadingView;
	private View mFailureView;
	private boolean mAppShown = false;
	private boolean mBuildPending = false;

	private final BroadcastReceiver mPushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (NotificationHandler.ACTION.equals(intent.getAction())) {
				showNotificationDialog(NotificationDialogFragment.newInstance((Parcelable) intent.getParcelableExtra(NotificationHandler.IN_APP_DATA)));
			} else {
				performNotificationActions(intent.<Notification.Action>getParcelableArrayListExtra(NotificationHandler.KEY_NOTIFICATION_ACTIONS));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The app is rebuilt from its backend at every start, so saved fragments aren't restored.
		super.onCreate(null);
		// Preferences and the injector come first, since everything below reads one or both.
		PreferencesWrapper.init(this);
		Injector.getInstance().init(this);
		Utils.init(this);
		DownloadTask.setDownloadFolder(getCacheDir());
		// The bundled translations serve until the backend's have loaded.
		Injector.getInstance().inject(ILocalization.class).readTranslation(this);
		PagesRegistery.getInstance().registerPages(this);

		// The content view must exist before showState looks up its views.
		setContentView(R.layout.conduit_main);
		mLoadingView = findViewById(R.id.loading_view);
		mFailureView = findViewById(R.id.failure_view);
		findViewById(R.id.retry_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showState(mLoadingView);
				AppEngine.getInstance().startRetryProcess();
			}
		});
		showState(mLoadingView);

		String appId = getString(R.string.app_id);
		Injector.getInstance().inject(IAppData.class).setAppId(appId);
		AppEngine engine = AppEngine.getInstance();
		engine.initialAppEngine(getApplicationContext(), getString(R.string.app_version), getString(R.string.service_map_url));
		// A result of an earlier start is not replayed: this start waits for its own app id.
		engine.resetAppId();
		engine.registerObserver(this);
		engine.setAppId(appId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		NotificationHandler.getInstance().setMainActivity(this);
		IntentFilter filter = new IntentFilter(NotificationHandler.ACTION);
		filter.addAction(NotificationHandler.KEY_NOTIFICATION_ACTIONS);
		// From API 33 the receiver is registered as not exported, so only broadcasts from within
		// the app reach it.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mPushReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mPushReceiver, filter);
		}
		// Pushes are shown again on every return once the app is up. A build deferred while state
		// was saved runs here instead.
		if (mAppShown) {
			showPushes();
		} else if (mBuildPending) {
			mBuildPending = false;
			buildApp();
		}
	}

	@Override
	protected void onPause() {
		NotificationHandler.getInstance().setMainActivity(null);
		unregisterReceiver(mPushReceiver);
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Kept so showPushes reads the notification that reopened the activity.
		setIntent(intent);
	}

	@Override
	protected void onDestroy() {
		// Stops the engine from calling back into a destroyed activity.
		AppEngine.getInstance().unregisterObserver(this);
		super.onDestroy();
	}

	/**
	 * Shows one of the loading view, the failure view or (null) the app itself.
	 */
	private void showState(View state) {
		// Exactly one of the three views is visible at a time.
		mLoadingView.setVisibility(state == mLoadingView ? View.VISIBLE : View.GONE);
		mFailureView.setVisibility(state == mFailureView ? View.VISIBLE : View.GONE);
		findViewById(R.id.app_container).setVisibility(state == null ? View.VISIBLE : View.GONE);
		// Texts are re-read on every call so translations loaded since the last call show up.
		ILocalization localization = Injector.getInstance().inject(ILocalization.class);
		((TextView) findViewById(R.id.loading_text)).setText(localization.getTranslatedString("{$IndicatorLoading}", null, null));
		((TextView) findViewById(R.id.failure_text)).setText(localization.getTranslatedString("{$ErrorHandleTitle}", null, null));
		((TextView) findViewById(R.id.retry_button)).setText(localization.getTranslatedString("{$ButtonRetry}", null, null));
	}

	@Override
	public void updateFinishUploadData() {
		// The engine may call back off the main thread, and fragments must be changed on it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					// The commitNow in buildApp would throw after state is saved, so the build
					// waits for onResume.
					if (getSupportFragmentManager().isStateSaved()) {
						mBuildPending = true;
					} else {
						buildApp();
					}
				}
			}
		});
	}

	@Override
	public void appLoadingFailed() {
		// The failure view must be shown on the main thread; the retry button starts loading
		// again.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Utils.Log.e(TAG, "The app failed to load");
				showState(mFailureView);
			}
		});
	}

	/**
	 * The header first, since the navigation and the pages talk to it; then the navigation.
	 */
	private void buildApp() {
		// The container is made visible first, so the fragments and navigation below are laid out
		// in it.
		showState(null);
		HeaderFragment header = new HeaderFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.header_container, header).commitNow();
		header.applyHeader();

		INavigationProvider navigationProvider = Injector.getInstance().inject(INavigationProvider.class);
		navigationProvider.createNavigationLayout(this, this, R.id.app_content);
		displayCustomBackground(null);
		// The container's parent: the sliding menu's drawer is the container's sibling.
		LayoutApplier.getInstance().applyChanges((View) findViewById(R.id.app_container).getParent());
		navigationProvider.applicationLoaded();
		navigationProvider.applicationShown();
		// From here on, onResume shows pushes instead of building again.
		mAppShown = true;
		// After the navigation's own (posted) commit, so a push's page jump finds it attached.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					showPushes();
				}
			}
		});
	}

	/**
	 * The actions of the notification the app was opened from (once), then the in-app message a
	 * push saved while the app was away, unless it shows already.
	 */
	private void showPushes() {
		Intent intent = getIntent();
		if (intent != null && NotificationHandler.RICH_PUSH_BUTTON_ACTIONS_MAIN_KEY.equals(intent.getAction())) {
			// The intent is replaced so these actions run only once, not on every later resume.
			setIntent(new Intent(this, ConduitFragAct.class));
			NotificationHandler.getInstance().sendPushIndicationToAnalyticsIfHaveAny();
			performNotificationActions(intent.<Notification.Action>getParcelableArrayListExtra(NotificationHandler.KEY_NOTIFICATION_ACTIONS));
		}
		// Skipped while a dialog is already up, so a resume does not stack a second one.
		if (getSupportFragmentManager().findFragmentByTag(NOTIFICATION_DIALOG_TAG) == null) {
			showNotificationDialog(NotificationDialogFragment.newInstance(PreferencesWrapper.getStringValue("notification_inapp", null)));
		}
	}

	private void showNotificationDialog(NotificationDialogFragment dialog) {
		// newInstance may give null when there is no message; nothing is shown then.
		if (dialog != null) {
			dialog.show(getSupportFragmentManager(), NOTIFICATION_DIALOG_TAG);
		}
	}

	/**
	 * A jump opens the page it names, when the app has it; the admin action opens the staff area
	 * at its path; opening the app needs nothing more.
	 */
	private void performNotificationActions(ArrayList<Notification.Action> actions) {
		// Null when the intent carried no actions.
		if (actions == null) {
			return;
		}
		for (Notification.Action action : actions) {
			if (action instanceof Notification.Action.JumpToPage) {
				String pageId = ((Notification.Action.JumpToPage) action).getPageId();
				int pageIndex = Injector.getInstance().inject(IAppData.class).getPageIndexWithPageId(pageId);
				// A negative index means the page id is unknown to the app.
				if (pageIndex < 0) {
					Utils.Log.w(TAG, "A push names a page the app does not have: " + pageId);
				} else {
					onPageClicked(pageIndex);
				}
			} else if (action instanceof Notification.Action.OpenAdmin) {
				Utils.Navigation.openComoToGo(this, ((Notification.Action.OpenAdmin) action).getRelativePath());
			}
		}
	}

	/**
	 * Opens the page at the index through its controller.
	 *
	 * @return true when the page was shown
	 */
	@Override
	public boolean onPageClicked(int pageIndex) {
		if (!isSelectable(pageIndex)) {
			return false;
		}
		IAppData appData = Injector.getInstance().inject(IAppData.class);
		IPageData pageData = appData.getPageData(pageIndex);
		BasePageController controller = PagesRegistery.getInstance().getPageController(pageData);
		// Focus is set before selectPage, so the controller is current while it shows its page.
		appData.setCurrentPageControllerInFoucs(controller);
		boolean shown = controller.selectPage(this, -1);
		// The environment and navigation hear of the change only when the page actually showed.
		if (shown) {
			Injector.getInstance().inject(IPageEnvironment.class).onPageChanged(pageData.getLabel());
			Injector.getInstance().inject(INavigationProvider.class).onPageRendered(pageIndex);
		}
		return shown;
	}

	@Override
	public void onAdditionalPageDisplayed() {
		// No navigation page has focus while an additional page is on top.
		Injector.getInstance().inject(IAppData.class).setCurrentPageControllerInFoucs(null);
	}

	@Override
	public void onNavigationPageDisplay() {
		Injector.getInstance().inject(IAppData.class).setCurrentPageControllerInFoucs(null);
		Injector.getInstance().inject(IPageEnvironment.class).onNavigationPageDisplaying();
	}

	/**
	 * Whether the index names one of the app's pages.
	 */
	public boolean isSelectable(int pageIndex) {
		// Valid indexes run from 0 to the page count minus 1. With 5 pages, only 0 through 4 are
		// selectable.
		return pageIndex >= 0 && pageIndex < Injector.getInstance().inject(IAppData.class).getPages().size();
	}

	@Override
	public void onBackPressed() {
		// The shown page gets first say, then the navigation, but only when no fragment is on the
		// back stack. Otherwise back pops the stack or leaves the activity.
		IPageEnvironment pageEnvironment = Injector.getInstance().inject(IPageEnvironment.class);
		if (pageEnvironment != null && pageEnvironment.handleBackAction()) {
			return;
		}
		INavigationProvider navigationProvider = Injector.getInstance().inject(INavigationProvider.class);
		if (getSupportFragmentManager().getBackStackEntryCount() == 0 && navigationProvider.handleBackPressed(this)) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Injector.getInstance().inject(INavigationProvider.class).onConfigurationChange(this, newConfig);
	}

	/**
	 * Hands the input box's text to the page shown, when it takes input.
	 */
	public void inputSendClicked(String text) {
		Fragment page = getSupportFragmentManager().findFragmentById(R.id.app_content);
		if (page instanceof InputBoxFrag.InputBoxListener) {
			((InputBoxFrag.InputBoxListener) page).sendButtonClicked(text);
		}
	}

	/**
	 * Removes the input box, when one is shown.
	 */
	public void hideInputBox() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment inputBox = fragmentManager.findFragmentById(R.id.input_box_container);
		if (inputBox != null) {
			// commit runs later, but the container is hidden right away.
			fragmentManager.beginTransaction().remove(inputBox).commit();
		}
		findViewById(R.id.input_box_container).setVisibility(View.GONE);
	}

	/**
	 * Shows the page's own background image, or the app's when the page has none; no image
	 * leaves the background plain.
	 */
	public void displayCustomBackground(String customBackground) {
		ImageView background = (ImageView) findViewById(R.id.app_background);
		// A null or blank page image falls back to the app's background image.
		String url = Utils.Strings.isBlankString(customBackground)
				? Injector.getInstance().inject(IAppData.class).getBackgroundImage() : customBackground;
		if (Utils.Strings.isBlankString(url)) {
			background.setImageDrawable(null);
			background.setVisibility(View.GONE);
		} else {
			background.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().loadImage(background, url);
		}
	}
}
