/*
 * Robolectric tests that drive the app's script commands and then act as the device: they feed
 * shadowed sensors, location, telephony, SMS broadcasts, notifications, alarms, services, jobs and
 * activity results, and check what the script receives. Each test starts its own App. Commands go
 * in through app.app, which also returns the ids of created objects, and object methods go through
 * app.call with a form-feed separated "Obj.Method\farg" string. Results are checked on the
 * recorded script calls with App.sent or ScriptCalls.joined. Timed behaviour is driven by idling
 * the shadow main looper, so delays and alarms fire without real waiting, except where a check
 * measures wall-clock time.
 */
package com.tma.app1tma;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import com.lanrino.androidscriptfree.AndroidScriptFree;
import com.lanrino.droidscript.ScriptService;
import com.lanrino.ioioscript.ChromeClient;
import com.lanrino.ioioscript.DSJobService;
import com.lanrino.ioioscript.DSNotifyService;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;
import unnamed.AndroidUtils;

/** Device services reached from script commands (sensors, location, phone and SMS, notifications,
 * alarms, service and jobs, intents and permissions, settings, processes). */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	/**
	 * The Robolectric application, used below as the Context for system services and broadcasts.
	 */
	static Context ctx() { return RuntimeEnvironment.getApplication(); }

	/**
	 * The listener reports x with its sign flipped, so 1 becomes -1.0, and the event time in
	 * milliseconds, so 5000000000 ns gives 5000.
	 */
	@Test
	public void sensorReadingReachesScript() {
		App app = App.start();
		ShadowSensorManager sensors = shadowOf((SensorManager) ctx().getSystemService(Context.SENSOR_SERVICE));
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(acc);
		String id = app.app("CreateEventBridge", "Accelerometer", "fast");
		app.call(id, "Sns.SetEventName\fOnAcc");
		app.call(id, "Sns.StartListening");
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] {1, 2, 3}).setTimestamp(5000000000L).build());
		App.sent("OnAcc(-1.0,2.0,3.0,5000)");
	}

	/**
	 * With a threshold of 10, the readings 100, 105, 120 and 140 yield only 100 and 120. 105 is
	 * within 10 of 100, and 140, though 20 above 120, arrives too soon after it. The time is
	 * reported in milliseconds, so 120's 2000000 ns gives 2, and the unused second and third
	 * values are 0.0.
	 */
	@Test
	public void sensorReportsOnlyChangesBeyondTheThresholdAndNotTooOften() throws InterruptedException {
		App app = App.start();
		ShadowSensorManager sensors = shadowOf((SensorManager) ctx().getSystemService(Context.SENSOR_SERVICE));
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		sensors.addSensor(light);
		String id = app.app("CreateEventBridge", "Light", "");
		app.call(id, "Sns.SetEventName\fOnLight");
		app.call(id, "Sns.SetThreshold\f10");
		app.call(id, "Sns.StartListening");
		float[] lux = {100, 105, 120, 140};
		for (int i = 0; i < lux.length; i++) {
			// the last reading comes within the minimum interval (20 ms, wall clock) of the one before
			if (i < 3) Thread.sleep(30);
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] {lux[i]}).setTimestamp(i * 1000000L).build());
		}
		App.sent("OnLight(120.0,0.0,0.0,2)");
		String calls = ScriptCalls.joined();
		assertTrue(calls.contains("OnLight(100.0,"));
		assertFalse(calls.contains("OnLight(105.0,"));
		assertFalse(calls.contains("OnLight(140.0,"));
	}

	/**
	 * The fix reaches the script as an object literal, checked in two pieces so that the fields
	 * after longitude and before provider are not pinned down.
	 */
	@Test
	public void locationFixReachesScriptWithBearingAndDistance() {
		App app = App.start();
		ShadowLocationManager gps = shadowOf((LocationManager) ctx().getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		String id = app.app("CreateLocationReceiver", "GPS", "");
		app.call(id, "Loc.SetEventName\fOnLoc");
		app.call(id, "Loc.StartUpdates");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.5);
		fix.setLongitude(-0.1);
		fix.setTime(1000);
		gps.simulateLocation(fix);
		App.sent("OnLoc({latitude:51.5,longitude:-0.1,");
		App.sent("provider:'gps',");
		// one degree of latitude due north; one of longitude about due east
		assertEquals(90, Float.parseFloat(app.call(id, "Loc.BearingTo\f51.5\f0.9")), 1);
		assertEquals(111000, Float.parseFloat(app.call(id, "Loc.DistanceTo\f52.5\f-0.1")), 1000);
	}

	/**
	 * Setting the call state on the shadow TelephonyManager reaches the listener registered by
	 * StartListening. The callback gets the monitored kind "CallState" and an object holding the
	 * state word and the number.
	 */
	@Test
	public void phoneStateReachesScript() {
		App app = App.start();
		String id = app.app("CreatePhoneStateMonitor", "CallState");
		app.call(id, "Phs.SetCallbackName\fOnPhone");
		app.call(id, "Phs.StartListening");
		shadowOf((TelephonyManager) ctx().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "+4412");
		App.sent("OnPhone('CallState',{state:'Ringing',number:'+4412'})");
	}

	/**
	 * Outgoing SMS is checked on the shadow SmsManager's last sent message. Incoming SMS is a
	 * broadcast carrying raw PDUs under "pdus", and BROADCAST_SMS is granted before that broadcast
	 * is sent.
	 */
	@Test
	public void smsIsSentAndReceived() {
		App app = App.start();
		String id = app.app("CreateSmsController");
		app.call(id, "Sms.SendSms\f+4412345\fHello there\f");
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+4412345", sent.getDestinationAddress());
		assertEquals("Hello there", sent.getText());
		app.call(id, "Sms.SetReceiveEvent\fOnSms");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BROADCAST_SMS);
		Intent in = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// an SMS-DELIVER from +31641600986 saying "How are you?"
		in.putExtra("pdus", new Object[] {hex("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07")});
		ctx().sendBroadcast(in);
		// In the expected text each \\\" is a backslash followed by a quote, so the sender and
		// body appear as quoted strings nested inside an outer quoted string.
		App.sent("OnSms(\\\"+31641600986\\\",\\\"How are you?\\\")");
	}

	/**
	 * Both PDUs come in one broadcast and are joined in order, so the body appears twice in a
	 * single callback. The assertFalse checks that no callback carried one part alone.
	 */
	@Test
	public void smsInTwoPartsReachesScriptOnceWhole() {
		App app = App.start();
		String id = app.app("CreateSmsController");
		app.call(id, "Sms.SetReceiveEvent\fOnSms");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BROADCAST_SMS);
		Intent in = new Intent("android.provider.Telephony.SMS_RECEIVED");
		byte[] part = hex("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07");
		in.putExtra("pdus", new Object[] {part, part});   // a long SMS comes in parts
		ctx().sendBroadcast(in);
		App.sent("OnSms(\\\"+31641600986\\\",\\\"How are you?How are you?\\\")");
		assertFalse(ScriptCalls.joined().contains("\\\"How are you?\\\")"));
	}

	/**
	 * Turns each pair of hex digits into one byte, for example "1A" to 26 and "FF" to (byte) -1.
	 * The length is halved with integer division, so an odd trailing digit is dropped. A non-hex
	 * pair throws NumberFormatException.
	 */
	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/**
	 * Showing again under the same tag "n1" replaces the posted notification instead of adding
	 * one, so the count stays 1 while the text changes. Cancel with the tag removes it. The shadow
	 * is looked up by tag "n1" and id 111.
	 */
	@Test
	public void notificationIsPostedUpdatedAndCancelled() {
		App app = App.start();
		ShadowNotificationManager nm = shadowOf((NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE));
		String id = app.app("CreateNotificationHelper", "AutoCancel");
		app.call(id, "Not.SetTickerAndText\fNews\fTitle\fFirst\f");
		app.call(id, "Not.ShowNotification\fn1");
		assertEquals("First", nm.getNotification("n1", 111).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		app.call(id, "Not.SetTickerAndText\fNews\fTitle\fSecond\f");
		app.call(id, "Not.ShowNotification\fn1");
		assertEquals(1, nm.size());
		assertEquals("Second", nm.getNotification("n1", 111).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		app.call(id, "Not.Cancel\fn1");
		assertEquals(0, nm.size());
	}

	/**
	 * A notification from another package is handed straight to a DSNotifyService built by
	 * Robolectric. The callback's arguments are, in order, the package, title, text, an empty
	 * string and "Normal".
	 */
	@Test
	public void otherAppsNotificationReachesScript() {
		App app = App.start();
		String id = app.app("CreateNotificationHelper", "");
		app.call(id, "Not.SetEventName\fOnNotify");
		app.call(id, "Not.StartListening\fStartService");
		DSNotifyService listener = Robolectric.buildService(DSNotifyService.class).create().get();
		Notification n = new Notification.Builder(ctx(), "c").setContentTitle("Hi").setContentText("Body").build();
		listener.onNotificationPosted(new StatusBarNotification("com.other", "com.other", 1, null, 0, 0, 0, n, Process.myUserHandle(), 0));
		App.sent("_Call('" + id + "',OnNotify,[\\\"com.other\\\",\\\"Hi\\\",\\\"Body\\\",\\\"\\\",\\\"Normal\\\"])");
		// "StartService" makes the listener start the background service first
		assertEquals(ScriptService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	/**
	 * With auto-schedule on, the shadow AlarmManager fires alarms as looper time passes. The alarm
	 * is 60 s ahead: after 59 s nothing has started, and after 61 s the app's activity starts with
	 * the callback name and alarm id 7 as extras. Earlier started activities are cleared first, so
	 * only the alarm's start is seen.
	 */
	@Test
	public void alarmAtItsTimeStartsTheApp() {
		App app = App.start();
		ShadowAlarmManager.setAutoSchedule(true);
		long at = ShadowSystem.currentTimeMillis() + 60000;
		app.app("SetAlarm", "Set", "7", "OnAlarm", String.valueOf(at), "0", "");
		ShadowApplication apps = shadowOf(RuntimeEnvironment.getApplication());
		apps.clearNextStartedActivities();
		ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
		assertNull(apps.getNextStartedActivity());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent started = apps.getNextStartedActivity();
		assertEquals(AndroidScriptFree.class.getName(), started.getComponent().getClassName());
		assertEquals("OnAlarm", started.getStringExtra("app_alarm"));
		assertEquals(7, started.getIntExtra("app_alarm_id", 0));
		// the running app gets the intent and calls the alarm's callback
		app.activity.onNewIntent(started);
		// Idling 300 ms lets any delayed posting of the callback run before the check.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		App.sent("OnAlarm(7)");
	}

	/**
	 * Here the alarm is set through the service's own script bridge, since onJsPrompt receives the
	 * command as form-feed separated text. The alarm fires as a start of ScriptService, which is
	 * delivered by hand through onStartCommand (start id 2), so the service script's callback runs
	 * with alarm id 3.
	 */
	@Test
	public void alarmSetInTheServiceRunsTheServiceScript() {
		App.start();
		ScriptService svc = Robolectric.buildService(ScriptService.class).create().get();
		ShadowAlarmManager.setAutoSchedule(true);
		svc.m_engine.chromeClient.onJsPrompt(svc.m_engine, "", "", "App.SetAlarm\fSet\f3\fOnSvcAlarm\f" + (ShadowSystem.currentTimeMillis() + 1000) + "\f0\f", null);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ScriptService.class.getName(), start.getComponent().getClassName());
		svc.onStartCommand(start, 0, 2);
		App.sent("OnSvcAlarm(3)");
	}

	/**
	 * The intent recorded by StartService is reused to build, start and bind the real service, so
	 * the service runs "Service.js". ScriptCalls is cleared first, so the calls checked afterwards
	 * come from the service. A client Messenger on the main looper collects the "msg" strings the
	 * service sends back.
	 */
	@Test
	public void serviceRunsItsScriptAndTalksToClients() throws Exception {
		App app = App.start();
		app.app("StartService", ctx().getPackageName(), ScriptService.class.getName());
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		ScriptCalls.clear();
		ScriptService svc = Robolectric.buildService(ScriptService.class, start).create().startCommand(0, 1).get();
		App.sent("src='Service.js'");
		List<String> got = new ArrayList<>();
		Messenger client = new Messenger(new Handler(Looper.getMainLooper(), m -> got.add(m.getData().getString("msg"))));
		Messenger service = new Messenger(svc.onBind(start));
		// "_register" carries the client Messenger in replyTo, and only after that does
		// SendToClients reach the list. Idling the main looper after each step delivers the queued
		// messages.
		service.send(message(client, "_register"));
		App.idle();
		// the service's script (through its prompt() bridge) sends to the app and gets the app's message
		svc.m_engine.chromeClient.onJsPrompt(svc.m_engine, "", "", "App.SendToClients\fhi", null);
		App.idle();
		assertEquals(Arrays.asList("hi"), got);
		service.send(message(client, "hello"));
		App.idle();
		// A plain command such as "hello" reaches the service script's OnMessage base64-encoded
		// and is decoded there with atob.
		App.sent("OnMessage(atob(\\\"aGVsbG8=\\\"))");
	}

	/**
	 * Takes a Message from the shared pool and sets replyTo so the receiver can answer. The
	 * command goes under the "cmd" key of the message's data Bundle.
	 */
	static Message message(Messenger replyTo, String cmd) {
		Message m = Message.obtain();
		m.replyTo = replyTo;
		m.getData().putString("cmd", cmd);
		return m;
	}

	/**
	 * "Repeat,Charging" makes pending job 0 for DSJobService require charging. CancelAllJobs
	 * empties the queue. Running the job by hand with null parameters still loads "Job.js" and,
	 * because of Repeat, schedules job 0 again with 5000 ms as its minimum latency.
	 */
	@Test
	public void scriptSchedulesAJobThatRunsTheJobScript() {
		App app = App.start();
		app.app("ScheduleJob", "5000", "Repeat,Charging");
		JobScheduler jobs = (JobScheduler) ctx().getSystemService(Context.JOB_SCHEDULER_SERVICE);
		JobInfo job = jobs.getPendingJob(0);
		assertEquals(DSJobService.class.getName(), job.getService().getClassName());
		assertTrue(job.isRequireCharging());
		app.app("CancelAllJobs");
		assertTrue(jobs.getAllPendingJobs().isEmpty());
		Robolectric.buildService(DSJobService.class).create().get().onStartJob(null);
		App.sent("src='Job.js'");
		// "repeat" schedules the next run
		assertEquals(5000, jobs.getPendingJob(0).getMinLatencyMillis());
	}

	/**
	 * The chooser wraps the ACTION_SEND intent under EXTRA_INTENT, and the text and subject ride
	 * on that inner intent.
	 */
	@Test
	public void shareIntentIsStartedWithTheText() {
		App app = App.start();
		app.app("ShareText", "Hello there", "Greeting", "Share with");
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Hello there", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Greeting", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/**
	 * Extras arrive as a list of name, type and value, with every value given as text and
	 * converted by its type. "4.6" as int becomes 5, so it is rounded rather than cut. "a,b" as
	 * list becomes a String array. The result is returned with RESULT_OK, whose value -1 is the
	 * callback's first argument, and the result's extras appear after it.
	 */
	@Test
	public void intentExtrasAreParsedFromJsonAndTheResultReachesScript() {
		App app = App.start();
		String extras = "[{name:'s',type:'String',value:'x'},{name:'n',type:'int',value:'4.6'},{name:'b',type:'bool',value:'true'},"
				+ "{name:'l',type:'list',value:'a,b'},{name:'g',type:'long',value:'12'},{name:'f',type:'float',value:'1.5'}]";
		app.app("StartActivityIntent", "com.other", "com.other.Main", Intent.ACTION_EDIT, Intent.CATEGORY_DEFAULT, "", "", extras, "Result", "OnResult");
		ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
		Intent in = started.intent;
		assertEquals("com.other.Main", in.getComponent().getClassName());
		assertEquals(Intent.ACTION_EDIT, in.getAction());
		assertEquals("x", in.getStringExtra("s"));
		assertEquals(5, in.getIntExtra("n", 0));
		assertTrue(in.getBooleanExtra("b", false));
		assertArrayEquals(new String[] {"a", "b"}, in.getStringArrayExtra("l"));
		assertEquals(12L, in.getLongExtra("g", 0));
		assertEquals(1.5f, in.getFloatExtra("f", 0), 0);
		shadowOf(app.activity).receiveResult(in, Activity.RESULT_OK, new Intent().putExtra("k", "v"));
		assertTrue(App.sent("OnResult(-1,").contains("k"));
	}

	/**
	 * CheckPermissions answers with the names it finds not granted, here "Camera" out of
	 * "camera,sms", so names match without regard to case. RequestPermissions asks with request
	 * code 83, and "SMS" expands to SEND_SMS and RECEIVE_SMS. The results are -1
	 * (PERMISSION_DENIED) for the camera and 0 (PERMISSION_GRANTED) for the others, so the
	 * callback lists only "Camera".
	 */
	@Test
	public void permissionsAreCheckedAndTheRequestResultReachesScript() {
		App app = App.start();
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		assertEquals("Camera", app.app("CheckPermissions", "camera,sms"));
		app.app("RequestPermissions", "Camera,SMS", "OnPerm");
		ShadowActivity.PermissionsRequest req = shadowOf(app.activity).getLastRequestedPermission();
		assertEquals(83, req.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS}, req.requestedPermissions);
		app.activity.onRequestPermissionsResult(83, req.requestedPermissions, new int[] {-1, 0, 0});
		App.sent("OnPerm(\\\"Camera\\\")");
	}

	/**
	 * PickFile starts, with request code 78, a chooser that wraps a content request carrying the
	 * MIME type. A file URI in the result is reported as its path and its last name part, here
	 * "/sdcard/Docs/a.txt" and "a.txt".
	 */
	@Test
	public void pickedFileReachesScript() {
		App app = App.start();
		app.app("PickFile", "Pick", "text/plain", "OnFile", "");
		ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
		assertEquals(78, started.requestCode);
		Intent get = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", get.getType());
		shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/Docs/a.txt")));
		App.sent("OnFile(\\\"/sdcard/Docs/a.txt\\\",\\\"a.txt\\\")");
	}

	/**
	 * "Partial" takes a partial wake lock. A later call with "None" releases the lock held before,
	 * which is checked on the reference kept from the first call.
	 */
	@Test
	public void wakeLockIsHeldAndReleased() {
		App app = App.start();
		app.app("AcquireWakeLock", "Partial");
		assertEquals(PowerManager.PARTIAL_WAKE_LOCK, wakeLevel());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		app.app("AcquireWakeLock", "None");
		assertFalse(lock.isHeld());
	}

	/**
	 * An option of "true" and an empty option both give a full wake lock.
	 */
	@Test
	public void wakeLockOptionWords() {
		App app = App.start();
		app.app("AcquireWakeLock", "true");
		assertEquals(PowerManager.FULL_WAKE_LOCK, wakeLevel());
		app.app("AcquireWakeLock", "");
		assertEquals(PowerManager.FULL_WAKE_LOCK, wakeLevel());
		// a screen wake lock lets go by itself after 7 seconds
		app.app("AcquireScreenWakeLock");
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
		assertFalse(lock.isHeld());
	}

	/**
	 * Reads the private mFlags field by reflection, since WakeLock has no public getter for it.
	 * Masking with WAKE_LOCK_LEVEL_MASK drops flag bits outside the level. The method also asserts
	 * that the latest lock is held.
	 */
	static int wakeLevel() {
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		return (Integer) ReflectionHelpers.getField(lock, "mFlags") & PowerManager.WAKE_LOCK_LEVEL_MASK;
	}

	/**
	 * Brightness 0.3 lands in the window's layout attributes. The orientation callback is seen
	 * only after 200 ms of looper time. Vibrate2 with a timing list starts the vibrator, and the
	 * Wi-Fi lock is kept on the chrome client's layout state.
	 */
	@Test
	public void screenSettingsAndVibration() {
		App app = App.start();
		app.app("SetScreenBrightness", "0.3");
		assertEquals(0.3f, app.activity.getWindow().getAttributes().screenBrightness, 0.001);
		app.app("SetOrientation", "Landscape", "OnOrient");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.activity.getRequestedOrientation());
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		App.sent("OnOrient()");
		app.app("Vibrate2", "0,100,50,200");
		assertTrue(shadowOf((Vibrator) ctx().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		app.app("AcquireWifiLock");
		assertTrue(app.activity.chromeClient.layoutStateRef.wifiLock.isHeld());
	}

	/**
	 * CreateProcess starts /bin/sh with HOME=/tmp in /tmp. Text given to Write goes to the shell's
	 * input, and its output reaches the callback base64-encoded: echo's "hello" plus a newline.
	 * Terminate ends the shell, so it does not outlive the test.
	 */
	@Test
	public void shellOutputReachesScript() {
		App app = App.start();
		String id = app.app("CreateProcess", "/bin/sh", "HOME=/tmp", "/tmp", "");
		app.call(id, "Sys.SetInputCallback\fOnOut");
		app.call(id, "Sys.Write\fecho hello\n");
		App.sent("OnOut(atob(\\\"aGVsbG8K\\\"))");
		app.call(id, "Sys.Terminate");
	}

	/**
	 * The third argument caps the lines read: 0 reads all ("a\nb\n") and 1 stops after "a\n".
	 * Without an interpreter the text is split into words, so echo gets "a;", "echo" and "b" and
	 * prints them back. With "noread" the call returns null.
	 */
	@Test
	public void runShellRules() throws Exception {
		ChromeClient cc = App.start().activity.chromeClient;
		// through "sh" the command is a script line, read until the line limit or the shell ends;
		// with no interpreter it is the program and its words
		assertEquals("a\nb\n", cc.runShell("echo a; echo b", "sh", 0, 1));
		assertEquals("a\n", cc.runShell("echo a; echo b", "sh", 1, 1));
		assertEquals("a; echo b\n", cc.runShell("echo a; echo b", "", 0, 0));
		assertNull(cc.runShell("echo a", "sh,noread", 0, 1));
	}

	/**
	 * The elapsed wall-clock time must stay under 3000 ms, which shows the call returns when the
	 * shell ends.
	 */
	@Test
	public void shellEndsWhenTheCommandIsDone() {
		App app = App.start();
		long start = System.currentTimeMillis();
		// "sh" reads the script line, then the end of its input, and ends without waiting for the timeout
		assertEquals("a\n", app.app("RunShell", "echo a", "sh", "0", "5"));
		assertTrue(System.currentTimeMillis() - start < 3000);
	}

	/**
	 * Registering the same action twice keeps only the second callback. The broadcast is delivered
	 * on the looper, so App.idle runs before the checks.
	 */
	@Test
	public void intentCallbackSetAgainReplacesTheOldOne() {
		App app = App.start();
		app.app("RegisterIntentCallback", "OnFirst", "com.tma.TEST");
		app.app("RegisterIntentCallback", "OnSecond", "com.tma.TEST");
		ctx().sendBroadcast(new Intent("com.tma.TEST"));
		App.idle();
		App.sent("OnSecond(");
		assertFalse(ScriptCalls.joined().contains("OnFirst("));
	}

	// Network names go to the callback as text, whatever quotes they hold.
	@Test
	public void wifiScanPassesNetworkNamesAsText() {
		// The SSID holds an apostrophe, double quotes and a closing parenthesis. In the expected
		// call the double quotes are escaped twice, once for the string value and once for the
		// outer string, while the apostrophe and parenthesis pass through unchanged.
		App app = App.start();
		ScanResult net = new ScanResult();
		net.SSID = "Bob's \"Net\")";
		shadowOf(ctx().getSystemService(WifiManager.class)).setScanResults(List.of(net));
		app.app("GetVersion");
		// the scan's results come by broadcast once it is done
		AndroidUtils.scanWifi(app.activity, app.activity, "OnScan", "");
		App.sent("OnScan(\\\"Bob's \\\\\\\"Net\\\\\\\")\\\")");
	}

	/**
	 * InputDevice.addMotionRange is not public, so it is called by reflection to give the pad an X
	 * axis from -1 to 1 on the joystick source. A move event at x 0.5 from that pad is dispatched
	 * as a generic motion event. It is then read back as "axis0" of controller 0, both alone and
	 * inside the full state text.
	 */
	@Test
	public void controllerAnswersItsAxisValues() throws Exception {
		App app = App.start();
		InputDevice pad = ShadowInputDevice.makeInputDeviceNamed("Pad");
		Method range = InputDevice.class.getDeclaredMethod("addMotionRange", int.class, int.class, float.class, float.class, float.class, float.class, float.class);
		range.setAccessible(true);
		range.invoke(pad, MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f);
		MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0.5f, 0f, 0);
		move.setSource(InputDevice.SOURCE_JOYSTICK);
		shadowOf(move).setDevice(pad);
		app.activity.dispatchGenericMotionEvent(move);
		assertEquals("0.5", app.app("GetControllerValue", "0", "axis0"));
		assertTrue(app.app("GetControllerState", "0").contains("axis0:0.5,"));
	}

	/**
	 * Asking for "External" opens the system folder picker for a document tree and makes no
	 * runtime permission request.
	 */
	@Test
	public void externalStorageRequestOpensTheFolderPickerOnly() {
		App app = App.start();
		app.app("RequestPermissions", "External", "OnPerm");
		ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.getAction());
		assertNull(shadowOf(app.activity).getLastRequestedPermission());
	}
}
