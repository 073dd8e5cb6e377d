/*
 * Builds and opens the fragments of an Instagram page. The top-level page and detail fragments are
 * both grids bound to this controller. openInnerFragment maps a fragment type to a new fragment.
 * Follower, following and grid views get a fresh controller whose page data is cloned around a new
 * feed carrying a relation type and user name. Every fragment is opened through openFragment,
 * which flags multi-pane support before starting a transaction.
 */
package com.zalnovio.app.pages.instagram;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.instagram.data.IInstagramPageData;

public class InstagramController extends BaseCmsPageController<IInstagramPageData, IInstagramPageData.IInstagramFeedData> implements
		IInstagramController {

	public InstagramController(final IPageData pageData) {
		super(pageData);
	}

	@Override
	public Fragment getPageFragment() {
		return new InstagramGridFragment(this);
	}

	@Override
	public Fragment getPageDetailFragment() {
		return new InstagramGridFragment(this);
	}

	@Override
	public void openInnerFragment(final FragmentActivity activity, final InstagramFragmentType type) {
		// Passes no feed or name. FOLLOWERS and FOLLOWING dereference feedData, so they need the
		// four-argument form.
		openInnerFragment(activity, type, null, null);
	}

	@Override
	public void openInnerFragment(final FragmentActivity activity, final InstagramFragmentType type,
			IInstagramPageData.IInstagramFeedData feedData, final String feedName) {
		Fragment newFragment = null;
		// FOLLOWERS uses relation "followed-by" and FOLLOWING uses "follows". LIKES and COMMENTS
		// share one social list fragment, and DETAILS reuses this controller. GRID returns early
		// because it opens its own fragment; any other type leaves null, which openFragment
		// ignores.
		switch (type) {
		case FOLLOWERS: {
			newFragment = createFragment("followed-by", type, feedData);
			break;
		}
		case FOLLOWING: {
			newFragment = createFragment("follows", type, feedData);
			break;
		}
		case LIKES:
		case COMMENTS: {
			newFragment = new InstagramSocialListFragment(this, type);
			break;
		}
		case DETAILS: {
			newFragment = new InstagramDetailsFragment(this);
			break;
		}
		case GRID: {
			openFragment(activity, createGridFragment(feedData, feedName));
			return;
		}
		default:
			break;
		}

		openFragment(activity, newFragment);
	}

	private Fragment createFragment(String relType, final InstagramFragmentType type,
			IInstagramPageData.IInstagramFeedData feedData) {
		// The user whose followers or followings are listed is taken from the given feed.
		final IInstagramController controller = createController(relType, feedData, feedData.getUserName());
		return new InstagramFollowListFragment(controller, type);
	}

	private Fragment createGridFragment(IInstagramPageData.IInstagramFeedData feedData, final String feedName) {
		// A grid has no relation type; its user name is the caller's feed name.
		IInstagramController controller = createController(null, feedData, feedName);
		return new InstagramGridFragment(controller);
	}

	private IInstagramController createController(String relType, IInstagramPageData.IInstagramFeedData feedData,
			final String feedName) {
		// The relation type and user name are set on the derived feed before the page data is
		// cloned around it, so the new controller's model carries them.
		IInstagramPageData.IInstagramFeedData newFeed = getIPageData().createFeed(feedData);
		newFeed.setRelationType(relType);
		newFeed.setUserName(feedName);

		IInstagramPageData pageModel = getIPageData().cloneData(newFeed);

		return new InstagramController(pageModel);
	}

	private void openFragment(final FragmentActivity activity, final Fragment newFragment) {
		if (newFragment != null) {
			// The cast needs an IMultiPaneSupport fragment; supportDualPaneDisplay below accepts
			// exactly those.
			if (isMultiPaneDisplay(newFragment)) {
				((IMultiPaneSupport) newFragment).setMultiPaneDisplay(true);
			}
			// Each open begins a new transaction on the activity's support fragment manager.
			openListFragment(activity, newFragment, true, activity.getSupportFragmentManager().beginTransaction(), true);
		}
	}

	@Override
	protected boolean supportDualPaneDisplay(Fragment fragment) {
		if (fragment instanceof IMultiPaneSupport) {
			return true;
		}
		return false;
	}
}
