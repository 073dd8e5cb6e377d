package com.github.barteksc.pdfviewer.link;

import com.github.barteksc.pdfviewer.model.LinkTapEvent;

/**
 * Stand-in for the link handler of android-pdf-viewer (see PDFView's stand-in): handles a link
 * tapped on a page.
 */
public interface LinkHandler {
	void handleLinkEvent(LinkTapEvent event);
}
