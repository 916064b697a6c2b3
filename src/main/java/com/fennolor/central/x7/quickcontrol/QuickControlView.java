/*
 * Builds the ongoing quick-control notification. The constructor gives every
 * QuickControlViewButton a PendingIntent that starts QuickControlService with the button's target
 * name, and draws each button in the off state. Callers store a state with setButtonState, redraw
 * with setButton, and then call updateNotify so the changed views are posted. The is...Enabled
 * getters read the same state map, so they report stored states, whether or not they have been
 * drawn.
 */
package com.fennolor.central.x7.quickcontrol;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.fennolor.central.x7.R;

import java.util.EnumMap;

/**
 * The quick-control notification: one button per QuickControlViewButton, each sending its target
 * to QuickControlService. It keeps the on/off state of each toggle button.
 */
public class QuickControlView {

    public static final String notificationTag = "QuickControl";
    /**
     * The tag and ID together identify the notification, so posting again replaces it and
     * cancelling removes it.
     */
    public static final int notificationId = 1;
    /**
     * Notification channel used on Android O and above.
     */
    private static final String CHANNEL_ID = "quick_control";

    private final Context mContext;
    private final RemoteViews mRemoteViews;
    /**
     * Every button gets an entry in the constructor, so unboxing in setButton and the getters
     * never meets a null.
     */
    private final EnumMap<QuickControlViewButton, Boolean> mStates =
            new EnumMap<QuickControlViewButton, Boolean>(QuickControlViewButton.class);

    public QuickControlView(Context context) {
        // Keeps the application context, so the notification can be posted after the caller's
        // context is gone.
        mContext = context.getApplicationContext();
        mRemoteViews = new RemoteViews(mContext.getPackageName(), R.layout.quick_control_notification);
        for (QuickControlViewButton button : QuickControlViewButton.values()) {
            mStates.put(button, false);
            Intent intent = new Intent(mContext, QuickControlService.class);
            intent.setAction(QuickControlService.INTENT_ACTION_QUICK_CONTROL);
            intent.putExtra(QuickControlService.QUICK_CONTROL_TARGET, button.targetName());
            // Using the ordinal as the request code gives each button its own PendingIntent; with
            // the same request code the intents would match, since extras do not count, and
            // FLAG_UPDATE_CURRENT would leave one shared target.
            PendingIntent pendingIntent = PendingIntent.getService(mContext, button.ordinal(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mRemoteViews.setOnClickPendingIntent(viewId(button), pendingIntent);
            // Draws the off background for every button, since all states start false.
            setButton(button);
        }
    }

    private static int viewId(QuickControlViewButton button) {
        switch (button) {
            case BUTTON_SURROUND: return R.id.qc_surround;
            case BUTTON_CRYSTALIZER: return R.id.qc_crystalizer;
            case BUTTON_BASS: return R.id.qc_bass;
            case BUTTON_SMART_VOL: return R.id.qc_smart_vol;
            case BUTTON_DIALOG_PLUS: return R.id.qc_dialog_plus;
            case BUTTON_EQUALIZER: return R.id.qc_equalizer;
            case BUTTON_FX: return R.id.qc_fx;
            // Every other button value falls back to the refresh view.
            default: return R.id.qc_refresh;
        }
    }

    /** Shows the notification with the current button states, or removes it. */
    public void updateNotify(boolean show) {
        NotificationManager manager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!show) {
            // Hiding only cancels; the stored states and views are kept for the next show.
            manager.cancel(notificationTag, notificationId);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel is needed on O and above; creating one that already exists does not add a
            // second.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    mContext.getString(R.string.quick_control), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContent(mRemoteViews)
                .setOngoing(true);
        manager.notify(notificationTag, notificationId, builder.build());
    }

    /** Draws the button in its stored state. */
    public void setButton(QuickControlViewButton button) {
        // Reads the stored state and sets the on or off background on that button's view.
        boolean on = mStates.get(button);
        mRemoteViews.setInt(viewId(button), "setBackgroundResource",
                on ? R.drawable.qc_button_on : R.drawable.qc_button_off);
    }

    public void setButtonState(QuickControlViewButton button, boolean on) {
        // Only stores the state; setButton and then updateNotify are needed before the
        // notification changes.
        mStates.put(button, on);
    }

    public boolean isSurroundEnabled() { return mStates.get(QuickControlViewButton.BUTTON_SURROUND); }
    public boolean isCrystalizerEnabled() { return mStates.get(QuickControlViewButton.BUTTON_CRYSTALIZER); }
    public boolean isBassEnabled() { return mStates.get(QuickControlViewButton.BUTTON_BASS); }
    public boolean isSmartVolEnabled() { return mStates.get(QuickControlViewButton.BUTTON_SMART_VOL); }
    public boolean isDialogPlusEnabled() { return mStates.get(QuickControlViewButton.BUTTON_DIALOG_PLUS); }
    public boolean isEqualizerEnabled() { return mStates.get(QuickControlViewButton.BUTTON_EQUALIZER); }
    public boolean isFxEnabled() { return mStates.get(QuickControlViewButton.BUTTON_FX); }
}
