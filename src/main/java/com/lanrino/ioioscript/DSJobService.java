package com.lanrino.ioioscript;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.util.Log;

import unnamed.AndroidUtils;
import unnamed.DebugFlags;

/**
 * Job service that loads Job.js into a new script engine each time a job starts.
 */
public class DSJobService extends JobService {

    public ScriptEng scriptEngine;
    public String appName = "";

    @Override
    public boolean onStartJob(JobParameters params) {

        if(DebugFlags.enabled) Log.d("Nxt", "Staring Job service...");

        //Get pref for repeating jobs every n seconds and re-schedule.
        int jobDelay = (int) AndroidUtils.getFloatPref( getApplicationContext(), "_JobSvc_delay", 0.0f, "spremote" );
        String jobOptions = AndroidUtils.getStringPref( getApplicationContext(), "_JobSvc_options", "", "spremote" );
        // Repeating jobs are rescheduled before the script loads, so a failure below still leaves
        // the next run queued. The float delay pref is truncated, e.g. 2.7 becomes 2.
        if( jobOptions.contains("repeat")  ) {
            AndroidUtils.scheduleJob(getApplicationContext(), jobDelay, jobOptions,0);
        }

        try {

            IOIOScript.updateScreenMetrics( this );

            // permitAll lifts StrictMode checks on this thread, so the script may do disk and
            // network work on it.
            final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            if( this.getPackageName().indexOf("com.lanrino.androidscript") == -1 ) {
                //This is a custom app if we are not DroidScript
                ChromeClient.appCommandMode = true;
                DebugFlags.enabled = false;                    //Disable debugging by default.
            }

            //Read in 'ops' file from app asset folder to check for debugging flag
            String opts = AndroidUtils.readAssetText( getAssets(), "ops" );
            // This runs after debugging is forced off above, so an "ops" asset containing "debug"
            // turns it back on.
            if( opts!=null && opts.contains( "debug" ) )  DebugFlags.enabled = true;

            //Load user script engine.
            scriptEngine = new ScriptEng( this, "" );
            appName = AndroidUtils.getAppLabel(this);
            if(DebugFlags.enabled) Log.d("Nxt", "App Name = " + appName);
            // The label must match exactly. Then the script path comes from the _CurApp pref, e.g.
            // "/sdcard/DroidScript/Demo/Job.js".
            if( appName.equals("DroidScript") ) {
                SharedPreferences prefs = getSharedPreferences("spremote", MODE_MULTI_PROCESS);
                String curApp = prefs.getString("_CurApp", "");
                if (DebugFlags.enabled)
                    Log.d("Nxt", "Current App = " + curApp);
                scriptEngine.loadScript("/sdcard/DroidScript/" + curApp + "/Job.js");
            }
            else {
                scriptEngine.loadScript("/assets/user/Job.js");
            }
        } catch(Exception err) {
            // Errors are logged, and the job ends here: no script is left to run.
            Log.e("Nxt", "Failed to create Job Service", err);
            return false;
        }

        // true means the loaded script goes on working after return, until the system stops the job.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Not rescheduled: a job that repeats has queued its next run when it started.
        return false;
    }
}
