package com.lanrino.ioioscript;

import android.os.Bundle;
import android.util.Log;

import unnamed.DebugFlags;

/**
 * Runs the app file named in its launching intent's extras (app_file, app_options, app_intent,
 * app_alarm, app_alarm_id), in remote app mode like ChromeActivity and UserActivity.
 */
public class NewActivity extends IOIOScript
{
	public static int extraBase = 0;
	public static int launchFlags = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (DebugFlags.enabled) Log.d("Nxt", "Starting NewActivity");

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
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

		// Run the named file rather than the app's default script
		isRemoteApp = true;
		skipDefaultScript = mainScriptPath != null;
		super.onCreate(savedInstanceState);
	}
}
