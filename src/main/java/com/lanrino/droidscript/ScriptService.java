/*
 * Runs a script engine inside a background service, loads a Service.js script when the service is
 * created, and passes messages from bound clients to that script. Clients bind through onBind and
 * receive a Messenger whose handler treats four underscore commands itself. Those commands
 * register or unregister a client, put the service in the foreground with a notification, or take
 * it out. Any other command is Base64-encoded and passed to the script's OnMessage function. When
 * the "persist" option is set in shared preferences, destroying the service or removing its task
 * sets an alarm to restart it. onCreate must assign m_engine before the start-command, alarm and
 * forwarding paths use it.
 */
package com.lanrino.droidscript;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;

import com.lanrino.ioioscript.ChromeClient;
import com.lanrino.ioioscript.IOIOScript;
import com.lanrino.ioioscript.ScriptEng;
import com.tma.app1tma.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import unnamed.AndroidUtils;
import unnamed.DebugFlags;

public class ScriptService extends Service
{
	/**
	 * Created in onCreate; its chromeClient's layoutStateRef is where alarm callbacks and
	 * forwarded client messages are fired.
	 */
	public ScriptEng m_engine;
	public String m_appName = "";
	/**
	 * Taken from the extras of the most recent start intent; onStartCommand combines the name with
	 * alarmId into a call string.
	 */
	public String alarmCallback;
	public int alarmId;

	//Background service access.
	public static ScriptService instance = null;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the service, so client
	 * messages are handled on that thread.
	 */
	public final Messenger m_messenger = new Messenger( new ClientMessageHandler() );
	/**
	 * These three are overwritten in lower case on every "_register", so they hold only the most
	 * recently registered client's values.
	 */
	public String m_clientName = "";
    public String m_clientFile = "";
    public String m_clientOptions = "";
    /**
     * Keyed by the hash code of the client's reply Messenger, so registering the same messenger
     * again replaces its entry.
     */
    public HashMap<Integer,RegisteredClient> m_clients = new HashMap<Integer,RegisteredClient>();
	public Notification.Builder m_builder;
	
	//Called when service is created.
	@Override
	public void onCreate()  
	{
        try
        {	
			//Initialise global variables.
			if( DebugFlags.enabled ) Log.d( "Nxt", "Service: Creating" );
	        // Publishes the running service through the static field, giving other code in the
	        // process access to it.
	        instance = this;
	        super.onCreate();
	        IOIOScript.updateScreenMetrics(this);
			// permitAll removes StrictMode thread checks, so script work that does disk or network
			// I/O on this thread is not flagged.
			StrictMode.ThreadPolicy policy = new 
			StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy); 
            
            //Check if not running standalone app.
            String pkgName = getPackageName();
            // Any package whose name does not contain this substring switches on command mode and
            // turns debug logging off. The asset check below runs afterwards, so a "debug" option
            // can turn logging back on.
            if( pkgName.indexOf("com.lanrino.androidscript")==-1 ) {
            	ChromeClient.appCommandMode = true; 
            	DebugFlags.enabled = false;
            }
            
           	//Check if app was compiled in debug mode.
        	String opts = AndroidUtils.readAssetText( this.getAssets(), "ops" );
        	if( opts!=null && opts.contains("debug") ) DebugFlags.enabled = true;

            //Get app name.
            m_engine = new ScriptEng( this, "" );
            m_appName = AndroidUtils.getAppLabel( this );
            if( DebugFlags.enabled ) Log.d( "Nxt", "App Name = " + m_appName );
            // Only the app labelled "DroidScript" takes its script path from preferences; with
            // _CurApp set to "Demo" the engine loads /sdcard/DroidScript/Demo/Service.js.
            if( m_appName.equals("DroidScript") )
            {
	            //Get current App.
	        	SharedPreferences prefs = this.getSharedPreferences(
	    	            "spremote", Context.MODE_MULTI_PROCESS);
	    	    String curApp = prefs.getString("_CurApp", "");
	    	    if( DebugFlags.enabled ) Log.d( "Nxt", "Current App = " + curApp );
	    	    	    	
	    	    //Load current App's Service script.
	    	    m_engine.loadScript( "/sdcard/DroidScript/" + curApp + "/Service.js" );
	    		
	    		// Stores this process's id as a string under _PID_Svc in the shared "spremote"
	    		// preferences.
	    		AndroidUtils.setStringPref(this, "_PID_Svc", "" + android.os.Process.myPid(), "spremote" );
            }
            else
            	m_engine.loadScript( "/assets/user/Service.js" );	    
     	       
        }
        catch( Exception e ) { Log.e( "Nxt", "Failed to create service", e ); }
	}
	

    //Called when service is stopped.
	@Override
	public void onDestroy()
	{
		if( DebugFlags.enabled ) Log.d( "Nxt", "Service: Destroying" );
		super.onDestroy();

	    SharedPreferences prefs = this.getSharedPreferences(
	            "spremote", Context.MODE_MULTI_PROCESS);
	    // The check ignores case, so an option string of "Persist,Other" becomes "persist,other"
	    // and schedules a restart.
	    String ops = prefs.getString("_ServiceOps", "" );
	    ops = ops.toLowerCase( Locale.ROOT );
	    if( ops.contains("persist") )
	    	scheduleRestart();

		m_engine.setStorageEnabled(true);
	}

	
	//If app task removed from recents (or force closed) ensure service is restarted.
	@Override
	public void onTaskRemoved(Intent rootIntent) 
	{
		super.onTaskRemoved(rootIntent);
	    SharedPreferences prefs = this.getSharedPreferences(
	            "spremote", Context.MODE_MULTI_PROCESS);
	    String ops = prefs.getString("_ServiceOps", "" );
	    ops = ops.toLowerCase( Locale.ROOT );
	    if( ops.contains("persist") )
	    	scheduleRestart();
	}

	
	public final void scheduleRestart()
	{
		if( DebugFlags.enabled ) Log.d( "Nxt", "Service: Forcing restart..." ); 
		int SERVICE_ID = 0;
		// Request code 0 with no flags; when the alarm fires it starts this service again, and a
		// new instance runs onCreate and reloads the script.
		PendingIntent pend = PendingIntent.getService(this, SERVICE_ID, new Intent(this, ScriptService.class), 0); 

		//Restart service in 3 seconds.
		AlarmManager am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE); 
		// Sets the trigger time to the current wall-clock time plus 3 seconds; RTC_WAKEUP wakes
		// the device if it is asleep.
		Calendar c = Calendar.getInstance(); 
		c.setTimeInMillis(System.currentTimeMillis()); 
		c.add(Calendar.SECOND, 3); 
		am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pend); 
	}
	
	
	//Called by a client binding to this service.
	@Override
	public IBinder onBind(Intent t) 
	{
		if( DebugFlags.enabled ) Log.d( "Nxt", "Service: Binding" );
		return m_messenger.getBinder();
	}
	
	
	//Called when screen orientation changes.
	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{ 
		if( DebugFlags.enabled ) Log.d( "Nxt", "Service: Configuration changed" );
		super.onConfigurationChanged(newConfig);
		IOIOScript.updateScreenMetrics(this);
	}	


	//Called when a start command is sent.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if( DebugFlags.enabled ) Log.d( "Nxt", "Starting service" );
		// The system can deliver a null intent when it restarts a sticky service; returning
		// START_STICKY again asks for another restart if the process is killed.
		if( intent == null ) return START_STICKY;
			
		//Check if an alarm callback was specified.
		Bundle extras = intent.getExtras();				
		if( extras != null ) 
		{
			alarmCallback = extras.getString("app_alarm");
			alarmId = extras.getInt("app_alarm_id");
			// The callback runs only once the script reports it is ready; before that the alarm is
			// dropped. For example, app_alarm "OnAlarm" with app_alarm_id 5 fires "OnAlarm(5)".
			if( alarmCallback != null && m_engine.chromeClient.scriptReady )
			{
				if( DebugFlags.enabled ) Log.d( "Nxt", "Service Alarm callback = " + alarmCallback + 
					" id=" + alarmId );
				String cmd = alarmCallback + "(" + alarmId + ")";
				m_engine.chromeClient.layoutStateRef.fireEvent( cmd, true);
			}
		}
		
		return START_STICKY;
	}


    //Handle messages from background service clients.
    public class ClientMessageHandler extends Handler
    {
    	@Override
    	public void handleMessage( Message msg )
    	{
    		try
    		{
    			// The reply Messenger serves both for logging and as the key into m_clients.
    			if( DebugFlags.enabled ) Log.d( "Nxt", "Service: Got messge from client: " + msg.replyTo.hashCode() );
				Bundle data = msg.getData();
				
				//Get the command.
				String cmd = "";
				// Commands are compared in lower case, so "_Register" matches. Anything other than
				// the four reserved names goes to the script, which reads the raw, un-lowercased
				// text from the bundle again.
				if( data.getString("cmd") != null )
					cmd = data.getString("cmd").toLowerCase( Locale.ROOT );
				if( DebugFlags.enabled ) Log.d( "Nxt", "  cmd = " + cmd );
									
				//Check command.
				if( cmd.equals("_register") )
				{
					//Register client.
					if( DebugFlags.enabled ) Log.d( "Nxt", "Registering client " );
					RegisteredClient client = new RegisteredClient( );
					client.messenger = msg.replyTo;
					// The client is stored before its name, file and options are read from the
					// bundle.
					m_clients.put( client.messenger.hashCode(), client );
					
					//Get client name from message.
					m_clientName = "";
					if( data.getString("name") != null )
						m_clientName = data.getString("name").toLowerCase( Locale.ROOT );
					if( DebugFlags.enabled ) Log.d( "Nxt", "  Client name = " + m_clientName );
					
					//Get client file from message.
					m_clientFile = "";
					if( data.getString("file") != null )
						m_clientFile = data.getString("file").toLowerCase( Locale.ROOT );
					if( DebugFlags.enabled ) Log.d( "Nxt", "  Client file = " + m_clientFile );

					//Get client options from message.
					m_clientOptions = "";
					if( data.getString("options") != null )
						m_clientOptions = data.getString("options").toLowerCase( Locale.ROOT );
					if( DebugFlags.enabled ) Log.d( "Nxt", "  Client options = " + m_clientOptions );
				}
				else if( cmd.equals("_unregister") )
				{
					//Un-register client .
					if( DebugFlags.enabled ) Log.d( "Nxt", "Service: Un-registering client" );
					// Uses the same hash-code key as registration; a messenger that never
					// registered leaves the map unchanged.
					m_clients.remove( msg.replyTo.hashCode() );
				}
				else if( cmd.equals("_foreground") )
					showForegroundNotification( data.getString("title"), data.getString("text"), data.getString("largeIcon"), data.getString("smallIcon"), data.getString("importance") );
				else if( cmd.equals("_background") )
					stopForeground( true );
				else forwardToScript( msg );
    		}
    		catch( Exception e ) { Log.e( "Nxt", "Error handling service message", e ); }
			// Runs after the try block, so it is reached whether or not the command succeeded.
			super.handleMessage( msg );
		}
    }
    
    
    //Called by script to force service to foreground with a status bar notification.
    public void showForegroundNotification( String title, String text, String largeIcon, String smallIcon, String importance ) throws Exception
    {
    	if( DebugFlags.enabled ) Log.d( "Nxt", "Service: Setting to foreground" );
    	NotificationManager notifManager = (NotificationManager)getSystemService( NOTIFICATION_SERVICE );
    	String chanId = "";
    	
    	// On Android O and later the notification needs a channel; the channel's id and name are
    	// both the app label read in onCreate.
    	if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
    	{	
    		//Create notification channel.
    		chanId = m_appName;
    		NotificationChannel chan = new NotificationChannel( chanId, chanId, NotificationManager.IMPORTANCE_DEFAULT );
    		chan.setImportance( NotificationManager.IMPORTANCE_DEFAULT );
    		chan.setLockscreenVisibility( Notification.VISIBILITY_PRIVATE );
    		notifManager.createNotificationChannel( chan );
    	}    
    		
    	if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
    		m_builder = new Notification.Builder( this, chanId );
    	else
    		m_builder = new Notification.Builder( this );
    	
        m_builder.setOngoing( true );
        // The bundled icon is set first so the notification always has a small icon; on Android M
        // and later a supplied smallIcon replaces it.
        m_builder.setSmallIcon( R.drawable.icon ); 
        m_builder.setContentTitle( title );
        m_builder.setContentText( text );      
	    PendingIntent pend;
            
	    //Set the app large icon.
	    if( largeIcon !=null ) 
	    {
	    	// The given path and IOIOScript.mainDir are passed to the loader; only the resulting
	    	// bitmap is attached.
	    	BitmapDrawable bmp = AndroidUtils.loadBitmapDrawable(this, largeIcon, IOIOScript.mainDir);			
	        m_builder.setLargeIcon( bmp.getBitmap() );		        
	    }
    	
	    //Set the app small icon.
	    if( smallIcon!=null ) 
	    {
	    	BitmapDrawable bmp = AndroidUtils.loadBitmapDrawable(this, smallIcon, IOIOScript.mainDir);			
	        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
	        {
	        	//createWithBitmap
	            	Icon ico = Icon.createWithBitmap( bmp.getBitmap() );
	            	m_builder.setSmallIcon( ico );		               
	        }
	    }
    	
	    //Set notification importance.
	    importance = importance.toLowerCase( Locale.ROOT);
	    if( importance.equals("high") ) 
	        m_builder.setPriority(Notification.PRIORITY_HIGH);
	    else if( importance.equals("low") )  
	        m_builder.setPriority(Notification.PRIORITY_LOW);
	    else if( importance.equals("min") )  
			   m_builder.setPriority(Notification.PRIORITY_MIN);
	    else if( importance.equals("none") )  
			   m_builder.setPriority(NotificationManager.IMPORTANCE_NONE);
	    else   
	        m_builder.setPriority(Notification.PRIORITY_DEFAULT);
    	
	    //Create intent (for returning to this activity).
	    Intent intent = new Intent( );
	    // Tapping the notification opens a different activity class depending on whether command
	    // mode was set in onCreate.
	    if( ChromeClient.appCommandMode )
	        intent.setClassName( this.getPackageName(), "com.lanrino.androidscriptfree.AndroidScriptFree" );
	    else
	    	intent.setClassName( this.getPackageName(), "com.lanrino.ioioscript.NewActivity" );
	    	
	    // The timestamp makes each call's action unique, so the PendingIntent below does not reuse
	    // one from an earlier notification.
	    String intentId = "dummy_action_" + System.currentTimeMillis();
	    intent.setAction( intentId );
	    intent.addCategory(Intent.CATEGORY_LAUNCHER);
	    
	    //Add app file and options intent extras.
	    intent.putExtra( "app_intent_id", intentId );
	    if( ChromeClient.appCommandMode == false )
	    {
	    	//Get app name (from prefs only).
	    	SharedPreferences prefs = this.getSharedPreferences(
	    	        "spremote", Context.MODE_MULTI_PROCESS);
	    	String app = prefs.getString("_CurApp", "");

	    	//Set app file and options intent extras.
	    	String appFile = "/sdcard/DroidScript/" + app + "/" + app + ".js";
	    	if( DebugFlags.enabled ) Log.d( "Nxt", "m_appFile = " + appFile );
	    	intent.putExtra( "app_file", appFile );
	    	intent.putExtra( "app_options", "remote" );
	    }

	    //Create pending intent.
	    pend = PendingIntent.getActivity( this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );
	       
	    //Set intent to pendintIntent.
	    m_builder.setContentIntent( pend );
    	       
	    // The fixed id 606 means a second foreground call replaces the same notification rather
	    // than adding another.
	    Notification note = m_builder.getNotification();
        startForeground( 606, note );
    }
    
    
	//Forward a client message to the script's OnMessage handler.
	public void forwardToScript( Message msg )
	{
		// Base64 with NO_WRAP turns the command into a single line of letters, digits, "+", "/"
		// and "=", so quotes or newlines in it cannot break the generated script text. For example
		// "hi" becomes "aGk=", which atob decodes back to "hi" before OnMessage receives it.
		byte[] encoded = msg.getData().getString("cmd").getBytes();
		String cmd = Base64.encodeToString( encoded, Base64.NO_WRAP );
		
		//Call OnMessage in script.
		cmd = "if(typeof OnMessage=='function') OnMessage(atob(\\\"" + cmd + "\\\"))";
		m_engine.chromeClient.layoutStateRef.fireEvent( cmd );
	}

	
	//Class that represents a registered background service client.
	public class RegisteredClient
	{
    	/**
    	 * The client's reply Messenger, whose hash code is this client's key in m_clients.
    	 */
    	public Messenger messenger;
    }

	   
}
