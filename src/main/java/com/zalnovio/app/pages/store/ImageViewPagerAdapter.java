/*
 * Pages through a fixed array of image sources, where each page is an inflated gallery item whose
 * image ImageLoader loads from the string at that page's position. The adapter is also the click
 * listener of every page and forwards each click to one optional listener without any position.
 * Because of that, a click on any image gives the same callback.
 */
package com.zalnovio.app.pages.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

public class ImageViewPagerAdapter extends PagerAdapter implements View.OnClickListener
{
	
	Context mContext;
	LayoutInflater inflater;
	String[] mImages;
	private OnImageViewClickedListener onImageViewClickedListener = null;
	public interface OnImageViewClickedListener 
	{
		public void onImageViewClicked();
	}
	
	public void setOnImageViewClickedListener(OnImageViewClickedListener listener)
	{
		this.onImageViewClickedListener = listener;
	}

	public ImageViewPagerAdapter(Context context, String[] images)
	{
		mContext = context;
		mImages = images;
	}

	@Override
	public int getCount()
	{
		// The page count is the array length, so an empty array gives no pages.
		return mImages.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		// instantiateItem returns the page view itself as the key object, so an identity
		// comparison is enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  
		View itemView = inflater.inflate(R.layout.store_item_image_gallery, container, false);
		ImageView imageView = (ImageView) itemView.findViewById(R.id.store_item_details_image);
		ImageLoader.getInstance().loadImage(imageView, mImages[position]);
		itemView.setOnClickListener(this);

		// PagerAdapter expects instantiateItem to add the page to the container, and destroyItem
		// removes this same view.
		container.addView(itemView);
		LayoutApplier.getInstance().applyColors(itemView);
		return itemView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((RelativeLayout) object);
	}

	@Override
	public void onClick(View v)
	{
		// Clicks are ignored until a listener has been set.
		if (onImageViewClickedListener != null)
		{
			onImageViewClickedListener.onImageViewClicked();
		}
	}
}
