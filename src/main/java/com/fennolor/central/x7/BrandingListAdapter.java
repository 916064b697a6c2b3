/*
 * Reads from the feature list passed in, which it keeps as given without copying. getView reuses
 * or inflates a row, sets the name and binds the info button to that position's feature. showInfo
 * then either calls the Listener or starts CrystalVoiceSettingsInfoActivity.
 */
package com.fennolor.central.x7;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fennolor.central.x7.device.BrandingFeatures;
import com.fennolor.central.x7.mobile.CrystalVoiceSettingsInfoActivity;

import java.util.ArrayList;

/**
 * Rows of the CrystalVoice branding list: each feature the device has without a control of its
 * own, by name, with an info button. On a tablet the info goes to the Listener (the page shows it
 * as a dialog); on a phone, where the page sets no Listener, it opens the info screen itself.
 */
public class BrandingListAdapter extends BaseAdapter {

	public interface Listener {
		void showCrystalVoiceSettingInfo(int setting);
	}

	private final ArrayList<BrandingFeatures> mFeatures;
	private final boolean mIsTablet;
	private Listener mListener;

	public BrandingListAdapter(ArrayList<BrandingFeatures> features, boolean isTablet) {
		mFeatures = features;
		mIsTablet = isTablet;
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	@Override
	public int getCount() {
		return mFeatures.size();
	}

	@Override
	public Object getItem(int position) {
		return mFeatures.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id follows the row position rather than the feature.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(parent.getContext()).inflate(R.layout.branding_list_item, parent, false);
		}
		final BrandingFeatures feature = mFeatures.get(position);
		((TextView) row.findViewById(R.id.brandingName)).setText(feature.m_brandingFeatureName);
		// A new click listener is set on every bind, so a recycled row never keeps the previous
		// feature.
		row.findViewById(R.id.brandingInfo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInfo(v.getContext(), feature.m_brandingFeature);
			}
		});
		return row;
	}

	private void showInfo(Context context, int setting) {
		if (mListener != null) {
			mListener.showCrystalVoiceSettingInfo(setting);
		} else if (!mIsTablet) {
			Intent intent = new Intent(context, CrystalVoiceSettingsInfoActivity.class);
			Bundle bundle = new Bundle();
			// The feature code is passed to the info screen under the key SETTINGNAME.
			bundle.putInt("SETTINGNAME", setting);
			intent.putExtras(bundle);
			// NEW_TASK lets the start work even when the view's context is not an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
}
