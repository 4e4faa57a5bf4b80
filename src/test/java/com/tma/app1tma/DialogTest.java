/*
 * Robolectric tests for the script's dialogs and pickers. Each test opens one through commands,
 * presses a button, item or key on the latest shown dialog or started activity, idles the looper
 * and checks the callback the script receives. The page alert and prompt go straight to the chrome
 * client with a JsResult whose receiver records the answer.
 */
package com.tma.app1tma;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.widget.EditText;
import android.widget.ListView;
import com.lanrino.ioioscript.ChromeClient;
import com.lanrino.ioioscript.IOIOScript;
import com.lanrino.ioioscript.ListViewAct;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import unnamed.ConfirmDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {
	/**
	 * The dialog Robolectric saw shown most recently, so each step acts on whatever was shown
	 * last.
	 */
	static Dialog shown() { return ShadowDialog.getLatestDialog(); }

	/**
	 * Presses a button of the latest dialog, then idles so the resulting script call is made
	 * before the test checks it.
	 */
	static void click(int which) { ((AlertDialog) shown()).getButton(which).performClick(); App.idle(); }

	/**
	 * The receiver records the confirm flag and, for a prompt, a space and the entered text. OK on
	 * the alert therefore gives "true", and OK after replacing the prompt's default gives "true"
	 * plus the new text.
	 */
	@Test
	public void pageAlertAndPromptAreAnswered() throws Exception {
		App app = App.start();
		final String[] answer = {null};
		JsResult.ResultReceiver receiver = r -> answer[0] = r.getResult() + (r instanceof JsPromptResult ? " " + ((JsPromptResult) r).getStringResult() : "");
		app.activity.chromeClient.onJsAlert(app.activity.webView, "", "Hello", new JsResult(receiver));
		assertEquals("Hello", shadowOf((AlertDialog) shown()).getMessage().toString());
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("true", answer[0]);
		app.activity.chromeClient.showPromptDialog("Name?", "Bob", new JsPromptResult(receiver));
		((EditText) shown().findViewById(R.id.prompt_input_field)).setText("Ann");
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("true Ann", answer[0]);
	}

	@Test
	public void yesNoDialogSendsYesToScript() throws Exception {
		App app = App.start();
		String yn = app.app("CreateOptionsDialog", "Sure?", "", "");
		app.call(yn, "Ynd.SetPendingValue\fOnYesNo");
		app.call(yn, "Ynd.Show");
		click(DialogInterface.BUTTON_POSITIVE);
		App.sent("_Call('" + yn + "',OnYesNo,[\\\"Yes\\\"])");
		assertFalse(shown().isShowing());
	}

	/**
	 * clickOnItem(1) picks the second item, "Green", and the callback also gets true.
	 */
	@Test
	public void choiceListSendsPickedItemToScript() throws Exception {
		App app = App.start();
		String ch = app.app("CreateChoiceDialog", "Pick", "Red,Green,Blue", "", "");
		app.call(ch, "Lst.SetOnSelect\fOnPick");
		app.call(ch, "Lst.Show");
		shadowOf((AlertDialog) shown()).clickOnItem(1);
		App.idle();
		App.sent("OnPick(\\\"Green\\\",true)");
	}

	/**
	 * The list dialog starts ListViewAct for result. The test builds that activity from the same
	 * intent, clicks position 1 ("B"), and hands the picker's result code and intent back to the
	 * app's activity.
	 */
	@Test
	public void listPickerReturnsPickedItemToScript() throws Exception {
		App app = App.start();
		String ld = app.app("CreateListDialog", "A,B,C", "Choose", "");
		app.call(ld, "Ldg.SetResult\fOnList");
		app.call(ld, "Ldg.OpenListView");
		ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
		Activity picker = Robolectric.buildActivity(ListViewAct.class, started.intent).setup().get();
		assertEquals("Choose", picker.getTitle().toString());
		ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		list.performItemClick(list.getChildAt(1), 1, 1);
		shadowOf(app.activity).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		App.idle();
		App.sent("OnList(\\\"B\\\")");
	}

	/**
	 * Each pass calls computeScroll once, as one animation frame would, then advances the looper
	 * 20 ms, so 40 passes cover 800 ms. By then the drawer reports "Open" to the script. The right
	 * drawer was never opened and stays "Closed".
	 */
	@Test
	public void drawerOpensAndReportsOpen() throws Exception {
		App app = App.start();
		String lay = app.app("CreateLayout", "linear", "fillxy");
		app.app("OpenDrawer", lay, "", "left", "0.7", "0");
		app.app("ToggleDrawer", "left");
		for (int i = 0; i < 40; i++) {
			app.activity.drawerLayout.computeScroll(); // a frame: the drawer slides
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
		assertEquals("Open", app.app("GetDrawerStatus", "left"));
		App.sent("OnDrawer('Left','Open')");
		assertEquals("Closed", app.app("GetDrawerStatus", "right"));
	}

	/**
	 * The menu key opens the script's menu list. Clicking position 1 sends "Quit", the item
	 * written as "Quit:exit", and afterwards menuLayout is null.
	 */
	@Test
	public void menuItemReachesScript() throws Exception {
		App app = App.start();
		app.app("SetMenu", "Save,Quit:exit", "");
		app.activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		App.idle();
		app.activity.menuList.performItemClick(null, 1, 1);
		App.idle();
		App.sent("OnMenu(\\\"Quit\\\")");
		assertNull(app.activity.menuLayout);
	}

	/**
	 * Back on the plain dialog closes it and fires its cancel event with true. With "NoCancel" the
	 * dialog stays shown and no cancel event is sent.
	 */
	@Test
	public void backClosesCustomDialogUnlessNoCancel() throws Exception {
		App app = App.start();
		String plain = app.app("CreateScriptDialog", "Plain", "", "");
		String fixed = app.app("CreateScriptDialog", "Fixed", "NoCancel", "");
		for (String id : new String[]{plain, fixed}) {
			app.call(id, "Dlg.SetCancelEvent\fOnCancel");
			app.call(id, "Dlg.Show");
			shown().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			App.idle();
		}
		assertEquals("false", app.call(plain, "Dlg.IsShowing"));
		assertEquals("true", app.call(fixed, "Dlg.IsShowing"));
		App.sent("_Call('" + plain + "',OnCancel,[true])");
		assertFalse(ScriptCalls.joined().contains("_Call('" + fixed + "',OnCancel"));
	}

	/**
	 * The assertion message is the theme name. "Light" gives white, an empty name gives the dark
	 * theme's dialog colour, and an unknown name gives ff303030.
	 */
	@Test
	public void themeNameGivesDialogColour() throws Exception {
		App app = App.start();
		String[][] cases = {{"Light", "ffffffff"}, {"", Long.toHexString(ChromeClient.darkTheme.dialogColor)}, {"Unknown", "ff303030"}};
		for (String[] c : cases) {
			String yn = app.app("CreateOptionsDialog", "Sure?", "", c[0]);
			app.call(yn, "Ynd.Show");
			GradientDrawable back = (GradientDrawable) shown().getWindow().getDecorView().getBackground();
			assertEquals(c[0], c[1], Integer.toHexString(back.getColor().getDefaultColor()));
		}
	}

	/**
	 * A width of 0.5 is taken as that fraction of IOIOScript.usableWidth, and a height of -1
	 * becomes -2, LayoutParams.WRAP_CONTENT. With "px" both numbers are used as pixels as given.
	 */
	@Test
	public void windowSizeIsScreenFractionOrPixels() throws Exception {
		App app = App.start();
		String yn = app.app("CreateOptionsDialog", "Sure?", "", "");
		Window window = ((ConfirmDialog) ChromeClient.deviceMap.get(yn).data).dialog.getWindow();
		app.call(yn, "Ynd.SetWindowSize\f0.5\f-1\f");
		WindowManager.LayoutParams lp = window.getAttributes();
		assertEquals((int) (0.5f * IOIOScript.usableWidth) + "x-2", lp.width + "x" + lp.height);
		app.call(yn, "Ynd.SetWindowSize\f200\f100\fpx");
		lp = window.getAttributes();
		assertEquals("200x100", lp.width + "x" + lp.height);
	}
}
