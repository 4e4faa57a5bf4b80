/*
 * Starts the script activity in app mode. It copies the app file, options, intent, alarm callback
 * name and alarm id from the launching intent's extras into the base class fields, and sets the
 * app flags before super.onCreate runs. It then broadcasts its own process id to the client.
 */
package com.lanrino.ioioscript;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import unnamed.DebugFlags;

public class ChromeActivity extends IOIOScript {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        if( DebugFlags.enabled ) Log.d("Nxt", "Starting ChromeActivity" );

        //Get app info from launching intent.
        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();
        if( extras != null )  {
            mainScriptPath = extras.getString("app_file");
            if( DebugFlags.enabled ) Log.d("Nxt", "EXTRA_APP_FILE = " + mainScriptPath );
            appOptions = extras.getString("app_options");
            if( DebugFlags.enabled ) Log.d("Nxt", "EXTRA_APP_OPTIONS = " + appOptions );
            appIntent = extras.getString("app_intent");
            if( DebugFlags.enabled ) Log.d("Nxt", "EXTRA_APP_INTENT = " + appIntent );
            alarmCallbackName = extras.getString("app_alarm");
            if( DebugFlags.enabled ) Log.d("Nxt", "EXTRA_APP_ALARM = " + alarmCallbackName );
            // getInt gives 0 when the "app_alarm_id" extra is absent.
            alarmId = extras.getInt("app_alarm_id");
            if( DebugFlags.enabled ) Log.d("Nxt", "EXTRA_APP_ALARM_ID = " + alarmId );
        }

        //Enable app mode
        isRemoteApp = true;
        // The default script is skipped only when an "app_file" extra supplied a path.
        skipDefaultScript = mainScriptPath != null;

        //Call base code.
        super.onCreate(savedInstanceState);

        //Pass our process id back to Client.
        String pidMessage = "PID," + android.os.Process.myPid();
        // The message is "PID," followed by the process id, for example "PID,12345", sent under
        // the "SetData" name.
        this.chromeClient.broadcastMessage("SetData", pidMessage, true );
    }

}
