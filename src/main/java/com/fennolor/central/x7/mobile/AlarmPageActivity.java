/*
 * Shows the stored alarms in a list and passes user actions on them to the shared alarm-clock
 * logic. While the screen is resumed it observes that logic. A list-refresh event reloads every
 * alarm setting into the adapter and updates the service notification. An edit event opens the
 * alarm setting screen with the item carried by the event. Tapping a row shows a busy overlay and
 * asks the logic to edit that item, and the overlay is hidden again on the next resume. A long
 * press offers delete, which asks for confirmation before the logic deletes that alarm; the add
 * button opens the setting screen with no item.
 */
package com.fennolor.central.x7.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.BottomBarTab;
import com.fennolor.central.x7.CentralService;
import com.fennolor.central.x7.DialogFragmentConfirmation;
import com.fennolor.central.x7.R;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.alarmClock.CtAlarmClockAppLogic;
import com.fennolor.logic.alarmClock.CtAlarmClockAppLogicCallbackWrapper;
import com.fennolor.logic.alarmClock.CtAlarmClockSettingItem;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class AlarmPageActivity extends BasicMobileActivity implements Observer, View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "AlarmPageActivityMobile";
	/**
	 * Context menu ids; only the delete id is handled here, and any other id goes to the
	 * superclass.
	 */
	private static final int MENUITEM_ID_DELETE = 0;
	private static final int MENUITEM_ID_CANCEL = 1;
	private Button m_addAlarmButton = null;
	private ImageView m_disabledScreen = null;
	private ProgressBar m_progressBarBusy = null;
	private ListView m_alarmSettingListView = null;
	private AlarmListAdapter m_alarmAdapterList = null;
	
	private CtAlarmClockAppLogic m_alarmClockAppLogic = null;
	private DialogFragmentConfirmation mDialogDeleteConfirmation = null;
	private DialogFragmentConfirmation.Listener mDialogDeleteConfirmationListener = null;

	/**
	 * Called when the activity is first created. 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Sets the layout and bottom bar through the base class, so the views looked up below
		// exist and the back key can consult the bar.
		initView(R.layout.alarm_page_view_mobile, BottomBarTab.alarm);
		
		m_addAlarmButton = (Button) findViewById(R.id.alarmPageNewAlarmBtn);
		m_alarmSettingListView = (ListView) findViewById(R.id.alarmPageSettingList);

		// A zero (transparent) cache colour hint keeps the list background visible while
		// scrolling.
		m_alarmSettingListView.setCacheColorHint(0);
		m_alarmAdapterList = new AlarmListAdapter(this);
		m_alarmSettingListView.setAdapter(m_alarmAdapterList);

		m_disabledScreen = (ImageView) findViewById(R.id.listDisableScreen);
		m_progressBarBusy = (ProgressBar) findViewById(R.id.progressbarBusy);
		
		// Set event and callback listener to the widgets
        m_addAlarmButton.setOnClickListener(this);
        m_alarmSettingListView.setOnItemClickListener(this);
		// Registering this activity makes onCreateContextMenu run on long presses of list rows.
		m_alarmSettingListView.setOnCreateContextMenuListener(this);

        // The app services and the alarm logic are initialised with the application context rather
        // than the activity.
        AppServices.instance().init(getApplicationContext());
        m_alarmClockAppLogic = CtAlarmClockAppLogic.instance();
        m_alarmClockAppLogic.init(getApplicationContext());
	}

	/** 
	 * Called when the activity is becoming visible to the user 
	 */
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/** 
	 * Called when the activity is restarted after being stopped. 
	 */
	@Override
	public void onRestart() {
		super.onRestart();
	}

	/** 
	 * Called when the activity will start interacting with the user. 
	 */
	@Override
	public void onResume() {
		super.onResume();
		
        // Observing only between onResume and onPause keeps callbacks away from a screen that is
        // not in front; the list is reloaded here because updates sent while paused are not
        // received.
        m_alarmClockAppLogic.addObserver(this);
		
        // Hides the busy overlay and spinner that onItemClick shows before the edit screen opens.
        m_disabledScreen.setVisibility(ListView.GONE);
        m_progressBarBusy.setVisibility(ListView.GONE);
        
        refreshAlarmItemView();
	}

	/** 
	 * Called when the system is about to resume another activity. 
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		m_alarmClockAppLogic.deleteObserver(this);
	}
	
	/** 
	 * Called when the activity is no longer visible to the user. 
	 */
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/** 
	 * Perform any final cleanup before an activity is terminated. 
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
        CtUtilityView.unbindReferences(findViewById(R.id.layout_root));
	}

	@Override
	public void onClick(View v) {
		Intent intent;
    	switch (v.getId()) {
		// The add button opens the setting screen without an item extra.
		case R.id.alarmPageNewAlarmBtn:
	        intent = new Intent(this, AlarmSettingActivity.class);
	        startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only the alarm list builds this menu, and its header is the name of the long-pressed
		// alarm.
		if (v.getId() == R.id.alarmPageSettingList) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			menu.setHeaderTitle(m_alarmAdapterList.getItem(info.position).getName());
			CreateAlarmContextMenu(menu);
		}
	}
	
	@Override 
	public boolean onContextItemSelected(MenuItem item) { 
		// Cancel and any foreign id go to the superclass; delete maps the long-pressed row back to
		// its alarm through the menu info position.
		if (item.getItemId() != MENUITEM_ID_DELETE) {
			return super.onContextItemSelected(item);
		} else {
			AdapterView.AdapterContextMenuInfo menuInfo;
	        menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	        final CtAlarmClockSettingItem settingItem = m_alarmAdapterList.getItem(menuInfo.position);	
		    showConfirmDeleteDialog(settingItem);
			return true; 
		} 
	}
	
	/**
	 * Builds a new confirmation dialog on each call. On confirm, the captured item is deleted
	 * through the logic; on dismiss, the dialog's listener is cleared and the dialog reference is
	 * dropped.
	 */
	public void showConfirmDeleteDialog(final CtAlarmClockSettingItem settingItem) {
		// A new listener is created for each dialog so that it acts on the chosen alarm.
		mDialogDeleteConfirmationListener = null;
		if (mDialogDeleteConfirmationListener == null) {
			mDialogDeleteConfirmationListener = new DialogFragmentConfirmation.Listener() {
				@Override
				public void onConfirmed()
				{
					m_alarmClockAppLogic.deleteAlarm(settingItem);
				}
				@Override
				public void onDialogDismissed() {
					if (mDialogDeleteConfirmation != null) {
						mDialogDeleteConfirmation.setListener(null);
					}
					mDialogDeleteConfirmation = null;
				}
			};
		}
		
		mDialogDeleteConfirmation = DialogFragmentConfirmation.newInstance(R.string.confirm, R.string.deleteconfirmation);
		mDialogDeleteConfirmation.setListener(mDialogDeleteConfirmationListener);
		mDialogDeleteConfirmation.show(getSupportFragmentManager(), "DialogFragmentConfirmation");
	}
	
	//
	// Private methods
	//
	private void CreateAlarmContextMenu(ContextMenu menu) {
		menu.add(0, MENUITEM_ID_DELETE, 0, R.string.delete);
		menu.add(0, MENUITEM_ID_CANCEL, 0, R.string.cancel); 
	}
	
	/**
	 * Loads every alarm setting from the logic into the adapter, then refreshes the service
	 * notification from the same logic.
	 */
	private void refreshAlarmItemView() {
		ArrayList<CtAlarmClockSettingItem> alarmList = m_alarmClockAppLogic.getAllAlarmSettings();
        m_alarmAdapterList.populateList(alarmList);
        updateNotification();
	}
	
		
	//
	// Overrides Observer
	//
	public void update(Observable observable, Object data) {
		// Ignores updates from any other observable and any payload that is not a callback
		// wrapper; the switch ignores event kinds other than these two.
		if (m_alarmClockAppLogic.equals(observable)) {
			if (CtAlarmClockAppLogicCallbackWrapper.class.isInstance(data)) {
				CtAlarmClockAppLogicCallbackWrapper callback = (CtAlarmClockAppLogicCallbackWrapper) data;
				switch (callback.getEvent()) {
					case REFRESH_ALARM_LIST:
						CtUtilityLogger.v(TAG, "REFRESH_ALARM_LIST callback");
						refreshAlarmItemView();
						break;
					case SHOW_EDIT_ALARM_VIEW:
						CtUtilityLogger.v(TAG, "SHOW_EDIT_ALARM_VIEW callback");
						Intent intent = new Intent(this, AlarmSettingActivity.class);
						Bundle bundle = new Bundle();
						// The item travels as a parcelable under this key, and the setting screen
						// must read the same key.
						bundle.putParcelable("com.fennolor.logic.alarmClock.parcel.CtAlarmClockSettingItem", (CtAlarmClockSettingItem) callback.getParam(0));
						intent.putExtras(bundle);
						startActivity(intent);
	        			break;
				}
			}
		}
	}
	
	//
	// Overrides OnItemClickListener: on Alarm List item click
	//
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CtUtilityLogger.v(TAG, "onItemClick: position:" + String.valueOf(position) + " id: " + String.valueOf(id));
        // The overlay and spinner cover the list while the logic handles the edit request; they
        // stay visible until the next onResume hides them.
        m_disabledScreen.setVisibility(ListView.VISIBLE);
        m_progressBarBusy.setVisibility(ListView.VISIBLE);
        m_alarmClockAppLogic.handleEditItem(m_alarmAdapterList.getItem(position));
	}
	
    private void updateNotification() {
		CentralService.updateNotification(getApplicationContext(), m_alarmClockAppLogic);
	}
	
	@Override 
    public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Setting the class loader lets parcelable app classes in the bundle be unmarshalled.
		savedInstanceState.setClassLoader(getClass().getClassLoader());
	}
}
