/*
 * Tests that App.start inflates the main layout, loads the app page with the app's scripts and run
 * hook, and registers both JavaScript bridges on its WebView.
 */
package com.tma.app1tma;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startShowsMainLayoutAndLoadsAppPage() {
		App app = App.start();
		assertNotNull(app.activity.findViewById(R.id.drawer_layout));
		assertNotNull(app.activity.findViewById(R.id.main));
		// The first recorded script call holds the page the activity loaded.
		String page = ScriptCalls.all().get(0);
		assertTrue(page.contains("src='file:///android_asset/app.js'"));
		assertTrue(page.contains("src='App1tma.js'"));
		assertTrue(page.contains("onLoad=\"_Run('OnCreate("));
		assertNotNull(shadowOf(app.activity.webView).getJavascriptInterface("_bridge"));
		assertNotNull(shadowOf(app.activity.webView).getJavascriptInterface("_gfx"));
	}
}
