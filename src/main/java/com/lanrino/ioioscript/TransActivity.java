/*
 * An activity that behaves as NewActivity, only logging its start when debug logging is enabled.
 */
package com.lanrino.ioioscript;

import android.os.Bundle;
import android.util.Log;

import unnamed.DebugFlags;

public class TransActivity extends NewActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (DebugFlags.enabled) Log.d("Nxt","Starting TransActivity");
		super.onCreate(savedInstanceState);
	}
	
}
