/*
 * Drives layout commands through the script bridge under Robolectric and checks both the Android
 * views they build and the script calls they send back. Each test starts the app, creates objects
 * with app.app, and uses the returned id as the target of app.call. A command is its name and
 * arguments joined by \f. The test then either reads that id's View out of ChromeClient.deviceMap
 * or looks for expected text in the recorded script calls.
 */
package com.tma.app1tma;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import com.lanrino.ioioscript.ChromeClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutTest {
	/**
	 * Looks up the entry registered under a script id and casts its data to View. An id that is
	 * not registered makes get return null, so reading .data throws.
	 */
	static View view(String id) { return (View) ChromeClient.deviceMap.get(id).data; }

	/**
	 * Sends a single ACTION_DOWN at (5,5), with down time and event time both set to now, then
	 * calls App.idle. No ACTION_UP follows, so the only action a touch handler can report is Down.
	 */
	static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		App.idle();
	}

	@Test
	public void layoutTakesReordersAndRemovesChildrenAndReportsTouchAndChildChange() throws Exception {
		App app = App.start();
		String lay = app.app("CreateLayout", "linear", "fillxy");
		String box = app.app("CreateCheckBox", "A", "0.3", "0.1", "");
		String btn = app.app("CreateButton", "B", "0.3", "0.1", "");
		app.call(lay, "Lay.AddChild\f" + box + "\f-1");
		app.call(lay, "Lay.AddChild\f" + btn + "\f-1");
		app.app("AddToLayout", lay, "");
		// ChildToFront moves the first-added box after the button, so its order among the two
		// children becomes 1.
		app.call(lay, "Lay.ChildToFront\f" + box);
		assertEquals("1", app.call(lay, "Lay.GetChildOrder\f" + box));
		app.call(lay, "Lay.SetOnChildChange\fOnChange");
		app.call(lay, "Lay.SetOnTouch\fOnTouch");
		((Button) view(box)).performClick();
		touch(view(lay));
		// In the Java literal, \\\" is a backslash followed by a quote, matching how the id is
		// quoted in the sent text.
		App.sent("_Call('" + lay + "',OnChange,[_map[\\\"" + box + "\\\"]])");
		// Only the start of the touch object is matched, so the fields after count can hold
		// anything.
		App.sent("_Call('" + lay + "',OnTouch,[{source:_map[\\\"" + lay + "\\\"],action:\\\"Down\\\",count:1,");
		// RemoveChild only detaches btn and leaves it registered, while DestroyChild also drops
		// box from deviceMap; the last two asserts tell these two cases apart.
		app.call(lay, "Lay.RemoveChild\f" + btn);
		app.call(lay, "Lay.DestroyChild\f" + box);
		assertEquals(0, ((LinearLayout) view(lay)).getChildCount());
		assertTrue(ChromeClient.deviceMap.containsKey(btn));
		assertFalse(ChromeClient.deviceMap.containsKey(box));
	}

	@Test
	public void animateEndsByCallingScriptBackWithEffectName() throws Exception {
		App app = App.start();
		String lay = app.app("CreateLayout", "frame", "fillxy");
		app.app("AddToLayout", lay, "");
		app.call(lay, "Lay.Animate\fTada\fOnAnimDone\f200");
		App.sent("OnAnimDone(\\\"Tada\\\")");
	}

	@Test
	public void gravityAndOrientationWords() throws Exception {
		App app = App.start();
		String lay = app.app("CreateLayout", "linear", "horizontal");
		LinearLayout l = (LinearLayout) view(lay);
		assertEquals(LinearLayout.HORIZONTAL, l.getOrientation());
		// With type "horizontal", the default gravity is centre-horizontal plus top.
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, l.getGravity());
		app.call(lay, "Lay.SetOrientation\fVertical");
		assertEquals(LinearLayout.VERTICAL, l.getOrientation());
		// An unknown word such as "anything" gives horizontal, whereas "Vertical" with a capital V
		// gave vertical.
		app.call(lay, "Lay.SetOrientation\fanything");
		assertEquals(LinearLayout.HORIZONTAL, l.getOrientation());
		app.call(lay, "Lay.SetGravity\fLeft,VCenter");
		assertEquals(Gravity.LEFT | Gravity.CENTER_VERTICAL, l.getGravity());
		// The vcenter word adds no bits here. CENTER_VERTICAL is 0x10, a subset of BOTTOM's 0x50,
		// so the result still equals RIGHT|BOTTOM.
		app.call(lay, "Lay.SetGravity\fright,bottom,vcenter");
		assertEquals(Gravity.RIGHT | Gravity.BOTTOM, l.getGravity());
	}

	@Test
	public void childDefaultsAppliedOnAddChildUntilCleared() throws Exception {
		App app = App.start();
		String lay = app.app("CreateLayout", "linear", "");
		// Margins and text size set here are defaults that AddChild applies to each child added
		// afterwards.
		app.call(lay, "Lay.SetChildMargins\f1\f2\f3\f4\fpx");
		app.call(lay, "Lay.SetChildTextSize\f25\fpx");
		String first = app.app("CreateButton", "A", "-1", "-1", "");
		app.call(lay, "Lay.AddChild\f" + first + "\f-1");
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view(first).getLayoutParams();
		assertEquals("1 2 3 4", lp.leftMargin + " " + lp.topMargin + " " + lp.rightMargin + " " + lp.bottomMargin);
		assertEquals(25f, ((Button) view(first)).getTextSize(), 0.01f);
		// The word "null" clears each default, so the second button keeps left margin 0 and the
		// text size it had before AddChild.
		app.call(lay, "Lay.SetChildMargins\fnull");
		app.call(lay, "Lay.SetChildTextSize\fnull");
		String second = app.app("CreateButton", "B", "-1", "-1", "");
		float size = ((Button) view(second)).getTextSize();
		app.call(lay, "Lay.AddChild\f" + second + "\f0");
		assertEquals(0, ((LinearLayout.LayoutParams) view(second).getLayoutParams()).leftMargin);
		assertEquals(size, ((Button) view(second)).getTextSize(), 0.01f);
	}

	@Test
	public void cornerRadiusSetOnShownLayoutDraws() throws Exception {
		App app = App.start();
		String lay = app.app("CreateLayout", "linear", "fillxy");
		app.app("AddToLayout", lay, "");
		app.call(lay, "Lay.SetCornerRadius\f8");
		View v = view(lay);
		// Draws the shown layout into a bitmap of its own size; the test passes if drawing with a
		// corner radius does not throw.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void untouchableLayoutSwallowsTouches() throws Exception {
		App app = App.start();
		String lay = app.app("CreateLayout", "linear", "fillxy");
		app.app("AddToLayout", lay, "");
		app.call(lay, "Lay.SetOnTouch\fOnTouch");
		app.call(lay, "Lay.SetTouchable\ffalse");
		touch(view(lay));
		// Touch is turned off while OnTouch is set, so the wait and idle give any report time to
		// arrive before asserting that none did.
		Thread.sleep(200); // time for an event to pass the app's event thread
		App.idle();
		assertFalse(ScriptCalls.joined().contains("OnTouch"));
	}

	// A touch-spy layout reports a touch that no child takes once, not twice.
	@Test
	public void touchSpyLayoutReportsEachTouchOnce() throws Exception {
		App app = App.start();
		for (String type : new String[] { "linear", "frame", "card", "absolute" }) {
			// The recorded calls are cleared for each of the four types, so a count never includes
			// events from an earlier type.
			ScriptCalls.clear();
			String lay = app.app("CreateLayout", type, "fillxy,touchspy");
			app.app("AddToLayout", lay, "");
			app.call(lay, "Lay.SetOnTouch\fOnTouch");
			touch(view(lay));
			App.sent("_Call('" + lay + "',OnTouch,");
			Thread.sleep(200); // time for a second event to pass the app's event thread
			App.idle();
			// A split with limit -1 keeps trailing empty pieces, so pieces minus one equals the
			// number of occurrences. For example, "aOnTouch,b" splits into 2 pieces, giving a
			// count of 1.
			assertEquals(type, 1, ScriptCalls.joined().split("OnTouch,", -1).length - 1);
		}
	}
}
