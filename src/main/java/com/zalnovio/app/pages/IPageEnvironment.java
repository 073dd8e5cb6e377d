package com.zalnovio.app.pages;

import android.view.View;
import android.view.View.OnClickListener;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.core.Injector;

import java.util.List;

import org.json.JSONObject;

/**
 * What a page may do with the screen around it: the header's title and feed selector, its
 * action buttons, its back handling and a custom header view.
 */
public interface IPageEnvironment {

	public interface OnFeedChangeListener {
		public void onFeedChanged(int position);
	}

	public interface BackListener {
		/**
		 * @return true when the page took the back press
		 */
		public boolean handleBackPressed();

		/**
		 * Whether the page has a back step of its own, which the header's back button shows.
		 */
		public boolean hasBackAction();
	}

	/**
	 * A header action: an icon button (or an entry of the overflow list, shown by its title),
	 * ordered by priority, with an optional badge. Two actions with the same id are the same
	 * action.
	 */
	public static class Action {

		public interface ActionResponder {
			public void onActionPressed(Action action);
		}

		/**
		 * The action's identity: equals and hashCode use only this id, and removeAction, setBadge
		 * and clearBadge address actions by it.
		 */
		private int mId;
		private int mIconRes;
		private int mPriority;
		/**
		 * Starts as "", so an action built without setActionTitle shows an empty title in the
		 * overflow list.
		 */
		private String mTitle = "";
		private boolean mToggled;
		private ActionResponder mResponder;
		private String mBadge;
		private boolean mBadgeCenter;
		private String mBadgeTextColorTag;
		/**
		 * -1 stands for "not set" in both badge colors. -1 is also the int of opaque white
		 * (0xFFFFFFFF), so that color reads as not set.
		 */
		private int mBadgeBg = -1;
		private int mBadgeBorder = -1;

		/**
		 * Private: an Action is only made through its Builder.
		 */
		private Action() {
		}

		public int getId() {
			return mId;
		}

		public int getIconRes() {
			return mIconRes;
		}

		public int getPriority() {
			return mPriority;
		}

		public ActionResponder getResponder() {
			return mResponder;
		}

		public String getBadge() {
			return mBadge;
		}

		public void setBadge(String badge) {
			mBadge = badge;
		}

		public boolean getBadgeCenter() {
			return mBadgeCenter;
		}

		public String getBadgeTextColorTag() {
			return mBadgeTextColorTag;
		}

		/**
		 * -1 when not set.
		 */
		public int getBadgeBg() {
			return mBadgeBg;
		}

		/**
		 * -1 when not set.
		 */
		public int getBadgeBorder() {
			return mBadgeBorder;
		}

		/**
		 * Flips a two-state action between its states.
		 */
		public void toggle() {
			mToggled = !mToggled;
		}

		@Override
		public boolean equals(Object other) {
			// Only the id counts, so two actions with different icons or titles but the same id
			// are equal.
			return other instanceof Action && ((Action) other).mId == mId;
		}

		@Override
		public int hashCode() {
			return mId;
		}

		/**
		 * The title, as the overflow list shows it.
		 */
		@Override
		public String toString() {
			return mTitle;
		}

		public static class Builder {
			/**
			 * build() returns this one instance. Setters called after build() change the action
			 * already returned.
			 */
			private final Action mAction = new Action();

			public Builder setActionId(int id) {
				mAction.mId = id;
				return this;
			}

			public Builder setActionIcon(int iconRes) {
				mAction.mIconRes = iconRes;
				return this;
			}

			public Builder setActionPriority(int priority) {
				mAction.mPriority = priority;
				return this;
			}

			/**
			 * The title is the translation of the key ("{$key}"), with the page's overrides.
			 */
			public Builder setActionTitle(String translationKey, JSONObject overrides) {
				// The key "share", for example, is looked up as "{$share}", with the overrides
				// applied.
				mAction.mTitle = Injector.getInstance().inject(ILocalization.class)
						.getTranslatedString("{$" + translationKey + "}", overrides, null);
				return this;
			}

			public Builder setActionToggle(boolean toggled) {
				mAction.mToggled = toggled;
				return this;
			}

			public Builder setActionResponder(ActionResponder responder) {
				mAction.mResponder = responder;
				return this;
			}

			public Builder setBadgeCenter(boolean center) {
				mAction.mBadgeCenter = center;
				return this;
			}

			public Builder setBadgeTextColorTag(String colorTag) {
				mAction.mBadgeTextColorTag = colorTag;
				return this;
			}

			public Builder setBadgeBg(int color) {
				mAction.mBadgeBg = color;
				return this;
			}

			public Builder setBadgeBorder(int color) {
				mAction.mBadgeBorder = color;
				return this;
			}

			public Action build() {
				return mAction;
			}
		}
	}

	public void setHomeClickListener(OnClickListener listener);
	public void onNavigationPageDisplaying();
	public void onPageChanged(String pageTitle);
	public void setFeedsNavigation(List<String> feeds, OnFeedChangeListener onChangeListener);
	public void displayFeed(int position);
	public void emptyActions();
	public void addAction(Action action);
	public void addActions(List<Action> actions);
	public void removeAction(int actionId);
	public boolean isEnable();
	public void setEnable(float state);
	public void setEnable(boolean enable);
	public void addBackButton();
	public void removeBackButton();
	public void setBackHandler(BackListener backListener);
	public boolean handleBackAction();
	public boolean setBadge(int actionId, String label);
	public boolean clearBadge(int actionId);
	public void showCustomView(View v);
	public void removeCustomView();
}
