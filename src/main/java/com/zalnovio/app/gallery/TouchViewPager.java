package com.zalnovio.app.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.zalnovio.app.R;

/**
 * The pager of the photo gallery. Each page is tagged with its position, so the image of the page
 * on screen can be found. Pages scroll only once their zoomed image can't pan further that way
 * (see {@link TouchImageView#canScrollHorizontally}).
 */
public class TouchViewPager extends ViewPager {

    public TouchViewPager(Context context) {
        super(context);
    }

    public TouchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The image (id image) of the page whose tag is the current item, or null while that page is
     * not built.
     */
    public ImageView getCurrentImageView() {
        // Boxed so that equals compares it with an Integer tag. A page whose tag is not an Integer
        // never matches.
        Integer currentItem = getCurrentItem();
        for (int i = 0; i < getChildCount(); i++) {
            View page = getChildAt(i);
            if (currentItem.equals(page.getTag())) {
                // The page must hold an ImageView with id image, or the cast fails. The result is
                // null when the page has no such view.
                return (ImageView) page.findViewById(R.id.image);
            }
        }
        return null;
    }
}
