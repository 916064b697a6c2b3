/*
 * Runs a room calibration by sending commands to a CalibrationControl and turning the events it
 * sends back into CalibrationState values for this object's own observers. initialize must come
 * first. It subscribes to the control, prepares it and records which preset slot the caller chose.
 * The control's CONTROL_READY event then fills the table of customizable presets that this slot
 * indexes. The sweep, analysis and settings methods each start one step on the control and return
 * at once, and the matching completion event that arrives through update decides which state is
 * announced next. A verify flag, set by verifyAudioSweep, sends sweep and analysis completions
 * down the verification path instead of the first-pass path.
 */
package com.fennolor.logic.roomcalibration;

import android.content.Context;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.Observable;
import java.util.Observer;

/**
 * Implements process to control the calibration parameters for the RoomCal.
 */

public class CalibrationProcess extends Observable implements Observer 
{
	private static final String TAG = "CalibrationProcess()";

    static CalibrationProcess s_appLogic;
    private CalibrationControl m_CalibrationControl = null;
    private CalibrationControl.Event m_CalibrationEvent;
    /**
     * True only between verifyAudioSweep and calibrationComplete; processCalibrationEvent reads it
     * to tell a verification sweep and its analysis apart from the first-pass ones.
     */
    private boolean m_VerifyAudioSweep = false;
    int progress = 0;
    int mState = 0;

    public CalibrationProcess(Context context)
    {
    	m_CalibrationControl = new CalibrationControl(context);
        // Three slots, each 0 until a CONTROL_READY event writes the indices of customizable
        // presets into it.
        m_actualSupportPresetIndex = new int[MAX_PRESET_SUPPORTED];
    }

    public CalibrationControl getCalibrationControl()
    {
        return m_CalibrationControl;
    }

    public void performAudioSweep()
    {
        CtUtilityLogger.i(TAG, "performAudioSweep()");
        // Clearing the flag makes the later AUDIOSWEEP_COMPLETE event report
        // performAudioSweepCompleted rather than chain straight into analysis.
        m_VerifyAudioSweep = false;
        m_CalibrationControl.startAudioSweep(CalibrationControl.SweepMode.ANALYZE);
    }

    public void performCalibration ()
    {
        CtUtilityLogger.i(TAG, "performCalibration()");
        // The result arrives later as ANALYSIS_COMPLETE; with the verify flag clear it is
        // announced as performCalibrationCompleted.
        m_CalibrationControl.startAnalysis();
    }

    public void cancelCalibration()
    {
        m_CalibrationControl.cancel();
    }
    private final static int MAX_PRESET_SUPPORTED = 3;
    private int[] m_actualSupportPresetIndex;
    /**
     * A slot in m_actualSupportPresetIndex, not a device preset number; it must lie in 0 to 2, and
     * a slot that CONTROL_READY never filled still holds 0.
     */
    private int m_SelectedPresetIndex;

    public void sendCalibrationSettings()
    {
        CtUtilityLogger.i(TAG, "sendCalibrationSettings()");
        CtUtilityLogger.i(TAG, "PresetIndex:"+String.valueOf(m_actualSupportPresetIndex[m_SelectedPresetIndex]));
        // Looks up the device preset through the selected slot; the control answers with
        // SETCOEFFICIENT_COMPLETE, and processCalibrationEvent then makes that same preset active.
        m_CalibrationControl.setCalibrationData(m_actualSupportPresetIndex[m_SelectedPresetIndex]);
    }

    public void verifyAudioSweep()
    {
        CtUtilityLogger.i(TAG, "verifyAudioSweep()");
        // Set before the sweep starts so that its completion event is already routed down the
        // verification path.
        m_VerifyAudioSweep = true;
        m_CalibrationControl.startAudioSweep(CalibrationControl.SweepMode.VERIFY);
    }

    public void calibrationComplete()
    {
        CtUtilityLogger.i(TAG, "calibrationComplete()");
        // Reached from ANALYSIS_COMPLETE on the verification path; clearing the flag returns later
        // sweep and analysis events to the first-pass path.
        m_VerifyAudioSweep = false;

        CalibrationState state = CalibrationState.calibrationCompleted;
        setChanged();
        notifyObservers(state);
    }

    public void initialize (int selectedPresetIndex)
    {
    	CtUtilityLogger.v(TAG, "Initialize()");
        // Subscribing before prepare means a CONTROL_READY event raised by the control after
        // prepare reaches update.
        m_CalibrationControl.addObserver(this);
        m_CalibrationControl.prepare();
        m_SelectedPresetIndex = selectedPresetIndex;
    }

    public void reset()
    {
        // Detaching first means events the control raises from here on are no longer relayed;
        // initialize must be called again to re-attach.
        m_CalibrationControl.deleteObserver(this);
        m_CalibrationControl.reset();
    }
    
    public boolean isReady()
    {
    	CtUtilityLogger.v(TAG, "isReady");
    	return (m_CalibrationControl.isReady());
    }

    // Callback handler for receiving notifications from CalibrationControl
    @Override
    public void update(Observable o, Object data)
    {
        CtUtilityLogger.v(TAG, "update()");

        // Only Event values from the owned control are handled; notifications from any other
        // Observable, or carrying other data, are ignored.
        if (m_CalibrationControl.equals(o) &&
                (data instanceof CalibrationControl.Event))
        {
            // Kept in a field because processCalibrationEvent takes no argument and switches on
            // m_CalibrationEvent.
            m_CalibrationEvent  = (CalibrationControl.Event)data;
            processCalibrationEvent();
        }
    }
    
    private void processCalibrationEvent()
    {
    	CtUtilityLogger.v(TAG, "processCalibrationEvent");
        CalibrationState state;
        switch (m_CalibrationEvent)
        {
            case CONTROL_READY:
            {   // Calibration Control is ready; collect the customizable presets
            	if(m_CalibrationControl.getSweepType().equals(CalibrationControl.SweepType.INDIVIDUAL_SWEEP))
            		CtUtilityLogger.v(TAG, "processCalibrationEvent: CONTROL_READY-INDIVIDUAL_SWEEP");
            	else
            		CtUtilityLogger.v(TAG, "processCalibrationEvent: CONTROL_READY-SIMU_SWEEP");

                int nPresets = m_CalibrationControl.getNumPresets(); // no of presets
                // With zero presets the table keeps its earlier contents, and controlReady is
                // still announced.
                if(nPresets >0){
                    // Customizable presets fill slots 0 to 2 of m_actualSupportPresetIndex in
                    // device order. With presets 0-4 and 1, 3, 4 customizable, the table becomes
                    // {1, 3, 4}; any further customizable preset is only logged.
                    int supportCounter = 0;
                    for(int i=0;i<nPresets;i++){
                    	if(!m_CalibrationControl.isPresetCustomizable(i))
                    		continue;
                    	
                        if(supportCounter < MAX_PRESET_SUPPORTED){
                            m_actualSupportPresetIndex[supportCounter]=i;
                            supportCounter = supportCounter +1;
                        }                    
                        CtUtilityLogger.v(TAG, "processCalibrationEvent: CONTROL_READY-CustomizablePreset"+String.valueOf(i));
                    }
                }
                
                CtUtilityLogger.v(TAG, "processCalibrationEvent: CONTROL_READY");
                state = CalibrationState.controlReady;
                setChanged();
                notifyObservers(state);
            }
            break;

            case CONTROL_ERROR:
            {   // Error in Calibration Control
                CtUtilityLogger.v(TAG, "Control_Error");
                setChanged();
                // Observers receive the control's error object here instead of a CalibrationState,
                // so they must check the type of the data they get.
                notifyObservers(m_CalibrationControl.getError());
            }
            break;

            case AUDIOSWEEP_STARTED:
            {   // AudioSweep has started
                CtUtilityLogger.v(TAG, "AudioSweep_Started");
            }
            break;

            case AUDIOSWEEP_STOPPED:
            {   // AudioSweep has stopped
                CtUtilityLogger.v(TAG, "AudioSweep_Stopped");
            }
            break;

            case AUDIOSWEEP_COMPLETE:
            {   // AudioSweep has completed
                CtUtilityLogger.v(TAG, "AudioSweep_Complete");
                if (m_VerifyAudioSweep == false)
                {
                    CtUtilityLogger.v(TAG, "AudioSweep_Complete");
                    state = CalibrationState.performAudioSweepCompleted;
                    setChanged();
                    notifyObservers(state);
                }
                else
                {
                    CtUtilityLogger.v(TAG, "AudioSweep_CompleteForVerification!");
                    // A verification sweep is analysed straight away, and its result comes back as
                    // ANALYSIS_COMPLETE while the flag is still set.
                    m_CalibrationControl.startAnalysis();
                }
            }
            break;

            case ANALYSIS_STARTED:
            {   // Analysis of AudioSweep has started
                CtUtilityLogger.v(TAG, "Analysis_Started");
            }
            break;

            case ANALYSIS_STOPPED:
            {   // Analysis of AudioSweep has stopped
                CtUtilityLogger.v(TAG, "Analysis_Stopped");
            }
            break;

            case ANALYSIS_COMPLETE:
            {   // Analysis of AudioSweep has completed
                CtUtilityLogger.v(TAG, "Analysis_Complete");
                if (!m_VerifyAudioSweep)
                {
                    CtUtilityLogger.v(TAG, "performCalibrationCompleted");
                    state = CalibrationState.performCalibrationCompleted;
                    setChanged();
                    notifyObservers(state);
                }
                else
                {
                    // Observers receive verifyingAudioSweepCompleted and then, through
                    // calibrationComplete, calibrationCompleted, which also clears the flag.
                    CtUtilityLogger.v(TAG, "verifyingAudioSweepCompleted");
                    state = CalibrationState.verifyingAudioSweepCompleted;
                    setChanged();
                    notifyObservers(state);
                    //only for verification complete.
                    calibrationComplete();
                }
            }
            break;

            case SETCOEFFICIENT_STARTED:
            {   // setCoefficient has started
                CtUtilityLogger.v(TAG, "SetCoefficient_Started");
            }
            break;

            case SETCOEFFICIENT_COMPLETE:
            {   // setCoefficient has completed
                CtUtilityLogger.v(TAG, "SetCoefficient_Complete");

                // set the selected active preset
                CtUtilityLogger.i(TAG, "SetActivePreset:"+String.valueOf(m_actualSupportPresetIndex[m_SelectedPresetIndex]));
                // Uses the same slot lookup as sendCalibrationSettings, so the preset made active
                // is the one whose data was just sent, unless initialize changed
                // m_SelectedPresetIndex in between.
                m_CalibrationControl.setActivePreset(m_actualSupportPresetIndex[m_SelectedPresetIndex]);

                state = CalibrationState.sendingCalibrationCompleted;
                setChanged();
                notifyObservers(state);
            }
            break;



            default:
            {
                // nothing
            }
            break;
        }
    }

}
