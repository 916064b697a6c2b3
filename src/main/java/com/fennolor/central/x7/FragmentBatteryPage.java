/*
 * Shows the device battery state on one page. createLayout shows a spinner in place of the battery
 * views, binds a checkbox to the battery monitor's notification state, and builds a listener that
 * turns each battery update into a BatteryInfo message. onResume registers that listener and
 * onPause removes it, but only once createLayout has run. A static Handler holds the fragment
 * through a weak reference and receives each message. It calls updateBatteryInfoUI, which scales
 * the level onto image indices 0 to 9, picks a normal or low-battery picture, and shows or hides
 * the charging icon.
 */
package com.fennolor.central.x7;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennolor.central.x7.device.BatteryMonitor;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.lib.utility.CtUtilityGraphics;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityMath;

import java.lang.ref.WeakReference;

public class FragmentBatteryPage extends BaseSizeDetectionFragment
{
    //----------------------------------------------------------------------------------------------
    private static final String TAG = "FragmentBatteryPage";


    //----------------------------------------------------------------------------------------------
    private TextView mBatteryLevelText;
    private ImageView mBatteryLevelImage;
    private ImageView mBatteryChargingImage;

    private ProgressBar mProgressBar;

    private CheckBox mBatteryNotificationBarCheckbox;

    /**
     * Guards onResume and onPause so they touch mDeviceServices and the listener only after
     * createLayout has assigned both; without it a resume before layout creation would dereference
     * a null mDeviceServices.
     */
    private boolean mLayoutCreated = false;

    /**
     * One instance is built per createLayout call; the same object must reach both addListener and
     * removeListener so the removal matches the registration.
     */
    private BatteryMonitor.Listener mBatteryControlListener = null;
    private DeviceServices mDeviceServices;

    /**
     * Shared by every instance of this class; each createLayout call replaces it with a handler
     * aimed at the fragment that made the call.
     */
    private static StaticBatteryMonitorHandler sStaticBatteryMonitorHandler;

    //----------------------------------------------------------------------------------------------
    public static FragmentBatteryPage newInstance(int sectionNumber)
    {
        FragmentBatteryPage fragment = new FragmentBatteryPage();
        // The base class receives the section number and the fragment_battery layout id through
        // initNewInstance.
        BaseSizeDetectionFragment.initNewInstance(fragment, sectionNumber, R.layout.fragment_battery);

        return fragment;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void createLayout(View rootView)
    {
        CtUtilityLogger.i(TAG, "createLayout()");

        // The services are initialised with the application context, not the activity, before
        // deviceServices() is read on the next line.
        AppServices.instance().init(getActivity().getApplicationContext());
        mDeviceServices = AppServices.instance().deviceServices();

        mBatteryLevelText = (TextView) rootView.findViewById(R.id.textView_BatteryLevel);
        mBatteryLevelImage = (ImageView) rootView.findViewById(R.id.imageView_BatteryLevel);
        mBatteryChargingImage = (ImageView) rootView.findViewById(R.id.imageView_BatteryCharging);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        mBatteryNotificationBarCheckbox = (CheckBox) rootView.findViewById(R.id.checkBox_BatteryNotificationBar);

        // A Handler built with no Looper argument delivers its messages on the Looper of the
        // thread running createLayout. It must exist before the listener below can post to it.
        sStaticBatteryMonitorHandler = new StaticBatteryMonitorHandler(this);

        // The saved state is applied before the change listener is attached, so this initial
        // setChecked does not write the same value back to the monitor.
        mBatteryNotificationBarCheckbox.setChecked(mDeviceServices.batteryMonitor().getNotificationState());
        mBatteryNotificationBarCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                mDeviceServices.batteryMonitor().setNotificationState(isChecked);
            }
        });

        // Until the first update arrives, only the progress bar is visible; updateBatteryInfoUI
        // hides it and reveals the level image.
        mProgressBar.setVisibility(View.VISIBLE);
        mBatteryLevelText.setVisibility(View.INVISIBLE);
        mBatteryLevelImage.setVisibility(View.INVISIBLE);
        mBatteryChargingImage.setVisibility(View.INVISIBLE);

        // Forwards battery updates to the UI through the handler; registered in onResume().
        mBatteryControlListener = new BatteryMonitor.Listener()
        {
            @Override
            public void updateBatteryInfo(int batteryLevel, boolean batteryIsLowBattery, boolean batteryIsCharging)
            {
                // May run on whatever thread the monitor calls back on. Posting a message moves
                // the view work onto the handler's thread, and reading the static field sends it
                // to the fragment that last ran createLayout.
                Message msg = sStaticBatteryMonitorHandler.obtainMessage();

                // BatteryInfo is a non-static inner class, so each instance also keeps a reference
                // to this fragment while the message is queued.
                msg.obj = new BatteryInfo(batteryLevel, batteryIsLowBattery, batteryIsCharging);

                sStaticBatteryMonitorHandler.sendMessage(msg);
            }
        };

        // Set last, so the lifecycle guards pass only after the services, views, handler and
        // listener are all in place.
        mLayoutCreated = true;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onResume()
    {
        super.onResume();

        CtUtilityLogger.i(TAG, "onResume()");

        if (mLayoutCreated)
        {
            // Updates are received only while the page is resumed; onPause removes the same
            // listener.
            mDeviceServices.batteryMonitor().addListener(mBatteryControlListener);
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onPause()
    {
        super.onPause();

        CtUtilityLogger.i(TAG, "onPause()");

        if (mLayoutCreated)
        {
            mDeviceServices.batteryMonitor().removeListener(mBatteryControlListener);
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void redrawMainItemLayout()
    {
        CtUtilityLogger.i(TAG, "redrawMainItemLayout()");
        // Only makes the root view visible; no child views are rebuilt here.
        getView().setVisibility(View.VISIBLE);
    }

    //----------------------------------------------------------------------------------------------
    private static final int MIN_BATTERY_IMAGE_LEVEL = 0;
    /**
     * Indices 0 to 9 match the ten cases in each image switch below.
     */
    private static final int MAX_BATTERY_IMAGE_LEVEL = 9;

    //----------------------------------------------------------------------------------------------
    private void updateBatteryInfoUI(int batteryLevel, boolean batteryIsLowBattery, boolean batteryIsCharging)
    {
        mProgressBar.setVisibility(View.INVISIBLE);

        // The monitor supplies the raw range that the reported level is scaled from.
        short minLevelOrig = mDeviceServices.batteryMonitor().batteryMinLevel();
        short maxLevelOrig = mDeviceServices.batteryMonitor().batteryMaxLevel();

        CtUtilityLogger.i(TAG, "batteryIsLow: " + batteryIsLowBattery);

        // The scaled value selects a case in the image switches. Neither switch has a default, so
        // a value outside 0 to 9 matches no case and leaves the previous picture in place.
        int batteryImageLevel = CtUtilityMath.getValueInRange(batteryLevel,
                minLevelOrig, maxLevelOrig, MIN_BATTERY_IMAGE_LEVEL, MAX_BATTERY_IMAGE_LEVEL);

        CtUtilityLogger.i(TAG, "batteryImageLevel: " + batteryImageLevel);

        // The low-battery flag changes the picture only at indices 1 to 3, which use red images
        // instead of green; indices 0 and 4 to 9 load the same images either way.
        if (batteryIsLowBattery)
            updateBatteryLevelImageLow(batteryImageLevel);
        else
            updateBatteryLevelImage(batteryImageLevel);

        // Becomes visible on the first update and stays visible; the progress bar was already
        // hidden at the top of this method.
        mBatteryLevelImage.setVisibility(View.VISIBLE);

        CtUtilityLogger.i(TAG, "batteryIsCharging: " + batteryIsCharging);

        // The charging icon is set on every update and does not depend on the level or the low
        // flag.
        mBatteryChargingImage.setVisibility(batteryIsCharging ? View.VISIBLE : View.INVISIBLE);
    }

    //----------------------------------------------------------------------------------------------
    private void updateBatteryLevelImage(int batteryLevel)
    {
        // Dynamically switch image to indicate battery level.
        switch (batteryLevel)
        {
            // Index 0 loads battery_01, the same image the low-battery switch uses for it.
            case 0:
                CtUtilityGraphics.setImageViewImageImmediate("battery_01", mBatteryLevelImage.getContext(),
                        mBatteryLevelImage, ImageView.ScaleType.FIT_XY);
                break;
            // Indices 1 to 3 load green images here; updateBatteryLevelImageLow loads red ones for
            // the same indices.
            case 1:
                CtUtilityGraphics.setImageViewImageImmediate("battery_02_green", mBatteryLevelImage.getContext(),
                        mBatteryLevelImage, ImageView.ScaleType.FIT_XY);
                break;
            case 2:
                CtUtilityGraphics.setImageViewImageImmediate("battery_03_green", mBatteryLevelImage.getContext(),
                        mBatteryLevelImage, ImageView.ScaleType.FIT_XY);
                break;
            case 3:
                CtUtilityGraphics.setImageViewImageImmediate("battery_04_green", mBatteryLevelImage.getContext(),
                        mBatteryLevelImage, ImageView.ScaleType.FIT_XY);
                break;
            // From index 4 upward the image names are identical to those in the low-battery
            // switch.
            case 4:
                CtUtilityGraphics.setImageViewImageImmediate("battery_05", mBatteryLevelImage.getContext(),
                        mBatteryLevelImage, ImageView.ScaleType.FIT_XY);
                break;
            case 5:
                CtUtilityGraphics.setImageViewImageImmediate("battery_06", mBatteryLevelImage.getContext(),
                        mBatteryLevelImage, ImageView.ScaleType.FIT_XY);
                break;
            case 6:
                CtUtilityGraphics.setImageViewImageImmediate("battery_07", mBatteryLevelImage.getContext(),
                        mBatteryLevelImage, ImageView.ScaleType.FIT_XY);
                break;
            case 7:
                CtUtilityGraphics.setImageViewImageImmediate("battery_08", mBatteryLevelImage.getContext(),
                        mBatteryLevelImage, ImageView.ScaleType.FIT_XY);
                break;
            case 8:
                CtUtilityGraphics.setImageViewImageImmediate("battery_09", mBatteryLevelImage.getContext(),
                        mBatteryLevelImage, ImageView.ScaleType.FIT_XY);
                break;
            case 9:
                CtUtilityGraphics.setImageViewImageImmediate("battery_10", mBatteryLevelImage.getContext(),
                        mBatteryLevelImage, ImageView.ScaleType.FIT_XY);
                break;
        }
    }

    //----------------------------------------------------------------------------------------------
    private void updateBatteryLevelImageLow(int batteryLevel)
    {
        // Dynamically switch image to indicate battery level.
        switch (batteryLevel)
        {
            // Differs from updateBatteryLevelImage only at indices 1 to 3, which load the red
            // variants.
            case 0:
                CtUtilityGraphics.setImageViewImageImmediate("battery_01", mBatteryLevelImage.getContext(),
                        mBatteryLevelImage, ImageView.ScaleType.FIT_XY);
                break;
            case 1:
                CtUtilityGraphics.setImageViewImageImmediate("battery_02_red", mBatteryLevelImage.getContext(),
                        mBatteryLevelImage, ImageView.ScaleType.FIT_XY);
                break;
            case 2:
                CtUtilityGraphics.setImageViewImageImmediate("battery_03_red", mBatteryLevelImage.getContext(),
                        mBatteryLevelImage, ImageView.ScaleType.FIT_XY);
                break;
            case 3:
                CtUtilityGraphics.setImageViewImageImmediate("battery_04_red", mBatteryLevelImage.getContext(),
                        mBatteryLevelImage, ImageView.ScaleType.FIT_XY);
                break;
            case 4:
                CtUtilityGraphics.setImageViewImageImmediate("battery_05", mBatteryLevelImage.getContext(),
                        mBatteryLevelImage, ImageView.ScaleType.FIT_XY);
                break;
            case 5:
                CtUtilityGraphics.setImageViewImageImmediate("battery_06", mBatteryLevelImage.getContext(),
                        mBatteryLevelImage, ImageView.ScaleType.FIT_XY);
                break;
            case 6:
                CtUtilityGraphics.setImageViewImageImmediate("battery_07", mBatteryLevelImage.getContext(),
                        mBatteryLevelImage, ImageView.ScaleType.FIT_XY);
                break;
            case 7:
                CtUtilityGraphics.setImageViewImageImmediate("battery_08", mBatteryLevelImage.getContext(),
                        mBatteryLevelImage, ImageView.ScaleType.FIT_XY);
                break;
            case 8:
                CtUtilityGraphics.setImageViewImageImmediate("battery_09", mBatteryLevelImage.getContext(),
                        mBatteryLevelImage, ImageView.ScaleType.FIT_XY);
                break;
            case 9:
                CtUtilityGraphics.setImageViewImageImmediate("battery_10", mBatteryLevelImage.getContext(),
                        mBatteryLevelImage, ImageView.ScaleType.FIT_XY);
                break;
        }
    }

    //==============================================================================================
    //----------------------------------------------------------------------------------------------
    public class BatteryInfo
    {
        /**
         * Holds one callback's arguments unchanged, carried in Message.obj from the listener to
         * the handler.
         */
        int m_batteryLevel;
        boolean m_batteryIsLowBattery;
        boolean m_batteryIsCharging;

        //------------------------------------------------------------------------------------------
        public int getBatteryLevel() { return m_batteryLevel; }
        public boolean isBatteryIsLowBattery() { return m_batteryIsLowBattery; }
        public boolean isBatteryIsCharging() { return m_batteryIsCharging; }

        //------------------------------------------------------------------------------------------
        public BatteryInfo(int batteryLevel, boolean batteryIsLowBattery, boolean batteryIsCharging)
        {
            this.m_batteryLevel = batteryLevel;
            this.m_batteryIsLowBattery = batteryIsLowBattery;
            this.m_batteryIsCharging = batteryIsCharging;
        }
    }

    //==============================================================================================
    //----------------------------------------------------------------------------------------------
    /** Static so the Handler does not leak the fragment; it holds FragmentBatteryPage only through a weak reference. */
    static class StaticBatteryMonitorHandler extends Handler
    {
        /**
         * If the fragment has been garbage collected, get() returns null and handleMessage drops
         * the message.
         */
        private WeakReference<FragmentBatteryPage> mTarget = null;

        //------------------------------------------------------------------------------------------
        StaticBatteryMonitorHandler(FragmentBatteryPage obj)
        {
            mTarget = new WeakReference<FragmentBatteryPage>(obj);
        }

        //------------------------------------------------------------------------------------------
        @Override
        public void handleMessage(Message msg)
        {
            FragmentBatteryPage obj = mTarget.get();

            // Drops the update when the fragment is gone, so no view is touched for a fragment
            // that no longer exists.
            if (obj == null)
            {
                return;
            }

            // Any message whose obj is not a BatteryInfo is ignored.
            if (msg.obj instanceof BatteryInfo)
            {
                BatteryInfo info = (BatteryInfo)(msg.obj);

                // The handler can call the private updater because it is nested inside the
                // fragment class.
                obj.updateBatteryInfoUI(info.getBatteryLevel(), info.isBatteryIsLowBattery(), info.isBatteryIsCharging());
            }
        }
    }
}
