/*
 * Supplies export options to a spinner, showing each as multi-line text with an optional icon on
 * its left. getView builds the closed-spinner view and, through getDropDownView, every dropdown
 * row too, so both look the same. Rows reuse convertView when given and otherwise inflate the
 * platform spinner item layout.
 */
package com.fennolor.central.x7;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fennolor.central.x7.device.ExportOptionsItem;

import java.util.ArrayList;

public class ExportOptionsArrayAdapter extends ArrayAdapter<ExportOptionsItem>
{
    private final Context mContext;
    private final ArrayList<ExportOptionsItem> mItems;
    private static final int mLayoutResourceId = android.R.layout.simple_spinner_item;

    public ExportOptionsArrayAdapter(Context context, ArrayList<ExportOptionsItem> gridData) {
        super(context, mLayoutResourceId, gridData);
        this.mContext = context;
        this.mItems = gridData;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent)
    {
		// The child views in each row.
		View row = convertView;

		// When convertView is not null, we can reuse it directly, there is no need
		// to re-inflate it. We only inflate a new View when the view supplied by
		// ListView is null.
		if (row == null)
        {
	        LayoutInflater inflater = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	        row = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
		}

		ExportOptionsItem item = mItems.get(position);

		if (item != null)
		{
	        TextView textView = (TextView) row.findViewById(android.R.id.text1);

	        // Zero means the option has no icon.
	        if (item.mImageResId > 0)
	        {
		        textView.setCompoundDrawablesWithIntrinsicBounds(item.mImageResId, 0, 0, 0);
		        // This padding and the padding below are raw pixels, not density-scaled.
		        textView.setCompoundDrawablePadding(10);
	        }

	        textView.setText(item.mName);
	        textView.setSingleLine(false);
	        textView.setPadding(15, 10, 15, 10);

	        // getDimension already returns pixels, so COMPLEX_UNIT_PX keeps the size from being
	        // scaled twice.
	        float dimension = mContext.getResources().getDimension(R.dimen.user_profile_export_options_text_size);
	        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimension);
	        textView.setGravity(Gravity.CENTER_VERTICAL);
		}
		
		return row;
    }

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		// Reuses getView so dropdown rows get the same icon, padding and text size.
		return getView(position, convertView, parent);
	}
}
