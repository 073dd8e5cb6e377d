/*
 * Shows a PDF from a URL in one of two ways chosen by the platform level: on API 11 and above it
 * downloads the file with DownloadTask and renders it in a PDFView; below that it loads the Google
 * Docs viewer in a WebView. mDisplayState records loading, error or loaded, and every change
 * rebuilds the page actions, offering refresh on error and share once loaded. The constructor may
 * set the URL before any view exists; the real load starts from onCreateView. onDestroyView
 * detaches the download listener and drops all view references.
 */
package com.zalnovio.app.pages.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.DownloadTask;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.pdf.data.IPdfPageData;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.link.DefaultLinkHandler;
import com.github.barteksc.pdfviewer.link.LinkHandler;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.model.LinkTapEvent;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class PDFViewerFragment extends ConduitFragment{
	private static final int DISPLAY_LOADING = 0;
	private static final int DISPLAY_ERROR = 1;
	private static final int DISPLAY_LOADED = 2;
	
	private WebView mWebViewer;
	private String mPDFUrl = null;
	
	private JSONObject mTranslationOverride = null;
	
	private ProgressBar mLoading = null;
	private View mProgress = null;
	private TextView mProgressText = null;
	private ProgressBar mProgressBar = null;
	private PDFView mDisplayer = null;
	private TextView mPages = null;
	/**
	 * Replaced in onCreateView for the PDFView layout and set to null in onDestroyView.
	 */
	private AlphaAnimation mPagesFade = new AlphaAnimation(1f, 0f);
	
	private int mDisplayState = DISPLAY_LOADING;

	/**
	 * Only content item 0 of the page data is used. When the URL is set here, openLink finds no
	 * views yet and only sets the loading state; onCreateView repeats openLink to start the load.
	 */
	public PDFViewerFragment(IController provider) {
		IPdfPageData.IPdfContent pdfData = null;
		if(provider != null && provider.getIPageData() != null && !provider.getIPageData().isMissingData()) {
			pdfData = (IPdfPageData.IPdfContent) provider.getIPageData().getContent(0);
		}
		
		if(pdfData != null) {
			mTranslationOverride = pdfData.getCustomTranslation();
			displayPDFLink(pdfData.getPdfUrl());
		}
	}

	public void displayPDFLink(String link) {
		mPDFUrl = link;
		openLink(false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//create the layout
		
		int layoutId = Build.VERSION.SDK_INT >= 11 ? R.layout.pdf_viewer : R.layout.web_page_fragment;
		
		// Only one set of view fields is filled per layout: mWebViewer for the old layout, or the
		// progress, viewer and page-label fields for the PDFView layout; the rest stay null.
		View ret = inflater.inflate(layoutId, container, false);
		mLoading = (ProgressBar) ret.findViewById(R.id.loadingBarIndeterminate);
		
		if(R.layout.web_page_fragment == layoutId) {
			mWebViewer = (WebView) ret.findViewById(R.id.web_module_web_view);
			
			//has to be implemented to avoid opening the device browser
			mWebViewer.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					
					mLoading.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					
					mLoading.setVisibility(View.GONE);
					mWebViewer.setVisibility(View.VISIBLE);
					// The WebView path reaches the loaded state when the viewer page finishes
					// loading, which enables the share action.
					setDisplayState(DISPLAY_LOADED);
				}
				
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					setDisplayState(DISPLAY_ERROR);
				}
			});
		} else { 
			mProgress = ret.findViewById(R.id.loading);
			mProgressText = (TextView) ret.findViewById(R.id.title);
			mProgressBar = (ProgressBar) ret.findViewById(R.id.loading_progress);
			mDisplayer = (PDFView) ret.findViewById(R.id.viewer);
			mPages = (TextView) ret.findViewById(R.id.description);
			
			// The viewer is hidden until openFile has a downloaded file, and the page label until
			// a page change shows it.
			mDisplayer.setVisibility(View.GONE);
			mPages.setVisibility(View.GONE);
			
			// Each page change shows the label, keeps it fully visible for 1100 ms, fades it over
			// 500 ms and then hides it, about 1.6 s in all.
			mPagesFade = new AlphaAnimation(1f, 0f);
			mPagesFade.setStartOffset(1100);
			mPagesFade.setDuration(500);
			mPagesFade.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					if(mPages != null) {
						mPages.setVisibility(View.VISIBLE);
					}
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					if(mPages != null) {
						mPages.setVisibility(View.GONE);
					}
				}
			});
		}
		
		int color = LayoutApplier.getInstance().getDefaultBgColorForTag("clr_appHeaderAndroid_refresh");
		Utils.UI.setProgressBarProgressColor(mLoading, color);

		// Starts the load now that the views exist, covering a URL given to the constructor before
		// the view was created.
		openLink(false);
		
		return ret;
	}
	
	/**
	 * forceDownload is passed only to a newly created DownloadTask; a task already running for the
	 * URL keeps its own setting.
	 */
	private void openLink(boolean forceDownload) {
		setDisplayState(DISPLAY_LOADING);
		
		if(mProgressText != null) {
			mProgressText.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$IndicatorLoading}", mTranslationOverride, null));
		}
		
		if(!Utils.Strings.isBlankString(mPDFUrl)) {
			if(mWebViewer != null) {
			 // The Google Docs viewer renders the PDF, with the URL appended as its url parameter.
			 mWebViewer.loadUrl("https://docs.google.com/gview?embedded=true&url=" + mPDFUrl);
			}else if(mDisplayer != null) {
				// A task already registered for this URL is reused rather than starting a second
				// download, and the listener is reattached so its progress reaches this view.
				DownloadTask downloadTask = DownloadTask.getTaskForURL(mPDFUrl);
				
				//no running task for this url, start one
				if(downloadTask == null && !Utils.Strings.isBlankString(mPDFUrl)) {
					downloadTask = new DownloadTask(forceDownload);
					downloadTask.execute(new String[]{mPDFUrl});
				}
				
				if(downloadTask != null) {
					downloadTask.setDownloadListener(mDownloadListener);
				}
			}
		}
	}
	
	/**
	 * Shows the failure text in place of the loading text; the error state adds a refresh action
	 * that retries with a forced download.
	 */
	private void downloadFailed() {
		mLoading.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.INVISIBLE);
		
		mProgressText.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextFailItemsTitle}", mTranslationOverride, null));
		
		setDisplayState(DISPLAY_ERROR);
	}
	
	/**
	 * Used only in the PDFView path; the spinner stays visible until the viewer reports load
	 * complete.
	 */
	private void openFile(File file) {
		if(mDisplayer != null) {
			mLoading.setVisibility(View.VISIBLE);
			mDisplayer.setVisibility(View.VISIBLE);
			mProgress.setVisibility(View.GONE);
			mProgressText.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.GONE);
			
			try {
				mDisplayer.
					fromFile(file).
					defaultPage(0).
					enableSwipe(true).
					onLoad(new OnLoadCompleteListener() {
						@Override
						public void loadComplete(int page) {
							if(mLoading != null) {
								mLoading.setVisibility(View.GONE);
							}
							
							setDisplayState(DISPLAY_LOADED);
						}
					}).
					onPageChange(new OnPageChangeListener() {
						@Override
						public void onPageChanged(int page, int pageCount) {
							// Example: page 0 of a 12-page file fills "index" with 1 and "total"
							// with 12.
							HashMap<String, String> substitutions = new HashMap<String, String>();
							// The viewer counts pages from 0; the reader from 1.
							substitutions.put("index", String.valueOf(page + 1));
							substitutions.put("total", String.valueOf(pageCount));

							mPages.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextQuizQuestionPosition}", mTranslationOverride, substitutions));
							mPages.startAnimation(mPagesFade);
						}
					}).
					linkHandler(new CustomLinkHandler(requireContext(), mDisplayer)).
					load();
			} catch (Exception e) {
				//reset file
				openLink(true);
			}
			
		}
	}
	
	/**
	 * Rebuilds the actions on every call, even when the state is unchanged.
	 */
	private void setDisplayState(int state) {
		mDisplayState = state;
		
		IPageEnvironment env = Injector.getInstance().inject(IPageEnvironment.class);
		
		buildActions(env);
	}
	
	@Override
	protected void buildActions(IPageEnvironment env) {
		super.buildActions(env);
		
		// Actions are cleared first, so the loading state, which has no case below, leaves no
		// actions.
		env.emptyActions();
		
		switch(mDisplayState) {
		case DISPLAY_ERROR:
			{
				IPageEnvironment.Action.Builder builder = new IPageEnvironment.Action.Builder();
				builder.setActionIcon(R.drawable.ic_action_refresh);
				builder.setActionTitle("{$HtmlTextPaginationRefreshButton}", mTranslationOverride);
				builder.setActionPriority(1);
				builder.setActionId(2);
				builder.setActionResponder(new IPageEnvironment.Action.ActionResponder() {
					@Override
					public void onActionPressed(IPageEnvironment.Action action) {
						// Refresh always forces a new download instead of reusing the previous
						// result.
						openLink(true);
					}
				});
				
				env.addAction(builder.build());
			}
			
			break;
		case DISPLAY_LOADED:
			{
				IPageEnvironment.Action.Builder builder = new IPageEnvironment.Action.Builder();
				builder.setActionResponder(new IPageEnvironment.Action.ActionResponder() {
					@Override
					public void onActionPressed(IPageEnvironment.Action action) {					
						String shareText = Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextShareButtonText}", mTranslationOverride, null);

						// Shares the source URL, not the downloaded file.
						Utils.UI.openShareIntent(new SocialInfo(mPDFUrl), shareText, getActivity(),
								mTranslationOverride, null);
					}
				});
				builder.setActionTitle("{$HtmlTextShareButtonText}", mTranslationOverride);
				builder.setActionIcon(R.drawable.ic_action_share);
				builder.setActionId(3);
				builder.setActionPriority(4);
				env.addAction(builder.build());
			}
			break;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// The listener is removed only if it is still this fragment's, so a listener set by
		// another view of the same URL stays attached; the task itself is not cancelled here.
		DownloadTask downloadTask = DownloadTask.getTaskForURL(mPDFUrl);
		if(downloadTask != null && downloadTask.getDownloadListener() == mDownloadListener) {
			downloadTask.setDownloadListener(null);
		}
		
		mTranslationOverride = null;
		mLoading = null;
		mWebViewer = null;
		mProgress = null;
		mProgressText = null;
		mProgressBar = null;
		mDisplayer = null;
		mPages = null;
		mPagesFade = null;
	}

	/**
	 * Sends links that Utils.Navigation.canBeOpenedInBrowswer accepts to the in-app browser; empty
	 * URIs and all other links go to the library's default handler.
	 */
	private static class CustomLinkHandler implements LinkHandler {
		final Context context;
		final PDFView pdfView;
		final DefaultLinkHandler defaultLinkHandler;

		public CustomLinkHandler(Context context, PDFView pdfView) {
			this.context = context;
			this.pdfView = pdfView;
			defaultLinkHandler = new DefaultLinkHandler(pdfView);
		}

		@Override
		public void handleLinkEvent(LinkTapEvent event) {
			final String uri = event.getLink().getUri();
			if (!TextUtils.isEmpty(uri) && Utils.Navigation.canBeOpenedInBrowswer(uri)) {
				Utils.Navigation.openInternalBrowser(context, uri, true, null, null);
			} else {
				//handle standard link
				defaultLinkHandler.handleLinkEvent(event);
			}
		}
	}
	
	/**
	 * Updates this fragment's progress views from DownloadTask callbacks; it is set on the task in
	 * openLink and removed in onDestroyView.
	 */
	private DownloadTask.DownloadListener mDownloadListener = new DownloadTask.DownloadListener() {	
		@Override
		public void onDownloadStarted() {
			mLoading.setVisibility(View.VISIBLE);
			mProgress.setVisibility(View.VISIBLE);
			mProgressText.setVisibility(View.VISIBLE);
			// The bar stays invisible until the first progress report, so only the spinner and
			// text show at first.
			mProgressBar.setVisibility(View.INVISIBLE);
			setDisplayState(DISPLAY_LOADING);
		}
		
		@Override
		public void onDownloadProgress(int progress) {
			mLoading.setVisibility(View.VISIBLE);
			mProgressText.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$IndicatorLoading}", mTranslationOverride, null));
			mProgressBar.setVisibility(View.VISIBLE);
			// Progress is shown on a 0 to 100 scale; a report of 45 fills the bar to 45 of 100.
			mProgressBar.setMax(100);
			mProgressBar.setProgress(progress);
			
			setDisplayState(DISPLAY_LOADING);
		}
			
		@Override
		public void onDownLoadCompleted(File file) {
			// A null file means the download failed and switches to the error state.
			if(file != null) {
				openFile(file);
			} else {
				downloadFailed();
			}
		}
	};
}
