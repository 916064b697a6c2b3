/*
 * Backs the alarm list with an in-memory copy of alarm setting items and binds each one to a
 * recycled row view. The owner fills the copy through populateList or empties it through clear,
 * and both tell the list to redraw. getView inflates a row once and keeps its child views in a
 * ViewHolder stored as the row's tag. On every bind it writes the name, next trigger time, weekday
 * repeat colours and enabled icon. Each row's enable button carries its current item as a tag, so
 * its click listener toggles that alarm through the shared alarm-clock logic and swaps the icon.
 */
package com.fennolor.central.x7.mobile;

import android.content.Context;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fennolor.central.x7.R;
import com.fennolor.lib.utility.CtUtilityTime;
import com.fennolor.logic.alarmClock.CtAlarmClockAppLogic;
import com.fennolor.logic.alarmClock.CtAlarmClockSettingItem;

import java.util.ArrayList;

public class AlarmListAdapter extends BaseAdapter {
	/**
	 * Caches a row's child views so findViewById runs only when the row is first inflated, not on
	 * every rebind.
	 */
	static class ViewHolder {
		protected TextView alarmTime;
		protected TextView alarmName;
		
		protected TextView alarmRepeatSun;
		protected TextView alarmRepeatMon;
		protected TextView alarmRepeatTue;

		protected TextView alarmRepeatWed;
		protected TextView alarmRepeatThu;
		protected TextView alarmRepeatFri;

		protected TextView alarmRepeatSat;

		protected ImageButton alarmEnableBtn;
	}

	/**
	 * The adapter's own copy of the alarms shown; populateList replaces its contents instead of
	 * keeping the caller's list.
	 */
	private ArrayList<CtAlarmClockSettingItem> m_alarmList = null;
	private Context m_context = null;
	private CtAlarmClockAppLogic m_appLogic = null;
	private LayoutInflater m_layoutinflater = null;
    
	public AlarmListAdapter(Context context) {
		super();
		m_alarmList = new ArrayList<CtAlarmClockSettingItem>();
		m_context = context;
		m_layoutinflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Takes the shared alarm-clock logic instance and initialises it with this context before
		// any button click can reach it.
		m_appLogic = CtAlarmClockAppLogic.instance();
		m_appLogic.init(m_context);
	}
	
    public void clear() {
    	m_alarmList.clear();
    	notifyDataSetChanged();
    }
    
    /**
     * Copies the given items, so later changes to the caller's list are not shown until the next
     * call; a null argument would throw from addAll.
     */
    public void populateList(ArrayList<CtAlarmClockSettingItem> alarmList) {
    	m_alarmList.clear();
    	m_alarmList.addAll(alarmList);
    	notifyDataSetChanged();
    }

	public CtAlarmClockSettingItem getItem(int position) {
		return m_alarmList.get(position);
	}
    
	/**
	 * The position serves as the id, so ids do not stay with an alarm when populateList reorders
	 * or removes items.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	public int getCount() {
		return m_alarmList.size();
	}
		
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        if (convertView == null)
        {
        	View view = new View(m_context);
        	
        	convertView = m_layoutinflater.inflate(R.layout.alarm_item_view_mobile, parent, false);

            holder = new ViewHolder();
            
            holder.alarmTime = (TextView) convertView.findViewById(R.id.alarmTime);
            holder.alarmName = (TextView) convertView.findViewById(R.id.alarmName);

            holder.alarmRepeatSun = (TextView) convertView.findViewById(R.id.alarmRepeatSun);
            holder.alarmRepeatMon = (TextView) convertView.findViewById(R.id.alarmRepeatMon);
            holder.alarmRepeatTue = (TextView) convertView.findViewById(R.id.alarmRepeatTue);

            holder.alarmRepeatWed = (TextView) convertView.findViewById(R.id.alarmRepeatWed);
            holder.alarmRepeatThu = (TextView) convertView.findViewById(R.id.alarmRepeatThu);
            holder.alarmRepeatFri = (TextView) convertView.findViewById(R.id.alarmRepeatFri);

            holder.alarmRepeatSat = (TextView) convertView.findViewById(R.id.alarmRepeatSat);
            
            holder.alarmEnableBtn = (ImageButton) convertView.findViewById(R.id.alarmEnableBtn);
            // A non-focusable button leaves the row itself clickable, so the list's item click
            // still fires for taps outside the button.
            holder.alarmEnableBtn.setFocusable(false);
            final ViewHolder clickHolder = holder;
            // The listener is attached once per inflated row and reads the item from the button's
            // tag at click time; each bind rewrites that tag, so a recycled row acts on the alarm
            // it currently shows.
            holder.alarmEnableBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                	if (view.getId() == R.id.alarmEnableBtn) {
                        CtAlarmClockSettingItem item = (CtAlarmClockSettingItem)view.getTag();
                        item.setEnabled(item.isEnabled());
                        // Hands the toggle to the shared logic; the icon below is chosen from the
                        // item's state after that call returns.
                        m_appLogic.toggleAlarmState(item, false);
                		if (item.isEnabled()) {
                            clickHolder.alarmEnableBtn.setImageResource(R.drawable.alarm_on);
                		} else {
                			clickHolder.alarmEnableBtn.setImageResource(R.drawable.alarm_off);
                		}
                	}
                }
              });
            
            // The holder is stored as the row's tag so that a recycled convertView can recover it
            // in the else branch.
            convertView.setTag(holder);
            holder.alarmEnableBtn.setTag(m_alarmList.get(position));
        } else {
        	holder = (ViewHolder) convertView.getTag();
        	holder.alarmEnableBtn.setTag(m_alarmList.get(position));
        }

        // Set the data to be displayed
        holder = (ViewHolder) convertView.getTag();

        // Caps the displayed name at 30 characters; the filter is rebuilt and set on every bind.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(30);
        holder.alarmName.setFilters(FilterArray);
        
        holder.alarmName.setText(m_alarmList.get(position).getName());
        // Shows the next time the alarm will fire, not its stored time, using the pattern hh:mm a.
        holder.alarmTime.setText(CtUtilityTime.getDateTimeString(m_alarmList.get(position).calculateNextTriggerTime(), "hh:mm a"));

        // Array order sets the meaning of each bit: index 0 is Monday and index 6 is Sunday, so
        // bit i of the repeat mask maps to entry i.
        TextView[] alarmRepeatItems = { 
        	holder.alarmRepeatMon,
        	holder.alarmRepeatTue,
        	holder.alarmRepeatWed,
        	holder.alarmRepeatThu,
        	holder.alarmRepeatFri,
        	holder.alarmRepeatSat,
        	holder.alarmRepeatSun
        };

        // Set the repeat label
        byte repeatMask = m_alarmList.get(position).getAlarmRepeatMask();
        for (int i = 0; i < alarmRepeatItems.length; i++) {
        	// Example: a mask of 0x05 sets bits 0 and 2, so Monday and Wednesday turn red and the
        	// other five days stay white; bit 7 is never tested.
        	int day = 1 << i;
        	int colorId = ((repeatMask & day) == day) ? R.color.red : android.R.color.white;
            alarmRepeatItems[i].setTextColor(convertView.getResources().getColor(colorId));
        }
 
        // The icon is set on every bind because a recycled row may still show the previous item's
        // state.
        if (m_alarmList.get(position).isEnabled()) {
            holder.alarmEnableBtn.setImageResource(R.drawable.alarm_on);
        } else {
        	holder.alarmEnableBtn.setImageResource(R.drawable.alarm_off);
        }
        return convertView;
    }
}
