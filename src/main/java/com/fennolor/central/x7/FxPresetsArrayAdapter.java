/*
 * Feeds a list of FX preset items to a spinner, using the platform's simple dropdown row for both
 * the closed view and the dropdown list. Each dropdown row shows the preset name, coloured by
 * type: the row's original text colour for factory presets, orange for user presets and red for
 * custom ones.
 */
package com.fennolor.central.x7;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fennolor.central.x7.device.FxPresetItem;

import java.util.ArrayList;

public class FxPresetsArrayAdapter extends ArrayAdapter<FxPresetItem> {
	private final Context mContext;
	private final ArrayList<FxPresetItem> mFxPresetItems;
	private static final int mLayoutResourceId = android.R.layout.simple_spinner_dropdown_item;
	/**
	 * Original text colour of a row, read lazily; 0 means it has not been read yet.
	 */
	private int mDefaultTextColor = 0;

	public FxPresetsArrayAdapter(Context context, ArrayList<FxPresetItem> m_FxPresetItems) {
		super(context, mLayoutResourceId, m_FxPresetItems);

		mContext = context;
		mFxPresetItems = m_FxPresetItems;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The closed spinner view is left to ArrayAdapter, which shows each item's toString text.
		View view = super.getView(position, convertView, parent);
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		// A recycled row is reused when one is given; otherwise a new row is inflated.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(mLayoutResourceId, parent, false);
		}

		final FxPresetItem fxPresetItem = mFxPresetItems.get(position);

		if (null != fxPresetItem) {
			final TextView lblName = (TextView) view.findViewById(android.R.id.text1);
			lblName.setText(fxPresetItem.m_name);

			// Read once, before this row's colour is changed, so factory rows can be reset to the
			// original colour after a recycled row was coloured for another type.
			if (mDefaultTextColor == 0){
				mDefaultTextColor = lblName.getTextColors().getDefaultColor();
			}

			switch (fxPresetItem.m_type){
			case FACTORY:
				lblName.setTextColor(mDefaultTextColor);
				break;
			case USER:
				lblName.setTextColor(mContext.getResources().getColor(R.color.orange));
				break;
			case CUSTOM:
				lblName.setTextColor(mContext.getResources().getColor(R.color.red));
				break;
			default:
				break;
			}
		}

		return view;
	}
}
