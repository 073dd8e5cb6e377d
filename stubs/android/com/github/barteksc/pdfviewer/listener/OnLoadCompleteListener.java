package com.github.barteksc.pdfviewer.listener;

/**
 * Stand-in for the load listener of android-pdf-viewer (see PDFView's stand-in): told when the
 * document has loaded, with its page count.
 */
public interface OnLoadCompleteListener {
	void loadComplete(int nbPages);
}
