package com.zalnovio.app.views;

/**
 * A scrolling view that reports the user's vertical drags, so a bar above it can slide away while
 * the content scrolls up and come back when it scrolls down (quick return).
 */
public interface IQuickReturnView {

	/**
	 * onScrollDown marks the start of a drag whatever its direction. The direction comes with each
	 * onScroll call.
	 */
	public interface QuickReturnListener {
		/**
		 * A drag starts.
		 */
		public void onScrollDown();

		/**
		 * @param dY   the distance dragged since the drag started
		 * @param maxY true when the finger moves up (the content scrolls towards its end)
		 */
		public void onScroll(float dY, boolean maxY);
	}

	public void setQuickReturnListener(QuickReturnListener qrListener);
}
