/*
 * Feeds a ViewPager one ImageView per URL. Each view is created on demand in instantiateItem,
 * loaded through ImageLoader and removed again in destroyItem. The view itself serves as the page
 * key, which is what isViewFromObject checks. A tap on any image goes to one optional listener.
 */
package com.zalnovio.app.pages.ordering;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.zalnovio.app.utils.ImageLoader.ImageLoader;

/**
 * The pages of an item's image gallery, one image each; a tap on an image is reported.
 */
public class OrderingImageViewPagerAdapter extends PagerAdapter {

    public interface OnImageViewClickedListener {
        void onImageViewClicked();
    }

    private final Context mContext;
    private final String[] mImageUrls;
    /**
     * Can be set or replaced at any time. Each click reads the field when it happens, so pages
     * created earlier also report to the newest listener.
     */
    private OnImageViewClickedListener mListener;

    public OrderingImageViewPagerAdapter(Context context, String[] imageUrls) {
        mContext = context;
        mImageUrls = imageUrls;
    }

    public void setOnImageViewClickedListener(OnImageViewClickedListener listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        // The URL array must not be null, because its length is the page count.
        return mImageUrls.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the key, so an identity check is enough here.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(mContext);
        // Center crop fills the whole page and trims whatever overflows.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoader.getInstance().loadImage(imageView, mImageUrls[position]);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a tap does nothing.
                if (mListener != null) {
                    mListener.onImageViewClicked();
                }
            }
        });
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removing the view here keeps only the pages the pager still holds attached to the
        // container.
        container.removeView((View) object);
    }
}
