/*
 * Turns an alarm broadcast into a launch: the extras stored with the alarm are read, copied onto a
 * fresh intent and used to start either an activity or a service inside the same package. An
 * intent without extras starts nothing.
 */
package com.lanrino.ioioscript;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import unnamed.DebugFlags;
import unnamed.StringUtils;

/** Receives alarm broadcasts and launches the scheduled app as an activity or service. */
public class AlarmReceiver extends BroadcastReceiver 
{
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        if(DebugFlags.enabled) Log.d( "Nxt", "Got Alarm broadcast" );
        
        Intent launch = new Intent();
        Bundle bx = intent.getExtras();							//Fetch the alarm specifics
        if ( bx!=null )
		{
        	int extraBase = NewActivity.extraBase;
        	
        	String file = bx.getString( "app_file" );
      		if(DebugFlags.enabled) StringUtils.logPair("EXTRA_APP_FILE = ", file, "Nxt" );

      		String options = bx.getString( "app_options" );
      		if(DebugFlags.enabled) StringUtils.logPair("EXTRA_APP_OPTIONS = ", options, "Nxt" );
      		
      		String alarmName = bx.getString( "app_alarm" );
      		if(DebugFlags.enabled) StringUtils.logPair("EXTRA_APP_ALARM = ", alarmName, "Nxt" );
      		
      		// Bundle.getInt yields 0 when the id extra is absent.
      		int alarmID = bx.getInt( "app_alarm_id" );
      		if(DebugFlags.enabled) Log.d("Nxt", "EXTRA_APP_ALARM_ID = " + alarmID);
      		
      		String alarmOps = bx.getString( "app_alarm_ops" );
      		if(DebugFlags.enabled) Log.d("Nxt", "EXTRA_APP_ALARM_OPTIONS = " + alarmOps);
      		
  			//Launch activity/service with parameters.
  			launch.putExtra("app_alarm", alarmName );	//Add alarm data
  			launch.putExtra("app_alarm_id", alarmID );	//Add alarm data
			
  			// File and options are copied together only when a file was given; the same null test
  			// later picks the activity class.
  			if(file!=null) {
  			  	launch.putExtra("app_file", file );		//Add file
  			  	launch.putExtra("app_options", options );//Add any options
  			}
			 
  			//Launch as service or activity
  			if(!alarmOps.contains("service"))
    		{
  				// With a file the generic NewActivity runs it; without one the AndroidScriptFree
  				// activity is opened. FLAG_ACTIVITY_NEW_TASK is needed because a receiver's
  				// context is not an activity.
  				launch.setClassName( context.getPackageName(), file!=null ? "com.lanrino.ioioscript.NewActivity" : 
  						"com.lanrino.androidscriptfree.AndroidScriptFree"); 
  				launch.setAction(Intent.ACTION_MAIN); 
  				launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
  				launch.addCategory(Intent.CATEGORY_LAUNCHER);
  	        	context.startActivity(launch);
    		}
    		else
    		{
    			// The service path sets no action, flags or category; only the class name and the
    			// copied extras are sent.
    			launch.setClassName( context.getPackageName(), "com.lanrino.droidscript.ScriptService" );
    			context.startService(launch);
    		}
		}
    }
}
