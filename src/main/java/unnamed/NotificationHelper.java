/*
 * Builds, posts and cancels one Android notification and relays notification broadcasts to a
 * script event. The constructor parses a lowercase options string and configures a shared
 * Notification.Builder; the setters then refine that builder before showNotification posts it.
 * Every post and cancel uses the current tag plus the fixed id 111, so the tag alone identifies
 * the notification. startListening registers notifyReceiver, which turns each matching broadcast
 * into an OnEvent call, but only after setEventName has supplied a non-null name. The id given
 * through SetId is passed along as the event source.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.ImageView;

import com.lanrino.ioioscript.ChromeClient;
import com.lanrino.ioioscript.DSNotifyService;
import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;
import com.lanrino.ioioscript.IOIOScript;
import com.lanrino.ioioscript.NewActivity;
import com.tma.app1tma.R;

import java.util.Locale;

public class NotificationHelper implements IBase {
	public NotificationManager notificationManager;
	public IEvent eventListener = null;
	public String tag;
	public String options;
	public Notification.Builder builder;
	public Context context;
	public String notifyId;
	public String eventName = null;
	public IOIOScript script;
	
	
	/**
	 * A non-null tag replaces the current one, so the content intent is rebuilt too, since its
	 * action embeds the tag.
	 */
	public void showNotification(String _tag) {
		
		if (_tag != null)
		{
			tag = _tag;
			PendingIntent pi = createContentIntent(options);
			builder.setContentIntent(pi);
			if(options.indexOf("fullscreen") > -1) builder.setFullScreenIntent(pi, true);
		}
		
		// For fullscreen notifications the old one is cancelled first, so posting again starts
		// fresh instead of updating it in place.
		if(options.indexOf("fullscreen") > -1)
		{
			if (_tag != null)
				tag = _tag;
			
			notificationManager.cancel(tag, 111);
		}
		
		notificationManager.notify(tag, 111, builder.getNotification());
	}

	public NotificationHelper(Context c, IEvent evtListener, IOIOScript script, String options) {

		eventListener = evtListener;
		context = c;
		this.script = script;
		// Options are matched later by substring, so a word counts wherever it appears. For
		// example, "ongoing,low" sets both flags.
		this.options = options.toLowerCase(Locale.ROOT);
		
		// Make a unique identifier that we can cancel().
		tag = "ds_" + System.currentTimeMillis();
		
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// The channel id is the broadcast prefix, with "_Ongoing" appended for ongoing
		// notifications. This keeps ongoing and normal notifications in separate channels with
		// their own settings.
		String prefix = ChromeClient.instance.broadcastPrefix;
		int sdk = android.os.Build.VERSION.SDK_INT;
		if (sdk >= android.os.Build.VERSION_CODES.O)
		{
			if (this.options.contains("ongoing")) {
				prefix += "_Ongoing";
			}

			if (DebugFlags.enabled) StringUtils.logValue("Creating notification channel: ", prefix, "Nxt");
			// The word "low" gives IMPORTANCE_LOW; without it the channel is IMPORTANCE_HIGH.
			NotificationChannel channel = new NotificationChannel(prefix, prefix, this.options.contains("low")
							? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_HIGH);

			if (!this.options.contains("novibrate")) {
				channel.enableVibration(true);
			}

			notificationManager.createNotificationChannel(channel);
		}
		
		// On O and later the builder must name the channel just created, so prefix here has to
		// match the id passed to the channel.
		if (sdk >= android.os.Build.VERSION_CODES.O)
			builder = new Notification.Builder(c, prefix);
		else
			builder = new Notification.Builder(c);
	    
		builder.setSmallIcon(R.drawable.icon);
		
		// This must run after tag and context are set, because the intent's action and extras are
		// built from them.
		PendingIntent pi = createContentIntent(this.options);
		
		builder.setContentIntent(pi);
		
		if(this.options.indexOf("fullscreen") > -1)
			builder.setFullScreenIntent(pi, true);
		
		if (this.options.indexOf("autocancel") > -1)
			builder.setAutoCancel(true);
		
		if (this.options.indexOf("ongoing") > -1)
			builder.setOngoing(true);
		
		// Before O there are no channels, so vibration is suppressed on the builder itself
		// instead.
		if (sdk < android.os.Build.VERSION_CODES.O)
		{
			
			if (this.options.contains("novibrate")) {
				builder.setVibrate(new long[] { 0 }); // Prevent vibrating.
			}
		}
	}
    
    
    @Override
	public void SetId(String _id)
	{
    	notifyId = _id;
	}
    
    
    /**
     * With a null argument this cancels the notification under the most recent tag.
     */
    public void cancel(String _tag) {
    	if (_tag != null)
    		tag = _tag;
    	notificationManager.cancel(tag, 111);
    }
    
    

	/**
	 * Builds the intent that opens the app when the notification is tapped. The target activity is
	 * the IDE class in command mode or when options contain "ide", and NewActivity otherwise.
	 */
	public final PendingIntent createContentIntent(String options) {
		Intent addIntent = new Intent();
		if (ChromeClient.appCommandMode || options.contains("ide")) {
			addIntent.setClassName(context.getPackageName(), "com.lanrino.androidscriptfree.AndroidScriptFree");
		} else {   
			addIntent.setClassName(context.getPackageName(), "com.lanrino.ioioscript.NewActivity");
		}
		
		// Unique action so each notification gets its own PendingIntent.
		addIntent.setAction("dummy_action_" + tag);
		addIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		int flags = NewActivity.launchFlags;
		addIntent.putExtra("app_intent_id", tag);
		// Which app to launch is added only outside command mode. A remote script sends its own
		// path and options, and a null script falls back to the saved current app. A local script
		// adds no app extras.
		if(!ChromeClient.appCommandMode) {
			if(script != null && script.isRemoteApp) {
				if(DebugFlags.enabled) StringUtils.logBuilderAndNull(StringUtils.newBuilder("activity.m_appFile = "), script.mainScriptPath, "Nxt");
				addIntent.putExtra("app_file", script.mainScriptPath);
				addIntent.putExtra("app_options", script.appOptions);
			}
			else if(script == null) {
				// Fall back to the current app saved in the preferences.
				String _CurApp = AndroidUtils.getStringPref(context, "_CurApp", "", "spremote");
				// For example, a saved app "Demo" gives /sdcard/DroidScript/Demo/Demo.js.
				String m_appFile = StringUtils.joinPath("/sdcard/DroidScript/", _CurApp, "/", _CurApp, ".js");
				if (DebugFlags.enabled) StringUtils.logValue("m_appFile = ", m_appFile, "Nxt");
				addIntent.putExtra("app_file", m_appFile);
				addIntent.putExtra("app_options", "remote");	
			}
		}
		
		PendingIntent pi = PendingIntent.getActivity(context, 0, addIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pi;
	}
    
    public final BroadcastReceiver notifyReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Missing message and big text become empty strings. Package, title and type are left
			// as they are and reach escapeArg, which writes them as the text null.
			String pkg = intent.getExtras().getString("package");
			String tit = intent.getExtras().getString("title");
			String msg = intent.getExtras().getString("message");
			String big = intent.getExtras().getString("big");
			String typ = intent.getExtras().getString("type");
			if(msg == null) msg = "";
			if(big == null) big = "";
			
			if(DebugFlags.enabled) Log.d("Nxt", "_OnNotify:  package=" + pkg + " msg=" + msg);

			// The five values are joined as escaped, quoted arguments separated by commas. When no
			// event name has been set, broadcasts are received but dropped.
			if (eventName != null)
				eventListener.OnEvent(notifyId, eventName, "\\\"" + escapeArg(pkg) + "\\\",\\\"" + escapeArg(tit) + "\\\",\\\"" + escapeArg(msg) + "\\\",\\\"" + escapeArg(big) + "\\\",\\\"" + escapeArg(typ) + "\\\"");  
		}
	};

	private static String escapeArg(String s) {
		if (s == null) return "null";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '"' || ch == '\'' || ch == '\\' || ch < 0x20 || ch == 0x2028 || ch == 0x2029 || ch == 0x7f)
				sb.append(String.format(Locale.ROOT, "\\\\u%04x", (int) ch));
			else
				sb.append(ch);
		}
		return sb.toString();
	}
    
    public void startListening(String options) {
    	options = options.toLowerCase(Locale.ROOT);
    	boolean startSvc = options.contains("startservice");
    	// The startservice choice is saved in the preferences rather than held in a field.
    	AndroidUtils.setStringPref(context, "_OnNotify_StartSvc", startSvc ? "true" : "false", "spremote");
    	
    	if(DebugFlags.enabled) Log.d("Nxt", "Registering for OnNotify broadcasts");
    	
    	IntentFilter iFilter = new IntentFilter(ChromeClient.instance.broadcastPrefix + "_OnNotify");
    	try {
    		// Unregistering first keeps repeated calls from registering the receiver twice. The
    		// exception only means it was not registered yet.
    		context.unregisterReceiver(notifyReceiver);
    	} catch (IllegalArgumentException e) {
    		// Not registered yet.
    	}
    	context.registerReceiver(notifyReceiver, iFilter);
    	
    	if (options.contains("checkperms")) {
			ComponentName cn = new ComponentName(context, DSNotifyService.class);
			String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
			// The listener counts as enabled when the secure setting's list contains this
			// service's flattened component name. If it is not enabled, the settings screen opens
			// so the user can grant access.
			final boolean enabled = flat != null && flat.contains(cn.flattenToString());
			if (!enabled) {
				Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
				context.startActivity(intent);
			}
		}
    }
    
    public void setIconFromView(ImageView image, boolean isLargeIcon) {
		if (image == null)
			return;
		
		// The drawable must be a BitmapDrawable; any other kind fails this cast.
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		if (isLargeIcon)
		{
			builder.setLargeIcon(bitmap);
		}
		else
		{
			// Small bitmap icons need Icon, which exists from M on, so on older versions the call
			// changes nothing.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
			{
				builder.setSmallIcon(Icon.createWithBitmap(bitmap));
			}
		}
	}
    

	public void setIconFromFile(String appName, boolean isLargeIcon) throws Exception {
		if (appName == null)
			return;
		
		// The image is resolved through AndroidUtils relative to IOIOScript.mainDir, and a failed
		// load propagates as an exception.
		Bitmap bitmap = AndroidUtils.loadBitmapDrawable(context, appName, IOIOScript.mainDir).getBitmap();
		if (isLargeIcon)
		{
			builder.setLargeIcon(bitmap);
		}
		else
		{
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
			{				
				builder.setSmallIcon(Icon.createWithBitmap(bitmap));
			}
		}
	}
	
	public void setLights(int ledColor, int ledOnMS, int ledOffMS) {
		builder.setLights(ledColor, ledOnMS, ledOffMS);
	}


	public void setTickerAndText(String ticker, String title, String text, String expandText) {
		builder.setTicker(ticker);
		builder.setContentTitle(title);
		builder.setContentText(text);
		// The expanded style is set only when expandText is given. Without it, a style set by an
		// earlier call stays on the builder.
		if (expandText != null)
		{
			Notification.BigTextStyle bts = new Notification.BigTextStyle();
			bts.bigText(expandText);
			builder.setStyle(bts);
		}
	}


	/**
	 * Passing null turns event delivery off again without unregistering the receiver.
	 */
	public void setEventName(String _eventName) {
		eventName = _eventName;
	}



}
