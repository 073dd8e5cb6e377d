package com.github.barteksc.pdfviewer.model;

/**
 * Stand-in for the link tap event of android-pdf-viewer (see PDFView's stand-in): the link tapped
 * on a page, with its address.
 */
public class LinkTapEvent {
	/**
	 * Only the link is kept; the library's event also carries the tap's coordinates.
	 */
	private final Link mLink;

	public LinkTapEvent(Link link) {
		mLink = link;
	}

	public Link getLink() {
		return mLink;
	}

	public static class Link {
		private final String mUri;

		public Link(String uri) {
			mUri = uri;
		}

		public String getUri() {
			return mUri;
		}
	}
}
