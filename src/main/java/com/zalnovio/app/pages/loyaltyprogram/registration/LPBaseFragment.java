/*
 * Inflates the loyalty-program page layout that a subclass chooses, tints the zigzag, and loads
 * the card header. It then lets the subclass fill in its own views, and only after that applies
 * colors to the whole view tree. onCreateView reads the right-to-left flag once and passes it to
 * both getLayoutId and displayViews. The controller given to the constructor supplies the program
 * profile and the translation overrides that subclasses also read.
 */
package com.zalnovio.app.pages.loyaltyprogram.registration;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.loyaltyprogram.ILPController;
import com.zalnovio.app.pages.loyaltyprogram.data.LPProfile;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public abstract class LPBaseFragment extends ConduitFragment
{
	protected ILPController	mController;
	private ImageView		mZigzagView;

	protected TextView 		mGiftCardTitleView;

	protected ImageView 	mGiftCardView;

	protected View 			mGiftIconsView;

	public LPBaseFragment(ILPController controller)
	{
		mController = controller;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Title text color used when there is no program profile. Otherwise it is replaced by the
		// profile's text color, so that value must be a string Color.parseColor accepts, such as
		// "#RRGGBB".
		String cardBg = "#FFFFFF";
		IAppData data = Injector.getInstance().inject(IAppData.class);
		boolean rtl = data.isRtl();
		View view = inflater.inflate(getLayoutId(rtl), container, false);
		mZigzagView = (ImageView) view.findViewById(R.id.zigzag);
		LayoutApplier apllier = LayoutApplier.getInstance();
		final int color = apllier.getColorForTag("clr_contTypeA_bg", "default");
		mZigzagView.setColorFilter(color);
		// INVISIBLE rather than GONE keeps the zigzag's space in the layout on tablets.
		if (DeviceSettings.isTablet())
		{
			mZigzagView.setVisibility(View.INVISIBLE);
		}
		mGiftIconsView = view.findViewById(R.id.gifts);
		LPProfile profile = mController.getIPageData().getProgramProfile();
		mGiftCardView = (ImageView) view.findViewById(R.id.gift_card);
		if (profile != null)
		{
			cardBg = profile.getTextColor();
			String cardUrl = profile.getCardImageUrl();
			// With a card URL, AQuery downloads the image and shows the placeholder bitmap while
			// it loads. A blank URL shows only the placeholder resource. When profile is null,
			// neither branch runs and the card view keeps what the layout set.
			if(!Utils.Strings.isBlankString(cardUrl)){
			AQuery aquery = new AQuery(mGiftCardView);
			Resources resources = mGiftCardView.getResources();
			Bitmap loaderBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.card_placeholder)).getBitmap();
				aquery.image(cardUrl,true,true, 399, R.drawable.card_placeholder, loaderBitmap, AQuery.FADE_IN_NETWORK);
			}else {
				 ImageLoader.getInstance().loadImage(mGiftCardView, R.drawable.card_placeholder,false);
					}
		}
		mGiftCardTitleView = (TextView) view.findViewById(R.id.gift_card_title);
		mGiftCardTitleView.setTextColor(Color.parseColor(cardBg));
		final Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		mGiftCardTitleView.startAnimation(anim);	
		// Subclass views are built before applyColors so that the color pass covers them too.
		displayViews(view, inflater, rtl);
		apllier.applyColors(view);
		return view;
	}
	
	protected JSONObject getFeedOverrideTranslation(){
		return mController.getFeedOverrideTranslation();
	}

	protected abstract void displayViews(View view, LayoutInflater inflater, boolean rtl);

	protected abstract int getLayoutId(boolean rtl);

}
