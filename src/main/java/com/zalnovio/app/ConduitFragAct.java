package com.zalnovio.app;

import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

/**
 * The app's screen: it hosts the header, the navigation and the open page.
 */
public class ConduitFragAct extends FragmentActivity {

	/**
	 * Removes the input box, when one is shown.
	 */
	public void hideInputBox() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment inputBox = fragmentManager.findFragmentById(R.id.input_box_container);
		if (inputBox != null) {
			fragmentManager.beginTransaction().remove(inputBox).commit();
		}
		View container = findViewById(R.id.input_box_container);
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the page's own background image, or the app's when the page has none; no image
	 * leaves the background plain.
	 */
	public void displayCustomBackground(String customBackground) {
		ImageView background = (ImageView) findViewById(R.id.app_background);
		if (background == null) {
			return;
		}
		String url = Utils.Strings.isBlankString(customBackground)
				? Injector.getInstance().inject(IAppData.class).getBackgroundImage() : customBackground;
		if (Utils.Strings.isBlankString(url)) {
			background.setImageDrawable(null);
			background.setVisibility(View.GONE);
		} else {
			background.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().loadImage(background, url);
		}
	}
}
