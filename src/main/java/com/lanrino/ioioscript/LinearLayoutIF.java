package com.lanrino.ioioscript;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Locale;

import unnamed.ByteCodec;
import unnamed.DebugFlags;
import unnamed.ViewTransition;

public class LinearLayoutIF extends LinearLayout implements IBase {
	// onChildChange (SetOnChildChange) is fired by IOIOScript.sendToParentLayout.
	public String viewId, onChildChange, onTouchDown, onTouchUp, onTouch, onTouchMove;
	public ViewTransition touchHelper;
	public Context context;
	public IOIOScript ioioScript;
	public boolean touchable=true, smartwatch, touchThrough=false, touchSpy=false;
	private boolean spyDispatching = false;
	public String script="";
	public float scale=0;
	public String label="";
	public float cornerRadius = 0; public Path clipPath = null; public float[] cornerRadii = null;
	// Child defaults set by SetChildMargins and SetChildTextSize, applied on AddChild.
	public float[] childMargins = null; public String childMarginUnit = "";
	public float childTextSize = 0; public String childTextUnit = "";

	public LinearLayoutIF(Context ctx, String options) {
		super(ctx);
		context = ctx;
		if (!ChromeClient.runningInService) ioioScript=(IOIOScript) context;
		IOIOScript.setLayoutOptions(this, options, "Wrap");
		// Option matching below is case-insensitive because the options string is lowercased here;
		// sizing itself already used the original string.
		options = options.toLowerCase(Locale.ROOT);
		if (options.indexOf("left") > -1)setHorizontalGravity(Gravity.LEFT);else if (options.indexOf("right") > -1)setHorizontalGravity(Gravity.RIGHT);
		else setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
		if (options.indexOf("bottom") > -1)setVerticalGravity(Gravity.BOTTOM);else if (options.indexOf("vcenter") > -1)setVerticalGravity(Gravity.CENTER_VERTICAL);
		else setVerticalGravity(Gravity.TOP);
		// Baseline alignment stays off unless "basealign" is given.
		if (!options.contains("basealign")) setBaselineAligned(false);

		if (options.indexOf("smartwatch") > -1) smartwatch = true;
		options.indexOf("menu");
		if (options.indexOf("touchthrough") > -1 ) touchThrough=true;
		if (options.indexOf("touchspy") > -1) touchSpy=true;
		setPersistentDrawingCache(LinearLayout.PERSISTENT_ANIMATION_CACHE);
	}

	@Override
	public void SetId(String id) {
		viewId = id;
	}

	/**
	 * The helper is created on first use and reused for every later animation on this layout.
	 */
	public void forwardToHelper(String action,String value,int duration) {
		if (touchHelper==null) touchHelper=new ViewTransition();
		touchHelper.animate(ioioScript, this, action, value, duration);
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		// The clip path is rebuilt in onSizeChanged whenever cornerRadius is positive; a radius set
		// after the last resize (SetCornerRadius on a shown layout) builds it here.
		if (cornerRadius > 0 && clipPath == null) onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		if (cornerRadius > 0) canvas.clipPath(clipPath);
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While the menu overlay is shown, a touch-down outside the menu column
		// dismisses the menu and is consumed. Skipped for smartwatch layouts.
		if (!smartwatch) {
			if (ioioScript != null && ioioScript.menuLayout != null) {
				float touchX = ByteCodec.getX(ev, 0) / getWidth();
				float touchY = ByteCodec.getY(ev, 0) / getHeight();
				// The menu occupies the bottom band of height menuHeight, between
				// menuLeft and menuLeft plus menuWidth. With menuHeight
				// 0.4, any touch with Y below 0.6 is outside it.
				if (touchY < (1f - ioioScript.menuHeight) || touchX < ioioScript.menuLeft
						|| touchX > (ioioScript.menuLeft + ioioScript.menuWidth)) {
					// Only the down event dismisses; other events outside the menu fall through.
					if (ev.getAction() == MotionEvent.ACTION_DOWN) {
						ioioScript.hideMenuOverlay();
						return true;
					}
				}
			}

			// The spy call fires the touch scripts even when a child later consumes the event.
			if (touchSpy) onTouchEvent(ev);
			/* Invisible or gone layouts, and layouts with touch disabled,
			 * swallow the touch instead of passing it to their children.
			 */
			 if (touchable && getVisibility() != View.INVISIBLE && getVisibility() != View.GONE) {
			} else {
				if(DebugFlags.enabled)
					Log.d("Nxt","Blocking touch event for invisible control");
				return true;}
		}

		spyDispatching = touchSpy && !smartwatch;
		try { return super.dispatchTouchEvent(ev); }
		finally { spyDispatching = false; }

	}

	@Override
	public synchronized boolean onTouchEvent(MotionEvent ev) // handle touch events
	{
		// The spy call in dispatchTouchEvent has already run the scripts for this event.
		if (spyDispatching) return true;
		// Any action other than down, up or move leaves action empty, so no script runs, not even
		// the all-touch script.
		if (onTouch != null || onTouchUp != null || onTouchMove != null || onTouchDown != null) {
			String action = "", script = null;
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					action = "Down";
					script = onTouchDown;
					break;
				case MotionEvent.ACTION_UP:
					action = "Up";
					script = onTouchUp;
					break;
				case MotionEvent.ACTION_MOVE:
					action = "Move";
					script = onTouchMove;
					break;
			}
			// touch coordinates normalized to the layout size
			float X = ByteCodec.getX(ev, 0) / (float) getWidth();
			float Y = ByteCodec.getY(ev, 0) / (float) getHeight();
			float x0 = X;
			float y0 = Y;
			float x1 = ByteCodec.getX(ev, 1) / (float) getWidth();
			float y1 = ByteCodec.getY(ev, 1) / (float) getHeight();
			float x2 = ByteCodec.getX(ev, 2) / (float) getWidth();
			float y2 = ByteCodec.getY(ev, 2) / (float) getHeight();
			int count = ByteCodec.getPointerCount(ev);
			float rawYAsPercent = ev.getRawY() / IOIOScript.screenHeight;
			float rawXAsPercent = ev.getRawX() / IOIOScript.screenWidth;
			// rawX and rawY are the touch coordinates relative to the device screen
			String retVal = "{source:_map[\\\"" + viewId + "\\\"],action:\\\"" + action + "\\\",count:" + count + ",";
			retVal += "X:" +  X + "," + "Y:" + Y + ",";
			retVal += "screenX:" + rawXAsPercent + "," + "screenY:" + rawYAsPercent + ",";
			retVal += "rawX:" + ev.getRawX() + "," + "rawY:" + ev.getRawY() + ",";
			retVal += "x:[" + x0 + "," + x1 + "," + x2 + "],";
			retVal += "y:[" + y0 + "," + y1 + "," + y2 + "]";
			retVal += "}";
			// the all-touch script takes precedence over the per-action scripts
			if (onTouch != null) script = onTouch;
			if (script != null && action.length() > 0) {
				((IOIOScript) context).callObject(viewId, script, retVal, 0);
			}
		}
		// A spying layout always consumes. Otherwise only touch-through or hidden layouts defer to
		// the default handling.
		if (!touchSpy && (touchThrough || getVisibility() == View.INVISIBLE || getVisibility() == View.GONE))
			return super.onTouchEvent(ev);
		else
			return true;
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		super.onSizeChanged(xNew, yNew, xOld, yOld);
		if (cornerRadius > 0) {
			clipPath = new Path();
			// The clip covers the full new size, so it must be rebuilt on every resize.
			clipPath.addRoundRect(new RectF(0, 0, xNew, yNew), cornerRadius, cornerRadius, Path.Direction.CW);
		}
	}

	@Override
	public void requestLayout() {
		super.requestLayout();
	}
}
