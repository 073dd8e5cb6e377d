package com.github.barteksc.pdfviewer.listener;

/**
 * Stand-in for the page change listener of android-pdf-viewer (see PDFView's stand-in): told the
 * page shown (its index from 0) and the page count.
 */
public interface OnPageChangeListener {
	void onPageChanged(int page, int pageCount);
}
