/*
 * Supplies equalizer presets to a spinner, drawing the closed spinner with ArrayAdapter's default
 * view and each dropdown row with the preset name colored by its type. Rows reuse convertView when
 * given and otherwise inflate the platform dropdown layout. The default text color is captured
 * from the first row that is drawn.
 */
package com.fennolor.central.x7;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fennolor.central.x7.device.EqPresetItem;

import java.util.ArrayList;

public class EqPresetsArrayAdapter extends ArrayAdapter<EqPresetItem>
{
    private final Context mContext;
    private final ArrayList<EqPresetItem> mEqPresetItems;
    private static final int mLayoutResourceId = android.R.layout.simple_spinner_dropdown_item;
    /**
     * Zero means not captured yet.
     */
    private int mDefaultTextColor = 0;

    public EqPresetsArrayAdapter(Context context, ArrayList<EqPresetItem> gridData) {
        super(context, mLayoutResourceId, gridData);
        this.mContext = context;
        this.mEqPresetItems = gridData;
    }

    @Override
	public View getView(final int position, View convertView, final ViewGroup parent)
    {
		// The default path uses the layout passed to the constructor and each item's toString, not
		// m_name.
		return super.getView(position, convertView, parent);
    }

    @Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
		// The child views in each row.
		View row = convertView;

		// When convertView is not null, we can reuse it directly, there is no need
		// to re-inflate it. We only inflate a new View when the view supplied by
		// ListView is null.
		if (row == null)
        {
	        LayoutInflater inflater = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	        row = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
		}

		EqPresetItem item = mEqPresetItems.get(position);

		if (item != null)
		{
	        TextView textView = (TextView) row.findViewById(android.R.id.text1);
	        textView.setText(item.m_name);

	        // Captured once so that a recycled row last colored for a user or custom preset can
	        // return to the normal color for a factory one.
	        if (mDefaultTextColor == 0) {
	            mDefaultTextColor = textView.getTextColors().getDefaultColor();
	        }

	        // Each case sets a color because a reused row still carries the color of the preset it
	        // showed before.
	        switch (item.m_type) {
	            case FACTORY:
	                textView.setTextColor(mDefaultTextColor);
	                break;
	            case USER:
	                textView.setTextColor(mContext.getResources().getColor(R.color.orange));
	                break;
	            case CUSTOM:
	                textView.setTextColor(mContext.getResources().getColor(R.color.red));
	                break;
	        }
		}
		
		return row;
    }
}
