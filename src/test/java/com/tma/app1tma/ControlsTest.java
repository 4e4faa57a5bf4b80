/*
 * Tests create each control with an App command, drive it by id with further commands, and check
 * both the native view's state and the script calls that its events produce. show puts controls
 * into a laid-out layout when a test needs real sizes, and down builds a touch at a point.
 * Callbacks are checked through App.sent, which waits for a matching call text, while option
 * words, size units, HTML log lines and list delimiters are checked against the views' own fields
 * and getters.
 */
package com.tma.app1tma;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import com.lanrino.ioioscript.ButtonIF;
import com.lanrino.ioioscript.EditTextIF;
import com.lanrino.ioioscript.ListIF;
import com.lanrino.ioioscript.ScrollViewIF;
import com.lanrino.ioioscript.SpinnerIF;
import com.lanrino.ioioscript.TabHostIF;
import com.lanrino.ioioscript.TextViewIF;
import com.lanrino.ioioscript.VideoViewIF;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;
import unnamed.ListRowItem;
import unnamed.SafeLinkMovementMethod;

/** Controls made by app commands, driven through the bridge, calling back into the script. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
	/** Puts the controls in a full-screen layout on the app's screen, so they are laid out. */
	static void show(App app, String... ids) {
		// Each call makes a new full-screen vertical layout, adds the controls in the given order
		// and places it on the screen, so later checks see real widths and heights.
		String lay = app.app("CreateLayout", "linear", "vertical,fillxy");
		for (String id : ids) app.call(lay, "Lay.AddChild\f" + id + "\f-1");
		app.app("AddToLayout", lay, "");
	}

	/**
	 * Down time, event time and meta state are all 0; only the position matters to these tests.
	 */
	static MotionEvent down(float x, float y) { return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0); }

	@Test
	public void textViewsShowPlainHtmlAndLogTextAndReportTouches() throws Exception {
		App app = App.start();
		String plain = app.app("CreateTextView", "Plain", "0.5", "0.1", "");
		// The html and link options parse the text as HTML with clickable links, and the img
		// source names a drawable resource.
		String html = app.app("CreateTextView", "<b>B</b> <a href='http://x.org'>L</a><img src='/res/drawable/icon'>", "0.5", "-1", "html,link");
		String log = app.app("CreateTextView", "", "0.5", "0.3", "log");
		show(app, plain, html, log);
		assertEquals("Plain", app.call(plain, "Txt.GetPlainText"));
		assertTrue(app.call(html, "Txt.GetHtmlText").contains("<b>B</b> <a href=\"http://x.org\">L</a>"));
		TextViewIF h = App.obj(html);
		// The image span's drawable must have a nonzero width, so the image was loaded and sized
		// rather than left empty.
		assertTrue(((Spanned) h.getText()).getSpans(0, h.length(), ImageSpan.class)[0].getDrawable().getBounds().width() > 0);
		assertTrue(h.getMovementMethod() instanceof SafeLinkMovementMethod);
		app.call(log, "Txt.AppendLines\fnote\fred");
		// The red colour argument becomes a #DD2222 colour style in the HTML that the log answers.
		assertTrue(app.call(log, "Txt.GetHtmlText").contains("color:#DD2222;\">note"));

		app.call(plain, "Txt.SetDownAction\fOnDown");
		app.call(plain, "Txt.SetLongClickAction\fOnLong");
		TextViewIF p = App.obj(plain);
		p.dispatchTouchEvent(down(p.getWidth() / 2f, 0));
		// A touch at half the width on the top edge is reported as X 0.5 and Y 0.0, scaled to the
		// view's size, with a count of 1.
		App.sent("_Call('" + plain + "',OnDown,[{source:_map[\\\"" + plain + "\\\"],action:\\\"Down\\\",count:1,X:0.5,Y:0.0");
		p.performLongClick();
		App.sent("_Call('" + plain + "',OnLong,[{source:_map[\\\"" + plain + "\\\"]}])");
	}

	@Test
	public void buttonShowsItsTextAndClicksReachTheScriptWithItsId() throws Exception {
		App app = App.start();
		String btn = app.app("CreateButton", "Hello", "0.5", "0.1", "");
		assertEquals("Hello", app.call(btn, "Btn.GetText"));
		app.call(btn, "Btn.SetText\fBye");
		assertEquals("Bye", app.call(btn, "Btn.GetText"));
		app.call(btn, "Btn.SetClickEvent\fOnClick");
		app.call(btn, "Btn.SetLongClickEvent\fOnLong");
		ButtonIF b = App.obj(btn);
		b.performClick();
		App.sent("_Call('" + btn + "',OnClick,[])");
		b.performLongClick();
		App.sent("_Call('" + btn + "',OnLong,[])");
		// After the clicks, extraArgument holds the button's id.
		assertEquals(btn, app.activity.extraArgument);

		String tgl = app.app("CreateToggle", "Tog", "0.5", "0.1", "");
		app.call(tgl, "Tgl.SetCheckedTarget\fOnTog");
		((View) App.obj(tgl)).performClick();
		// Clicking a toggle that starts off sends true to its handler, and IsOn agrees.
		App.sent("_Call('" + tgl + "',OnTog,[true])");
		assertEquals("true", app.call(tgl, "Tgl.IsOn"));
		assertEquals("Tog", app.call(tgl, "Tgl.GetLabel"));
	}

	@Test
	public void checkBoxSwitchSeekBarAndSpinnerSetReadAndReportValues() throws Exception {
		App app = App.start();
		String chk = app.app("CreateCheckBox", "Chk", "-1", "-1", "");
		String sw = app.app("CreateSwitch", "Sw", "-1", "-1", "");
		String sk = app.app("CreateSeekBar", "0.5", "-1", "");
		String sp = app.app("CreateSpinner", "red,green,blue", "0.5", "-1", "");
		show(app, chk, sw, sk, sp);
		app.call(chk, "Chk.SetChangeHandler\fOnChk");
		((View) App.obj(chk)).performClick();
		App.sent("_Call('" + chk + "',OnChk,[true])");
		app.call(sw, "Swi.OnToggle\fOnSw");
		((View) App.obj(sw)).performClick();
		App.sent("_Call('" + sw + "',OnSw,[true])");
		// Each switch keeps its own track colour: highlight when on, grey when off.
		Switch on = App.obj(sw), off = App.obj(app.app("CreateSwitch", "Off", "-1", "-1", ""));
		// The track colour filters of the switched-on switch and a new off switch must differ.
		assertNotEquals(on.getTrackDrawable().getColorFilter(), off.getTrackDrawable().getColorFilter());

		app.call(sk, "Skb.SetScale\f50");
		app.call(sk, "Skb.SetOnChange\fOnSeek");
		// The value is set to 20 without calling OnSeek, which the final check confirms.
		app.call(sk, "Skb.SetValueSilently\f20");
		assertEquals("20.0", app.call(sk, "Skb.GetValue"));
		((SeekBar) App.obj(sk)).setProgress(500);
		// With scale 50, progress 500 is reported as 25.0, so progress is 20 times the value here:
		// 500 / 20 = 25.
		App.sent("_Call('" + sk + "',OnSeek,[25.0])");

		app.call(sp, "Spn.OnSelectItem\fOnSel");
		System.setProperty("robolectric.useRealSpinnerSelection", "true");  // not the shadow's call without a row
		try {
			app.call(sp, "Spn.SelectItem\fgreen");
			assertEquals("green", app.call(sp, "Spn.GetSelectedText"));
			((SpinnerIF) App.obj(sp)).setSelection(2);  // as the user picks "blue"
			App.idle();
		} finally {
			System.clearProperty("robolectric.useRealSpinnerSelection");
		}
		// The callback gets the picked item's text and its index.
		App.sent("_Call('" + sp + "',OnSel,[\\\"blue\\\",2])");

		// Values set silently and by the script's own select make no callback.
		app.call(chk, "Chk.SetCheckedSilently\ffalse");
		assertEquals("false", app.call(chk, "Chk.IsOn"));
		String calls = ScriptCalls.joined();
		// The joined calls are the failure message, so a failing check shows everything that was
		// sent.
		assertFalse(calls, calls.contains("OnSeek,[20.0]") || calls.contains("OnChk,[false]") || calls.contains("\\\"green\\\""));
	}

	@Test
	public void logTextViewKeepsLinesAddedBeforeItIsLaidOut() {
		App app = App.start();
		String log = app.app("CreateTextView", "", "0.5", "0.3", "log");
		// Lines logged before the screen is laid out (the text view still 0 high) stay in the log.
		app.call(log, "Txt.AppendLines\fstarting\f");
		show(app, log);
		app.call(log, "Txt.AppendLines\fready\f");
		// Each line appended with AppendLines ends with a newline in the plain text.
		assertEquals("starting\nready\n", app.call(log, "Txt.GetPlainText"));
	}

	@Test
	public void textEditReportsTypedChangesAndEnter() throws Exception {
		App app = App.start();
		String ed = app.app("CreateEditText", "abc", "0.5", "-1", "");
		assertEquals("abc", app.call(ed, "Txe.GetPlainText"));
		app.call(ed, "Txe.SetOnChange\fOnChg");
		app.call(ed, "Txe.SetOnEnter\fOnEnter");
		// SetInitialText replaces the text without a change callback, so only the typed "!"
		// counts, and OnChg appears once.
		app.call(ed, "Txe.SetInitialText\fxyz");
		EditTextIF e = App.obj(ed);
		e.append("!");
		App.sent("_Call('" + ed + "',OnChg,[])");
		e.onEditorAction(EditorInfo.IME_ACTION_DONE);
		App.sent("_Call('" + ed + "',OnEnter,[])");
		assertEquals("xyz!", app.call(ed, "Txe.GetPlainText"));
		// Splitting on OnChg gives one more piece than the number of times it occurs.
		assertEquals(1, ScriptCalls.joined().split("OnChg").length - 1);
	}

	@Test
	public void listFromTextAnswersItsItemsAndReportsTouchedRows() throws Exception {
		App app = App.start();
		String lst = app.app("CreateListView", "a,b,c", "0.5", "0.5", "", "");
		show(app, lst);
		// An empty delimiter argument answers the items joined by commas.
		assertEquals("a,b,c", app.call(lst, "Lst.GetList\f"));
		ListIF l = App.obj(lst);
		assertEquals(3, l.getChildCount());
		assertEquals("b", ((TextView) l.getChildAt(1).findViewById(R.id.toptext)).getText().toString());
		app.call(lst, "Lst.SetOnTouch\fOnTouch");
		app.call(lst, "Lst.SetOnLongTouch\fOnLong");
		l.performItemClick(l.getChildAt(1), 1, 1);
		// The script gets the row's title "b", two empty strings, and the index 1.
		App.sent("_Call('" + lst + "',OnTouch,[\\\"b\\\",\\\"\\\",\\\"\\\",1])");
		// The long click is sent straight to the listener with row 2, giving title "c" and index
		// 2.
		l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(2), 2, 2);
		App.sent("_Call('" + lst + "',OnLong,[\\\"c\\\",\\\"\\\",\\\"\\\",2])");
	}

	@Test
	public void scrollerHoldsAChildAndScrollsAndTabsSwitch() throws Exception {
		App app = App.start();
		String scr = app.app("CreateScrollView", "0.5", "0.2", "");
		String txt = app.app("CreateTextView", String.join("\n", java.util.Collections.nCopies(60, "line")), "0.5", "-1", "multiline");
		// Binding the text view to the scroller's own id places it in innerScrollView.
		app.call(scr, "Scr.BindScroll\f" + scr + "\f" + txt + "\f-1");
		show(app, scr);
		ScrollViewIF s = App.obj(scr);
		assertSame(s.innerScrollView, ((View) App.obj(txt)).getParent());
		app.call(scr, "Scr.ScrollToScaled\f0\f0.25");
		// ScrollToScaled takes a fraction of the scroll range; the looper runs for a second so a
		// smooth scroll can finish before the read-back within 0.01.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		s.innerScrollView.computeScroll();  // as the next frame does
		assertEquals(0.25, Float.parseFloat(app.call(scr, "Scr.GetScaledScrollY")), 0.01);

		String tabs = app.app("CreateTabHost", "One,Two", "vertical");
		// The first tab is current from the start.
		assertEquals("One", app.call(tabs, "Tab.GetCurrentTabTag"));
		app.call(tabs, "Tab.SetCurrentTabByTag\fTwo");
		assertEquals("Two", app.call(tabs, "Tab.GetCurrentTabTag"));
		TabHostIF t = App.obj(tabs);
		// The vertical option makes each tab's view a vertical LinearLayout.
		assertEquals(android.widget.LinearLayout.VERTICAL, ((android.widget.LinearLayout) t.tabViews.get("Two")).getOrientation());
	}

	@Test
	public void videoViewLoadsPlaysAndReportsErrors() throws Exception {
		App app = App.start();
		String vid = app.app("CreateVideoView", "0.5", "0.3", "");
		ShadowVideoView v = shadowOf((VideoViewIF) App.obj(vid));
		app.call(vid, "Vid.SetFile\fclip.mp4");
		// A bare file name becomes an absolute path ending in that name, while an http address is
		// kept as a URI.
		assertTrue(v.getVideoPath(), v.getVideoPath().startsWith("/") && v.getVideoPath().endsWith("/clip.mp4"));
		app.call(vid, "Vid.SetFile\fhttp://127.0.0.1/v.mp4");
		assertEquals("http://127.0.0.1/v.mp4", v.getVideoURIString());
		app.call(vid, "Vid.Play");
		assertEquals(ShadowVideoView.START, v.getCurrentVideoState());
		v.setDuration(2500);
		// A duration of 2500 ms is answered in seconds, as 2.5.
		assertEquals("2.5", app.call(vid, "Vid.GetLength"));
		app.call(vid, "Vid.SetOnError\fOnErr");
		v.getOnErrorListener().onError(null, 1, -1004);
		// The error's two codes are joined into the text "error 1,-1004".
		App.sent("_Call('" + vid + "',OnErr,[\\\"error 1,-1004\\\"])");
	}

	@Test
	public void adViewReportsThatNoAdIsAvailable() throws Exception {
		App app = App.start();
		String ad = app.app("CreateAdView", "unit", "", "0.5", "0.1", "");
		app.call(ad, "Adv.SetOnStatus\fOnAd");
		app.call(ad, "Adv.Load");
		// Loading with no ad available reports ERROR, and a touch on the view then reports
		// ALTERNATIVE.
		App.sent("_Call('" + ad + "',OnAd,[\\\"ERROR\\\"])");
		((View) App.obj(ad)).dispatchTouchEvent(down(1, 1));
		App.sent("_Call('" + ad + "',OnAd,[\\\"ALTERNATIVE\\\"])");
	}

	// Option words are matched as substrings, so their order of tests matters.
	@Test
	public void optionWordsChooseStyleGravityAndInput() {
		App app = App.start();
		ButtonIF barGray = App.obj(app.app("CreateButton", "b", "-1", "-1", "bar-gray"));
		ButtonIF grayXs = App.obj(app.app("CreateButton", "b", "-1", "-1", "GrayXS"));
		// bar-gray also contains "gray", yet its text is white, while GrayXS in mixed case still
		// gives an 8 px size.
		assertEquals(Color.WHITE, barGray.getCurrentTextColor());
		assertEquals(8f, grayXs.getTextSize(), 0.01);
		TextViewIF def = App.obj(app.app("CreateTextView", "t", "-1", "-1", ""));
		TextViewIF rb = App.obj(app.app("CreateTextView", "t", "-1", "-1", "Right,Bottom,Multiline"));
		// With no options, text is centred horizontally at the top on one line;
		// Right,Bottom,Multiline gives right-bottom gravity and no line limit.
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, def.getGravity());
		assertEquals(1, def.getMaxLines());
		assertEquals(Gravity.RIGHT | Gravity.BOTTOM, rb.getGravity());
		assertEquals(Integer.MAX_VALUE, rb.getMaxLines());
	}

	@Test
	public void textSizeUnits() {
		App app = App.start();
		String btn = app.app("CreateButton", "b", "-1", "-1", "");
		TextView b = App.obj(btn);
		app.call(btn, "Btn.ApplyTextSize\f20\fpx");
		assertEquals(20f, b.getTextSize(), 0.01);
		app.call(btn, "Btn.ApplyTextSize\f2\fmm");
		// Millimetres convert through xdpi and 25.4 mm per inch: 2 mm is 2 * xdpi / 25.4 px.
		assertEquals(2 * b.getResources().getDisplayMetrics().xdpi / 25.4f, b.getTextSize(), 0.01);
		app.call(btn, "Btn.ApplyTextSize\f10\fps");
		// 10 ps gives 17 thousandths of the smaller usable side, rounded; with a smaller side of
		// 1000 px that is 17 px.
		assertEquals(Math.round(17 * Math.min(com.lanrino.ioioscript.IOIOScript.usableWidth, com.lanrino.ioioscript.IOIOScript.usableHeight) / 1000.0), b.getTextSize(), 0.01);
		// No unit: a size scaled for the screen density, which ScaledTextSize turns back.
		app.call(btn, "Btn.ApplyTextSize\f20\f");
		// 20 with no unit sets 17.2 px (factor 0.86); ScaledTextSize with no unit answers 20, and
		// with px it answers the raw 17.2.
		assertEquals(20 * 0.86f, b.getTextSize(), 0.01);
		assertEquals(20f, Float.parseFloat(app.call(btn, "Btn.ScaledTextSize\f")), 0.01);
		assertEquals(17.2f, Float.parseFloat(app.call(btn, "Btn.ScaledTextSize\fpx")), 0.01);
	}

	@Test
	public void htmlTextEscapesLogLinesColoursThemAndMapsIcons() {
		App app = App.start();
		String log = app.app("CreateTextView", "", "0.5", "0.3", "log");
		app.call(log, "Txt.SetMaxLineCount\f2");
		app.call(log, "Txt.AppendLines\fgone\f");
		app.call(log, "Txt.AppendLines\fa<b & \"é\"\fgreen,red");
		app.call(log, "Txt.AppendLines\fx\nlast\fblue");
		// With at most two lines kept, "gone" drops out, and the text with a newline adds two
		// lines, x and last, which are the only two left.
		assertEquals("last", ((TextViewIF) App.obj(log)).logLines.get(1).replaceAll("<[^>]*>", ""));
		// Blue gives #5055ff in an Arial font tag, and each line ends with <br>.
		assertEquals("<font face='Arial' color='#5055ff'>x</font><br>", ((TextViewIF) App.obj(log)).logLines.get(0));
		app.call(log, "Txt.AppendLines\fa<b & \"é\"\fgreen,red,clear");
		assertEquals("a&lt;b&nbsp;&amp;&nbsp;&quot;&#233;&quot;", ((TextViewIF) App.obj(log)).logLines.get(0).replaceAll("<[^>]*>", ""));
		// With green,red the stored line carries red's #dd2222.
		assertTrue(((TextViewIF) App.obj(log)).logLines.get(0).contains("#dd2222"));
		// The plain text turns the entities back into characters, and the replace turns its
		// non-breaking spaces into spaces.
		assertEquals("a<b & \"é\"\n", app.call(log, "Txt.GetPlainText").replace('\u00a0', ' '));

		String icons = app.app("CreateTextView", "", "-1", "-1", "html,fontawesome");
		app.call(icons, "Txt.SetHtmlText\f<b>[fa-star]</b> [fa-no-such-icon]");
		// A known [fa-...] name becomes its glyph, here a star, even inside bold tags; an unknown
		// name keeps its text without the brackets.
		assertEquals("\u2605 fa-no-such-icon", app.call(icons, "Txt.GetPlainText"));
	}

	@Test
	public void listItemsParseTitleBodyAndIconWithADelimiter() {
		App app = App.start();
		// With "|" as delimiter each row is title:body:icon. The checks below show: a "null" body
		// gives no subtext, an empty body followed by x.png makes x.png the name with icon 0, and
		// a glyph in the icon place becomes the name and sets hasIcon.
		String lst = app.app("CreateListView", "t1:b1:folder|t2:null|t3::x.png|t4:b4:[fa-star]", "0.5", "0.5", "", "|");
		ListIF l = App.obj(lst);
		ListRowItem folder = l.rows.get(0), noBody = l.rows.get(1), file = l.rows.get(2), glyph = l.rows.get(3);
		assertEquals(4, l.rows.size());
		assertEquals("b1", folder.subtext);
		assertEquals(R.drawable.folder, folder.icon);
		assertNull(noBody.subtext);
		assertEquals("x.png", file.name);
		assertEquals(0, file.icon);
		assertTrue(glyph.hasIcon);
		assertEquals("\u2605", glyph.name);
		// GetList with ";" joins the rows with it, writing t2 without its null body.
		assertEquals("t1:b1:folder;t2;t3::x.png;t4:b4:\u2605", app.call(lst, "Lst.GetList\f;"));
		app.call(lst, "Lst.SetList\fa^b\f^");
		// SetList splits the new list at "^", yet GetList with an empty delimiter then joins with
		// "|", not "^".
		assertEquals("a|b", app.call(lst, "Lst.GetList\f"));
	}

	@Test
	public void whiteListRowsKeepTheirLightBackground() {
		App app = App.start();
		String lst = app.app("CreateListView", "a,b", "0.5", "0.5", "white", "");
		show(app, lst);
		View row = ((ListIF) App.obj(lst)).getChildAt(0);
		Bitmap b = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(b));
		int px = b.getPixel(row.getWidth() - 2, row.getHeight() / 2);
		// The pixel two in from the right edge, half way down, is opaque with red above 0xc0, so
		// the row is light rather than dark or clear.
		assertTrue(Integer.toHexString(px), Color.alpha(px) == 255 && Color.red(px) > 0xc0);
	}

	@Test
	public void tabChangeReachesTheScriptAndATabHoldsAControl() {
		App app = App.start();
		String tabs = app.app("CreateTabHost", "One,Two", "");
		String btn = app.app("CreateButton", "In two", "-1", "-1", "");
		app.call(tabs, "Tab.AddToTab\fTwo\f" + btn);
		TabHostIF t = App.obj(tabs);
		// AddToTab puts the button into the view of the tab named Two.
		assertSame(t.tabViews.get("Two"), ((View) App.obj(btn)).getParent());
		app.call(tabs, "Tab.SetOnChange\fOnTab");
		app.call(tabs, "Tab.SetCurrentTabByTag\fTwo");
		// Changing tab by tag calls OnTab with the new tag.
		App.sent("_Call('" + tabs + "',OnTab,[\\\"Two\\\"])");
	}
}
