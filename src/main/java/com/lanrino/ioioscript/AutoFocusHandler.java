/*
 * Passes each auto-focus completion from the camera to the owning CamView's event sink under its
 * focus event name, if one is set, whether or not focusing succeeded.
 */
package com.lanrino.ioioscript;

import android.hardware.Camera;
import android.util.Log;

import unnamed.DebugFlags;

public class AutoFocusHandler implements Camera.AutoFocusCallback {
	
	public final CamView owner;

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		if(DebugFlags.enabled) Log.d("Nxt", "Focused");
		if (owner.focusEventName != null) { 
			owner.eventSink.OnEvent(null, owner.focusEventName, "");
		}
	}


	public AutoFocusHandler(CamView owner) {
		this.owner = owner;
	}
	
}
