/*
 * Shows a swipeable set of speaker profile info pages, one page for each profile item across all
 * categories, along with up to three category icon buttons that follow the pages and can jump
 * between them. onCreate reads the starting page and category from the launching intent and wires
 * the pager and circle indicator. It then builds the category buttons and the flat page list from
 * the device's profile settings. Selecting a page maps its flat position back to a category by
 * summing the per-category counts in mProfilePerCategory, and a category click does the reverse.
 * onResume and onPause take and release device control and the event listener, and a device switch
 * or failure sends the user to the devices page.
 */
package com.fennolor.central.x7.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.BottomBarTab;
import com.fennolor.central.x7.ControlRevokedDialog;
import com.fennolor.central.x7.FragmentSpkProfileInfoPage;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.ProfileCategory;
import com.fennolor.central.x7.device.ProfileItem;
import com.fennolor.central.x7.device.ProfileSettings;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityToast;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.device.DeviceEvent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class SpeakerProfileInfoActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener
{
	private BottomBarController  mBottomBarController;

	/**
	 * Key of the intent extra that holds the page to open; the category extra is read with a
	 * separate literal key.
	 */
	private static final String PARAM_PROFILE_INFO_INDEX = "profileInfoIndex";

	/**
	 * onCreate jumps to this page only when it is not -1. Bundle.getInt returns 0 when the key is
	 * missing, so an absent extra opens page 0.
	 */
	private int mProfileInfoIndex = -1;
	
	private static final String TAG = "SpeakerProfileInfoActivity";

	private DeviceServices mDeviceServices = null;
	private CirclePageIndicator mIndicator = null;
	/**
	 * Number of categories used in the last build. initProfileCategories returns early when the
	 * device reports zero or this same count, so the starting -1 lets the first build run.
	 */
	private int mMaxSpkProfileCategory = -1;
	/**
	 * Index of the category whose icon is shown as selected. Values outside 0..2 match no button,
	 * so selecting or clearing them does nothing.
	 */
	private int mCurrentProfileCategory = -1;

	/**
	 * MUSIC is used only as index 0 into mProfilePerCategory: it starts the category walk in
	 * onPageSelected and drives the indicator grouping check.
	 */
	private static final int MUSIC = 0;
	private static final int MOVIE = 1;
	private static final int GAME = 2;
	
	SpkProfileSelectionController mSpkProfilesController = null;
	/**
	 * Item count for each category, sized to mMaxSpkProfileCategory. It counts null items too,
	 * while pages are added only for non-null ones.
	 */
	private int[] mProfilePerCategory = null;
	
	/**
	 * Saved in onPause and compared in onResume, so coming back to a different active device
	 * leaves this screen.
	 */
	private String mLastUsedDeviceAddress = null;
	
	// Data Source
	private ArrayList<Integer> mPageFragments = new ArrayList<Integer>();
	
//slider
	private LinearLayout mProfileCategoryButtonView;
	private TextView mProfileInfoTitle;
	private ImageButton mLeftButton;
	private ImageButton mRightButton;

	// The pager widget, which handles animation and allows swiping horizontally.
	private ViewPager mPager;

	private MyAdapter mAdapter;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CtUtilityLogger.i(TAG, "onCreate");
		setContentView(R.layout.speaker_profiles_info_mobile);
		
		mBottomBarController = new  BottomBarController(this);
		mBottomBarController.initView(BottomBarTab.devices);
		
		Bundle bundle = getIntent().getExtras();
		mProfileInfoIndex = bundle.getInt(PARAM_PROFILE_INFO_INDEX);
		mCurrentProfileCategory = bundle.getInt("PARAM_PROFILE_INFO_CURRENT_CATEGORY");

		mProfileCategoryButtonView = (LinearLayout) findViewById(R.id.profileCategoryButtons);
		mProfileInfoTitle = (TextView) findViewById(R.id.profileInfoTitle);
		mLeftButton = (ImageButton)findViewById(R.id.leftButton);
		mRightButton = (ImageButton)findViewById(R.id.rightButton);
				
		mProfileCategoryButtonView.setVisibility(View.VISIBLE);
		
		
		//slider
		mAdapter = new MyAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.pager);
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        // The adapter is attached while the page list is still empty. Pages appear after
        // initProfiles fills mPageFragments and setProfileInfoFragment calls notifyDataSetChanged.
        mPager.setAdapter(mAdapter);
        mIndicator.setViewPager(mPager);
        mIndicator.setOnPageChangeListener(this);
        
        mIndicator.setVisibility(View.VISIBLE);
        
		// A NullPointerException during service setup or profile building sends the user to the
		// devices page instead of crashing.
		try {
			AppServices.instance().init(getApplicationContext());
			mDeviceServices = AppServices.instance().deviceServices();
	        
	        CtUtilityLogger.i(TAG, "showCategory() ");
			initProfileCategories();
			if (mProfileInfoIndex != -1)
				setProfileInfoFragment(mProfileInfoIndex);
		}
		catch (NullPointerException ex) 
		{
			BottomBarController.showDevicesPage(this);
		}
		
		mLeftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Wraps backwards. On page 0 the target becomes the count, so the next line lands
				// on the last page; with 5 pages, 0 goes to 4 and 3 goes to 2.
				int target = (mPager.getCurrentItem() > 0) ? mPager.getCurrentItem() : mPager.getAdapter().getCount();			
                mPager.setCurrentItem(target-1, false);
                // Because getItemPosition returns POSITION_NONE, this rebuilds every page
                // fragment.
                mAdapter.notifyDataSetChanged();
			}
		});

		mRightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Wraps forwards. On the last page (count-1) the target is 0; with 5 pages, 4 goes
				// to 0 and 2 goes to 3.
				int target = (mPager.getCurrentItem() < mPager.getAdapter().getCount()-1) ? mPager.getCurrentItem()+1 : 0;			
                mPager.setCurrentItem(target, false);
                mAdapter.notifyDataSetChanged();
			}
		});
	}

	protected void onResume() {
		CtUtilityLogger.i(TAG, "onResume()");
		super.onResume();
		
		try {

			// The callback client is registered before connectDevice. Control is requested only
			// when the connect succeeds, and then the saved page and its title are restored.
			if (mDeviceServices.getActiveDevice() != null) {
				if (mLastUsedDeviceAddress != null)
				{
					if (!mLastUsedDeviceAddress.equals(mDeviceServices.getActiveDevice().deviceAddress()))
					{
						// The redirect does not return, so the registration and connect steps
						// below still run before the activity finishes.
						BasicMobileActivity.showDevicesPage(this);
						finish();
					}
				}
				mDeviceServices.registerClientForDeviceCallback(this);
				boolean result = mDeviceServices.connectDevice();
				if (result) {
					mDeviceServices.requestControl();

					setProfileInfoFragment(mProfileInfoIndex);
					setProfileInfoTitle(mProfileInfoIndex);
				} else {
					// On a failed connect the devices page is shown, but this activity is not
					// finished.
					BasicMobileActivity.showDevicesPage(this);
				}
			}
			else
			{
				BasicMobileActivity.showDevicesPage(this);
			}
		} catch (NullPointerException ex) {
			BasicMobileActivity.showDevicesPage(this);
		}
		// This runs even after a redirect, and outside the try. It is skipped if mDeviceServices
		// was never assigned.
		if (mDeviceServices != null)
			mDeviceServices.addListener(mDeviceServicesListener);
	}

	protected void onPause() {
		super.onPause();

		// mDeviceServices stays null if onCreate failed before assigning it, so there is nothing
		// to release.
		if (mDeviceServices == null)
			return;

		if (mDeviceServices.getActiveDevice() != null) {
			
			// The address is saved before control is released so that onResume can detect a device
			// change.
			mLastUsedDeviceAddress = mDeviceServices.getActiveDevice().deviceAddress();
			
			mDeviceServices.releaseControl();
			mDeviceServices.unRegisterClientForDeviceCallback(this);
		}
		mDeviceServices.removeListener(mDeviceServicesListener);
	}

	protected void onDestroy() {
		super.onDestroy();
		CtUtilityView.unbindReferences(findViewById(R.id.layout_root));
	}

	private void handleControlPermissionRevoke() {
		ControlRevokedDialog.show(this);
	}

	private void handleDeviceDisconnected() {
		CtUtilityToast.MessageBox(getApplicationContext(), getResources().getString(R.string.msg_device_disconnected));
		BasicMobileActivity.showDevicesPage(this);
	}

	/**
	 * Flags the RFCOMM failure on the services as not coming from the device main page, then
	 * redirects. Both the connect-failure and control-state-error events end up here.
	 */
	private void handleRFCommConnectFailure() {
		mDeviceServices.setRfcommFailed(true);
		mDeviceServices.setRFcommFailFromDeviceMainPage(false);
		BasicMobileActivity.showDevicesPage(this);
	}

	/**
	 * Added in onResume and removed in onPause, so device events are handled only while this
	 * activity is in the foreground.
	 */
	final DeviceServices.Listener mDeviceServicesListener = new DeviceServices.Listener() {
		public void eventCallback(DeviceEvent event) {
			CtUtilityLogger.i(TAG, "eventCallback - " + event);
			switch (event) {
			case eDeviceEvent_ControlRevoke:
				handleControlPermissionRevoke();
				break;
			case eDeviceEvent_Disconnected:
				handleDeviceDisconnected();
				break;
			case eDeviceEvent_RFCommConnectFailure:
				handleRFCommConnectFailure();
				break;
			case eDeviceEvent_ControlStateError:
				handleRFCommConnectFailure();
				break;
			default:
				break;
			}
		}
	};
	
	private void setProfileCategoryButton(int index, boolean isSelected)
	{		
		ImageButton b = getCategoryIconButton(index);		
		if (b != null)
		{
			b.setSelected(isSelected);
		}		
	}
	
	/**
	 * Maps category 0, 1 or 2 to its layout button; any other index gives null, so categories
	 * after the third get no icon.
	 */
	private ImageButton getCategoryIconButton(int index)
	{
		ImageButton ret = null;
		
		switch (index)
		{
		case 0:
			ret = (ImageButton) findViewById(R.id.profileCategoryButton1);
			break;
		case 1:
		    ret = (ImageButton) findViewById(R.id.profileCategoryButton2);
			break;
		case 2:
		    ret = (ImageButton) findViewById(R.id.profileCategoryButton3);
			break;
		}
		
		return ret;
	}


	void setProfileInfoFragment(int infoIndex)
	{
		CtUtilityLogger.d(TAG, "setProfileInfoFragment : " + "profileIndex " + infoIndex);
		
		// Jumps without animation, then forces the fragments to rebuild so the page shown matches
		// the new position.
		mPager.setCurrentItem(infoIndex, false);
		mAdapter.notifyDataSetChanged();
	}
	
	private void initProfileCategories()
	{
		final int iconLength = mDeviceServices.profileSettings().getSpkProfileCategoryCount();
		// Zero categories builds nothing, and an unchanged count skips rebuilding, which keeps
		// pages from being added to mPageFragments twice.
		if (iconLength == 0 || iconLength == mMaxSpkProfileCategory)
		{
			return;
		}
		else
		{			
			mMaxSpkProfileCategory = iconLength;
			mProfilePerCategory = new int[mMaxSpkProfileCategory];
			
			CtUtilityLogger.d(TAG, "initProfileCategories");
			
			for (int i = 0; i < mMaxSpkProfileCategory; ++i)
			{
				ProfileCategory cat = mDeviceServices.profileSettings().getSpkProfileCategoryRecord(i);
				if (cat != null)
				{
					ImageButton b = getCategoryIconButton(i);					
					if (b != null)
					{
						b.setOnClickListener(this);
						b.setBackgroundResource(cat.getIcon());
					}		
				}
			}
			
			// Highlights the category passed in the intent.
			setProfileCategoryButton(mCurrentProfileCategory, true);

			initProfiles();
		}
	}
	
	/**
	 * Fills mPageFragments with consecutive numbers 0..n-1, one for each non-null item, going
	 * through the categories in order. Each number becomes the argument of
	 * FragmentSpkProfileInfoPage.newInstance. For example, categories holding 3, 2 and 1 items
	 * give pages 0..5 and counts {3,2,1}.
	 */
	private void initProfiles()
	{
		CtUtilityLogger.d(TAG, "initProfiles");
		
		if (mMaxSpkProfileCategory > 0)
		{
			ProfileCategory curCategory = mDeviceServices.profileSettings().getSpkProfileCategoryRecord(mCurrentProfileCategory);		
			// Pages are built only when the current category's record exists, even though the loop
			// then covers every category.
			if (curCategory != null)
			{
				int count = 0;
				
				for (int i = 0; i < mMaxSpkProfileCategory; ++i)		
				{
					ProfileCategory category = mDeviceServices.profileSettings().getSpkProfileCategoryRecord(i);					
					mProfilePerCategory[i] = 0;
					
					ArrayList<ProfileItem> items = category.getItems();
					if (items != null)
					{
						mProfilePerCategory[i] = items.size();
						for (int j = 0; j < mProfilePerCategory[i]; ++j)
						{
							ProfileItem item = items.get(j);
							
							if (item != null)
							{
								mPageFragments.add(count);
								count++;
							}
						}
					}
				}
			}

			// Grouping is 3 when the first category holds more than one profile and 1 otherwise.
			if (mProfilePerCategory[MUSIC] > 1)
			{
				mIndicator.setGrouping(3);
			}
			else
			{
				mIndicator.setGrouping(1);
			}			
		}
	}
		
	/**
	 * Each page is created from the integer stored at its position in mPageFragments.
	 */
	public class MyAdapter extends FragmentStatePagerAdapter {        
		public MyAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override
        public int getCount() {
            return mPageFragments.size();
        }
 
        @Override
        public Fragment getItem(int position) {
        	CtUtilityLogger.d(TAG, "Fragment getItem: " + "position " + position + " mProfileInfoIndex : " + mProfileInfoIndex);
            return FragmentSpkProfileInfoPage.newInstance(mPageFragments.get(position));
        }
        
        @Override
        public int getItemPosition(Object object) {
        	CtUtilityLogger.d(TAG, "getItemPosition");
        	
            // Reporting every page as gone makes notifyDataSetChanged recreate all fragments.
            return POSITION_NONE;
        }
    }
	
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		CtUtilityLogger.i(TAG, "onPageSelected:" + position);
		
		setProfileCategoryButton(mCurrentProfileCategory, false);
		mCurrentProfileCategory = MUSIC;

		// Walk the categories until the cumulative profile count passes the selected page
		int limit = mProfilePerCategory[mCurrentProfileCategory];
		// With counts {3,2,1}, position 4 starts at limit 3, moves to category 1 with limit 5, and
		// stops, so category 1 is highlighted.
		while(position >= limit)
		{
			mCurrentProfileCategory++;
			limit = limit + mProfilePerCategory[mCurrentProfileCategory];
		}
		setProfileCategoryButton(mCurrentProfileCategory, true);
	    // The flat page position is passed as the profile index for the title.
	    setProfileInfoTitle(position);
	}

	/**
	 * Only the category icons use this listener; the arrow buttons have their own. Clicking the
	 * third icon with counts {3,2,1} sums 3+2 and opens page 5, the first page of that category.
	 */
	@Override
	public void onClick(View v)
	{
		int index = -1;
		
		switch (v.getId()) {
		case R.id.profileCategoryButton1:
			index = 0;
			break;
		case R.id.profileCategoryButton2:
			index = 1;
			break;
		case R.id.profileCategoryButton3:
			index = 2;
			break;		
		}
		
		setProfileCategoryButton(mCurrentProfileCategory, false);
		mCurrentProfileCategory = index;
		setProfileCategoryButton(mCurrentProfileCategory, true);
		
		index = 0;
		for (int i = 0; i < mCurrentProfileCategory; ++i)
		{
			index += mProfilePerCategory[i];
		}
		setProfileInfoFragment(index);
	}
	
	private void setProfileInfoTitle(int profileIndex)
	{		
		CtUtilityLogger.d(TAG, "setProfileInfoTitle");
        
		// The title is the NAME resource for that flat profile index from the device's profile
		// settings.
		mProfileInfoTitle.setText(mDeviceServices.profileSettings().getSpkProfileResource(profileIndex,ProfileSettings.ProfileResource.NAME));		
	}
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Use this class's loader when unparcelling the saved state
		savedInstanceState.setClassLoader(this.getClass().getClassLoader());
	}
	
	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		CtUtilityLogger.i(TAG, "OnUserLeaveHint()");
	}

}
