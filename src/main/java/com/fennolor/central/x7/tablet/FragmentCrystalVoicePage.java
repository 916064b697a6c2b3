/*
 * Hosts a tabbed pager screen for mic profile settings, with a top bar whose save and restore
 * buttons act on the cached active mic profile and then ask the listener to close the page.
 * createLayout binds the views, fills mPageFragments (which backs the pager's adapter) and decides
 * which top bar controls show from the profile's updatable and auto-save flags. The chosen page
 * index lives in mPageSelection: onPageSelected updates it, the instance bundle saves and restores
 * it, and onStart applies it again to the tabs and pager. onDestroyView removes the page fragments
 * from the activity's fragment manager and empties the list, while mLayoutCreated keeps the
 * lifecycle callbacks away from views until createLayout has run.
 */
package com.fennolor.central.x7.tablet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.BaseSizeDetectionFragment;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.ProfileSettings;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class FragmentCrystalVoicePage extends BaseSizeDetectionFragment implements ViewPager.OnPageChangeListener {

	private static final String TAG = "FragmentCrystalVoicePage";
	
	/**
	 * Set only at the end of createLayout; onStart and onDestroyView skip their work until then,
	 * since the views and pages they touch do not exist yet.
	 */
	private boolean mLayoutCreated = false;
	/**
	 * Index of the current pager page; 0 and 1 map to the two tab buttons, and any other value
	 * leaves both tab states as they were.
	 */
	private int mPageSelection = 0;
	private static final String BUNDLE_SELECTION = "bundleSelection";
	
	private TextView mTitle;
	private TextView mProfileName;

	private DeviceServices mDeviceServices;

	private LinearLayout mTabButtonsLayout;
	private TextView mTabButton1;
	private TextView mTabButton2;
	private ViewPager mPager;
	private CirclePageIndicator mIndicator;
	private FragmentStatePagerAdapter mAdapter;
	/**
	 * Backing list for MyAdapter, whose page count is this list's size; filled in createLayout and
	 * emptied in onDestroyView.
	 */
	private ArrayList<BaseSizeDetectionFragment> mPageFragments = new ArrayList<BaseSizeDetectionFragment>();
	
	private RelativeLayout mTopBarLayout;
	private Button mSaveButton;
	private Button mRestoreButton;
	
	@Override
	public void onStart() {
		super.onStart();
		CtUtilityLogger.v(TAG, "onStart() - mPageSelection: "+mPageSelection);
		// Reapplies the remembered selection after a restart or restore; for example, a saved
		// value of 1 marks the second tab selected and moves the pager without animation.
		if (mLayoutCreated == true) {
			switch (mPageSelection) {
				case 0:
					mTabButton1.setSelected(true);
					mTabButton2.setSelected(false);
					break;
				case 1:
					mTabButton1.setSelected(false);
					mTabButton2.setSelected(true);
					break;
			}
			mPager.setCurrentItem(mPageSelection, false);
			// Makes the adapter re-read the page count and items from mPageFragments.
			mAdapter.notifyDataSetChanged();
		}
	}
	
	public interface Listener {
		public void closePage();
	}

	private Listener mListener;

	public void setListener(Listener listener) {
		mListener = listener;
	}

	/**
	 * Does nothing if setListener was never called.
	 */
	private void closePage() {
		if (mListener != null)
			mListener.closePage();
	}

	/**
	 * Passes the pane value and the shared tab view layout to the base class initializer, which
	 * uses them to set up the fragment.
	 */
	public static FragmentCrystalVoicePage newInstance(int visiblepane) {
		FragmentCrystalVoicePage f = new FragmentCrystalVoicePage();

		int id = R.layout.common_tab_view_tablet;
		BaseSizeDetectionFragment.initNewInstance(f, visiblepane, id);

		return f;
	}

	@Override
	public void onResume() {
		super.onResume();
		CtUtilityLogger.i(TAG, "onResume()");
		if (mLayoutCreated == false)
			return;
	}

	@Override
	public void onPause() {
		super.onPause();
		CtUtilityLogger.i(TAG, "onPause()");
		if (mLayoutCreated == false)
			return;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		CtUtilityLogger.i(TAG, "onDestroyView()");
		// The adapter adds pages to the activity's fragment manager, not to a child manager, so
		// they are removed there; this is skipped while the activity is finishing.
		if ((mLayoutCreated == true) && (getActivity().isFinishing() == false)) {
			if (mPageFragments.isEmpty() == false) {
				try {
					FragmentManager adapterFragmentMgr = getActivity().getSupportFragmentManager();
					FragmentTransaction ft = adapterFragmentMgr
							.beginTransaction();
					for (BaseSizeDetectionFragment sizeDetectionFragment : mPageFragments) {
						// Only pages that the manager still finds by their view id are removed.
						Fragment frag = adapterFragmentMgr
								.findFragmentById(sizeDetectionFragment
										.getId());
						if (frag != null) {
							ft.remove(sizeDetectionFragment);
						}
					}
					// Lets the removal commit even after state was saved; if anything throws, the
					// error is logged and the list is left as it was.
					ft.commitAllowingStateLoss();
					mPageFragments.clear();
				} catch (Exception e) {
					CtUtilityLogger.e(TAG, e.getMessage());
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CtUtilityLogger.i(TAG, "onDestroy()");
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		CtUtilityLogger.v(TAG, "onSaveInstanceState()");
		
		// save current state for rebuilding later
		outState.putInt(BUNDLE_SELECTION, mPageSelection);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		CtUtilityLogger.v(TAG, "onViewStateRestored()");
		
		if( savedInstanceState != null ) {
			// restore from savedInstanceState
			savedInstanceState.setClassLoader( this.getClass().getClassLoader() );
			
			// Falls back to 0, the first page, when the key is absent.
			mPageSelection = savedInstanceState.getInt(BUNDLE_SELECTION);
		}
		
		super.onViewStateRestored(savedInstanceState);
	}
	
	@Override
	protected void createLayout(View view){
		
		CtUtilityLogger.i(TAG, "createLayout()");
		// Makes sure app services are set up with the application context before deviceServices is
		// read.
		AppServices.instance().init(getActivity().getApplicationContext());
		mDeviceServices = AppServices.instance().deviceServices();

		mTitle = (TextView) view.findViewById(R.id.title);
		mProfileName = (TextView) view.findViewById(R.id.profileName);
		
		mTabButtonsLayout = (LinearLayout) view.findViewById(R.id.tabButtons);
		mTabButton1 = (TextView) view.findViewById(R.id.tabButton1);
		mTabButton2 = (TextView) view.findViewById(R.id.tabButton2);
		
		mPager = (ViewPager) view.findViewById(R.id.pager);
		mIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
		
		mAdapter = new MyAdapter(getActivity().getSupportFragmentManager());
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(this);
		mIndicator.setViewPager(mPager);
		mIndicator.setOnPageChangeListener(this);
		
		mTopBarLayout = (RelativeLayout)view.findViewById(R.id.topBar);
		mSaveButton = (Button) view.findViewById(R.id.saveButton);
		mRestoreButton = (Button)view.findViewById(R.id.restoreButton);
		
		// Both buttons start hidden; the active profile's flags below decide which ones appear.
		mSaveButton.setVisibility(View.GONE);
		mRestoreButton.setVisibility(View.GONE);
		byte profile = mDeviceServices.profileSettings().getCachedActiveMicProfile();
		// Updatable profiles show the top bar: auto-save profiles get only Restore, and the others
		// get Save as well. Profiles that cannot be updated hide the whole bar.
		if( mDeviceServices.profileSettings().isMicProfileUpdatable(profile) ){
			if (mDeviceServices.profileSettings().isMicProfileAutoSave(profile)) {
				RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mRestoreButton.getLayoutParams();
				// -1 is RelativeLayout.TRUE and 0 clears a rule, so Restore is anchored to the
				// right edge instead of the left.
				param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
				param.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				param.leftMargin = 0;
				param.rightMargin = 5;
				mRestoreButton.setLayoutParams(param);	
			}
			else {
				// If the profile is NOT set to auto save
				mSaveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads the active profile again at click time rather than using the value
						// read when the layout was built.
						byte profile = mDeviceServices.profileSettings().getCachedActiveMicProfile();
						mDeviceServices.profileSettings().saveMicProfile(profile);
						closePage();
					}
				});
				mSaveButton.setVisibility(View.VISIBLE);	
			}
			
			mRestoreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					byte profile = mDeviceServices.profileSettings().getCachedActiveMicProfile();
					mDeviceServices.profileSettings().restoreMicProfile(profile);
					closePage();
				}
			});
			mRestoreButton.setVisibility(View.VISIBLE);
			
			mTitle.setText(R.string.crystalvoice);
			mTitle.setVisibility(View.VISIBLE);
			mTopBarLayout.setVisibility(View.VISIBLE);
		} else{
			//hide top bar 
			mTopBarLayout.setVisibility(View.GONE);
		}
		
		// profile name
		if (mDeviceServices.profileSettings().getNumMicProfiles() <= 1) {
			// The profile name shows only when more than one mic profile exists.
			mProfileName.setVisibility(View.GONE);
		} else {
			profile = mDeviceServices.profileSettings().getCachedActiveMicProfile();
			mProfileName.setText(mDeviceServices.profileSettings().getMicProfileResource(profile, ProfileSettings.ProfileResource.NAME));
			mProfileName.setVisibility(View.VISIBLE);
		}
		
		// A single page is added, so the size check takes the else branch and the tabs and
		// indicator stay hidden.
		mPageFragments.add(FragmentCrystalVoiceSettingsPage.newInstance(0));
		if (mPageFragments.size() > 1) {
			mTabButton1.setOnClickListener(mOnClickListener);
			mTabButton2.setOnClickListener(mOnClickListener);
			mTabButtonsLayout.setVisibility(View.VISIBLE);
			mIndicator.setVisibility(View.VISIBLE);
		} else {
			mTabButtonsLayout.setVisibility(View.GONE);
			mIndicator.setVisibility(View.GONE);
		}
		
		mLayoutCreated = true;
	}
	
	@Override
	protected void redrawMainItemLayout() {
		CtUtilityLogger.i(TAG, "redrawMainItemLayout()");
		getView().setVisibility(View.VISIBLE);
	}

	/**
	 * Tab clicks jump the pager without animation; the pager's page change callback then updates
	 * mPageSelection and the tab states.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tabButton1:
				mPager.setCurrentItem(0, false);
				mAdapter.notifyDataSetChanged();
				break;
			case R.id.tabButton2:
				mPager.setCurrentItem(1, false);
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		CtUtilityLogger.i(TAG, "onPageSelected" + position);
		// Kept so that onSaveInstanceState and onStart can reapply the current page.
		mPageSelection = position;
		switch (position) {
			case 0:
				mTabButton1.setSelected(true);
				mTabButton2.setSelected(false);
				break;
			case 1:
				mTabButton1.setSelected(false);
				mTabButton2.setSelected(true);
				break;
		}
	}

	/**
	 * Serves pages straight from mPageFragments; state is kept by the fragment manager passed in
	 * from createLayout.
	 */
	class MyAdapter extends FragmentStatePagerAdapter {

		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return mPageFragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			CtUtilityLogger.i(TAG, "Fragment getItem:" + position);
			return mPageFragments.get(position);
		}
	}
}
