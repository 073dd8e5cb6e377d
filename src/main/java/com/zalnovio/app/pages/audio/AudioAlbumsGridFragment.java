/*
 * Shows the audio page's channels as a grid of albums, each cell with its first image and title,
 * and forwards the position of a tapped cell to the controller's onAlbumSelected. The controller
 * comes in through the constructor and is cast to IAudioController. onCreate reads the page data
 * from it, and onCreateView needs that data to build the adapter. While attached, the fragment
 * broadcasts a display-lock intent with its extra set to true; on detach it sends the same action
 * with false, as the other audio fragments do.
 */
package com.zalnovio.app.pages.audio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.audio.data.IAudioPageData;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.util.List;

public class AudioAlbumsGridFragment extends ConduitFragment {

    private IAudioController mController;
    private IAudioPageData mPageData;

    public AudioAlbumsGridFragment(IController controller) {
        // The cast throws ClassCastException at construction if the controller is not an
        // IAudioController.
        mController = (IAudioController)controller;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Caches the controller's page data so onCreateView can hand its channel list to the
        // adapter; this must run before onCreateView.
        mPageData = mController.getIPageData();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Intent intent = new Intent("como.audio.display.lock");
        intent.putExtra("como.audio.display.lock.on", true);
        activity.sendBroadcast(intent);
    }

    @Override
    public void onDetach() {
        Intent intent = new Intent("como.audio.display.lock");
        intent.putExtra("como.audio.display.lock.on", false);
        // The false broadcast is sent before super.onDetach(), while getActivity() still returns
        // the activity.
        getActivity().sendBroadcast(intent);

        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.audio_page, container, false);
        // The channel list from getContentsTitle backs the adapter directly. Because getView is
        // overridden and inflates the cell itself, textViewResourceId 0 is not used for binding.
        AlbumsArrayAdapter adapter = new AlbumsArrayAdapter(getActivity(), R.layout.audio_page_album, 0, mPageData.getContentsTitle());
        GridView albumsGrid = (GridView)view.findViewById(R.id.audio_page_albums_container);
        albumsGrid.setAdapter(adapter);
        albumsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View arg1, int position, long arg3) {
                // The grid position is the index into the channel list, which onAlbumSelected uses
                // as the tab and active-feed index.
                mController.onAlbumSelected(getActivity(), position);
            }

        });
        LayoutApplier.getInstance().applyColors(view);

        return view;
    }

    /**
     * Child views of one grid cell, stored on the cell so that recycled cells skip findViewById.
     */
    private static class AlbumViewHolder {
        private ImageView ivAlbumImg;
        private TextView tvAlbumName;
    }

    private static class AlbumsArrayAdapter extends ArrayAdapter<IPageData.IPageContent.IChannel> {

        public AlbumsArrayAdapter(Context context, int resource, int textViewResourceId, List<IPageData.IPageContent.IChannel> objects) {
            super(context, resource, textViewResourceId, objects);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Final because the image callback below captures it.
            final AlbumViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.audio_page_album, null);
                holder = new AlbumViewHolder();
                holder.ivAlbumImg = (ImageView)convertView.findViewById(R.id.audio_page_album_image);
                holder.tvAlbumName = (TextView)convertView.findViewById(R.id.audio_page_album_title);
                // The layout resource id doubles as the tag key, which meets setTag(int, Object)'s
                // requirement of a resource id key. The else branch reads the holder back with the
                // same key.
                convertView.setTag(R.layout.audio_page_album, holder);
                LayoutApplier.getInstance().applyColors(convertView);
            } else {
                holder = (AlbumViewHolder)convertView.getTag(R.layout.audio_page_album);
            }

            IPageData.IPageContent.IChannel c = getItem(position);
            // The image arrives through a callback, and only the first URL is loaded. When the
            // array is null or empty, no load is started and the view keeps its current image.
            c.getImage(new IPageData.IPageContent.IChannel.ImageCallback() {

                @Override
                public void success(String[] imageUrls) {
                    if (imageUrls != null && imageUrls.length > 0) {
                        ImageLoader.getInstance().loadImage(holder.ivAlbumImg, imageUrls[0], R.drawable.audio_album_default_cover);
                    }
                }
            });

            // A blank title hides the view. A non-blank title sets VISIBLE explicitly, because a
            // recycled cell may have been hidden by an earlier row.
            if (Utils.Strings.isBlankString(c.getTitle())) {
                holder.tvAlbumName.setVisibility(View.GONE);
            } else {
                holder.tvAlbumName.setText(c.getTitle());
                holder.tvAlbumName.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }
}
