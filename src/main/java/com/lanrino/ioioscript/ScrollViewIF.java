/*
 * Gives a scroller that moves along both axes: this HorizontalScrollView wraps an inner vertical
 * ScrollView, which holds the content. dispatchTouchEvent first feeds each touch to the horizontal
 * scroll handling, then shifts it by the horizontal offset and passes it to the inner view, so one
 * gesture can move both axes. Positions are exchanged with scripts as fractions of
 * IOIOScript.usableWidth and usableHeight. The context must be an IOIOScript, or the constructor's
 * cast throws.
 */
package com.lanrino.ioioscript;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import unnamed.WebViewHolder;
import java.util.Locale;

public class ScrollViewIF extends android.widget.HorizontalScrollView implements IBase {
	public String options;
	public ScrollView innerScrollView;
	public IOIOScript ioioScript;

	@SuppressWarnings("deprecation")
	public ScrollViewIF(Context context, String options) {
		super(context);
		ioioScript = (IOIOScript)context;
		// Options are lowercased with Locale.ROOT, so "ScrollFade" or "NoScrollBar" still match
		// the substring tests below.
		options = options.toLowerCase(Locale.ROOT);
		this.options = options;
		innerScrollView = new ScrollView(context);
		IOIOScript.setLayoutOptions(innerScrollView, options, "");
		addView(innerScrollView);
		innerScrollView.setFadingEdgeLength(4);
		this.setFadingEdgeLength(4);
		innerScrollView.setScrollBarStyle(innerScrollView.SCROLLBARS_INSIDE_OVERLAY);
		// Each test is a plain substring search, so the keyword may appear anywhere in the options
		// string.
		if (options.indexOf("scrollfade") > -1) {
			setScrollbarFadingEnabled(true);
			innerScrollView.setScrollbarFadingEnabled(true);
		}
		else {
			this.setScrollbarFadingEnabled(false);
			innerScrollView.setScrollbarFadingEnabled(false);
		}
		if (options.indexOf("noscrollbar") > -1) {
			setVerticalScrollBarEnabled(false);
			setHorizontalScrollBarEnabled(false);
			innerScrollView.setVerticalScrollBarEnabled(false);
			innerScrollView.setHorizontalScrollBarEnabled(false);
		}
		innerScrollView.setScrollContainer(false);
		setScrollContainer(true);
		IOIOScript.setLayoutOptions(this, options, "");
	}

	@Override
	public void SetId(String id) {

	}
	
	public void setOptions(String options) {
		
	}
	
	/**
	 * Content is registered against the inner vertical view, not this outer one.
	 */
	public void bindScroll(WebViewHolder nbxMap, WebViewHolder nbxOverlay, int index) {
		
		IOIOScript.addReleasableView(innerScrollView, nbxMap, nbxOverlay, index);
	}
	
	/**
	 * attachView and detachView both go through removeViewAndRelease on the inner view and differ
	 * only in the boolean they pass.
	 */
	public void attachView(View view) {

		IOIOScript.removeViewAndRelease(innerScrollView, view, true);
	}

	public void detachView(View view) {

		IOIOScript.removeViewAndRelease(innerScrollView, view, false);
	}
	
	/**
	 * Example: scrollX 540 with usableWidth 1080 gives 0.5. If usableWidth is 0, the float
	 * division yields Infinity or NaN.
	 */
	public float getScaledScrollX() {
		return (float)getScrollX() / IOIOScript.usableWidth;
	}

	public float getScaledScrollY() {
		// The vertical position is read from the inner view, because only that view scrolls
		// vertically.
		return (float)innerScrollView.getScrollY() / IOIOScript.usableHeight;
	}

	/**
	 * Example: proportionX 0.25 with usableWidth 1080 scrolls 270 px right. The int cast truncates
	 * toward zero.
	 */
	public void scrollByScaled(float proportionX, float proportionY) {
		
		this.smoothScrollBy((int)(proportionX * IOIOScript.usableWidth), 0);
		innerScrollView.smoothScrollBy(0, (int)(proportionY * IOIOScript.usableHeight));
	}
	
	public void scrollToScaled(float proportionX, float proportionY) {
		
		this.smoothScrollTo((int)(proportionX * IOIOScript.usableWidth), 0);
		innerScrollView.smoothScrollTo(0, (int)(proportionY * IOIOScript.usableHeight));
	}
	
	@Override
	public boolean dispatchTouchEvent(android.view.MotionEvent event) {
		// Handle horizontally here, then pass the shifted event to the inner vertical view
		onTouchEvent(event);
		// The inner view sits at x 0 inside this scroller, so adding scrollX converts to its
		// coordinates. For instance, a touch at x 100 while scrolled 300 arrives at x 400.
		event.offsetLocation(getScrollX(), 0f);
		innerScrollView.dispatchTouchEvent(event);
		return true;
	}
}
