/*
 * Holds the space for an advertising banner sized as a fraction of the usable screen, and reports
 * banner status strings to a script callback through callObject. OnStatus records whether the last
 * status contained ERROR; while that flag holds, a touch-down on a visible, enabled view sends
 * ALTERNATIVE to the callback instead of reaching the children.
 */
package com.lanrino.ioioscript;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import unnamed.DebugFlags;
import unnamed.StringUtils;
import java.util.Locale;

/** Implements AdView advertising banner links.
 * @see android.view.View
 * @see com.lanrino.ioioscript.IBase */
public class AdViewIF extends LinearLayout implements IBase
{
	public IOIOScript script;
	public static String TAG = "Nxt";
	public String m_id;
	public boolean m_enabled = true;
	/**
	 * Cleared only by an OnStatus status without ERROR; Load reports ERROR but leaves this flag as
	 * it is.
	 */
	public boolean m_noAdd = true;                            //True until we know different
	public String m_sOnStatus = null;
	
	public void OnStatus(String status) {
		if(DebugFlags.enabled) StringUtils.logPair("OnStatus: ", status, TAG);
		if (status.contains("ERROR"))
			m_noAdd = true;
		else
			m_noAdd = false;
		if (m_sOnStatus != null)
			script.callObject(m_id, m_sOnStatus, "\\\"" + status + "\\\"", 0);
	}
	
	public void Load() {
		if (m_sOnStatus != null)
			script.callObject(m_id, m_sOnStatus, "\\\"ERROR\\\"", 0);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) 
	{
		if(DebugFlags.enabled) Log.d(TAG, StringUtils.newBuilder("AdviewIF: dispatchTouchEvent m_noAdd=").append(m_noAdd).toString());
		if(m_enabled && getVisibility()!=View.INVISIBLE && getVisibility()!=View.GONE)
		{
			// Only ACTION_DOWN is consumed here; later moves and the up of the same gesture still
			// pass to super.
			if (m_noAdd && m_sOnStatus!=null && event.getAction() == MotionEvent.ACTION_DOWN) {
				script.callObject(m_id, m_sOnStatus, "\\\"ALTERNATIVE\\\"", 0);
				return true;
			}
			return super.dispatchTouchEvent(event);
		}
		
		else
		{
			if(DebugFlags.enabled) Log.d(TAG, "Blocking touch event for disabled/hidden AdView");
			return true;
		}
	}
	
	
	public AdViewIF( Context context, String id, String siteUrl, float width, float height, String options ) 
	{
		super(context);
		script = (IOIOScript)context;
		
		String opts = options.toLowerCase(Locale.ROOT);
		
	    // Fractions scale the usable size, e.g. width 0.5 with usableWidth 1080 gives 540 pixels;
	    // the int cast truncates any remainder.
	    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( (int)(width*IOIOScript.usableWidth), (int)(height*IOIOScript.usableHeight) );
	    setLayoutParams( lp );
	}
	
	/** Sets the object's ID based on a list item.*/
	public void SetId( String id )
	{
		m_id = id;
	}
	
	public void SetOnStatus( String callback )
	{
		m_sOnStatus = callback;
	}
}
