/*
 * Builds a TabHost in code from a vertical LinearLayout that holds a TabWidget with the framework
 * tabs id and a FrameLayout with the tabcontent id, then calls setup. Tab content views come from
 * the tabViews map by tag, through createTabContent. onTabChanged reports the new tab id to
 * changeCallback. The context must be an IOIOScript.
 */
package com.lanrino.ioioscript;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class TabHostIF extends android.widget.TabHost implements IBase, android.widget.TabHost.TabContentFactory, android.widget.TabHost.OnTabChangeListener {

	public FrameLayout tabContentFrame;  
	public HashMap<String, View> tabViews = new HashMap<String, View>();  
	public LinearLayout rootLayout;  
	public TabWidget tabStrip;  
	public IOIOScript ioioScript;
	public String options;
	public Context context;
	public String tabName; 
	public String elementId;
	public String changeCallback;

	public TabHostIF(Context context, String options) {
		super(context);
		ioioScript = (IOIOScript)context;
		options = options.toLowerCase(Locale.ROOT);
		this.options = options;
		this.context = context;
		IOIOScript.setLayoutOptions(this, options, "");
		rootLayout = new LinearLayout(context);
		rootLayout.setOrientation(LinearLayout.VERTICAL);  

		//TabWidget  
		tabStrip = new TabWidget(context);  
		tabStrip.setId(android.R.id.tabs);  
		LinearLayout.LayoutParams tabLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);  
		rootLayout.addView(tabStrip, tabLp);

		//TabContent  
		tabContentFrame = new FrameLayout(context);  
		tabContentFrame.setId(android.R.id.tabcontent);  
		// The 4 px top padding separates the tab strip from the content.
		tabContentFrame.setPadding(0, 4, 0, 0);  
		LinearLayout.LayoutParams frameLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);  
		rootLayout.addView(tabContentFrame, frameLp);  
		LinearLayout.LayoutParams hostLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1f);  

		addView(rootLayout, hostLp);  
		// setup must come after the views with ids tabs and tabcontent are added, because
		// TabHost.setup looks them up and throws if either is missing.
		this.setup();  
		this.setOnTabChangedListener(this);  
	}
	
	@Override  
	public View createTabContent(String tag) {  
		// Returns null when no view is stored for the tag.
		return tabViews.get(tag);  
	}  
	
	@Override
	public void SetId(String id) {
		elementId = id;
	}

	public void SetOnChange(String callback) {
		changeCallback = callback;
	}

	// Puts a layout or control of the script into the named tab's layout.
	public void AddToTab(String name, View view) {
		((LinearLayout) tabViews.get(name)).addView(view);
	}

	@Override  
	public void onTabChanged(final String tabId) {
		// The id is wrapped in backslash-escaped quotes, so tab "Home" sends \"Home\".
		if (changeCallback != null) ioioScript.callObject(elementId, changeCallback, "\\\"" + tabId + "\\\"", 0);
	}

}
