package com.github.barteksc.pdfviewer.link;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.model.LinkTapEvent;

/**
 * Stand-in for the default link handler of android-pdf-viewer (see PDFView's stand-in): opens a
 * tapped link's address with the app the system picks for it.
 */
public class DefaultLinkHandler implements LinkHandler {
	private final PDFView mPdfView;

	public DefaultLinkHandler(PDFView pdfView) {
		mPdfView = pdfView;
	}

	@Override
	public void handleLinkEvent(LinkTapEvent event) {
		String uri = event.getLink().getUri();
		// Links to a page are not followed, unlike the library's handler, which jumps to them.
		if (!TextUtils.isEmpty(uri)) {
			mPdfView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		}
	}
}
