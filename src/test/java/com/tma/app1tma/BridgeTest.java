/*
 * Tests run IOIOScript under Robolectric through the App helper. Each starts the activity with
 * App.start, sends commands (a method name and "\f"-separated arguments) to object ids, and checks
 * the native views that App.obj maps those ids to. Events going the other way are caught by
 * App.sent, which polls the recorded script calls while running the main looper. Calls from the
 * script thread, prompt answers, where unknown commands go, and how the script's start holds back
 * activity and key events are checked in turn.
 */
package com.tma.app1tma;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.widget.AbsoluteLayout;
import com.lanrino.ioioscript.ButtonIF;
import com.lanrino.ioioscript.ChromeClient;
import com.lanrino.ioioscript.LinearLayoutIF;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Script commands reach native objects through ChromeClient's bridge, and native events reach the script. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

	@Test
	public void appCommandCreatesObjectsAndCommandsOnTheirIdsReachThem() {
		App app = App.start();
		String lay = app.app("CreateLayout", "linear", "vertical,fillxy");
		String btn = app.app("CreateButton", "Hello", "0.5", "0.1", "");
		// Ids are a hash sign followed by digits, and two creates give different ids.
		assertTrue(lay.matches("#\\d+") && btn.matches("#\\d+") && !lay.equals(btn));
		assertTrue(App.obj(lay) instanceof LinearLayoutIF);
		app.call(btn, "Btn.SetText\fHello, world");
		assertEquals("Hello, world", app.call(btn, "Btn.GetText"));
		// Adding the button by id makes the layout its parent; AddToLayout with an empty second
		// argument then puts the layout into the activity's mainLayout, which the two assertSame
		// lines check.
		app.call(lay, "Lay.AddChild\f" + btn + "\f-1");
		app.app("AddToLayout", lay, "");
		View button = (View) App.obj(btn);
		assertSame(App.obj(lay), button.getParent());
		assertSame(app.activity.mainLayout, ((View) App.obj(lay)).getParent());
	}

	@Test
	public void objectEventsReachTheScriptAsCalls() throws Exception {
		App app = App.start();
		String lay = app.app("CreateLayout", "linear", "fillxy");
		app.app("AddToLayout", lay, "");
		app.call(lay, "Lay.SetOnTouch\fOnTouch");
		// The idle runs any work the handler setup posted to the main looper before the touch is
		// dispatched.
		App.idle();
		View v = (View) App.obj(lay);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The expected text is escaped as it appears in the recorded call, with the id quoted
		// inside _map. The match stops after the action, so the rest of the event object may vary.
		App.sent("_Call('" + lay + "',OnTouch,[{source:_map[\\\"" + lay + "\\\"],action:\\\"Down\\\"");
		// Code passed to OnEvent comes back to the script as a _Run of the same string.
		app.activity.chromeClient.layoutStateRef.OnEvent("OnDone(1)");
		App.sent("_Run(\"OnDone(1)\")");
	}

	@Test
	public void activityEventsReachTheScriptOnceItHasStarted() throws Exception {
		App app = App.start();
		app.activity.onPause();
		Thread.sleep(100);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		// The sleep and the 100 ms looper run give a delayed event time to arrive, so the false
		// result means the pause was held back, not merely late.
		assertFalse(ScriptCalls.joined().contains("OnPause")); // no command yet: the script has not started
		// Any command counts as the script having started; GetVersion is sent only for that.
		app.app("GetVersion");
		app.activity.onPause();
		App.sent("_Run(\"if(typeof OnPause=='function') OnPause()\")");
		app.activity.onResume();
		App.sent("_Run(\"if(typeof OnResume=='function') OnResume()\")");
		app.activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		App.sent("_Run(\"if(typeof OnMenu=='function') OnMenu()\")");
		app.activity.onConfigurationChanged(new Configuration(app.activity.getResources().getConfiguration()));
		App.sent("_Run(\"if(typeof OnConfig=='function') OnConfig()\")");
		app.app("StartActivityIntent", "com.other", "com.other.Pick", "android.intent.action.PICK", "", "", "", "[]", "result", "OnPicked");
		// The intent is recorded as started for a result, so receiveResult can answer it with
		// RESULT_OK.
		Intent asked = shadowOf(app.activity).getNextStartedActivityForResult().intent;
		assertEquals("com.other.Pick", asked.getComponent().getClassName());
		shadowOf(app.activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("name", "Bob"));
		// RESULT_OK is -1 in Android, so the callback's first argument is -1.
		App.sent("OnPicked(-1,");
		app.activity.onBackPressed();
		App.sent("_Run(\"if(typeof OnBack=='function') OnBack()\")");
	}

	@Test
	public void scriptThreadCallsWaitForTheUiThreadAndBatchRunsEachCommand() throws Exception {
		App app = App.start();
		String btn = app.app("CreateButton", "Hello", "0.5", "0.1", "");
		ChromeClient.JsBridge bridge = app.activity.chromeClient.bridge;
		// Both effects are checked right after batch returns, with no idle, so each "|"-separated
		// command has run by then.
		bridge.batch(btn, "Btn.SetText\fOne|Btn.SetEnabled\ffalse");
		ButtonIF button = (ButtonIF) App.obj(btn);
		assertEquals("One", button.getText().toString());
		assertFalse(button.isEnabled());
		FutureTask<String> get = new FutureTask<>(() -> bridge.call(btn, "Btn.GetText"));
		new Thread(get).start();
		// A call from another thread waits for the UI thread, so the test keeps idling the main
		// looper until the task finishes; a bare get() here would block the very looper the call
		// waits on.
		while (!get.isDone()) { App.idle(); Thread.sleep(5); }
		assertEquals("One", get.get());
	}

	/** Sends a command as the page's prompt() does and answers what the prompt was confirmed with. */
	static String prompt(App app, String id, String cmd) {
		String[] answer = new String[1];
		// The JsPromptResult subclass records what the prompt is confirmed with; answer stays null
		// if confirm is never called.
		app.activity.chromeClient.onJsPrompt(app.activity.webView, "", id, cmd, new JsPromptResult(null) {
			@Override public void confirm(String s) { answer[0] = s; }
		});
		return answer[0];
	}

	@Test
	public void commandsPickTheTextOverloadAndFailuresAnswerNothing() {
		App app = App.start();
		String btn = app.app("CreateButton", "Hello", "0.5", "0.1", "");
		// "12" could be taken as an int, so the text check shows that the CharSequence overload
		// was chosen.
		app.call(btn, "Btn.SetText\f12"); // setText(CharSequence), not setText(int resId)
		assertEquals("12", prompt(app, btn, "Btn.GetText"));
		assertEquals("", prompt(app, btn, "Btn.NoSuchMethod\f1"));
		assertEquals("", prompt(app, "", "App.StartActivityIntent\fp\fp.A\f\f\f\f\fnot json\f\f")); // throws JSONException
		// Both failing commands confirm the prompt with an empty string, and lastResult stays
		// null.
		assertNull(app.activity.chromeClient.lastResult);
	}

	@Test
	public void aLeftOutArgumentReachesTheCodesNullBranch() {
		App app = App.start();
		// Each optional argument is the string "undefined", so the intent is built without an
		// action or categories.
		app.app("StartActivityIntent", "com.other", "com.other.Show", "undefined", "undefined", "undefined", "undefined", "undefined", "undefined", "undefined");
		Intent started = shadowOf(app.activity).getNextStartedActivity();
		assertEquals("com.other.Show", started.getComponent().getClassName());
		assertNull(started.getAction());
		assertNull(started.getCategories());
	}

	@Test
	public void appCommandsThatScriptControllerLacksGoOnToIOIOScriptThenChromeClient() {
		App app = App.start();
		// SetUserAgent answers an empty string and changes the WebView settings; ListObjectIds
		// lists the created ids in single quotes.
		assertEquals("", app.app("SetUserAgent", "MyAgent/1.0"));
		assertEquals("MyAgent/1.0", app.activity.webView.getSettings().getUserAgentString());
		String btn = app.app("CreateButton", "Hello", "0.5", "0.1", "");
		assertTrue(app.app("ListObjectIds").contains("'" + btn + "'"));
	}

	@Test
	public void aCommandTheObjectLacksGoesToIOIOScriptsHelperWithTheObjectFirst() {
		App app = App.start();
		String lay = app.app("CreateLayout", "absolute", "fillxy");
		String btn = app.app("CreateButton", "Hello", "0.3", "0.1", "");
		app.call(lay, "Lay.AddChild\f" + btn + "\f-1");
		// SetPosition with px units sets the absolute layout params to x 20 and y 30.
		app.call(btn, "Btn.SetPosition\f20\f30\f100\f40\fpx");
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) ((View) App.obj(btn)).getLayoutParams();
		assertEquals(20, lp.x);
		assertEquals(30, lp.y);
		assertEquals("1", app.call(lay, "Lay.GetChildCount"));
		app.call(lay, "Lay.SetVisibility\fHide");
		assertEquals(View.INVISIBLE, ((View) App.obj(lay)).getVisibility());
		// The Hide visibility maps to INVISIBLE, and GetVisibilityName answers the name back.
		assertEquals("Hide", app.call(lay, "Lay.GetVisibilityName"));
	}

	@Test
	public void keyEventsReachTheScriptOnceItsCallbackIsSet() {
		App app = App.start();
		// This key press comes before SetOnKey, and the count check at the end shows it was
		// dropped rather than queued.
		app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		app.app("SetOnKey", "OnKey");
		app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
		// The key code appears between commas after the action.
		assertTrue(App.sent("OnKey( \\\"Down\\\",").contains("," + KeyEvent.KEYCODE_B + ","));
		assertEquals(1, ScriptCalls.all().stream().filter(c -> c.contains("OnKey(")).count());
	}
}
