package com.zalnovio.app.pages.store;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The values of one product option in the variant dialog; a value no remaining variant has is
 * shown disabled and can't be picked.
 */
public class VariantArrayAdapter<T> extends ArrayAdapter<T> {

	private boolean[] mEnableValues;

	public VariantArrayAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
	}

	/**
	 * One flag per value, in the values' order; null enables all.
	 */
	public void setEnableValues(boolean[] enableValues) {
		mEnableValues = enableValues;
		notifyDataSetChanged();
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list ask isEnabled for each row, so a disabled value really
		// can't be picked.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// A position past the end of the flags counts as enabled, so a shorter array leaves the
		// later values pickable.
		return mEnableValues == null || position >= mEnableValues.length || mEnableValues[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// The row is also drawn disabled, and a recycled view gets its state set again for its new
		// position.
		view.setEnabled(isEnabled(position));
		return view;
	}
}
