package com.zalnovio.app.gallery;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zalnovio.app.R;

/**
 * Shows a gallery of photos full screen in a {@link PhotoGalleryFragment}. The intent extras
 * (SelectedImageIndex, ImageUrls, ImageTempUrls, Titles, TimesArr, ShareInfoTitles,
 * ShareInfoSubjects, ShareInfoTexts, see Utils.Navigation.showGallery) are the fragment's data.
 * Its MaterialToolbar needs a Theme.MaterialComponents theme on this activity.
 */
public class PhotoGalleryActivity extends FragmentActivity implements PhotoGalleryFragment.PhotoGalleryFragListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_gallery);

        // refresh needs the fragment's view, so the extras are handed over each time a gallery
        // fragment's view is created, which also covers the fragment restored after a
        // configuration change.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            // Registered with recursive set to false, so only fragments of this activity's own
            // manager are seen, not their child fragments.
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                if (f instanceof PhotoGalleryFragment) {
                    ((PhotoGalleryFragment) f).refresh(getIntent().getExtras());
                }
            }
        }, false);

        // After a configuration change the fragment manager restores the gallery fragment itself.
        // Adding another one here would stack a second gallery.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.photo_gallery_container, new PhotoGalleryFragment())
                    .commit();
        }
    }

    @Override
    public void onCloseClicked() {
        // Closing the gallery ends the activity.
        finish();
    }
}
