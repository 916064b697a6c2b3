/*
 * Feeds the tablet's feature list view from a list of integer masks. updateFeatureList copies the
 * masks out of a MainFeatureItemAdapter, and updateSelectedItem and updateBatteryIcon change the
 * highlighted row and the battery icon. Each change calls notifyDataSetChanged so the list
 * redraws. getView turns a mask into its icon, label and selected state through MainFeatureItem.
 */
package com.fennolor.central.x7.tablet;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.central.x7.MainFeatureItem;
import com.fennolor.central.x7.MainFeatureItemAdapter;
import com.fennolor.central.x7.R;

import java.util.ArrayList;

/**
 * Rows of the tablet's left feature list: one per feature mask of MainFeatureItemAdapter, the
 * selected feature marked, the battery row showing the battery level.
 */
public class MainFeatureListAdapter extends BaseAdapter {
	private final ArrayList<Integer> mItemMasks = new ArrayList<Integer>();
	/**
	 * Zero selects no row unless a listed mask is itself zero.
	 */
	private int mSelectedMask = 0;
	private int mBatteryLevel = 0;
	private boolean mBatteryCharging = false;

	/** Takes the features' masks in order; true when the list changed. */
	public boolean updateFeatureList(MainFeatureItemAdapter features) {
		ArrayList<Integer> masks = new ArrayList<Integer>();
		for (int i = 0; i < features.getNumItems(); i++) {
			masks.add(features.getItemMask(i));
		}
		// ArrayList equality compares size and each element in order, so a reordered list also
		// counts as a change and triggers a redraw.
		if (masks.equals(mItemMasks)) {
			return false;
		}
		mItemMasks.clear();
		mItemMasks.addAll(masks);
		notifyDataSetChanged();
		return true;
	}

	public void updateSelectedItem(int itemMask) {
		mSelectedMask = itemMask;
		notifyDataSetChanged();
	}

	/** The position of the feature with that mask, or -1 when it is not listed. */
	public int getSelectedItemPosition(int itemMask) {
		// The int is boxed and compared with equals, so this returns the first row holding that
		// mask value.
		return mItemMasks.indexOf(itemMask);
	}

	/** level: 0..9 */
	public void updateBatteryIcon(int level, boolean isCharging) {
		mBatteryLevel = level;
		mBatteryCharging = isCharging;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItemMasks.size();
	}

	@Override
	public Object getItem(int position) {
		return mItemMasks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The mask doubles as the row id, so ids are distinct only while each mask appears once.
		return mItemMasks.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row keeps its old icon and selected state, so every view below is set again
		// on each call.
		if (row == null) {
			row = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_main_feature, parent, false);
		}
		int mask = mItemMasks.get(position);
		ImageView icon = (ImageView) row.findViewById(R.id.item_icon);
		TextView name = (TextView) row.findViewById(R.id.item_name);
		if (mask == MainFeatureItem.ITEM_MASK_BATTERY) {
			icon.setImageResource(mBatteryCharging ? R.drawable.item_battery_charging : R.drawable.item_battery);
			// setImageLevel hands the level to the drawable, which chooses what to show from it.
			// The charging choice above only swaps which drawable gets that level.
			icon.setImageLevel(mBatteryLevel);
		} else {
			icon.setImageResource(MainFeatureItem.getItemDrawableId(mask));
		}
		name.setText(MainFeatureItem.getItemLabelId(mask));
		// Selected and activated are both set from the same test, so a row background that reacts
		// to either state shows the highlight.
		row.setSelected(mask == mSelectedMask);
		row.setActivated(mask == mSelectedMask);
		return row;
	}
}
