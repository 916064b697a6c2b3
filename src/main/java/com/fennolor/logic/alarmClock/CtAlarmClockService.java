/*
 * Handles alarm-related intents one at a time on the service's worker thread: Bluetooth
 * preparation ahead of an alarm, the alarm trigger itself, boot completion, and internal requests
 * that carry a command code in EXTRA_REQUEST. Static fields link separate intents together, so a
 * prep round can later be reversed by a restore request: prep raises m_btPrepCount and records
 * what was connected and whether Bluetooth was on, and restore lowers the count and undoes those
 * changes only on the last round. A trigger while the alarm logic reports no stopped alarm stops
 * the running alarm, waits for the target device, and re-sends itself CMD_ALARM_TRIGGERED_AGAIN
 * with the stored m_triggerID; once stopped, it opens the alarm activity and asks for an
 * active-alarm notification. Notification requests go out as ACTION_NOTIFY_ALARM service intents
 * limited to this app's package.
 */
package com.fennolor.logic.alarmClock;

import android.app.IntentService;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.fennolor.lib.utility.CtUtilityIntent;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.ossrv.bluetooth.CtBluetoothDevice;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManager;

public class CtAlarmClockService extends IntentService {
    /*
     @! private members related to utility
     */
    private static final String TAG = "CtAlarmClockService";
    /*
     @! private members
     */
    // controller to singleton of this module.
    private static CtAlarmClockAppLogic m_alarmClockAppLogic = null;
    /**
     * Shared Bluetooth manager, set up once per process in onCreate with the
     * SERVICES_CONNECTDEVICE code.
     */
    private static CtBluetoothDeviceManager m_BTDevManager = null;
    /**
     * Bluetooth on-state recorded only on the first prep round (count 0); on the last restore
     * round, false means Bluetooth gets switched off again.
     */
    private static boolean m_wasBluetoothEnabled = false;
    /**
     * Number of prep rounds that found Bluetooth on; handlerPrepBT raises it only in that case,
     * and handlerRestoreBT lowers it only when positive, treating the value 1 as the last round.
     */
    private static int m_btPrepCount = 0;
    /**
     * Device the alarm connected to; set on the first round when nothing was connected, or on
     * every round that displaced another device.
     */
    private static CtBluetoothDevice m_targetBTDevice = null;
    /**
     * Device connected before the first prep round, kept so the last restore round can reconnect
     * it.
     */
    private static CtBluetoothDevice m_originallyConnectedDevice = null;
    /**
     * ID from the latest ACTION_ALARM_TRIGGERED intent; CMD_ALARM_TRIGGERED_AGAIN carries no ID,
     * so the re-trigger reads this value instead.
     */
    private static int m_triggerID = -1;

    /**
     * Used both as the code passed to the Bluetooth manager and as the Handler message code that
     * means "connect this device".
     */
    private static final int SERVICES_CONNECTDEVICE = 1;

    /*
     @! private defines
     */

    // commands for ACTION_ALARMCLOCK_REQUEST
    private static final String ACTION_ALARMCLOCK_REQUEST = "com.fennolor.logic.alarmClock.intent.ACTION_ALARMCLOCK_REQUEST";
    /**
     * Command codes read from EXTRA_REQUEST; a missing extra reads as 0, which matches no case and
     * is ignored.
     */
    private static final int CMD_RESTORE_BT = 1;
    private static final int CMD_ALARM_SUMMARY = 2;
    private static final int CMD_ALARM_SNOOZE_CANCEL = 3;
    private static final int CMD_ALARM_TRIGGERED_AGAIN = 4;

    // action for notification
    public static final String ACTION_NOTIFY_ALARM = "com.fennolor.logic.alarmClock.intent.ACTION_NOTIFY_ALARM";
    public static final String EXTRA_NOTIFICATION = "com.fennolor.logic.alarmClock.EXTRA_NOTIFICATION";
    /**
     * Kinds of notification placed in EXTRA_NOTIFICATION by the trigger*Notification helpers.
     */
    public static final int NOTIFICATION_SUMMARY = 1;
    public static final int NOTIFICATION_MISSED = 2;
    public static final int NOTIFICATION_SNOOZED = 3;
    public static final int NOTIFICATION_ACTIVE = 4;
    public static final String EXTRA_ITEM = "com.fennolor.logic.alarmClock.EXTRA_ITEM";

    // commands for ACTION_ALARM_BT_PREP & ACTION_ALARM_TRIGGERED
    public static final String ACTION_ALARM_BT_PREP = "com.fennolor.logic.alarmClock.intent.ACTION_ALARM_BT_PREP";
    public static final String ACTION_ALARM_TRIGGERED = "com.fennolor.logic.alarmClock.intent.ACTION_ALARM_TRIGGERED";

    /**
     * EXTRA_ID carries the snooze ID for the cancel command; its absence reads as -1 and skips the
     * cancel.
     */
    public static final String EXTRA_ID = "com.fennolor.logic.alarmClock.EXTRA_ID";
    public static final String EXTRA_REQUEST = "com.fennolor.logic.alarmClock.EXTRA_REQUEST";
    /*
     @! public methods
     */
    public CtAlarmClockService(String name) {
        super(name);
    }

    /**
     * Android creates services through a public no-argument constructor, so this one fixes the
     * worker thread name.
     */
    public CtAlarmClockService() {
        super("com.fennolor.logic.alarmClock.CtAlarmClockService");
    }

    /**
     * Static method to request this service.
     */
    public static void requestBluetoothRestore(Context context) {
        CtUtilityLogger.v(TAG, "requestBluetoothRestore");
        // The action goes through getAppSpecificIntent both here and in onHandleIntent, so both
        // sides compare the same string; setPackage keeps the intent inside this app.
        Intent serviceIntent = new Intent(CtUtilityIntent.getAppSpecificIntent(context, ACTION_ALARMCLOCK_REQUEST));
        serviceIntent.putExtra(EXTRA_REQUEST, CMD_RESTORE_BT);
        serviceIntent.setPackage(context.getPackageName());
        context.startService(serviceIntent);
    }

    /**
     * Static method to request this service.
     */
    public static void requestAlarmSummaryUpdate(Context context) {
        CtUtilityLogger.v(TAG, "requestAlarmSummaryUpdate");
        Intent serviceIntent = new Intent(CtUtilityIntent.getAppSpecificIntent(context, ACTION_ALARMCLOCK_REQUEST));
        serviceIntent.putExtra(EXTRA_REQUEST, CMD_ALARM_SUMMARY);
        serviceIntent.setPackage(context.getPackageName());
        context.startService(serviceIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        CtUtilityLogger.v(TAG, "onCreate");
        // The static null checks make initialization run once per process, even though an
        // IntentService instance can be created and destroyed many times.
        if (null == m_alarmClockAppLogic) {
            m_alarmClockAppLogic = CtAlarmClockAppLogic.instance();
            m_alarmClockAppLogic.init(getApplicationContext());
        }
        if (null == m_BTDevManager) {
            m_BTDevManager = CtBluetoothDeviceManager.instance();
            m_BTDevManager.init(getApplicationContext(), SERVICES_CONNECTDEVICE);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        CtUtilityLogger.v(TAG, "onHandleIntent");
        // IntentService processes intents sequentially, so the sleeps in the handlers below delay
        // every intent queued after the current one.
        String action = intent.getAction();
        CtUtilityLogger.d(TAG, "onHandleIntent - action : " + action);
        // -32768 is the fallback when the alarm ID extra is missing; any ID without a setting goes
        // to handleOrphanAlarm instead of a handler.
        int alarm_id = -32768;
        long triggerTime = 0;
        CtAlarmClockSettingItem associatedAlarmClockSetting = null;

        // === incoming intent request ===
        if (action.equals(CtUtilityIntent.getAppSpecificIntent(getApplicationContext(), ACTION_ALARM_BT_PREP))) {
            // === intent sent from AlarmManager ===
            // == Start to Prepared BT ==
            alarm_id = intent.getIntExtra("com.fennolor.ossrv.alarm.intent.EXTRA_ALARM_ID", -32768);
            triggerTime = intent.getLongExtra("com.fennolor.ossrv.alarm.intent.EXTRA_ALARM_TRIGGER_TIME", 0);
            associatedAlarmClockSetting = m_alarmClockAppLogic.getAssociatedAlarmClockSetting(alarm_id);
            if (null != associatedAlarmClockSetting) {
                handlerPrepBT(triggerTime, associatedAlarmClockSetting);
            } else {
                m_alarmClockAppLogic.handleOrphanAlarm(alarm_id);
            }
        } else if (action.equals(CtUtilityIntent.getAppSpecificIntent(getApplicationContext(), ACTION_ALARM_TRIGGERED))) {
            // == Start to Trigger the Alarm ==
            m_triggerID = intent.getIntExtra("com.fennolor.ossrv.alarm.intent.EXTRA_ALARM_ID", -32768);
            triggerTime = intent.getLongExtra("com.fennolor.ossrv.alarm.intent.EXTRA_ALARM_TRIGGER_TIME", 0);
            associatedAlarmClockSetting = m_alarmClockAppLogic.getAssociatedAlarmClockSetting(m_triggerID);
            if (null != associatedAlarmClockSetting) {
                handlerStartAlarm(m_triggerID, triggerTime, associatedAlarmClockSetting);
            } else {
                m_alarmClockAppLogic.handleOrphanAlarm(m_triggerID);
            }
        } else if (action.equals(CtUtilityIntent.getAppSpecificIntent(getApplicationContext(), "com.fennolor.ossrv.alarm.intent.ACTION_BOOT_COMPLETED"))) {
            // == Handling Boot Completion Handler ==
            handleBootComplete();
        } else if (action.equals(CtUtilityIntent.getAppSpecificIntent(getApplicationContext(), ACTION_ALARMCLOCK_REQUEST))) {
            // == Request Service ==
            switch (intent.getIntExtra(EXTRA_REQUEST, 0)) {
                case CMD_RESTORE_BT:
                    handlerRestoreBT();
                    break;
                case CMD_ALARM_SUMMARY:
                    triggerAlarmSummaryNotification(this);
                    break;
                case CMD_ALARM_SNOOZE_CANCEL:
                    // handle 'cancel' button
                    int snooze_alarmID = intent.getIntExtra(EXTRA_ID, -1);
                    CtUtilityLogger.v(TAG, "CMD_ALARM_SNOOZE_CANCEL - snoozeID:" + snooze_alarmID);
                    if (snooze_alarmID != -1) {
                        cancelSnoozeAlarm(snooze_alarmID);
                    }
                    break;
                case CMD_ALARM_TRIGGERED_AGAIN:
                    // == Start to Trigger the Alarm 2nd times in one session ==
                    associatedAlarmClockSetting = m_alarmClockAppLogic.getAssociatedAlarmClockSetting(m_triggerID);
                    if (null != associatedAlarmClockSetting) {
                        // The re-trigger takes the trigger time from the setting itself, since the
                        // self-sent intent carries no time.
                        handlerStartAlarm(m_triggerID, associatedAlarmClockSetting.getTriggerTime(), associatedAlarmClockSetting);
                    } else {
                        m_alarmClockAppLogic.handleOrphanAlarm(m_triggerID);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Does nothing when no setting exists for the ID; otherwise stops that alarm and removes its
     * snooze notification.
     */
    private void cancelSnoozeAlarm(int alarmID) {
        CtAlarmClockSettingItem alarmClockSetting = m_alarmClockAppLogic.getAssociatedAlarmClockSetting(alarmID);
        if (null != alarmClockSetting) {
            m_alarmClockAppLogic.stopAlarm(alarmClockSetting);
            m_alarmClockAppLogic.cancelNotification(CtAlarmClockAppLogic.getSnoozeNotificationID(alarmID));
        }
    }

    private void handleBootComplete() {
        CtUtilityLogger.v(TAG, "handleBootComplete");
        CtAlarmClockService.triggerAlarmSummaryNotification(this);
    }

    /**
     * Classifies the alarm as missed or live, using the setting's duration as the window after the
     * scheduled time.
     */
    private void handlerStartAlarm(int id, long scheduledTriggerTime, CtAlarmClockSettingItem alarmClockSetting) {
        CtUtilityLogger.v(TAG, "handlerStartAlarm");
        final int WAIT_TIME = 3000;// 3s
        final int WATI_LIMIT = 10;// total 30 seconds
        long actualTime = System.currentTimeMillis();
        // alarm duration already elapsed since the scheduled trigger time
        if ((actualTime - scheduledTriggerTime) > (alarmClockSetting.getDurationSettingMinutes() * 60 * 1000)) {
            // this is missed one.
            m_alarmClockAppLogic.stopAlarm(alarmClockSetting);
            CtAlarmClockService.triggerMissAlarmNotification(this, alarmClockSetting);
            // trigger a summary
            CtAlarmClockService.triggerAlarmSummaryNotification(this);
        } else {
            // otherwise, the alarm should be good to trigger.
            // this is triggered for sure.
            int associatedSnoozeID = alarmClockSetting.getAssociatedSnoozeID();
            // -1 means the alarm has no associated snooze.
            if (associatedSnoozeID != -1) {
                // cancel the snooze upon alarm triggered.
                m_alarmClockAppLogic.cancelNotification(CtAlarmClockAppLogic.getSnoozeNotificationID(associatedSnoozeID));
            }
            // While the alarm logic reports no stopped alarm, this branch stops it and queues a
            // re-trigger; the re-trigger comes back here and, once the stopped state holds, takes
            // the else branch.
            if (!m_alarmClockAppLogic.isAlarmStopped()) {
                CtUtilityLogger.v(TAG, "requestAlarmTrigger");
                m_alarmClockAppLogic.stopRunningAlarm(); //To ensure no alarm is active - methodology fragile
                CtBluetoothDevice m_targetBTDev = m_BTDevManager.getBluetoothDeviceByAddress(alarmClockSetting.getAssociatedBTDevMacAddress(), SERVICES_CONNECTDEVICE);
                // Up to 10 sleeps of 3 s (30 s). The loop sleeps before checking, so a null device
                // still costs 3 s, and a connected device ends the wait at the first check after
                // it connects.
                for (int i = 0; i < WATI_LIMIT; i++) {
                    try {
                        Thread.sleep(WAIT_TIME);
                        CtUtilityLogger.v(TAG, "handlerStartAlarm - sleeping... " + String.valueOf(i));
                    } catch (InterruptedException e) {
                    }
                    if (m_targetBTDev == null)
                        break;
                    else {
                        CtUtilityLogger.d(TAG, "handleStartAlarm - targetBTDev " + m_targetBTDev.getFriendlyName() + " is connected : " + String.valueOf(m_targetBTDev.isConnected()));
                        if (m_targetBTDev.isConnected()) {
                            break;
                        }
                    }
                }
                // Queued behind the current intent, so it runs after this handler returns.
                Intent remoteIntent = new Intent(CtUtilityIntent.getAppSpecificIntent(getApplicationContext(), ACTION_ALARMCLOCK_REQUEST));
                remoteIntent.putExtra(EXTRA_REQUEST, CMD_ALARM_TRIGGERED_AGAIN);
                remoteIntent.setPackage(getPackageName());
                getApplicationContext().startService(remoteIntent);
            } else {
                Intent remoteIntentPopUp = new Intent(CtUtilityIntent.getAppSpecificIntent(getApplicationContext(), ACTION_ALARM_TRIGGERED));
                remoteIntentPopUp.putExtra("com.fennolor.ossrv.alarm.intent.EXTRA_ALARM_ID", id);
                CtUtilityLogger.v(TAG, "handlerStartAlarm - ACTION_ALARM_TRIGGERED");
                // Starting an activity from a non-activity context requires
                // FLAG_ACTIVITY_NEW_TASK; REORDER_TO_FRONT brings an existing instance forward.
                remoteIntentPopUp.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(remoteIntentPopUp);
                CtAlarmClockService.triggerActiveAlarmNotification(this, alarmClockSetting, id);
            }
        }
    }

    // Notification: summary of alarm.
    static void triggerAlarmSummaryNotification(Context context) {
        CtUtilityLogger.v(TAG, "triggerAlarmSummaryNotification");
        Intent serviceIntent = new Intent(CtUtilityIntent.getAppSpecificIntent(context, ACTION_NOTIFY_ALARM));
        serviceIntent.putExtra(EXTRA_NOTIFICATION, NOTIFICATION_SUMMARY);
        serviceIntent.setPackage(context.getPackageName());
        context.startService(serviceIntent);
    }

    // Notification: missed alarm.
    static void triggerMissAlarmNotification(Context context, CtAlarmClockSettingItem alarmClockSetting) {
        CtUtilityLogger.v(TAG, "triggerMissAlarmNotification");
        Intent serviceIntent = new Intent(CtUtilityIntent.getAppSpecificIntent(context, ACTION_NOTIFY_ALARM));
        serviceIntent.putExtra(EXTRA_NOTIFICATION, NOTIFICATION_MISSED);
        serviceIntent.putExtra(EXTRA_ITEM, alarmClockSetting);
        serviceIntent.setPackage(context.getPackageName());
        context.startService(serviceIntent);
    }

    // Notification: snoozed alarm.
    static void triggerSnoozeAlarmNotification(Context context, CtAlarmClockSettingItem alarmClockSetting) {
        CtUtilityLogger.v(TAG, "triggerSnoozeAlarmNotification");
        Intent serviceIntent = new Intent(CtUtilityIntent.getAppSpecificIntent(context, ACTION_NOTIFY_ALARM));
        serviceIntent.putExtra(EXTRA_NOTIFICATION, NOTIFICATION_SNOOZED);
        serviceIntent.putExtra(EXTRA_ITEM, alarmClockSetting);
        serviceIntent.setPackage(context.getPackageName());
        context.startService(serviceIntent);
    }

    // Notification: active alarm.
    static void triggerActiveAlarmNotification(Context context, CtAlarmClockSettingItem alarmClockSetting, int id) {
        CtUtilityLogger.v(TAG, "triggerActiveAlarmNotification");
        Intent serviceIntent = new Intent(CtUtilityIntent.getAppSpecificIntent(context, ACTION_NOTIFY_ALARM));
        serviceIntent.putExtra(EXTRA_NOTIFICATION, NOTIFICATION_ACTIVE);
        serviceIntent.putExtra(EXTRA_ITEM, alarmClockSetting);
        serviceIntent.putExtra("com.fennolor.ossrv.alarm.intent.EXTRA_ALARM_ID", id);
        serviceIntent.setPackage(context.getPackageName());
        context.startService(serviceIntent);
    }

    /**
     * Using snoozeID as the request code gives each snooze its own PendingIntent, so cancelling
     * one snooze does not reuse another's extras.
     */
    static PendingIntent generateSnoozeCancelPendingIntent(Context context, int snoozeID) {
        CtUtilityLogger.v(TAG, "generateSnoozeCancelPendingIntent - snoozeID:" + snoozeID);
        Intent snoozeCancelIntent = new Intent(CtUtilityIntent.getAppSpecificIntent(context, ACTION_ALARMCLOCK_REQUEST));
        snoozeCancelIntent.putExtra(EXTRA_REQUEST, CMD_ALARM_SNOOZE_CANCEL);
        snoozeCancelIntent.putExtra(EXTRA_ID, snoozeID);
        snoozeCancelIntent.setPackage(context.getPackageName());
        return PendingIntent.getService(context, snoozeID, snoozeCancelIntent, 0);
    }

    /**
     * Runs only inside the duration window (<=, the inverse of handlerStartAlarm's missed test)
     * and only when the setting names a device address.
     */
    private void handlerPrepBT(long triggerTime, CtAlarmClockSettingItem alarmClockSetting) {
        CtUtilityLogger.v(TAG, "handlerPrepBT - m_btPrepCount:" + m_btPrepCount);
        /*Start preparing BT:
         1. Check if necessary.
         2. Turn on BT
         3. Connect the BT
         */
        long actualTime = System.currentTimeMillis();
        if ((actualTime - triggerTime) <= alarmClockSetting.getDurationSettingMinutes() * 60 * 1000) {
            String alarmDevMacAddr = alarmClockSetting.getAssociatedBTDevMacAddress();
            boolean isBluetoothOK = false;
            if (alarmDevMacAddr != null) {
                final int WAIT_TIME = 500;// 500ms
                // A repeat round (count above 0) mutes the alarm tone before reworking the
                // connection.
                if (m_btPrepCount > 0) {
                    m_alarmClockAppLogic.muteAlarmTone();
                }
                if (m_BTDevManager.GetBluetoothState() == BluetoothAdapter.STATE_ON) {
                    isBluetoothOK = true;
                }
                // Only the first round records the prior state, so later rounds cannot overwrite
                // what restore will return to.
                if (m_btPrepCount == 0) {
                    m_wasBluetoothEnabled = isBluetoothOK;
                }
                if (!isBluetoothOK) {
                    m_BTDevManager.enableBluetooth();
                    // Polls 20 times at 500 ms, giving Bluetooth up to 10 s to reach STATE_ON
                    // after being enabled.
                    for (int i = 0; i < 20; i++) {
                        try {
                            Thread.sleep(WAIT_TIME);
                        } catch (InterruptedException e) {
                        }
                        if (m_BTDevManager.GetBluetoothState() == BluetoothAdapter.STATE_ON) {
                            isBluetoothOK = true;
                            break;
                        }
                    }
                }
                // The count rises only when Bluetooth is on, so a round that failed to enable it
                // is not reversed by a restore.
                if (isBluetoothOK) {
                    checkAndConnectBTDevice(alarmClockSetting);
                    m_btPrepCount++;
                }
            }
        }
    }

    /**
     * Connects the alarm's device in one of three cases: nothing connected, so connect directly;
     * another device connected, so disconnect it and connect the target 4 s later; target already
     * connected, so leave it.
     */
    private void checkAndConnectBTDevice(CtAlarmClockSettingItem alarmClockSetting) {
        CtUtilityLogger.v(TAG, "checkAndConnectBTDevice - m_btPrepCount:" + m_btPrepCount);
        String alarmDevMacAddr = alarmClockSetting.getAssociatedBTDevMacAddress();
        CtBluetoothDevice targetBTDevice = m_BTDevManager.getBluetoothDeviceByAddress(alarmDevMacAddr, SERVICES_CONNECTDEVICE);
        CtBluetoothDevice originallyConnectedDevice = m_BTDevManager.getConnectedBluetoothDevice();
        // Set before any connect attempt; handlerRestoreBT clears it.
        m_BTDevManager.setInternalConnect(true);
        if (targetBTDevice != null) {
            if (originallyConnectedDevice == null) {
                CtUtilityLogger.v(TAG, "No original connection");
                // Only the first round records a target in this case, so a later round with
                // nothing connected leaves the stored target unchanged.
                if (m_btPrepCount == 0) {
                    m_targetBTDevice = targetBTDevice;
                }
                targetBTDevice.connect();
            } else if (!targetBTDevice.equals(originallyConnectedDevice)) {
                CtUtilityLogger.v(TAG, "Original connection to " + originallyConnectedDevice.getFriendlyName());
                if (m_btPrepCount == 0) {
                    // Only the first round's displaced device is kept, so restore returns to the
                    // device from before any prep.
                    m_originallyConnectedDevice = originallyConnectedDevice;
                }
                m_targetBTDevice = targetBTDevice;
                CtUtilityLogger.v(TAG, "Disconnecting existing device!!");
                originallyConnectedDevice.disconnect();
                // The delay gives the disconnect time to finish before the handler connects the
                // target.
                Message message = Message.obtain(mHandler, SERVICES_CONNECTDEVICE, targetBTDevice);
                mHandler.sendMessageDelayed(message, 4000);
            } else {
                CtUtilityLogger.i(TAG, "Original connection to " + originallyConnectedDevice.getFriendlyName() + " is target device");
            }
        }
    }

    /**
     * Message handler that connects whichever device is in msg.obj; both the prep path and the
     * restore path post delayed SERVICES_CONNECTDEVICE messages here.
     */
    static final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SERVICES_CONNECTDEVICE) {
                CtUtilityLogger.d(TAG, "Connecting target device.");
                ((CtBluetoothDevice) (msg.obj)).connect();
            }
        }
    };

    /**
     * Reverses the prep rounds one at a time; only the call that finds the count at 1 touches
     * connections and Bluetooth power.
     */
    private void handlerRestoreBT() {
        CtUtilityLogger.v(TAG, "handlerRestoreBT + m_btPrepCount: " + m_btPrepCount);
        m_BTDevManager.setInternalConnect(false);
        if (m_btPrepCount > 0) {
            if (m_btPrepCount == 1) {
                // If a device was displaced, the target is dropped and the original reconnected 4
                // s later; otherwise the target is only disconnected.
                if (m_originallyConnectedDevice != null) {
                    if (m_targetBTDevice != null) {
                        CtUtilityLogger.v(TAG, "Disconnecting existing device!!");
                        m_targetBTDevice.disconnect();
                    }
                    CtUtilityLogger.v(TAG, "Connect back to " + m_originallyConnectedDevice.getFriendlyName());
                    Message message = Message.obtain(mHandler, SERVICES_CONNECTDEVICE, m_originallyConnectedDevice);
                    mHandler.sendMessageDelayed(message, 4000);
                }
                else if (m_targetBTDevice != null) {
                    CtUtilityLogger.v(TAG, "Disconnect " + m_targetBTDevice.getFriendlyName());
                    m_targetBTDevice.disconnect();
                }

                // Bluetooth is switched off only if it was off before the first prep round.
                if (!m_wasBluetoothEnabled) {
                    if (m_BTDevManager.GetBluetoothState() != BluetoothAdapter.STATE_OFF) {
                        m_BTDevManager.disableBluetooth();
                    }
                }
                // reset flag after last round.
                m_originallyConnectedDevice = null;
                m_targetBTDevice = null;
                m_wasBluetoothEnabled = false;
            }
            m_btPrepCount--;
        }
        // Runs even when the count was already 0, so a restore request always marks the alarm
        // stopped.
        m_alarmClockAppLogic.setAlarmStopped(true);
    }
}
