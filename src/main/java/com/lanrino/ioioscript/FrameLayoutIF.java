package com.lanrino.ioioscript;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Locale;

import unnamed.ByteCodec;
import unnamed.ViewTransition;
import unnamed.DebugFlags;

/**
 * Frame layout that reports touches to script handlers and decides whether a touch stops here or
 * reaches the views behind it.
 */
public class FrameLayoutIF extends FrameLayout implements IBase
{
	public ViewTransition transition;

	public String elementId;

	// onChildChange (SetOnChildChange) is fired by IOIOScript.sendToParentLayout.
	public String onTouchUp, onTouchDown, onTouchMove, onChildChange, onTouch;
	public boolean touchable=true; //If cleared, touches are not passed on to child views
	public boolean touchThrough = false; //If set then if invisible touch goes to next view rather than to next element
	public boolean touchSpy=false; //If set then this layout will intercept all touches even if not visible 

	public boolean smartwatch;
	private boolean spyReported; //set while a touch already reported by touchSpy is dispatched on

	public Context context;
	public IOIOScript script;

	@Override
	public void SetId(String id)
	{
		elementId = id;
	}

	
	

	@Override
	public synchronized boolean onTouchEvent(MotionEvent event)
	{
		{
			// Touches are only reported when at least one handler is set. The consume-or-pass
			// decision below runs either way.
			if(!spyReported && (onTouch != null || onTouchUp != null || onTouchMove != null || onTouchDown != null))
			{
				String action = "";
				String cb_func = null;
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						action = "Down";
						cb_func = onTouchDown;
						break;
					case MotionEvent.ACTION_MOVE:
						action = "Move";
						cb_func = onTouchMove;
						break;
					case MotionEvent.ACTION_UP:
						action = "Up";
						cb_func = onTouchUp;
						break;
				}
				
				//Calc all x & y co-ordinates
				float x1 = ByteCodec.getX(event, 0) / this.getWidth();
				// Coordinates of the first three pointers are sent as fractions of this view's
				// width and height. rx and ry below are fractions of the screen size.
				float y1 = ByteCodec.getY(event, 0) / this.getHeight();
				float x2 = ByteCodec.getX(event, 1) / this.getWidth();
				float y2 = ByteCodec.getY(event, 1) / this.getHeight();
				float x3 = ByteCodec.getX(event, 2) / this.getWidth();
				float y3 = ByteCodec.getY(event, 2) / this.getHeight();
				int count = ByteCodec.getPointerCount(event);
				//Calculate absolute pixel co-ordinates
				float xorig = event.getRawX();
				float yorig = event.getRawY();
				//Relative to screen
				float rx = xorig / IOIOScript.screenWidth;
				float ry = yorig / IOIOScript.screenHeight;
				// Get callback function
				if (onTouch != null)
				{
					cb_func = onTouch;
				}
				// Other actions leave action empty, so nothing is sent even when onTouch
				// is set. The quotes are written as \" so the object text can sit inside a
				// double-quoted script string.
				if (cb_func != null && action.length() > 0)
				{
					//Pass detailed info about event in event object
					String js = "{source:_map[\\\"" + elementId + "\\\"],action:\\\"" + action + "\\\",count:" + count + ",X:" + x1 + ",Y:" + y1 + ",screenX:" + rx + ",screenY:" + ry + ",rawX:" + xorig + ",rawY:" + yorig + ",x:[" + x1 + "," + x2 + "," + x3 + "],y:[" + y1 + "," + y2 + "," + y3 + "]}";
	
					((IOIOScript) context).callObject(elementId, cb_func, js, 0);
				}
			}
	
			// && binds tighter than ||, so touchSpy always consumes. Otherwise the touch is
			// consumed only when touchThrough is clear and the layout is visible.
			if (touchSpy || !touchThrough && (getVisibility() != View.INVISIBLE && getVisibility() != View.GONE))
			{
				return true; //true => comsumes touch, don't pass to views behind
			}
			else
			{
				//Let the event go through to the next control in case it is interested
				return super.onTouchEvent(event);
			}
		}
	}


	@SuppressWarnings("deprecation")
	public FrameLayoutIF(Context ctx, String _args)
	{
		super(ctx);
		context = ctx;
		// script stays null when ChromeClient.runningInService is set.
		if (!ChromeClient.runningInService) script = (IOIOScript) ctx;
		IOIOScript.setLayoutOptions(this, _args, "Wrap");
		//Obtain optional horizontal gravity
		String LCargs = _args.toLowerCase(Locale.ROOT);
		int hGravity;
		if (LCargs.indexOf("left") > -1) hGravity = Gravity.LEFT;
		else if (LCargs.indexOf("right") > -1) hGravity = Gravity.RIGHT;
		else hGravity = Gravity.CENTER_HORIZONTAL; //default to center horizontal
		//Vertical alignment
		if (LCargs.indexOf("bottom") > -1) this.setForegroundGravity(hGravity | Gravity.BOTTOM);
		else if (LCargs.indexOf("vcenter") > -1) this.setForegroundGravity(hGravity | Gravity.CENTER_VERTICAL);
		else this.setForegroundGravity(hGravity | Gravity.TOP); //default
		//Control interception of touches to transparent layer
		if (LCargs.indexOf("touchthrough") > -1) touchThrough = true;
		// Flags are matched as substrings of the lower-cased argument text.
		if (LCargs.indexOf("touchspy") > -1) touchSpy = true;
		if (LCargs.indexOf("smartwatch") > -1) smartwatch = true;
		
		this.setPersistentDrawingCache(PERSISTENT_ANIMATION_CACHE);

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		spyReported = false;
		// A smartwatch layout skips the spy and blocking rules entirely.
		if(smartwatch){
			return super.dispatchTouchEvent(ev);
		}
		// With touchSpy set, this layout's handlers see every touch before the children get it. If
		// dispatch later reaches this layout's own onTouchEvent, the handlers are not fired again.
		if (touchSpy) onTouchEvent(ev); //hand the touch to this layout's own handler as well
		spyReported = touchSpy;
		// A hidden layout swallows the touch, so neither children nor views behind get it. With
		// touchable cleared, touches are swallowed even while visible.
		if (touchable && getVisibility() != View.INVISIBLE && getVisibility() != View.GONE)
		{
			return (super.dispatchTouchEvent(ev));
		}
		else
		{
			if (DebugFlags.enabled)
			{
				Log.d("Nxt", "Blocking touch event for invisible child");
			}            
			return (true);
		}
	}

}
