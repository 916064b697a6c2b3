/*
 * Picks a layout resource from the fragment arguments, inflates it, lets the subclass build its
 * content through createLayout, then watches global layout passes to learn the view's measured
 * size and hand it to redrawMainItemLayout. The arguments hold either one layout or a
 * mobile/tablet pair, and onCreate resolves the pair from the display metrics. On the first pass
 * with a positive width the view is hidden and an unhide message is queued for one second later.
 * Whichever comes first, the next layout pass or that message, removes the listener, shows the
 * view and reports the size again. m_numLoad, shared by the listener and InnerHandler, makes sure
 * only one of them finishes. initNewInstance must set the arguments before onCreate reads them.
 */
package com.fennolor.central.x7;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilitySystemCheck;
import com.fennolor.lib.utility.CtUtilityView;

import java.lang.ref.WeakReference;

public abstract class BaseSizeDetectionFragment extends Fragment {

	private static final String TAG = "BaseSizeDetectionFragment";
	
	/**
	 * Message code for the delayed unhide step that InnerHandler handles.
	 */
	private static final int MSG_UNHIDE = 1;
	
	// Param for static new instance of fragment.
	static final String PARAM_NUM_LAYOUT = "numLayout";
	/**
	 * Stored as 1 for a mobile/tablet pair and 0 for the single PARAM_LAYOUT; onCreate treats any
	 * value other than 1 as single.
	 */
	static final String PARAM_HAS_MULTI_LAYOUT = "hasMultiLayout";
	static final String PARAM_LAYOUT = "layout";
	static final String PARAM_LAYOUT_MOBILE = "layoutMobile";
	static final String PARAM_LAYOUT_TABLET = "layoutTablet";
	
	/**
	 * Read only in onCreateView, so forceLoadLayoutType changes the inflated layout only if it
	 * runs before then.
	 */
	protected int m_layout;
	
	protected int mNum = 0;
	/**
	 * Zero until a layout pass reports a positive width; updated on every size report.
	 */
	protected int mFragmentWidth = 0;
	protected int mFragmentHeight = 0;
	
	/**
	 * 0 = no measured pass yet, 1 = hidden and waiting to be unhidden, 2 or more = listening
	 * finished; the listener and InnerHandler both read and increment it.
	 */
	private int m_numLoad = 0;
	
	private boolean m_multiLayout = false;
	private int m_layoutMobile = 0; 
	private int m_layoutTablet = 0;
	
	/**
	 * Kept in a field so InnerHandler can remove the same listener instance it did not create.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener m_globalLayoutListener = null;
	private InnerHandler m_innerHandler = null;

	
	static public void initNewInstance(Fragment fragment, int num, int layout) {
		Bundle args = new Bundle();
		args.putInt(PARAM_NUM_LAYOUT, num);
		args.putInt(PARAM_HAS_MULTI_LAYOUT, 0);
		args.putInt(PARAM_LAYOUT, layout);
		
		fragment.setArguments(args);		
	}
	
	static public void initNewInstance(Fragment fragment, int num, int layoutMobile, int layoutTablet) {
		Bundle args = new Bundle();
		args.putInt(PARAM_NUM_LAYOUT, num);
		args.putInt(PARAM_HAS_MULTI_LAYOUT, 1);
		args.putInt(PARAM_LAYOUT_MOBILE, layoutMobile);
		args.putInt(PARAM_LAYOUT_TABLET, layoutTablet);
		
		fragment.setArguments(args);		
	}
	
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		// Without arguments every value falls back to 0.
		mNum = (getArguments() != null ? getArguments().getInt(PARAM_NUM_LAYOUT) : 0);
		m_multiLayout = (getArguments() != null ? (getArguments().getInt(PARAM_HAS_MULTI_LAYOUT) == 1 ? true : false) : false);
		
		// A Handler binds to the looper of the thread that creates it, here the thread running
		// onCreate.
		m_innerHandler = new InnerHandler(this);
		
		
		if (m_multiLayout) {
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);		
			
			m_layoutTablet = (getArguments() != null ? getArguments().getInt(PARAM_LAYOUT_TABLET) : 0);
			m_layoutMobile = (getArguments() != null ? getArguments().getInt(PARAM_LAYOUT_MOBILE) : 0);
			
			if (CtUtilitySystemCheck.isTabletDimension(metrics))
				m_layout = m_layoutTablet;
			else
				m_layout = m_layoutMobile;
		} else {
			m_layout = (getArguments() != null ? getArguments().getInt(PARAM_LAYOUT) : 0);
		}		
	}	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		View v = getView();
		// Releases the references held by the fragment's view tree before the fragment goes away.
		CtUtilityView.unbindReferences(v);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {    	
    	View v = inflater.inflate(m_layout, container, false);		
		
		// These usually log 0, because the view has not been laid out yet; the real size arrives
		// in onGlobalLayout.
		CtUtilityLogger.i(TAG, "Main view width:" + v.getWidth());
		CtUtilityLogger.i(TAG, "Main view height:" + v.getHeight());
		
		createLayout(v);
		
		return v;
    }    
    
    @Override
    public void onActivityCreated(Bundle savedState) {
    	super.onActivityCreated(savedState);
    	
    	final View v = getView();
		if (v != null) {
			// On the first layout pass the view is hidden and unhidden after a delay;
			// on the next pass (or when the delay elapses) listening stops.
			m_globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					
					View v = getView();
					if (v == null)
						return;
					
					int width = v.getWidth();
					int height = v.getHeight();
					
					// Passes before measurement are skipped without advancing m_numLoad.
					if (width > 0) {
						CtUtilityLogger.i(TAG, "onGlobalLayout - Main view width:" + width);
						CtUtilityLogger.i(TAG, "onGlobalLayout - Main view height:" + height);
						
						CtUtilityLogger.i(TAG, "onGlobalLayout - NumLoad:" + m_numLoad);
						
						// Example: first measured pass, m_numLoad 0 → hide, queue MSG_UNHIDE,
						// m_numLoad 1; the next pass finds 1 → m_numLoad 2, stop listening and
						// show.
						if (m_numLoad == 0) {
							v.setVisibility(View.INVISIBLE);
							m_innerHandler.sendEmptyMessageDelayed(MSG_UNHIDE, 1000);
							++m_numLoad;
						} else {
							++m_numLoad;
							stopListeningGlobalLayout(v.getViewTreeObserver(), this);
							
							// Still need to release even when we stop our listening.
							m_globalLayoutListener = null;
							v.setVisibility(View.VISIBLE);
						}
						
						// Runs in both branches, so the subclass redraws on the hidden first pass
						// and again on the final one.
						adjustMainItemSize(width, height);
					}
				}
			};
			
			v.getViewTreeObserver().addOnGlobalLayoutListener(m_globalLayoutListener);
		}    	
    }    
    
    /**
     * removeOnGlobalLayoutListener exists only from API 16 (Jelly Bean); older platforms need the
     * deprecated name.
     */
    private void stopListeningGlobalLayout(ViewTreeObserver vto, ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener) {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
    		stopListeningGlobalLayoutAPI16(vto, onGlobalLayoutListener);
    	} else {
    		stopListeningGlobalLayoutDeprecated(vto, onGlobalLayoutListener);
    	}
    }
    
    @SuppressWarnings("deprecation")
	private void stopListeningGlobalLayoutDeprecated(ViewTreeObserver vto, ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener) {
		vto.removeGlobalOnLayoutListener(onGlobalLayoutListener);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void stopListeningGlobalLayoutAPI16(ViewTreeObserver vto, ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener) {
		vto.removeOnGlobalLayoutListener(onGlobalLayoutListener);
	}    
    
    private void adjustMainItemSize(int width, int height) {
    	mFragmentWidth = width;
    	mFragmentHeight = height;
    	
    	redrawMainItemLayout();    	
    }
    
    abstract protected void createLayout(View v);
    
    protected void forceLoadLayoutType(boolean isMobileType) {
    	if (m_multiLayout) {
    		m_layout = (isMobileType ? m_layoutMobile : m_layoutTablet);
    	}
    }
    
    abstract protected void redrawMainItemLayout();
    
    /**
     * Whether the main view has been created or not.
     * @return Created state.
     */
    public boolean isMainViewCreated() {
    	return (getView() != null);
    }
	
	/**
	 * Holds the fragment weakly, so a queued delayed message does not keep a destroyed fragment
	 * alive.
	 */
	private static class InnerHandler extends Handler {
		WeakReference<BaseSizeDetectionFragment> m_target = null;
		
		InnerHandler(BaseSizeDetectionFragment target) {
			m_target = new WeakReference<BaseSizeDetectionFragment>(target);
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			BaseSizeDetectionFragment fragment = m_target.get();
			if (fragment == null)
				return;
			
			switch (msg.what) {
			case BaseSizeDetectionFragment.MSG_UNHIDE:				
				View v = fragment.getView();
				if (v == null)
					return;				
				
				// Acts only while the view is still hidden (count 1); if a second layout pass has
				// already finished the sequence, the message does nothing.
				if (fragment.m_numLoad != 1)
					return;				
				
				++fragment.m_numLoad;
				fragment.stopListeningGlobalLayout(v.getViewTreeObserver(), fragment.m_globalLayoutListener);
				
				// Still need to release even when we stop our listening.
				fragment.m_globalLayoutListener = null;
				v.setVisibility(View.VISIBLE);
				
				int width = v.getWidth();
				int height = v.getHeight();
				
				// After unhiding, the size is reported only if the view has already been measured.
				if (width > 0) {
					fragment.adjustMainItemSize(width, height);
				}				
				
				break;
			}
		}
	}
}
