/*
 * Backs a spinner of microphone EQ presets, showing each preset's name in the platform's simple
 * dropdown row layout. The closed spinner keeps ArrayAdapter's default rendering. getDropDownView
 * inflates a row or reuses one, writes the item's name, and applies a text color cached from the
 * first row it styled.
 */
package com.fennolor.central.x7;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fennolor.central.x7.device.MicEQPresetItem;

import java.util.ArrayList;

public class MicEQPresetsArrayAdapter extends ArrayAdapter<MicEQPresetItem>
{

    private static final int mLayoutResourceId = android.R.layout.simple_spinner_dropdown_item;
    private final Context mContext;
    private final ArrayList< MicEQPresetItem > mMicEQPresetItems;
    /**
     * 0 marks the color as not yet captured, so a default color that is itself 0 is simply read
     * again on each call.
     */
    private int mDefaultTextColor = 0;

    public MicEQPresetsArrayAdapter( Context context, ArrayList< MicEQPresetItem >  micEQpresetItems )
    {
        super( context, mLayoutResourceId, micEQpresetItems );
        mContext = context;
        mMicEQPresetItems = micEQpresetItems;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        return super.getView( position, convertView, parent );
    }

    @Override
    public View getDropDownView( int position, View convertView, ViewGroup parent )
    {
        if ( convertView == null )
        {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            convertView = inflater.inflate( mLayoutResourceId, parent, false );
        }

        MicEQPresetItem item = mMicEQPresetItems.get( position );
        // A null entry returns the row without touching its text, so a recycled row keeps whatever
        // it last showed.
        if ( item == null )
            return convertView;

        TextView textView = (TextView) convertView.findViewById( android.R.id.text1 );
        textView.setText( item.m_name );

        // cache the default text color from the first inflated view
        if (mDefaultTextColor == 0) {
            ColorStateList tl = textView.getTextColors();
            mDefaultTextColor = tl.getDefaultColor();
        }

        // Every type, including ones not listed, gets the cached default color, so rows recycled
        // from other positions are reset.
        switch (item.m_type)
        {
            default:
            case FACTORY:
                textView.setTextColor( mDefaultTextColor );
                break;
        }
        return convertView;
    }

}
