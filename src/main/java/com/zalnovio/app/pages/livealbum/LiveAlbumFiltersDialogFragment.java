/*
 * Dialog whose button titles and comment hint come from a JSON object passed to createInstance.
 * That JSON is stored as a string in the arguments bundle and parsed again in onCreateView. The
 * buttons listener is kept only in a field that createInstance sets.
 */
package com.zalnovio.app.pages.livealbum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.androidquery.AQuery;
import com.zalnovio.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveAlbumFiltersDialogFragment extends DialogFragment
{
	private static final String DATA_KEY = "data";
	
	
	private ButtonsListener mButtonsListener;
	private AQuery mAq;
	
	
	
	public static LiveAlbumFiltersDialogFragment createInstance(JSONObject data, ButtonsListener l)
	{
		LiveAlbumFiltersDialogFragment fragment = new LiveAlbumFiltersDialogFragment();
		// The listener is not in the arguments, so a fragment re-created from them has none.
		fragment.mButtonsListener = l;
		
		Bundle args = new Bundle();
		// data must be non-null; it is serialized with toString and parsed back in parseArguments.
		args.putString(DATA_KEY, data.toString());
		
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		View ret = inflater.inflate(R.layout.live_album_filters_dialog, container, false); 
		
		// mAq must exist before parseArguments, which finds the views through it.
		mAq = new AQuery(getActivity(), ret);
		
		parseArguments();
		setImages();
		return ret;
	}
	
	private void parseArguments()
	{
		try 
		{
			// extraOptions and imageURI are required: if either is missing, getJSONObject or
			// getString throws, and the catch leaves both buttons without titles or click handlers
			// and the hint unset. A missing okTitle, cancelTitle or inputPlaceholder yields an
			// empty string.
			JSONObject obj = new JSONObject(getArguments().getString(DATA_KEY));	
			JSONObject extraOptsObj = obj.getJSONObject("extraOptions");
			extraOptsObj.optJSONArray("filters");
			obj.getString("imageURI");
			
			mAq.find(R.id.live_album_filters_dialog_done_btn).text(extraOptsObj.optString("okTitle")).clicked(new DoneButtonClickListener());
			mAq.find(R.id.live_album_filters_dialog_cancel_btn).text(extraOptsObj.optString("cancelTitle")).clicked(new CancelButtonClickListener());
			mAq.find(R.id.live_album_filters_dialog_comment_et).getEditText().setHint(extraOptsObj.optString("inputPlaceholder"));
		} 
		catch (JSONException e) {
		}
		
	}
	
	private void setImages()
	{
		
	}
	
	
	
	
	
	private class DoneButtonClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View view) 
		{
			
		}
		
	}
	
	private class CancelButtonClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View view) 
		{
			// mButtonsListener is only set through createInstance, so a dialog that the system
			// recreated has none and just closes.
			if (mButtonsListener == null)
			{
				dismiss();
				return;
			}
			mButtonsListener.onCancelClicked();
		}
		
	}
	
	public interface ButtonsListener
	{
		public void onDoneClicked(String filterId);
		public void onCancelClicked();
	}
}
