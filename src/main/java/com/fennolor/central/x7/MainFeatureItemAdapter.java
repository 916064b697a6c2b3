/*
 * Keeps the app-wide set of available main-screen features as a bit mask and as a list of
 * single-bit items in bit order, and notifies registered listeners when the set changes. init
 * registers for speaker-profile, mic-profile and device events and starts from the default
 * Bluetooth and settings items. A device-ready event runs initFeatureListCheck, which ORs in each
 * feature the active device supports. Profile-ready callbacks can add profile items later; once
 * added, items stay until resetFeatureList returns to the defaults. The mask and item list are
 * guarded by m_lock.
 */
package com.fennolor.central.x7;

import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.ProfileSettings;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.device.DeviceEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class MainFeatureItemAdapter {
	private static final String TAG = "MainFeatureItemAdapter";

	private static MainFeatureItemAdapter sInstance = new MainFeatureItemAdapter();

	/**
	 * Items present even before any device is ready; together their value is 0x3000.
	 */
	public static final int DEFAULT_AVAILABLE_ITEMS =
			MainFeatureItem.ITEM_MASK_BLUETOOTH |
			MainFeatureItem.ITEM_MASK_SETTING;

	private int mItemMask = 0;
	/**
	 * Holds one entry per set bit of mItemMask, lowest bit first, so index i in getItemMask is the
	 * i-th available feature.
	 */
	private ArrayList<Integer> mItemBit = null;
	private DeviceServices mServices = null;

	private ProfileSettings.SpkListener mSpkListener;
	private ProfileSettings.MicListener mMicListener;
	private DeviceServices.Listener mDeviceServicesListener;
	private final Object m_lock = new Object();

	public interface Listener {
		public void itemMaskUpdate(int itemMask);
	}

	private LinkedList<Listener> mListeners = new LinkedList<Listener>();

	/**
	 * Duplicates are ignored, so a listener added twice is still notified once per change.
	 */
	public void addListener(Listener listener){
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeListener(Listener listener){
		if (mListeners.contains(listener)) {
			mListeners.remove(listener);
		}
	}

	public static MainFeatureItemAdapter instance()
	{
		return sInstance;
	}

	private MainFeatureItemAdapter()
	{
		mItemBit = new ArrayList<Integer>();
	}

	/**
	 * Must run before initFeatureListCheck or uninit, because mServices stays null until it is set
	 * here.
	 */
	public void init()
	{
		mServices = AppServices.instance().deviceServices();

		mSpkListener = new ProfileSettings.SpkListener() {

			@Override
			public void spkProfileReady() {
				CtUtilityLogger.v(TAG, "spkProfileReady - " + mServices.profileSettings().getNumSpkProfiles());
				// A count above 0 adds the item; nothing here removes it if the count later drops.
				if (mServices.profileSettings().getNumSpkProfiles() > 0) {
					addItem(MainFeatureItem.ITEM_MASK_SPEAKER_PROFILE);
				}
			}

			@Override
			public void updateSpkProfile(int profileIndex) {
			}

			@Override
			public void spkProfileCategoryCountChange() {
			}

			@Override
			public void updateSpkProfileImage() {
			}
		};

		mMicListener = new ProfileSettings.MicListener() {

			@Override
			public void micProfileReady() {
				CtUtilityLogger.v(TAG, "micProfileReady - " + mServices.profileSettings().getNumMicProfiles());
				if (mServices.profileSettings().getNumMicProfiles() > 0) {
					addItem(MainFeatureItem.ITEM_MASK_MIC_PROFILE);
				}
			}

			@Override
			public void updateMicProfile(int profileIndex) {
			}

			@Override
			public void micProfileCategoryCountChange() {
			}
		};

		mDeviceServicesListener = new DeviceServices.Listener()
		{
			@Override
			public void eventCallback(DeviceEvent event) {
				switch(event) {
					case eDeviceEvent_DeviceReady: {
						CtUtilityLogger.v(TAG, "eventCallback - eDeviceEvent_DeviceReady");
						initFeatureListCheck();
					} break;
					default:
						break;
				}
			}
		};

		mServices.profileSettings().addSpkListener(mSpkListener);
		mServices.profileSettings().addMicListener(mMicListener);
		mServices.addListener(mDeviceServicesListener);

		// On the first init the mask goes from 0 to the defaults, so listeners are notified.
		resetFeatureList();
	}

	public void uninit()
	{
		mServices.removeListener(mDeviceServicesListener);
		mServices.profileSettings().removeMicListener(mMicListener);
		mServices.profileSettings().removeSpkListener(mSpkListener);
	}

	public int getAllItemMask() {
		synchronized(m_lock)
		{
			CtUtilityLogger.v(TAG, "getAllItemMask() - " + mItemMask);
			return mItemMask;
		}
	}

	public void initFeatureListCheck()
	{
		// Without an active device, the mask is left as it is.
		if (mServices.getActiveDevice() == null)
		{
			return;
		}

		int curMask = DEFAULT_AVAILABLE_ITEMS;

		if (mServices.supportMalcolmEffects())
		{
			if (mServices.profileSettings().supportMalcolmProfiles())
			{
				// Profile settings are initialised before their counts are read below.
				mServices.profileSettings().init();
				// The user-profile item appears only when both counts are at most 1. For example,
				// 1 speaker profile and 0 mic profiles give user profile plus speaker profile, but
				// no mic profile.
				if (mServices.profileSettings().getNumSpkProfiles() <= 1 && mServices.profileSettings().getNumMicProfiles() <= 1)
				{
					curMask |= MainFeatureItem.ITEM_MASK_USER_PROFILE;
				}

				if (mServices.profileSettings().getNumSpkProfiles() > 0)
				{
					curMask |= MainFeatureItem.ITEM_MASK_SPEAKER_PROFILE;
				}

				if (mServices.profileSettings().getNumMicProfiles()  > 0)
				{
					curMask |= MainFeatureItem.ITEM_MASK_MIC_PROFILE;
				}
			}
			else
			{
				// Without profile support, all three profile items are added regardless of counts.
				curMask |= (MainFeatureItem.ITEM_MASK_USER_PROFILE |
								MainFeatureItem.ITEM_MASK_MIC_PROFILE |
								MainFeatureItem.ITEM_MASK_SPEAKER_PROFILE);
			}
		}

		if (mServices.scoutModeSettings().supportScoutMode())
		{
			curMask |= MainFeatureItem.ITEM_MASK_SCOUT_MODE;
		}

		if (mServices.spkConfigurationSettings().supportSpeakerConfiguration())
		{
			curMask |= MainFeatureItem.ITEM_MASK_SPEAKER_CONFIGURATION;
		}

		if (mServices.spkSetupSettings().supportSpeakerSetup())
		{
			curMask |= MainFeatureItem.ITEM_MASK_SPEAKER_SETUP;
		}

		if (mServices.spkConfigurationSettings().supportHeadphoneHighGain())
		{
			curMask |= MainFeatureItem.ITEM_MASK_HEADPHONE_CONFIGURATION;
		}

		if (mServices.supportDolbyDigitalDecoding())
		{
			curMask |= MainFeatureItem.ITEM_MASK_CINEMATIC;
		}

		if (mServices.batteryMonitor().supportBatteryControl())
		{
			curMask |= MainFeatureItem.ITEM_MASK_BATTERY;
		}

		if (mServices.supportRemoteControl())
		{
			curMask |= MainFeatureItem.ITEM_MASK_REMOTE;
		}

		if (mServices.supportMixerSettings())
		{
			curMask |= MainFeatureItem.ITEM_MASK_MIXER;
		}

		// The new bits are merged into the current mask rather than replacing it, so items added
		// earlier by the profile callbacks remain.
		addItem(curMask);
	}

	public void resetFeatureList()
	{
		updateItemView(DEFAULT_AVAILABLE_ITEMS);
	}

	private void updateListeners() {
		// Iterates over a copy so a listener may add or remove listeners during its callback.
		LinkedList<Listener> listeners = new LinkedList<Listener>(mListeners);

		for (Iterator<Listener> i = listeners.iterator(); i.hasNext(); ) {
			Listener listener = i.next();
			listener.itemMaskUpdate(mItemMask);
		}

	}

	private void addItem(int item)
	{
		synchronized(m_lock)
		{
			item |= mItemMask;

			// When every bit of item is already set, nothing changes and no one is notified.
			if (mItemMask != item)
			{
				updateItemView(item);
			}
		}
	}

	private void updateItemView(int m_tempItemMask)
	{
		synchronized(m_lock)
		{
			// Equal masks skip the rebuild, so listeners hear only about real changes.
			if (mItemMask != m_tempItemMask) {
				mItemMask = m_tempItemMask;
				mItemBit.clear();
				// scan bit positions until every set bit has been stored as its own item
				int bitVal, itemIdx = 0;
				// The loop stops once bitCount set bits have been found. For example, 0x3000
				// yields two entries, 0x1000 then 0x2000, after scanning bits 0 to 13.
				for (int a = 0;
						itemIdx < Integer.bitCount(mItemMask);
						a++) {
					bitVal = (m_tempItemMask >> a) & 1;
					if (bitVal == 1) {
						bitVal = 1 << a;
						mItemBit.add(bitVal);
						CtUtilityLogger.v(TAG, "updateItemView() - item:" + itemIdx + " - "
							+ String.format("%08x",mItemBit.get(itemIdx)));
						itemIdx++;
					}
				}

				// Listeners are called while m_lock is still held.
				updateListeners();
			}
		}
	}

	public synchronized int getNumItems()
	{
		synchronized(m_lock)
		{
			CtUtilityLogger.v(TAG, "getNumItems() - " + mItemBit.size());
			return mItemBit.size();
		}
	}

	public int getItemMask(int index)
	{
		synchronized(m_lock)
		{
			int ret = 0;
			// An index past the end returns 0, which matches no item mask.
			if (index < mItemBit.size())
			{
				CtUtilityLogger.v(TAG, "getItemMask() idx:" + index + " - "
						+ String.format("%08x",mItemBit.get(index)));

				ret = mItemBit.get(index);
			}
			return ret;
		}
	}
}
