/*
 * Hosts two pages, SBX settings and equalizer, in a pager that the user moves between with two tab
 * buttons or by swiping. createLayout binds the views and builds the adapter over mPageFragments.
 * It also reads the cached active speaker profile to decide whether a top bar with save and
 * restore actions appears. mPageSelection holds the current page: onPageSelected updates it,
 * onStart reapplies it to the pager and the tab highlights, and it is carried across recreation in
 * the saved-instance bundle. Save and restore both end by asking the Listener to close the page,
 * and onDestroyView removes the page fragments from the activity's fragment manager.
 */
package com.fennolor.central.x7.tablet;

import android.content.Context;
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

public class FragmentSBXPage extends BaseSizeDetectionFragment implements ViewPager.OnPageChangeListener {
    private static final String TAG = "FragmentSBXPage";

	/**
	 * Bundle key under which mPageSelection is saved and read back.
	 */
	private static final String BUNDLE_SELECTION = "bundleSelection";

    private DeviceServices mDeviceServices;

    /**
     * Set only at the end of createLayout; the lifecycle callbacks check it so they never touch
     * views that are not yet bound.
     */
    private boolean mLayoutCreated = false;

    private TextView mTitle;
    private TextView mProfileName;

    private LinearLayout mTabButtonsLayout;
    private TextView mTabButton1;
    private TextView mTabButton2;

    private ViewPager mPager;
    private CirclePageIndicator mIndicator;
    private FragmentStatePagerAdapter mAdapter;

    /**
     * Current pager index, 0 for the SBX page and 1 for the equalizer page; it drives the tab
     * highlighting.
     */
    private int mPageSelection = 0;
    /**
     * Backing list for MyAdapter, so the order of the adds in createLayout fixes the page indices;
     * onDestroyView empties it after removing the fragments.
     */
    private ArrayList<BaseSizeDetectionFragment> mPageFragments = new ArrayList<BaseSizeDetectionFragment>();

    private RelativeLayout mTopBarLayout;
    private Button mSaveButton;
    private Button mRestoreButton;

    /**
     * Optional; closePage does nothing while this is null.
     */
    private Listener mListener;

    public interface Listener {
        void closePage();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * One handler serves both tab buttons and dispatches on the view id. Passing false jumps to
     * the page without a scroll animation; the tab highlight is updated by onPageSelected when the
     * page actually changes.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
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
                default:
            }
        }
    };

    /**
     * Passes the tablet tab layout and the given position to initNewInstance.
     */
    public static FragmentSBXPage newInstance(int position) {
        FragmentSBXPage fragment = new FragmentSBXPage();
        initNewInstance(fragment, position, R.layout.common_tab_view_tablet);
        return fragment;
    }

    @Override
    protected void createLayout(View v) {
        CtUtilityLogger.i(TAG, "createLayout()");

        // Initialize application services
        Context appContext = getActivity().getApplicationContext();
        AppServices.instance().init(appContext);

        mDeviceServices = AppServices.instance().deviceServices();

        mTitle = (TextView)v.findViewById(R.id.title);
        mProfileName = (TextView)v.findViewById(R.id.profileName);

        mTabButtonsLayout = (LinearLayout)v.findViewById(R.id.tabButtons);
        mTabButton1 = (TextView)v.findViewById(R.id.tabButton1);
        mTabButton2 = (TextView)v.findViewById(R.id.tabButton2);

        mPager = (ViewPager)v.findViewById(R.id.pager);
        mIndicator = (CirclePageIndicator)v.findViewById(R.id.indicator);

        // Pages are attached through the activity's fragment manager, not a child manager, so
        // onDestroyView has to remove them from that same manager.
        mAdapter = new MyAdapter(getActivity().getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(this);
        mIndicator.setViewPager(mPager);
        // Page changes are also delivered through the indicator, which is bound to the pager on
        // the line before.
        mIndicator.setOnPageChangeListener(this);

        mTopBarLayout = (RelativeLayout) v.findViewById(R.id.topBar);
        mSaveButton = (Button) v.findViewById(R.id.saveButton);
        mRestoreButton = (Button) v.findViewById(R.id.restoreButton);

        // Both buttons start hidden; only the updatable-profile branch below shows either of them.
        mSaveButton.setVisibility(View.GONE);
        mRestoreButton.setVisibility(View.GONE);

        // check if active profile is updatable
        byte activeProfile = mDeviceServices.profileSettings().getCachedActiveSpkProfile();
        // If the active profile is not updatable, the whole top bar is hidden. If it is updatable,
        // restore is always offered, and save is offered only when the profile is not autosave.
        if(mDeviceServices.profileSettings().isSpkProfileUpdatable(activeProfile) == true) {
            // check if active profile is autosave or not
            if(mDeviceServices.profileSettings().isSpkProfileAutoSave(activeProfile) == true) {
                // With no save button shown, restore moves to the right edge with a 5 pixel right
                // margin and no left alignment.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mRestoreButton.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                params.leftMargin = 0;
                params.rightMargin = 5;
                mRestoreButton.setLayoutParams(params);
            } else {
                // Save button
                mSaveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the active profile again at click time instead of reusing the
                        // value read during layout, so a profile change after createLayout is
                        // still respected.
                        byte activeProfile = mDeviceServices.profileSettings().getCachedActiveSpkProfile();
                        mDeviceServices.profileSettings().saveSpkProfile(activeProfile);
                        closePage();
                    }
                });
                mSaveButton.setVisibility(View.VISIBLE);
            }

            // Restore button
            mRestoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    byte activeProfile = mDeviceServices.profileSettings().getCachedActiveSpkProfile();
                    mDeviceServices.profileSettings().restoreSpkProfile(activeProfile);
                    closePage();
                }
            });
            mRestoreButton.setVisibility(View.VISIBLE);

            mTitle.setText(R.string.sbx_studio_pro);
            mTitle.setVisibility(View.VISIBLE);
            mTopBarLayout.setVisibility(View.VISIBLE);
        } else {
            mTopBarLayout.setVisibility(View.GONE);
        }

        // The profile name label appears only when there is more than one speaker profile; zero or
        // one profile hides it.
        if(mDeviceServices.profileSettings().getNumSpkProfiles() <= 1) {
            mProfileName.setVisibility(View.GONE);
        } else {
            byte profileIndex = mDeviceServices.profileSettings().getCachedActiveSpkProfile();
            mProfileName.setText(mDeviceServices.profileSettings().getSpkProfileResource(
                    profileIndex, ProfileSettings.ProfileResource.NAME));
            mProfileName.setVisibility(View.VISIBLE);
        }

        // Index 0 is the SBX page and index 1 is the equalizer page; the tab handler, onStart and
        // onPageSelected all depend on this order.
        mPageFragments.add(FragmentSBXSettingsPage.newInstance(0));
        mPageFragments.add(FragmentEQSettingsPage.newInstance(0));

		// With the two pages added above, the tab buttons are shown; the dot indicator is hidden
		// in both branches.
		if (mPageFragments.size() > 1){
            mTabButton1.setOnClickListener(mOnClickListener);
            mTabButton2.setOnClickListener(mOnClickListener);

            mTabButton1.setText(R.string.sbx);
            mTabButton2.setText(R.string.equalizer);

            mTabButtonsLayout.setVisibility(View.VISIBLE);
            mIndicator.setVisibility(View.GONE);
        } else {
            mTabButtonsLayout.setVisibility(View.GONE);
            mIndicator.setVisibility(View.GONE);
        }

        mLayoutCreated = true;
    }

    /**
     * Returns the prebuilt instances from mPageFragments instead of creating new fragments in
     * getItem.
     */
    class MyAdapter extends FragmentStatePagerAdapter {
        public MyAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public int getCount() {
            return mPageFragments.size();
        }

        public Fragment getItem(int position) {
            CtUtilityLogger.i(TAG, "Fragment getItem:" + position);
            return (Fragment) mPageFragments.get(position);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        CtUtilityLogger.v(TAG, "onStart() - mPageSelection: " + mPageSelection);

        if (mLayoutCreated) {
            // Reapplies the selection, which may have come from onViewStateRestored. For example,
            // a saved value of 1 selects tab 2 and jumps to the equalizer page. Values other than
            // 0 or 1 leave both highlights as they were.
            switch (mPageSelection) {
	    		case 0:
	                mTabButton1.setSelected(true);
                    mTabButton2.setSelected(false);
	    			break;
	    		case 1:
                    mTabButton1.setSelected(false);
                    mTabButton2.setSelected(true);
	    			break;
	    		default:
	    			break;
	    	}

            mPager.setCurrentItem(mPageSelection, false);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        CtUtilityLogger.i(TAG, "onResume()");

        if (mLayoutCreated) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        CtUtilityLogger.i(TAG, "onPause()");

        if (mLayoutCreated) {
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CtUtilityLogger.i(TAG, "onDestroyView()");

        // Cleanup is skipped when the layout was never built, when the whole activity is
        // finishing, or when the pages were already cleared, so a second call does nothing.
        if (!mLayoutCreated) {
            return;
        } else if (getActivity().isFinishing()) {
            return;
        } else if (mPageFragments.isEmpty()) {
            return;
        }

        try {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            for (BaseSizeDetectionFragment f : mPageFragments) {
                // Only fragments that the manager currently finds by their id are put into the
                // removal transaction.
                if(fm.findFragmentById(f.getId()) != null) {
                    ft.remove(f);
                }
            }

            // Allowing state loss lets the removal commit even after the activity's state has been
            // saved. The list is cleared only if nothing above throws; on failure it is kept and
            // the error is logged.
            ft.commitAllowingStateLoss();
            mPageFragments.clear();
        } catch(Exception e) {
            CtUtilityLogger.e(TAG, e.getMessage());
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
        // Written before the superclass call so the page index goes into the same bundle that
        // onViewStateRestored reads.
        outState.putInt(BUNDLE_SELECTION, mPageSelection);
        super.onSaveInstanceState(outState);
	}

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        CtUtilityLogger.v(TAG, "onViewStateRestored()");

        if (savedInstanceState != null) {
            savedInstanceState.setClassLoader(getClass().getClassLoader());
            // A bundle without the key yields 0, the SBX page.
            mPageSelection = savedInstanceState.getInt(BUNDLE_SELECTION);
        }
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    protected void redrawMainItemLayout() {
        CtUtilityLogger.i(TAG, "redrawMainItemLayout()");

        getView().setVisibility(View.VISIBLE);
    }

    /**
     * Both the save and the restore clicks end here.
     */
    private void closePage() {
        if (mListener != null) {
            mListener.closePage();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Along with onViewStateRestored, this is the only place mPageSelection changes; it then
     * highlights the matching tab.
     */
    @Override
    public void onPageSelected(int position) {
        CtUtilityLogger.i(TAG, "onPageSelected" + position);
        mPageSelection = position;

        switch (mPageSelection) {
        case 0:
            mTabButton1.setSelected(true);
            mTabButton2.setSelected(false);
            break;
        case 1:
            mTabButton1.setSelected(false);
            mTabButton2.setSelected(true);
            break;
        default:
            break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
