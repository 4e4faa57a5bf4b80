package com.lanrino.ioioscript;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import unnamed.ByteCodec;
import unnamed.DebugFlags;
import unnamed.ViewTransition;
import java.util.Locale;

/**
 * Card container that can report its touches to script handlers and can swallow touches meant for
 * its children.
 */
public class CardLayoutIF extends CardView implements IBase {

  public Context context;
  public IOIOScript script;
  public String elementId;
  public ViewTransition transition;
  public boolean touchable = true;
  public boolean smartwatch;
  public String onTouch;
  public String onTouchUp;
  public String onTouchMove;
  public String onTouchDown;
  public boolean touchThrough = false;
  public boolean touchSpy = false;
  private boolean spyDispatching = false;

  public CardLayoutIF( Context context, String options)  {
    super(context);
    this.context = context;
    // In a service context the context is not an IOIOScript, so script stays null there.
    if( !ChromeClient.runningInService ) script = (IOIOScript) context;

    IOIOScript.setLayoutOptions( this, options, "Wrap" );
    options = options.toLowerCase(Locale.ROOT);
    // Options are matched as substrings of the lowercased string, so the order of the checks
    // decides which one wins when several words appear.
    int hGravity;
    if( options.indexOf("left") > -1 ) 
      hGravity = Gravity.LEFT;
    else if( options.indexOf("right") > -1 ) 
      hGravity = Gravity.RIGHT;
    else
      hGravity = Gravity.CENTER_HORIZONTAL;

    if( options.indexOf("bottom") > -1 ) 
      this.setForegroundGravity( hGravity | Gravity.BOTTOM );
    else if( options.indexOf("vcenter") > -1 )  
      this.setForegroundGravity( hGravity | Gravity.CENTER_VERTICAL );
    else 
      this.setForegroundGravity( hGravity | Gravity.TOP );

    // The smartwatch flag turns off the spying and blocking done in dispatchTouchEvent.
    if( options.indexOf("smartwatch") > -1 ) smartwatch = true;

    if( options.indexOf("touchthrough") > -1 )
      touchThrough = true;

    if( options.indexOf("touchspy") > -1 )
      touchSpy = true;

    //Keep the drawing cache for animations.
    this.setPersistentDrawingCache(PERSISTENT_ANIMATION_CACHE);
  }

  @Override
  public void SetId(String eltId){
    elementId = eltId;
  }

  //Optionally spy on touches and block them while children are not touchable
  //or the layout is hidden.
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {

    if( !smartwatch ){

      //If user has got ontouch for main layout then fire an event.
      if( touchSpy ) onTouchEvent( ev );

      // Returning true consumes the event, so no child sees it while children are untouchable or
      // the layout is hidden.
      if( !touchable || this.getVisibility()==View.INVISIBLE || this.getVisibility()==View.GONE ) {
        if(DebugFlags.enabled) Log.d("Nxt", "Blocking touch event for invisible child" );
        return true;
      }
    }
    spyDispatching = touchSpy && !smartwatch;
    try { return super.dispatchTouchEvent(ev); }
    finally { spyDispatching = false; }
  }

  //Fire on up,down and move events
  @Override
  public synchronized boolean onTouchEvent( MotionEvent ev ) {

    //The spy call in dispatchTouchEvent has already fired the handlers for this event.
    if( spyDispatching ) return true;

    //If listeners exist fire themselves.
    if( onTouch != null || onTouchUp != null || onTouchMove != null || onTouchDown != null ) {
      //Get event type and name.
      int action = ev.getAction();
      String actionStr = "";
      String handler = null;
      // Only down, up and move pick a handler; any other action leaves actionStr empty, so no call
      // is made below.
      switch (action ){
        case MotionEvent.ACTION_DOWN: actionStr = "Down"; handler=onTouchDown; break;
        case MotionEvent.ACTION_UP: actionStr = "Up"; handler=onTouchUp; break;
        case MotionEvent.ACTION_MOVE: actionStr = "Move"; handler=onTouchMove; break;
      }

      //Get X,Y Coordinates in ratio to size of layout
      float x0 = ByteCodec.getX( ev, 0 ) / (float) this.getWidth();
      // Values are fractions of the layout size, e.g. y 200 on a 400 px tall layout gives 0.5; a
      // zero width or height gives Infinity or NaN.
      float y0 = ByteCodec.getY( ev, 0 ) / (float) this.getHeight();
      float x1 = ByteCodec.getX( ev, 1 ) / (float) this.getWidth();
      float y1 = ByteCodec.getY( ev, 1 ) / (float) this.getHeight();
      float x2 = ByteCodec.getX( ev, 2 ) / (float) this.getWidth();
      float y2 = ByteCodec.getY( ev, 2 ) / (float) this.getHeight();
      int count = ByteCodec.getPointerCount( ev );
      float rawX = ev.getRawX();
      float rawY = ev.getRawY();
      // Raw coordinates are divided by the screen size, e.g. rawX 540 on a 1080 px wide screen
      // gives 0.5.
      float screenX = rawX / IOIOScript.screenWidth;
      float screenY = rawY / IOIOScript.screenHeight;

      //Create params
      if( onTouch!=null ) handler = onTouch;
      // onTouch, if set, replaces the per-action handler but still fires only for down, up
      // and move.
      if( handler != null  && actionStr.length()>0 ) {
        // Quotes are written as \" so the params arrive escaped, ready to sit inside a quoted
        // script string.
        String params = 
        "{source:_map[\\\"" + elementId + "\\\"],action:\\\"" + actionStr + "\\\",count:"+count+",X:"+x0+",Y:"+y0+",screenX:"+screenX+",screenY:"+screenY+",rawX:"+rawX+",rawY:"+rawY+",x:["+x0+","+x1+","+x2+"],y:["+y0+","+y1+","+y2+"]}";
        ((IOIOScript) context).callObject( elementId, handler, params, 0 );
      }
    }

    //Return the result of super.onTouch() only when not spying and
    //touches go through or the layout is hidden.
    if( !touchSpy && ( touchThrough || this.getVisibility()== View.INVISIBLE || this.getVisibility()== View.GONE ) )
      return super.onTouchEvent( ev );
    else
      return true;
  }

}
