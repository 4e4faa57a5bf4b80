package com.lanrino.ioioscript;

import android.os.Bundle;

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
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mainScriptPath = extras.getString("app_file");
			appOptions = extras.getString("app_options");
			appIntent = extras.getString("app_intent");
			alarmCallbackName = extras.getString("app_alarm");
			alarmId = extras.getInt("app_alarm_id");
		}

		// Run the named file rather than the app's default script
		isRemoteApp = true;
		skipDefaultScript = mainScriptPath != null;
		super.onCreate(savedInstanceState);
	}
}
