/*
 * Shows the active speaker's profile categories as swipeable pages, one PageFragment per category,
 * with a row of category buttons and a title above the pager. onCreate builds the pager and a
 * SpkProfileSelectionController, whose listener reports the active category. onResume takes
 * control of the active device and shows the controller; onPause hides it, releases control and
 * remembers the device address. A swipe reaches onPageSelected, and a button tap in onClick moves
 * the pager to that page; both work through the static mCurrentProfileCategory. Device events
 * either show a dialog or return the user to the devices page.
 */
package com.fennolor.central.x7.mobile;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.BaseSizeDetectionFragment;
import com.fennolor.central.x7.BottomBarTab;
import com.fennolor.central.x7.ControlRevokedDialog;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.ProfileCategory;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityToast;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.device.DeviceEvent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class SpkProfileSelectionActivity extends FragmentActivity implements ViewPager.OnPageChangeListener,
		View.OnClickListener
{
	private final static String TAG = "SpkProfileSelectionActivity";

	/**
	 * Index of the category page in view, -1 until the controller or a page change sets it. It is
	 * static so the static nested PageFragment can read it when opening the profile info screen,
	 * which means every instance of this activity shares it.
	 */
	private static int mCurrentProfileCategory = -1;
	SpkProfileSelectionController mSpkProfilesController = null;

	private FragmentPagerAdapter mAdapter;
	private ViewPager mPager;
	private CirclePageIndicator mIndicator = null;

	private BottomBarController mBottomBarController;

	/**
	 * Static, so it is shared by all instances of this activity; it stays null if reading it in
	 * onCreate fails.
	 */
	private static DeviceServices mDeviceServices = null;

	private TextView mProfileCategoryTitle;

	/**
	 * Page fragments indexed by pager position, filled lazily by MyAdapter.getItem so each
	 * position keeps returning the same fragment object.
	 */
	private ArrayList<BaseSizeDetectionFragment> mPageFragments = new ArrayList<BaseSizeDetectionFragment>();

	/**
	 * Number of category slots that initProfileCategories walks; it matches the three cases in
	 * getCategoryIconButton.
	 */
	private int mMaxSpkProfileCategory = 3;
	/**
	 * Address of the device that was active at the last onPause; onResume compares it with the
	 * device active now.
	 */
	private String mLastUsedDeviceAddress = null;
	/**
	 * Page count returned by MyAdapter.getCount; it is 0, so no pages, until updateNumCategory
	 * reads the real count.
	 */
	private int mFragmentCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		CtUtilityLogger.i(TAG, "onCreate");
		setContentView(R.layout.speaker_profiles_mobile);

		mBottomBarController = new BottomBarController(this);
		mBottomBarController.initView(BottomBarTab.devices);

		mAdapter = new MyAdapter(getSupportFragmentManager());

		mPager = (ViewPager) findViewById(R.id.pager);
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

		// Keeps up to three pages on each side of the current one alive, so with three categories
		// every page fragment stays created while swiping.
		mPager.setOffscreenPageLimit(3);

		mPager.setAdapter(mAdapter);
		mIndicator.setViewPager(mPager);
		// setViewPager makes the indicator the pager's page change listener, and the indicator
		// forwards changes to the listener set here, which is how onPageSelected is reached.
		mIndicator.setOnPageChangeListener(this);

		mProfileCategoryTitle = (TextView) findViewById(R.id.profileCategoryTitle);

		try
		{
			// Must run before deviceServices() is read and before the controller is built, because
			// the controller's field initialiser also reads AppServices.
			AppServices.instance().init(this.getApplicationContext());

			mDeviceServices = AppServices.instance().deviceServices();

			mSpkProfilesController = new SpkProfileSelectionController(this);

			mSpkProfilesController.setListener(new SpkProfileSelectionController.Listener()
			{
				// The controller calls this once, on its first valid profile: the category is
				// stored, the buttons and title are set up for it, and then the pager moves to it.
				@Override
				public void showCategory(int category)
				{
					CtUtilityLogger.i(TAG, "showCategory() " + category);
					mCurrentProfileCategory = category;
					initProfileCategories();
					setCategoryFragment(category);
				}

				@Override
				public void editProfile(int profileIndex)
				{
					CtUtilityLogger.i(TAG, "editProfile()" + profileIndex);
					showSpeakerXfiSettings();
				}
			});

			// The dots are hidden; the selected category button and the title show the current
			// page instead.
			mIndicator.setVisibility(View.GONE);
			// Without this, getCount stays 0 and the pager shows nothing.
			updateNumCategory();
		}
		catch (NullPointerException e)
		{
			BottomBarController.showDevicesPage(SpkProfileSelectionActivity.this);
		}
	}

	@Override
	protected void onStart()
	{
		CtUtilityLogger.i(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		CtUtilityLogger.i(TAG, "onResume()");

		super.onResume();

		try
		{
			if (mDeviceServices.getActiveDevice() != null)
			{
				// this refers to the speaker device and its address
				if (mLastUsedDeviceAddress != null
						&& !mLastUsedDeviceAddress.equals(mDeviceServices.getActiveDevice().deviceAddress()))
				{
					BasicMobileActivity.showDevicesPage(this);
					finish();
				}
				// Registration and the control request are undone in onPause, which releases
				// control and unregisters.
				mDeviceServices.registerClientForDeviceCallback(this);
				mDeviceServices.requestControl();

				// show re-adds the controller as a profile listener and applies the cached active
				// profile, which may call showCategory. The pager is then moved to the
				// controller's category, since page positions equal category indices.
				mSpkProfilesController.show();
				setCategoryFragment(mSpkProfilesController.getActiveProfileCategory());
			}
			else
			{
				BasicMobileActivity.showDevicesPage(this);
			}
		}
		catch (NullPointerException e)
		{
			BasicMobileActivity.showDevicesPage(this);
		}
		// This sits outside the try so the listener is added whenever services exist, even after
		// falling back to the devices page; onPause removes it.
		if (mDeviceServices != null)
		{
			mDeviceServices.addListener(mDeviceServicesListener);
		}
	}

	/**
	 * categoryID is used directly as the page position. notifyDataSetChanged makes the pager query
	 * the adapter again.
	 */
	void setCategoryFragment(int categoryID)
	{
		mPager.setCurrentItem(categoryID);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Called from onCreate and, through the controller's handler, whenever the category count
	 * changes; the adapter refresh makes the pager reread getCount.
	 */
	void updateNumCategory()
	{
		mFragmentCount = mDeviceServices.profileSettings().getSpkProfileCategoryCount();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause()
	{
		CtUtilityLogger.i(TAG, "onPause()");

		super.onPause();
		// The listener is removed before the try, so it is gone even if the steps below throw.
		if (mDeviceServices != null)
		{
			mDeviceServices.removeListener(mDeviceServicesListener);
		}

		try
		{
			mSpkProfilesController.hide();

			if (mDeviceServices.getActiveDevice() != null)
			{
				// The address is stored before control is released so the next onResume can tell
				// whether the active device changed.
				mLastUsedDeviceAddress = mDeviceServices.getActiveDevice().deviceAddress();
				mDeviceServices.releaseControl();
				mDeviceServices.unRegisterClientForDeviceCallback(this);
			}
		}
		catch (NullPointerException e)
		{
			BasicMobileActivity.showDevicesPage(SpkProfileSelectionActivity.this);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		CtUtilityView.unbindReferences(findViewById(R.id.layout_root));
	}

	private void showSpeakerXfiSettings()
	{
		Intent intent = new Intent(this, SpkSettingsPageActivity.class);
		// With this flag, onUserLeaveHint is not called on this activity when it is left for the
		// settings screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		startActivity(intent);
	}

	private void handleControlPermissionRevoke()
	{
		ControlRevokedDialog.show(SpkProfileSelectionActivity.this);
	}

	private void handleDeviceDisconnected()
	{
		CtUtilityToast.MessageBox(this.getApplicationContext(),
				this.getResources().getString(R.string.msg_device_disconnected));
		BasicMobileActivity.showDevicesPage(this);
	}

	/**
	 * Records the connect failure in device services, with the page-of-origin flag cleared, before
	 * returning to the devices page.
	 */
	private void handleRFCommConnectFailure()
	{
		mDeviceServices.setRfcommFailed(true);
		mDeviceServices.setRFcommFailFromDeviceMainPage(false);

		// Go back to Device page
		BasicMobileActivity.showDevicesPage(this);
	}

	/**
	 * Added in onResume and removed in onPause, so device events are handled only while this
	 * activity is in the foreground.
	 */
	final DeviceServices.Listener mDeviceServicesListener = new DeviceServices.Listener()
	{
		@Override
		public void eventCallback(DeviceEvent event)
		{
			CtUtilityLogger.i(TAG, "eventCallback - " + event);

			switch (event)
			{
			case eDeviceEvent_ControlRevoke:
			{
				handleControlPermissionRevoke();
				break;
			}
			case eDeviceEvent_Disconnected:
			{
				handleDeviceDisconnected();
				break;
			}
			case eDeviceEvent_RFCommConnectFailure:
			{
				handleRFCommConnectFailure();
				break;
			}
			// A control state error takes the same path as an RFCOMM connect failure.
			case eDeviceEvent_ControlStateError:
			{
				handleRFCommConnectFailure();
				break;
			}
			// Other events are ignored here.
			default:
				break;
			}
		}
	};

	@Override
	public void onPageScrollStateChanged(int arg0)
	{
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2)
	{
	}

	/**
	 * The old category's button is deselected before the new index is stored, then the new one is
	 * selected and its title shown. If the old index is -1 or beyond 2, getCategoryIconButton
	 * returns null and nothing is deselected.
	 */
	@Override
	public void onPageSelected(int arg0) {
        setProfileCategoryButton(mCurrentProfileCategory, false);
        CtUtilityLogger.i(TAG, "onPageSelected:" + arg0);
        mCurrentProfileCategory = arg0;
        setProfileCategoryButton(mCurrentProfileCategory, true);
        setProfileCategoryTitle(mCurrentProfileCategory);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}

	public class MyAdapter extends FragmentPagerAdapter
	{

		public MyAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public int getCount()
		{
			return mFragmentCount;
		}

		@Override
		public Fragment getItem(int position)
		{
			// reuse fragments already created, creating any missing ones up to position
			CtUtilityLogger.d(TAG, "Fragment getItem:" + position);
			// Creates any missing fragments in order up to position. For example, with an empty
			// list and position 2, fragments 0, 1 and 2 are created and fragment 2 is returned.
			while (mPageFragments.size() <= position)
			{
				PageFragment fragment = PageFragment.newInstance(mPageFragments.size());
				mPageFragments.add(fragment);
			}

			Fragment fragment = mPageFragments.get(position);
			return fragment;
		}
	}

	/**
	 * One page of four profile buttons for a category. newInstance passes the page position and
	 * layout to initNewInstance, and createLayout gives the inherited mNum to the page's
	 * controller.
	 */
	public static class PageFragment extends BaseSizeDetectionFragment
	{
		SpkProfileSelectionFragmentController mFragmentProfileController = null;

		static PageFragment newInstance(int num)
		{
			PageFragment f = new PageFragment();
			initNewInstance(f, num, R.layout.fragment_profile_selection_mobile);
			return f;
		}

		private void showSpeakerXfiSettings()
		{
			Intent intent = new Intent(this.getActivity().getApplicationContext(), SpkSettingsPageActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			startActivity(intent);
		}

		private void showSpkProfileInfo(int profileInfoIndex)
		{
			// The extras carry the tapped profile index, the activity-wide current category read
			// from the static field, and a fixed count of 4 profiles per category, matching the
			// four profile buttons.
			Intent intent = new Intent(this.getActivity().getApplicationContext(), SpeakerProfileInfoActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("profileInfoIndex", profileInfoIndex);
			bundle.putInt("PARAM_PROFILE_INFO_CURRENT_CATEGORY", mCurrentProfileCategory);
			bundle.putInt("PARAM_MAX_PROFILE_PER_CATEGORY", 4);
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			startActivity(intent);
		}

		@Override
		public void onResume()
		{
			super.onResume();
			// The controller is null until createLayout has run, so show and hide are skipped
			// before the layout exists.
			if (mFragmentProfileController != null)
			{
				mFragmentProfileController.show();
			}
		}

		@Override
		public void onPause()
		{
			super.onPause();
			if (mFragmentProfileController != null)
			{
				mFragmentProfileController.hide();
			}
		}

		@Override
		protected void createLayout(View rootView)
		{
			mFragmentProfileController = new SpkProfileSelectionFragmentController(mNum, rootView);

			mFragmentProfileController.setListener(new SpkProfileSelectionFragmentController.Listener()
			{
				@Override
				public void showProfileInfo(int profileIndex)
				{
					CtUtilityLogger.i(TAG, "showProfileInfo()" + profileIndex);
					showSpkProfileInfo(profileIndex);
				}

				@Override
				public void editProfile(int profileIndex)
				{
					CtUtilityLogger.i(TAG, "editProfile()" + profileIndex);
					showSpeakerXfiSettings();
				}
			});
		}

		/**
		 * Sizes the four profile icons, their name labels and their info buttons so two items fit
		 * across the fragment's shorter side.
		 */
		@Override
		protected void redrawMainItemLayout()
		{
			CtUtilityLogger.i(TAG, "redrawMainItemLayout()");
			View rootView = getView();
			// getView is null before the view is created or after it is destroyed; in that case
			// nothing is resized.
			if (rootView != null)
			{
				RelativeLayout profile1 = (RelativeLayout) rootView.findViewById(R.id.profile_1);
				ImageButton profileButton1 = (ImageButton) rootView.findViewById(R.id.profile_button_1);
				ImageButton profileButton2 = (ImageButton) rootView.findViewById(R.id.profile_button_2);
				ImageButton profileButton3 = (ImageButton) rootView.findViewById(R.id.profile_button_3);
				ImageButton profileButton4 = (ImageButton) rootView.findViewById(R.id.profile_button_4);
				TextView profileName1 = (TextView) rootView.findViewById(R.id.profile_name_1);
				TextView profileName2 = (TextView) rootView.findViewById(R.id.profile_name_2);
				TextView profileName3 = (TextView) rootView.findViewById(R.id.profile_name_3);
				TextView profileName4 = (TextView) rootView.findViewById(R.id.profile_name_4);
				
				int shorterSizeLen;
		        if (mFragmentWidth > mFragmentHeight) {
		            shorterSizeLen = mFragmentHeight;
		        } else {
		            shorterSizeLen = mFragmentWidth;
		        }
		        CtUtilityLogger.i(TAG, "shorterSizeLen:" + shorterSizeLen);
		        
		        double percentage = 1.0;

                TableRow.LayoutParams layoutParams = (TableRow.LayoutParams) profile1.getLayoutParams();
                // The left and right margins of one item are counted twice, once for each of the
                // two items side by side.
                int borderSize = (layoutParams.leftMargin + layoutParams.rightMargin) * 2;
                CtUtilityLogger.i(TAG, "borderSize:" + borderSize);
                // Example: shorter side 720 and margins of 10 each give a border of 40 and itemLen
                // (720 - 40) / 2 = 340; percentage 1.0 makes iconLen 340 too.
                int itemLen = (shorterSizeLen - borderSize) / 2;
                
                int iconLen = (int) (itemLen * percentage);
                
                Drawable d = getResources().getDrawable(R.drawable.selector_spk_profile_sbx_default);
                CtUtilityLogger.i(TAG, "Drawable Width:" + d.getIntrinsicWidth());
                CtUtilityLogger.i(TAG, "Drawable Height:" + d.getIntrinsicHeight());

                int infoButtonWidth = getResources().getDimensionPixelSize(R.dimen.profile_info_button_width);
                int infoButtonHeight = getResources().getDimensionPixelSize(R.dimen.profile_info_button_height);

                // The scale comes from the drawable's intrinsic width. For example, a 170-wide
                // drawable with iconLen 340 gives 2.0, so a 40 by 40 info button becomes 80 by 80,
                // and the aspect ratios of icon and info button are kept.
                float scaleFactor = (float) iconLen / d.getIntrinsicWidth();
                int scaledInfoButtonWidth = (int) (infoButtonWidth * scaleFactor);
                int scaledInfoButtonHeight = (int) (infoButtonHeight * scaleFactor);

                CtUtilityLogger.i(TAG, "itemLen:" + itemLen);
                CtUtilityLogger.i(TAG, "iconLen:" + iconLen);
                CtUtilityLogger.i(TAG, "scaleFactor:" + scaleFactor);

                int scaledWidth = (int) (d.getIntrinsicWidth() * scaleFactor);
                int scaledHeight = (int) (d.getIntrinsicHeight() * scaleFactor);

                CtUtilityLogger.i(TAG, "getWidth:" + profileButton1.getMeasuredWidth());
                CtUtilityLogger.i(TAG, "getHeight:" + profileButton1.getMeasuredHeight());
                CtUtilityLogger.i(TAG, "scaledWidth:" + scaledWidth);
                CtUtilityLogger.i(TAG, "scaledHeight:" + scaledHeight);

                // All four buttons get the same size, so the two items in each row stay equal.
                profileButton1.getLayoutParams().width = scaledWidth;
                profileButton1.getLayoutParams().height = scaledHeight;

                profileButton2.getLayoutParams().width = scaledWidth;
                profileButton2.getLayoutParams().height = scaledHeight;

                profileButton3.getLayoutParams().width = scaledWidth;
                profileButton3.getLayoutParams().height = scaledHeight;

                profileButton4.getLayoutParams().width = scaledWidth;
                profileButton4.getLayoutParams().height = scaledHeight;

                // Each name label gets the same width as its icon.
                profileName1.getLayoutParams().width = scaledWidth;
                profileName2.getLayoutParams().width = scaledWidth;
                profileName3.getLayoutParams().width = scaledWidth;
                profileName4.getLayoutParams().width = scaledWidth;

                Button infoSpkProfile1 = (Button) rootView.findViewById(R.id.profile_1_info);
                Button infoSpkProfile2 = (Button) rootView.findViewById(R.id.profile_2_info);
                Button infoSpkProfile3 = (Button) rootView.findViewById(R.id.profile_3_info);
                Button infoSpkProfile4 = (Button) rootView.findViewById(R.id.profile_4_info);

                CtUtilityLogger.i(TAG, "Original Layout Width=" + infoSpkProfile1.getLayoutParams().width);
                CtUtilityLogger.i(TAG, "Original Layout Height=" + infoSpkProfile1.getLayoutParams().height);

                infoSpkProfile1.getLayoutParams().width = scaledInfoButtonWidth;
                infoSpkProfile1.getLayoutParams().height = scaledInfoButtonHeight;

                CtUtilityLogger.i(TAG, "Resized Layout Width=" + infoSpkProfile1.getLayoutParams().width);
                CtUtilityLogger.i(TAG, "Resized Layout Height=" + infoSpkProfile1.getLayoutParams().height);

                infoSpkProfile2.getLayoutParams().width = scaledInfoButtonWidth;
                infoSpkProfile2.getLayoutParams().height = scaledInfoButtonHeight;

                infoSpkProfile3.getLayoutParams().width = scaledInfoButtonWidth;
                infoSpkProfile3.getLayoutParams().height = scaledInfoButtonHeight;

                infoSpkProfile4.getLayoutParams().width = scaledInfoButtonWidth;
                infoSpkProfile4.getLayoutParams().height = scaledInfoButtonHeight;
			}
		}

	}

	@Override
	public void onRestoreInstanceState(Bundle inState)
	{
		// Gives the bundle this app's class loader so custom Parcelable values in it can be
		// unmarshalled.
		inState.setClassLoader(getClass().getClassLoader());
	}

	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		CtUtilityLogger.i(TAG, "OnUserLeaveHint()");
	}

	private void setProfileCategoryButton(int category, boolean select) {
        ImageButton profileImageButton = getCategoryIconButton(category);
        if (profileImageButton != null) {
            profileImageButton.setSelected(select);
        }
    }

    private void setProfileCategoryTitle(int category) {
        final ProfileCategory spkProfileCategory = mDeviceServices.profileSettings().getSpkProfileCategoryRecord(category);
        if (spkProfileCategory != null) {
            mProfileCategoryTitle.setText(spkProfileCategory.getMobileName());
        }
    }

    /**
     * Maps categories 0 to 2 to the three category buttons; any other value, including the initial
     * -1, yields null.
     */
    private ImageButton getCategoryIconButton(int category) {
        ImageButton profileImageButton = null;
        switch (category) {
            case 0:
                profileImageButton = (ImageButton) findViewById(R.id.profileCategoryButton1);
                break;
            case 1:
                profileImageButton = (ImageButton) findViewById(R.id.profileCategoryButton2);
                break;
            case 2:
                profileImageButton = (ImageButton) findViewById(R.id.profileCategoryButton3);
                break;
        }

        return profileImageButton;
    }

    /**
     * Each category with a record gets this activity as its button's click handler and its icon as
     * the button's background; a category with no record has its button hidden. The current
     * category's button is then selected and its title shown.
     */
    private void initProfileCategories() {
        for (int i = 0; i < mMaxSpkProfileCategory; ++i) {
            ProfileCategory spkProfileCategory = mDeviceServices.profileSettings().getSpkProfileCategoryRecord(i);
            if (spkProfileCategory != null) {
                ImageButton profileImageButton = getCategoryIconButton(i);
                if (profileImageButton != null) {
                    profileImageButton.setOnClickListener(this);
                    profileImageButton.setBackgroundResource(spkProfileCategory.getIcon());
                }
            } else {
                ImageButton profileImageButton = getCategoryIconButton(i);
                if (profileImageButton != null) {
                    profileImageButton.setVisibility(View.GONE);
                }
            }
        }

        setProfileCategoryButton(mCurrentProfileCategory, true);
        setProfileCategoryTitle(mCurrentProfileCategory);
    }

	@Override
	public void onClick(View v)
	{
		// nIndex keeps the current category for views not matched below; each category button
		// moves the pager to its own page.
		int nIndex = mCurrentProfileCategory;
		switch (v.getId())
		{
		case R.id.profileCategoryButton1:
		{
			nIndex = 0;
			mPager.setCurrentItem(nIndex);
			mAdapter.notifyDataSetChanged();
			break;
		}
		case R.id.profileCategoryButton2:
		{
			nIndex = 1;
			mPager.setCurrentItem(nIndex);
			mAdapter.notifyDataSetChanged();
			break;
		}
		case R.id.profileCategoryButton3:
		{
			nIndex = 2;
			mPager.setCurrentItem(nIndex);
			mAdapter.notifyDataSetChanged();
			break;
		}
		default:
		{
			break;
		}
		}
	}
}
