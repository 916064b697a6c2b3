/*
 * Runs a Runnable on a Handler once, or repeatedly, after a delay in milliseconds. start posts the
 * private m_TimerTick after m_Interval, and each tick posts m_RunMethod and then either re-posts
 * itself or clears m_Enabled. m_Enabled is the shared switch: stop clears it and removes both
 * runnables, and a tick that finds it false does nothing.
 */
package com.fennolor.lib.utility;

import android.os.Handler;
import android.util.Log;

public class CtUtilityTimer
{
	private Handler m_Handler;
	private Runnable m_RunMethod;
	private int m_Interval;
	private boolean m_Enabled = false;
	private boolean m_Repeat = false;
	
	public CtUtilityTimer(Handler handler, Runnable runMethod, int interval)
	{
		this.m_Handler = handler;
		this.m_RunMethod = runMethod;
		this.m_Interval = interval;
	}

	public CtUtilityTimer(Handler handler, Runnable runMethod, int interval, boolean repeat)
	{
		this(handler, runMethod, interval);
		this.m_Repeat = repeat;
	}

	public void start()
	{
		if (!this.m_Enabled)
		{
			// A zero or negative interval is only logged, and the timer stays disabled.
			if(this.m_Interval > 0)
			{
				this.m_Enabled = true;
				this.m_Handler.postDelayed(this.m_TimerTick, this.m_Interval);
			}
			else 
			{
				Log.e("CtUtilityTimer", "Start() - Invalid interval: " + this.m_Interval);
			}
		}
	}
	
	public void stop()
	{
		if (this.m_Enabled)
		{
			this.m_Enabled = false;
			this.m_Handler.removeCallbacks(this.m_RunMethod);
			this.m_Handler.removeCallbacks(m_TimerTick);
		}
	}
	
    public boolean isEnabled()
    {
        return this.m_Enabled;
    }
	
	private Runnable m_TimerTick = new Runnable()
	{
		@Override
		public void run()
		{
			if (CtUtilityTimer.this.m_Enabled)
			{
				// invoke method
				CtUtilityTimer.this.m_Handler.post(CtUtilityTimer.this.m_RunMethod);
				
				// requeue runnable if repeating, else disable
				if (CtUtilityTimer.this.m_Repeat)
				{
					// queue next iteration
					CtUtilityTimer.this.m_Handler.postDelayed(CtUtilityTimer.this.m_TimerTick, CtUtilityTimer.this.m_Interval);
				}
				else
				{
					// A one-shot timer clears the flag after firing, so start can be called again.
					CtUtilityTimer.this.m_Enabled = false;
				}
			}
		}
	};
}
