/*
 * An activity that behaves as IOIOScript, only logging its start when debug logging is enabled.
 */
package com.lanrino.ioioscript;

import android.os.Bundle;
import android.util.Log;

import unnamed.DebugFlags;

public class TvActivity extends IOIOScript
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (DebugFlags.enabled) Log.d("Nxt","Starting TvActivity");
		super.onCreate(savedInstanceState);
	}
}
