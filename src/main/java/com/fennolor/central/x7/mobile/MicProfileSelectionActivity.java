/*
 * Shows microphone profiles as one ViewPager page per category, keeps the page in step with the
 * device's active profile, and sends edit and info requests on to other screens. onCreate builds
 * the pager and the controller, and gives the controller a listener whose callbacks are posted as
 * MicCallbacks messages to a static handler; the handler then calls showCategory or editProfile on
 * the main thread. onResume registers for device callbacks, requests control and starts the
 * controller. onPause undoes these steps and records the device address, so that a later resume
 * can tell when a different device has become active. The static mCurrentProfileCategory is
 * written by the activity and read by PageFragment when it opens the profile info page.
 */
package com.fennolor.central.x7.mobile;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MicProfileSelectionActivity extends FragmentActivity implements ViewPager.OnPageChangeListener{

	private BottomBarController mBottomBarController;

	private static final String TAG = "MicProfileSelectionActivity";

    private DeviceServices mDeviceServices = null;
    MicProfileSelectionController mMicProfilesController = null;
    private CirclePageIndicator mIndicator = null;
	
	private ViewPager mPager; 
    private FragmentPagerAdapter mAdapter;
    private ArrayList<BaseSizeDetectionFragment> mPageFragments = new ArrayList<BaseSizeDetectionFragment>();
    /**
     * Set in onPause, and only when a device is active. onResume compares it with the current
     * active device address and goes to the device page when they differ. It is null until the
     * first pause, so the first resume skips the check.
     */
    private String mLastUsedDeviceAddress = null;
    /**
     * Number of pages the adapter reports. It is zero until updateNumCategory reads the category
     * count, so the pager starts empty.
     */
    private int mFragmentCount = 0;
    /**
     * Static so that the static PageFragment can read it. It is -1 until a category is shown or a
     * page is selected. Because it is static, it outlives a single activity instance.
     */
    private static int mCurrentProfileCategory = -1;
    private TextView mProfileCategoryTitle;
    /**
     * Static, and reassigned in each onCreate; the controller listener's callbacks post through
     * whichever handler is current.
     */
    static MicProfilesListenerHandler mMicProfilesListenerHandler;

	/**
	 * Reports mFragmentCount pages and serves fragments from the mPageFragments cache, creating
	 * them on demand.
	 */
	public class MyAdapter extends FragmentPagerAdapter {
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {           
			return mFragmentCount;
		}
		
		@Override
		public Fragment getItem(int position) {
			CtUtilityLogger.d(TAG,"Fragment getItem:" + position);
            // Creates fragments lazily up to position, numbering each by its index in the list, so
            // a fragment's number always equals its page. Example: with an empty list, getItem(2)
            // creates fragments 0, 1 and 2 and returns the third; a later getItem(1) reuses the
            // cached one.
            while(mPageFragments.size() <= position){
                PageFragment frag = PageFragment.newInstance(mPageFragments.size());
                mPageFragments.add(frag);
            }
            return mPageFragments.get(position);
		}
	}
    
    /**
     * Holds the activity weakly, so queued messages do not keep a finished activity reachable. A
     * message is dropped when the activity has been collected or when obj is not a MicCallbacks.
     * The handler is built in onCreate, which binds it to the main looper, so the activity methods
     * it calls run on the UI thread whatever thread posted the message.
     */
    static class MicProfilesListenerHandler extends Handler
    {
        WeakReference<MicProfileSelectionActivity> mTarget=null;
        MicProfilesListenerHandler(MicProfileSelectionActivity fragment)
        {
        	mTarget = new WeakReference<MicProfileSelectionActivity>(fragment);
    	}
        public void handleMessage(Message msg)
        {
        	final MicProfileSelectionActivity theActivity=mTarget.get();
            if(null!=theActivity&&msg.obj instanceof MicProfileSelectionActivity.MicCallbacks) {
               MicProfileSelectionActivity.MicCallbacks cb = (MicProfileSelectionActivity.MicCallbacks)msg.obj;
               if(cb.type==MicCallbacks.TYPE.CATEGORY) {
                  theActivity.showCategory(cb.value);
               } else if(cb.type==MicProfileSelectionActivity.MicCallbacks.TYPE.EDIT) {
                   theActivity.editProfile(cb.value);
               } else {
                   CtUtilityLogger.w(TAG, "Unknown type of callback");
               }
            }
        }    	
    }
    /**
     * Message payload that pairs the request kind with its int argument: a category index for
     * CATEGORY, a profile index for EDIT.
     */
    private static class MicCallbacks
    {
    	public enum TYPE
    	{
    		CATEGORY,
            EDIT,
    	}
    	public MicCallbacks(TYPE t, int v)
    	{
    		type=t;
    		value=v;    		
    	}
    	public int value;
    	public TYPE type;
    }
    
    /**
     * Stores the category in the static field, sets the title from that category's record, then
     * moves the pager to the category's page.
     */
    public void showCategory(int category) {
        CtUtilityLogger.i(TAG, "showCategory() " + category);
        mCurrentProfileCategory = category;
        initProfileCategories();
        setCategoryFragment(category);
    }

   /**
    * The profile index is only logged; the settings screen opens without it.
    */
   public void editProfile(int profileIndex) {
    	CtUtilityLogger.i(TAG, "editProfile()" + profileIndex);
        showMicrophoneSettings();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		CtUtilityLogger.i(TAG, "onCreate");
        setContentView(R.layout.mic_profiles_mobile);

        /* Set up Bottom Bar Controller*/
        mBottomBarController = new BottomBarController(this);
        mBottomBarController.initView(BottomBarTab.devices);

        // Created before the controller's listener is installed, because that listener posts every
        // callback through this handler.
        mMicProfilesListenerHandler = new MicProfilesListenerHandler(this);
		mAdapter = new MyAdapter(getSupportFragmentManager());
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
        mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        mIndicator.setOnPageChangeListener(this);
        mProfileCategoryTitle = (TextView)findViewById(R.id.profileCategoryTitle);
        // A NullPointerException anywhere in service or controller setup sends the user to the
        // device page and ends this activity.
        try {
            AppServices.instance().init(getApplicationContext());
            mDeviceServices = AppServices.instance().deviceServices();
            mMicProfilesController  = new MicProfileSelectionController(this);
            mMicProfilesController.setListener(new MicProfileSelectionController.Listener() {

                public void showCategory(int category) {
                   MicCallbacks cb = new MicCallbacks(MicCallbacks.TYPE.CATEGORY, category);
                   Message msg = mMicProfilesListenerHandler.obtainMessage();
                   msg.obj = (Object)cb;
                   mMicProfilesListenerHandler.sendMessage(msg);
                }
                public void editProfile(int profileIndex) {
                   MicCallbacks cb = new MicCallbacks(MicCallbacks.TYPE.EDIT, profileIndex);
                   Message msg = mMicProfilesListenerHandler.obtainMessage();
                   msg.obj = (Object)cb;
                   mMicProfilesListenerHandler.sendMessage(msg);
                }
            });
            // Hiding the indicator does not detach it: it remains the pager's page-change listener
            // and still forwards page selections to onPageSelected.
            mIndicator.setVisibility(View.GONE);
            // Runs after the services are set up, because the count comes from profile settings;
            // until this call the adapter reports zero pages.
            updateNumCategory();
        }
        catch (NullPointerException e) {
            BottomBarController.showDevicesPage(this);
            finish();
        }
    }
    
    @Override
    protected void onStart() 
    {
        super.onStart();
    } 
    
    @Override
    protected void onResume() 
    {
        CtUtilityLogger.i(TAG, "onResume()");
        super.onResume();
        try {
            if(mDeviceServices.getActiveDevice() != null){

               /* Previous Device removed?
                   Then, show the Device Page */
                if(mLastUsedDeviceAddress != null &&
                        !mLastUsedDeviceAddress.equals(mDeviceServices.getActiveDevice().deviceAddress())){
                    BasicMobileActivity.showDevicesPage(this);
                    finish();
                }

				// Registers, takes control, then starts the controller. show() subscribes the
				// controller to mic profile updates and asks for the active profile; onPause
				// reverses these steps.
				mDeviceServices.registerClientForDeviceCallback(this);
				mDeviceServices.requestControl();
				mMicProfilesController.show();
                // The controller's category is 0 until its first valid profile update, so a resume
                // before that opens the first page.
                setCategoryFragment(mMicProfilesController.getActiveProfileCategory());
            }
            else {
                BasicMobileActivity.showDevicesPage(this);
            }
        }
        catch (NullPointerException e) {
            BasicMobileActivity.showDevicesPage(this);
        }

        /* Monitoring Events from Services Layer */
        mDeviceServices.addListener(mDeviceServicesListener);
    }
    /**
     * Moves to page cat, then notifies the adapter. ViewPager clamps an index past the last page
     * to the last page.
     */
    void setCategoryFragment(int cat) {
        mPager.setCurrentItem(cat);
        mAdapter.notifyDataSetChanged();
    }    
    /**
     * Called from onCreate, and by the controller when the category count changes. Notifying the
     * adapter makes the pager read getCount again, and getItem then creates any new pages lazily.
     */
    void updateNumCategory() {
        mFragmentCount = mDeviceServices.profileSettings().getMicProfileCategoryCount();
        mAdapter.notifyDataSetChanged();
    }
    @Override
    protected void onPause() 
    {   
        CtUtilityLogger.i(TAG, "onPause()");
        super.onPause();

        /* Stop monitoring events from Services Layer */
        mDeviceServices.removeListener(mDeviceServicesListener);

        /* Removing all MicProfilesController listeners */
        try {
            mMicProfilesController.hide();

            if(mDeviceServices.getActiveDevice() != null) {

                /* Backing up the Active Device Address
                   This value is used to check whether the device instance is changed or not */
                mLastUsedDeviceAddress = mDeviceServices.getActiveDevice().deviceAddress();

                /* Release Control right */
                mDeviceServices.releaseControl();

				/* Unregister deviceCallback */
				mDeviceServices.unRegisterClientForDeviceCallback(this);
            }
        }
        catch (NullPointerException e) {
            BasicMobileActivity.showDevicesPage(this);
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
    
    /**
     * One page per category; the number passed to newInstance becomes mNum, the page's category
     * index. Because the class is static, it reaches the activity only through getActivity() and
     * the static category field.
     */
    public static class PageFragment extends BaseSizeDetectionFragment {

    	/**
    	 * Created in createLayout and null before that, which is why onResume and onPause test it.
    	 */
    	MicProfileSelectionFragmentController mFragmentProfileController = null;

    	  static PageFragment newInstance(int num) {
    		  PageFragment f = new PageFragment();
              
              // Supply num input as an argument.
              BaseSizeDetectionFragment.initNewInstance(f, num, R.layout.fragment_profile_selection_mobile);
              
              return f;
          }
        /**
         * Start Microphone Settings activity
         */ 
        private void showMicrophoneSettings() {
        	Intent i = new Intent(getActivity().getApplicationContext(), MicSettingsPageActivity.class);
        	// With this flag, the activity's onUserLeaveHint is not called for this launch.
        	i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivity(i);
        }
        
        /**
         * Start Microphone Profile Info activity
         */ 
        private void showMicProfileInfo(int index) {
            Intent i = new Intent(getActivity().getApplicationContext(), MicProfileInfoActivity.class);
            Bundle b = new Bundle();
            // The receiving activity has to read these same keys. The category comes from the
            // static field, so it is the page last selected or shown.
            b.putInt("profileInfoIndex", index);
            b.putInt("PARAM_PROFILE_INFO_CURRENT_CATEGORY", mCurrentProfileCategory);
            i.putExtras(b);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivity(i);
        }
        
        public  void onResume() {
            super.onResume();
    		if (null!=mFragmentProfileController)
    			mFragmentProfileController.show();

        }
        public void onPause() {
        	super.onPause();
    		if (null!=mFragmentProfileController)
    			mFragmentProfileController.hide();
        }
    	@Override
    	protected void createLayout(View v) {
    		// Binds a controller to this page's number and view. Its edit requests open microphone
    		// settings, and its info requests open the profile info page for the given index.
    		mFragmentProfileController = new MicProfileSelectionFragmentController(mNum, v);
    		mFragmentProfileController.setListener(new MicProfileSelectionFragmentController.Listener() {
    			public void editProfile(int index) {
                    CtUtilityLogger.i(TAG, "editProfile()" + index);
                    showMicrophoneSettings();
                }
    			public void showProfileInfo(int index) {
                    CtUtilityLogger.i(TAG, "showProfileInfo()" + index);
                    showMicProfileInfo(index);
                }
    		});  				
    	}

    	@Override
    	protected void redrawMainItemLayout(){
            CtUtilityLogger.i(TAG, "redrawMainItemLayout()");
	    	// Does nothing until the fragment has a view.
	    	View mainLayout = getView();
	    	if(mainLayout != null){
                
                RelativeLayout profile_one = (RelativeLayout) mainLayout.findViewById(R.id.profile_1);

				/* Define Profile Button */
	    		ImageButton profile_btn_one = (ImageButton) mainLayout.findViewById(R.id.profile_button_1);
				ImageButton profile_btn_two = (ImageButton) mainLayout.findViewById(R.id.profile_button_2);
				ImageButton profile_btn_three = (ImageButton) mainLayout.findViewById(R.id.profile_button_3);
                ImageButton profile_btn_four = (ImageButton) mainLayout.findViewById(R.id.profile_button_4);
				
				/* Define Profile Info Button */
				Button profile_btn_one_info = (Button) mainLayout.findViewById(R.id.profile_1_info);
				Button profile_btn_two_info = (Button) mainLayout.findViewById(R.id.profile_2_info);
				Button profile_btn_three_info = (Button) mainLayout.findViewById(R.id.profile_3_info);
				Button profile_btn_four_info = (Button) mainLayout.findViewById(R.id.profile_4_info);
				
                /* Define Profile Text Layout */
                TextView profile_text_one = (TextView) mainLayout.findViewById(R.id.profile_name_1);
                TextView profile_text_two = (TextView) mainLayout.findViewById(R.id.profile_name_2);
                TextView profile_text_three = (TextView) mainLayout.findViewById(R.id.profile_name_3);
                TextView profile_text_four = (TextView) mainLayout.findViewById(R.id.profile_name_4);
                
                int shorterSizeLen;
                // Uses the smaller of the fragment's two sides, so the items fit in either
                // orientation.
                if(mFragmentWidth > mFragmentHeight) {

                	shorterSizeLen = mFragmentHeight;
                }
                else{

                	shorterSizeLen = mFragmentWidth;
                }

                CtUtilityLogger.i(TAG, "shorterSizeLen:" + shorterSizeLen);

                // profile_1 has to sit in a TableRow for this cast to succeed. Each of the two
                // items across a row carries both side margins, hence the doubling.
                TableRow.LayoutParams rowParams = (TableRow.LayoutParams)profile_one.getLayoutParams();
                int borderSize = (rowParams.leftMargin+rowParams.rightMargin)*2;
                
                CtUtilityLogger.i(TAG, "borderSize:" + borderSize);
                
                // Example: a 600x800 fragment with margins of 10 and 10 gives shorterSizeLen 600
                // and borderSize 40, so itemLen is (600-40)/2 = 280.
                int itemLen = (shorterSizeLen-borderSize)/2;
                // The factor 1.0 leaves iconLen equal to itemLen.
                int iconLen = (int)(itemLen*1.0);
                
                Drawable imageBtn = getResources().getDrawable(R.drawable.selector_spk_profile_sbx_default);
                
                
                CtUtilityLogger.i(TAG, "Drawable Width:" + imageBtn.getIntrinsicWidth());
                CtUtilityLogger.i(TAG, "Drawable Height:" + imageBtn.getIntrinsicHeight());
                
                int btnOriginalWidth = getResources().getDimensionPixelSize(R.dimen.profile_info_button_width);
                int btnOriginalHeight = getResources().getDimensionPixelSize(R.dimen.profile_info_button_height);
                
                // A single scale factor, from the default icon's intrinsic width to iconLen, is
                // applied to both the icons and the info buttons so their proportions hold.
                // Continuing the example: a 140-wide icon gives a ratio of 2.0, so a 30x30 info
                // button becomes 60x60 and a 140x140 icon becomes 280x280.
                float ratio = (float)iconLen/(float)imageBtn.getIntrinsicWidth();
                
                int resizedBtnWidth = (int)(btnOriginalWidth*ratio);
                int resizedBtnHeight = (int)(btnOriginalHeight*ratio);
                
                CtUtilityLogger.i(TAG, "itemLen:" + itemLen);
                CtUtilityLogger.i(TAG, "iconLen:" + iconLen);
                CtUtilityLogger.i(TAG, "scaleFactor:" + ratio);
                
                int scaledWidth = (int)(imageBtn.getIntrinsicWidth()*ratio);
                int scaledHeight = (int)(imageBtn.getIntrinsicHeight()*ratio);
                
                CtUtilityLogger.i(TAG, "getWidth:" + profile_btn_one.getMeasuredWidth());
	    		CtUtilityLogger.i(TAG, "getHeight:" + profile_btn_one.getMeasuredHeight());
	    		
	    		CtUtilityLogger.i(TAG, "scaledWidth:" + scaledWidth);
	    		CtUtilityLogger.i(TAG, "scaledHeight:" + scaledHeight);
	    		
	    		/* Resize Profile Icon */
	    		profile_btn_one.getLayoutParams().width = scaledWidth;
	    		profile_btn_one.getLayoutParams().height = scaledHeight;
	    		
                profile_btn_two.getLayoutParams().width = scaledWidth;
                profile_btn_two.getLayoutParams().height = scaledHeight;
                
                profile_btn_three.getLayoutParams().width = scaledWidth;
                profile_btn_three.getLayoutParams().height = scaledHeight;
                
                profile_btn_four.getLayoutParams().width = scaledWidth;
                profile_btn_four.getLayoutParams().height = scaledHeight;
                
                profile_text_one.getLayoutParams().width = scaledWidth;
                profile_text_two.getLayoutParams().width = scaledWidth;
                profile_text_three.getLayoutParams().width = scaledWidth;
                profile_text_four.getLayoutParams().width = scaledWidth;
                
                /* Resize Profile Info Button */
                CtUtilityLogger.i(TAG, "Original Layout Width=" + profile_btn_one_info.getLayoutParams().width);
                CtUtilityLogger.i(TAG, "Original Layout Height=" + profile_btn_one_info.getLayoutParams().height);
                
                profile_btn_one_info.getLayoutParams().width = resizedBtnWidth;
                profile_btn_one_info.getLayoutParams().height = resizedBtnHeight;
                
                CtUtilityLogger.i(TAG, "Resized Layout Width=" + profile_btn_one_info.getLayoutParams().width);
                CtUtilityLogger.i(TAG, "Resized Layout Height=" + profile_btn_one_info.getLayoutParams().height);
                
                profile_btn_two_info.getLayoutParams().width = resizedBtnWidth;
                profile_btn_two_info.getLayoutParams().height = resizedBtnHeight;
                
                profile_btn_three_info.getLayoutParams().width = resizedBtnWidth;
                profile_btn_three_info.getLayoutParams().height = resizedBtnHeight;
                
                profile_btn_four_info.getLayoutParams().width = resizedBtnWidth;
                profile_btn_four_info.getLayoutParams().height = resizedBtnHeight;
	    	} 
	    }
  }

    /**
     * Start Microphone Settings activity
     */
    private void showMicrophoneSettings() {
        // Activity-level counterpart of the fragment method; it is reached when the controller's
        // edit button produces an EDIT callback.
        Intent i = new Intent(MicProfileSelectionActivity.this, MicSettingsPageActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(i);
    }
    
    /**
    * When DeviceServices's control permission is revoked, show the control revoked dialog.
    */
    private void handleControlPermissionRevoke(){
           ControlRevokedDialog.show(this);
    }

    /**
     * When DeviceServices's device disconnect, stop and go back to Device Page.
     */
    private void handleDeviceDisconnected(){
        CtUtilityToast.MessageBox(getApplicationContext(), getResources().getString(R.string.msg_device_disconnected));
        BasicMobileActivity.showDevicesPage(this);
    }

    /**
     * When DeviceServices's RFComm Connect Fail, stop and go back to Device Page.
     */
    private void handleRFCommConnectFailure(){
        // Sets two flags on the shared DeviceServices before leaving: one records the failure, the
        // other marks that it did not come from the device main page.
        mDeviceServices.setRfcommFailed(true);
        mDeviceServices.setRFcommFailFromDeviceMainPage(false);
        BasicMobileActivity.showDevicesPage(this);
    }
    /**
     * Registered in onResume and removed in onPause. Control-state errors are handled the same way
     * as RFComm connect failures, and any other event is ignored.
     */
    final DeviceServices.Listener mDeviceServicesListener =
            new DeviceServices.Listener() {

                public void eventCallback(DeviceEvent deviceEvent) {
                    CtUtilityLogger.i(TAG, "eventCallback - " + deviceEvent);
                    switch(deviceEvent)
                    {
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
	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int position) {
		CtUtilityLogger.i(TAG, "onPageSelected:" + position);
		// Swiping updates both the title and the static category that PageFragment passes to the
		// info page.
		mCurrentProfileCategory = position;
		setProfileCategoryTitle(mCurrentProfileCategory);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        return super.onKeyDown(keyCode, event);
    }

    private void setProfileCategoryTitle(int index){
    	ProfileCategory prof_category = mDeviceServices.profileSettings().getMicProfileCategoryRecord(index);
    	// When no record comes back, the previous title stays.
    	if(prof_category != null){
    		mProfileCategoryTitle.setText(prof_category.getMobileName());
    	}
    }

    private void initProfileCategories(){
    	setProfileCategoryTitle(mCurrentProfileCategory);
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        // Gives the bundle the app's class loader, so Parcelable values of app classes in it can
        // be unmarshalled.
        state.setClassLoader(this.getClass().getClassLoader());
    }

    @Override
    protected void onUserLeaveHint() {
        // Only logs. The launches in this file set FLAG_ACTIVITY_NO_USER_ACTION, so they do not
        // trigger this callback.
        super.onUserLeaveHint();

        CtUtilityLogger.i(TAG, "OnUserLeaveHint()");
    }
}
