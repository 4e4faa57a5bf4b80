/*
 * Launches an IOIOScript activity for a separate script app. Before the base onCreate it copies
 * the script path, options, intent, alarm callback and alarm id from the intent extras, and marks
 * the app remote with the default script skipped. It then broadcasts its process id through
 * chromeClient.
 */
package com.lanrino.ioioscript;

import android.os.Bundle;
import android.util.Log;

import unnamed.DebugFlags;

public class UserActivity extends IOIOScript
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (DebugFlags.enabled) Log.d("Nxt","Starting UserActivity");
		Bundle extras = getIntent().getExtras();
		// Without extras, the fields keep whatever values they already held; a missing
		// "app_alarm_id" key reads as 0.
		if (extras != null)
		{
			mainScriptPath = extras.getString("app_file");    
			if (DebugFlags.enabled) Log.d("Nxt", "EXTRA_APP_FILE = " + mainScriptPath);

			appOptions = extras.getString("app_options");    
			if (DebugFlags.enabled) Log.d("Nxt", "EXTRA_APP_OPTIONS = " + appOptions);

			appIntent = extras.getString("app_intent");    
			if (DebugFlags.enabled) Log.d("Nxt", "EXTRA_APP_INTENT = " + appIntent);

			alarmCallbackName = extras.getString("app_alarm");    
			if (DebugFlags.enabled) Log.d("Nxt", "EXTRA_APP_ALARM = " + alarmCallbackName);

			alarmId = extras.getInt("app_alarm_id");    
			if (DebugFlags.enabled) Log.d("Nxt", "EXTRA_APP_ALARM_ID = " + alarmId);

		}
		// These flags are set before super.onCreate so that the base setup sees them.
		isRemoteApp=true;
		skipDefaultScript=true;
		super.onCreate(savedInstanceState);	

		// For example, process id 1234 gives "PID,1234".
		String data="PID,"+android.os.Process.myPid();
		chromeClient.broadcastMessage("SetData", data, true);
	}
}
