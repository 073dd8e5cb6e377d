package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.barteksc.pdfviewer.link.LinkHandler;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for PDFView of android-pdf-viewer (com.github.barteksc.pdfviewer), whose pages are drawn
 * by pdfium, a renderer whose Android native library no JVM here loads and which isn't rebuilt. It
 * reads the document and counts its pages from its page tree (the /Count of the root /Pages
 * object, written uncompressed), shows each page as a plain white page with its number, one page
 * at a time, swiped through as a pager, and reports the load (with the page count) and each page
 * shown (page index from 0, with the count) to the listeners it is given. A file without a page
 * tree is a load error: it is logged and nothing is reported.
 */
public class PDFView extends FrameLayout {
	private static final String TAG = "PDFView";
	private static final Pattern OBJECT = Pattern.compile("\\bobj\\b(.*?)\\bendobj", Pattern.DOTALL);
	private static final Pattern PAGES = Pattern.compile("/Type\\s*/Pages(?![A-Za-z])");
	private static final Pattern COUNT = Pattern.compile("/Count\\s+(\\d+)");

	private final ViewPager mPager;
	private boolean mSwipe = true;

	public PDFView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPager = new ViewPager(context);
		mPager.setBackgroundColor(Color.LTGRAY);
		mPager.setPageMargin((int) (8 * context.getResources().getDisplayMetrics().density));
		addView(mPager);
	}

	public Configurator fromFile(File file) {
		return new Configurator(file);
	}

	/**
	 * Keeps the pages from the pager's swipes when swiping is off.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return !mSwipe || super.onInterceptTouchEvent(ev);
	}

	/**
	 * The page count of the document's page tree.
	 */
	private static int countPages(File file) throws IOException {
		byte[] bytes = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(bytes);
		} finally {
			in.close();
		}
		Matcher object = OBJECT.matcher(new String(bytes, "ISO-8859-1"));
		while (object.find()) {
			String body = object.group(1);
			Matcher count = COUNT.matcher(body);
			if (PAGES.matcher(body).find() && !body.contains("/Parent") && count.find()) {
				return Integer.parseInt(count.group(1));
			}
		}
		throw new IOException("No page tree in " + file);
	}

	/**
	 * The document's plain pages: white, with the page's number.
	 */
	private static class Pages extends PagerAdapter {
		private final int mCount;

		Pages(int count) {
			mCount = count;
		}

		@Override
		public int getCount() {
			return mCount;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			TextView page = new TextView(container.getContext());
			page.setBackgroundColor(Color.WHITE);
			page.setTextColor(Color.DKGRAY);
			page.setGravity(Gravity.CENTER);
			page.setText(String.valueOf(position + 1));
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	public class Configurator {
		private final File mFile;
		private int mDefaultPage;
		private boolean mEnableSwipe = true;
		private OnLoadCompleteListener mOnLoad;
		private OnPageChangeListener mOnPageChange;

		private Configurator(File file) {
			mFile = file;
		}

		public Configurator defaultPage(int page) {
			mDefaultPage = page;
			return this;
		}

		public Configurator enableSwipe(boolean enableSwipe) {
			mEnableSwipe = enableSwipe;
			return this;
		}

		public Configurator onLoad(OnLoadCompleteListener onLoad) {
			mOnLoad = onLoad;
			return this;
		}

		public Configurator onPageChange(OnPageChangeListener onPageChange) {
			mOnPageChange = onPageChange;
			return this;
		}

		/**
		 * Takes the handler of tapped links; the plain pages show no links, so none is tapped.
		 */
		public Configurator linkHandler(LinkHandler linkHandler) {
			return this;
		}

		public void load() {
			final int count;
			try {
				// Reads the whole file here, on the calling thread, before returning, unlike the
				// library, whose load decodes the document in a background task and calls onLoad
				// later.
				count = countPages(mFile);
			} catch (IOException e) {
				Log.e(TAG, "load pdf error", e);
				return;
			}
			mSwipe = mEnableSwipe;
			mPager.clearOnPageChangeListeners();
			mPager.setAdapter(new Pages(count));
			mPager.setCurrentItem(mDefaultPage, false);
			mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int page) {
					if (mOnPageChange != null) {
						mOnPageChange.onPageChanged(page, count);
					}
				}
			});
			if (mOnLoad != null) {
				mOnLoad.loadComplete(count);
			}
			if (mOnPageChange != null) {
				mOnPageChange.onPageChanged(mPager.getCurrentItem(), count);
			}
		}
	}
}
