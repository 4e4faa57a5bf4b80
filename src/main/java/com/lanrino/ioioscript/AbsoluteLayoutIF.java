package com.lanrino.ioioscript;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.util.Locale;

import unnamed.ByteCodec;
import unnamed.ViewTransition;
import unnamed.DebugFlags;

/** Implements an interactive Absolute Layout interface object.
 * @see android.widget.AbsoluteLayout
 * @see com.lanrino.ioioscript.IBase */
public class AbsoluteLayoutIF extends AbsoluteLayout implements IBase
{
	public IOIOScript script;
	public Context context;
	public String id;
	public String onTouchDown;
	public String onTouchMove;
	public String onTouchUp;
	public String onTouch;
	// The child-change callback (SetOnChildChange), fired by IOIOScript.sendToParentLayout.
	public String onChildChange;
	public boolean touchable = true;
	public boolean touchThrough = false;
	public boolean touchSpy = false;
	private boolean spyDispatching = false;
	public boolean smartwatch;
	public ViewTransition transition;
	
	/**
	 * Lowercasing with Locale.ROOT makes option matching case-insensitive and independent of the
	 * device language. Options are matched as substrings anywhere in the string.
	 */
	public AbsoluteLayoutIF( Context context, String options ) 
	{
		super(context);
		this.context = context;
		// In service mode the context is not an IOIOScript, so script stays null there.
		if(!ChromeClient.runningInService)
			script = (IOIOScript)context;
		  
	    //Set layout based on context and save in view.
		IOIOScript.setLayoutOptions( this, options, "Wrap" );
		
		String opt = options.toLowerCase(Locale.ROOT);
		if (opt.indexOf("smartwatch")>-1) smartwatch = true;
		if (opt.indexOf("touchthrough")>-1) touchThrough = true;
		if (opt.indexOf("touchspy")>-1) touchSpy = true;
		
		// Keeps the drawing cache of children that are animating.
		setPersistentDrawingCache(PERSISTENT_ANIMATION_CACHE);
	}
	
    /** Dispatches events to child view. Can be blocked for hidden views. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) 
	{
		// Smartwatch layouts skip both spying and blocking and always dispatch normally.
		if(!smartwatch)
		{
			// The spy call's return value is ignored, so children still receive the event
			// afterwards.
			if(touchSpy) onTouchEvent(event); //Report the event to own callbacks as well
			
			if(!touchable || getVisibility()==View.INVISIBLE || getVisibility()==View.GONE) 
			{
				if(DebugFlags.enabled) Log.d("Nxt", "Blocking touch event for invisible child");
				// Returning true consumes the event, so no child sees it.
				return true;
			}
		}
		
		spyDispatching = touchSpy && !smartwatch;
		try { return super.dispatchTouchEvent(event); }
		finally { spyDispatching = false; }
	}
	
	/** Fires callbacks for touch events if defined.*/
	@Override
	synchronized public boolean onTouchEvent( MotionEvent event ) 
	{
		//The spy call in dispatchTouchEvent has already fired the callbacks for this event.
		if(spyDispatching) return true;
		if( onTouch != null || onTouchUp != null || onTouchMove != null || onTouchDown != null )
		{
			// Only plain down, move and up set a type. Any other action leaves type empty, and no
			// callback fires, not even onTouch.
			String type  = "";
			String callback = null;
			
			//Use original event type as default.
			int action = event.getAction();
	        switch(action)
	        {
	        	case MotionEvent.ACTION_DOWN: type = "Down"; callback=onTouchDown; break;
	        	case MotionEvent.ACTION_MOVE: type = "Move"; callback=onTouchMove; break;
	        	case MotionEvent.ACTION_UP: type = "Up"; callback=onTouchUp; break;
	        }
	        
			// Coordinates are divided by the view size: 150 in a 300-wide layout gives 0.5.
			float X0 = ByteCodec.getX(event, 0) / this.getWidth();
			float Y0 = ByteCodec.getY(event, 0) / this.getHeight();
			// Second and third pointer values fill the x and y arrays of the callback.
			float X1 = ByteCodec.getX(event, 1) / this.getWidth();
			float Y1 = ByteCodec.getY(event, 1) / this.getHeight();
			float X2 = ByteCodec.getX(event, 2) / this.getWidth();
			float Y2 = ByteCodec.getY(event, 2) / this.getHeight();
			int cnt = ByteCodec.getPointerCount(event);
	        
	        //Screen coordinates
	        float rawX = event.getRawX(); 
	        float rawY = event.getRawY(); 
	        // Fraction of the screen, e.g. rawX 540 on a 1080-wide screen gives 0.5.
	        float screenX = rawX / IOIOScript.screenWidth; 
	        float screenY = rawY / IOIOScript.screenHeight;
	        
	        //Override callback if provided.
	        if(onTouch!=null)
	        	callback = onTouch;
	        
	        //Call registered callback.
	        if(callback!=null && type.length()>0)
	        	 ((IOIOScript)context).callObject( id, callback, 
	        			  					"{source:_map[\\\"" + id + "\\\"],action:\\\"" + type + 
	        			  					"\\\",count:" + cnt + ",X:" + X0 + ",Y:" + Y0 + 
	        			  					",screenX:" + screenX + ",screenY:" + screenY +
	        			  					",rawX:" + rawX + ",rawY:" + rawY +
	        			  					",x:[" + X0 + "," + X1 + "," + X2 + 
	        			  					"],y:[" + Y0 + "," + Y1 + "," + Y2 + "]}",
	        			  					0 );
		}
		
		//Let the view handle the event if touchThrough or hidden, unless spying
    	if(!touchSpy && (touchThrough || getVisibility()==View.INVISIBLE || getVisibility()==View.GONE))
    		return super.onTouchEvent(event);
    	else
    		return true;
	}
	
	/** Sets the object's ID based on a list item.*/
	public void SetId( String id )
	{
		this.id = id;
	}
}
