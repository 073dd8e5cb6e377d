package com.zalnovio.app.fragments;

/**
 * A fragment that can lay itself out for a two-pane (tablet) display.
 */
public interface IMultiPaneSupport {
	/**
	 * isMultiPaneDisplay reports the value last given to setMultiPaneDisplay.
	 */
	public void setMultiPaneDisplay(boolean isMultiPaneDisplay);
	public boolean isMultiPaneDisplay();
}
