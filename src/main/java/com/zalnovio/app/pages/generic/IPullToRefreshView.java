package com.zalnovio.app.pages.generic;

/**
 * A view the user pulls down to refresh its content.
 */
public interface IPullToRefreshView {

	public interface PullToRefreshListener {
		public void onRefresh();
	}

	/**
	 * The listener's onRefresh runs when the user pulls the view down.
	 */
	public void setPullToRefreshListener(PullToRefreshListener listener);

	public boolean isRefreshable();

	public void setRefreshable(boolean isRefreshable);
}
