package com.zalnovio.app.pages;

import androidx.fragment.app.Fragment;

import com.zalnovio.app.core.Injector;

/**
 * The base of the pages' fragments: when a fragment comes to the front, the header's actions are
 * cleared (unless the fragment shares the screen, see setClearActionsOnResume) and the fragment
 * adds its own through buildActions.
 */
public abstract class ConduitFragment extends Fragment {

	private boolean mClearActionsOnResume = true;

	/**
	 * False keeps the actions already in the header, e.g. for a details pane beside its list.
	 */
	protected void setClearActionsOnResume(boolean clearActionsOnResume) {
		mClearActionsOnResume = clearActionsOnResume;
	}

	@Override
	public void onResume() {
		super.onResume();
		IPageEnvironment pageEnvironment = Injector.getInstance().inject(IPageEnvironment.class);
		if (pageEnvironment != null) {
			if (mClearActionsOnResume) {
				pageEnvironment.emptyActions();
			}
			buildActions(pageEnvironment);
		}
	}

	/**
	 * Adds the fragment's header actions; a fragment without actions adds none.
	 */
	protected void buildActions(IPageEnvironment pageEnvironment) {
	}
}
