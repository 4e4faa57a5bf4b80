package com.lanrino.ioioscript;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tma.app1tma.R;

import java.util.Locale;

import unnamed.AndroidUtils;
import unnamed.DebugFlags;
import unnamed.DialogStyler;
import unnamed.HtmlImageGetter;
import unnamed.IgnoreTagHandler;
import unnamed.SafeLinkMovementMethod;

/** Implements a button interface object. (extends Button)
 * @see android.widget.Button
 * @see com.lanrino.ioioscript.IBase */
public class ButtonIF extends Button implements IBase, View.OnClickListener, View.OnLongClickListener 
{
	public IOIOScript script;
	public Context context;
	public HtmlImageGetter imageGetter;
    public IgnoreTagHandler tagHandler;
    public String buttonId;
    public String styleOptions;
    public String clickEvent;
    public String longClickEvent;
    public String caption;
    public int width = 0;
    public int height = 0;
    public boolean singleLine = false;
    public boolean autoSize = false;
    public boolean autoSizeGrow = false;
    public boolean needsMeasure = false;
    public float maxTextSize = 88;
    public float minTextSize = 0.1f;
    
	/** An IOIO-style button constructor.
	 * @see android.widget.Button */
	public ButtonIF( Context context, String text, float width, float height, String options ) 
	{
		super(context);

		// The theme's style name is appended below, so it also takes part in the substring checks.
		styleOptions = options.toLowerCase(Locale.ROOT);
		this.context = context;
		script = (IOIOScript)context;
		tagHandler = new IgnoreTagHandler();
		
		//Handle custom strings first.
		caption = resolveLabel(text);
		
		// The default size is set first so that style branches can override it.
		setTextSize( IOIOScript.baseTextSize );
		setOnClickListener( this );
		setOnLongClickListener( this );
		
		//Apply ColourScheme tags if specified
		if(ChromeClient.darkTheme.styleName!=null)
  			styleOptions += ChromeClient.darkTheme.styleName.toLowerCase(Locale.ROOT);
  		// Values of -1 or below mean no theme colour is set.
  		if(ChromeClient.darkTheme.btnTextColor > -1)
  			setTextColor((int)ChromeClient.darkTheme.btnTextColor);
  		
	    if(ChromeClient.darkTheme.insets!=null)
	    	script.adjustColors(this, ChromeClient.darkTheme.insets.bottom, ChromeClient.darkTheme.insets.right, ChromeClient.darkTheme.insets.left, ChromeClient.darkTheme.insets.top);
  		  		
		if(styleOptions.contains("nosound")) 
			setSoundEffectsEnabled(false);
		
		//Set static handlers.
		if(styleOptions.indexOf("link")>-1 )
			setMovementMethod(new SafeLinkMovementMethod());
		
		// Order matters because of substring matching. "lego-bw" and "lego-screen" must precede
		// "lego", and "grayxs" and "bar-gray" must precede "gray".
		if( styleOptions.indexOf("lego-bw")>-1 ) 
		{
			setBackgroundDrawable( getResources().getDrawable(R.drawable.lego_bw) );
		}
		else if( styleOptions.indexOf("lego-screen")>-1 ) 
		{
			setBackgroundDrawable( getResources().getDrawable(R.drawable.lego_screen) );
		}
		else if( styleOptions.indexOf("lego")>-1 ) 
		{
			setBackgroundDrawable( getResources().getDrawable(R.drawable.lego) );
			setTextSize(18);
			setTextColor(0xFFFFFFFF);
			setShadowLayer(1, 0, -2, 0x66000000);
		}
		else if( styleOptions.indexOf("grayxs")>-1 ) 
		{
			setBackgroundDrawable( getResources().getDrawable(R.drawable.buttonxs) );
			setTextSize(8);
			setTextColor(0xFF444444);
			setShadowLayer(1, 0, 2, 0x55FFFFFF);
		}
		else if( styleOptions.indexOf("alum")>-1 ) 
		{
			setBackgroundDrawable( getResources().getDrawable(R.drawable.list_btn_alum) );
			setTextColor(0xFF333333);
			setShadowLayer(1, 0, 1, 0x88FFFFFF);
			setTypeface( null, Typeface.BOLD );
		    setTextSize(IOIOScript.baseTextSize+4);
		}
		else if( styleOptions.indexOf("bar-dark")>-1 ) 
		{
			setBackgroundDrawable( getResources().getDrawable(R.drawable.bar_btn_dark_up) );
			setTextColor(0xFFFFFFFF);
			setShadowLayer(1, 0, -2, 0x66000000);
		}
		else if( styleOptions.indexOf("bar-green")>-1 ) 
		{
			setBackgroundDrawable( getResources().getDrawable(R.drawable.bar_btn_green_up) );
			setTextColor(0xFFFFFFFF);
			setShadowLayer(1, 0, -2, 0x66000000);
		}
		else if( styleOptions.indexOf("bar-gray")>-1 ) 
		{
			setBackgroundDrawable( getResources().getDrawable(R.drawable.bar_btn_gray_up) );
			setTextColor(0xFFFFFFFF);
			setShadowLayer(1, 0, -2, 0x66000000);
		}
		else if( styleOptions.indexOf("gray")>-1 ) 
		{
			setBackgroundDrawable( getResources().getDrawable(R.drawable.button) );
			setTextColor(0xFF444444);
			setShadowLayer(1, 0, 2, 0x55FFFFFF);
			setTypeface( null, Typeface.BOLD );
		}
		else if(!styleOptions.contains("holo") && styleOptions.contains("custom") )  //Custom button
		{
			setBackgroundDrawable( getResources().getDrawable(R.drawable.custom_button) );
			if(ChromeClient.darkTheme.buttonStyle!=null)
				applyCustomBackground( (int)ChromeClient.darkTheme.buttonStyle.btnColor,
									   (int)ChromeClient.darkTheme.buttonStyle.btnPressedColor, 
									   ChromeClient.darkTheme.buttonStyle.cornerRadius,
									   (int)ChromeClient.darkTheme.buttonStyle.strokeColor, 
									   ChromeClient.darkTheme.buttonStyle.elevation,
									   ChromeClient.darkTheme.buttonStyle.alpha);
  		
			//Apply theme padding or a default
			if(ChromeClient.darkTheme.padding!=null){ 
				script.setPadding(this,
							     ChromeClient.darkTheme.padding[0], ChromeClient.darkTheme.padding[1],
								 ChromeClient.darkTheme.padding[2], ChromeClient.darkTheme.padding[3],
								 ChromeClient.darkTheme.sizeUnit);
			}
			else script.setPadding(this, 15, 0, 15, 7,"dip");
		}
		
		// setEnabledState later resets alpha to 1 when enabling, overriding this.
		if( styleOptions.indexOf("trans")>-1 )
		    setAlpha(0.5f);
		
		//Put text on a transparent background if dialog mode.
		if( styleOptions.indexOf("dialog")>-1 )
		{
			Drawable bg = getBackground();
			bg.setAlpha(0);
			if(ChromeClient.darkTheme.headerColor > -1)
				setTextColor((int)ChromeClient.darkTheme.headerColor);
		}
		
		//One line if multiline off
		if( styleOptions.contains("singleline")) {
			// fitText checks width only when singleLine is set.
			setSingleLine(true);
		    singleLine = true;
		}
		if( styleOptions.contains("monospace")) 
			setTypeface( Typeface.MONOSPACE);
		if( styleOptions.contains("nowrap"))
			setHorizontallyScrolling( true );
		
		if( styleOptions.indexOf("bold") > -1 ) 
			setTypeface( null, Typeface.BOLD );
		
		//Set the default iconfont and map icon placeholders if specified
		if(styleOptions.indexOf("fontawesome") >-1) {
			Typeface tf = AndroidUtils.loadTypeface(context, "/android_asset/fonts/fontawesome-webfont.ttf", IOIOScript.mainDir);
			if (tf != null)
				setTypeface(tf); 	//Use as default
			// Only the displayed text gets icon mapping; caption keeps the unmapped label.
			text = AndroidUtils.getStringResourceIdentifier2(context, text);
		}
		
		//Enable autoscaled, shrinking auto text size
		if(styleOptions.contains("autoscale")) autoSize = true;
		// autoscale and autoshrink only shrink; autosize also lets the text grow.
		if(styleOptions.contains("autoshrink")) autoSize = true;
		if(styleOptions.contains("autosize")){ 
			autoSizeGrow = true;
			autoSize = true;
		}
		
	    // The image getter uses this button's paint, so inline images follow the text size.
	    imageGetter = new HtmlImageGetter(context, getPaint(), IOIOScript.mainDir);

		if( styleOptions.indexOf("html")>-1 )
			setText(Html.fromHtml(resolveLabel(text), imageGetter, tagHandler));
		else
			setText(resolveLabel(text));

		//Set element's layout based on context and save in view.
		IOIOScript.setLayoutOptions( this, styleOptions, "" );
	
		// The resulting pixel sizes are kept for applyTextSize.
		Point result = script.setViewSize( this, width, height, "" );
	    this.width = result.x;
	    this.height = result.y;
	}
	
	//Resize text to fit within the given bounds
	public final void fitText(int width, int height, float textSize) {
	  	
	      CharSequence s = getText();
	      // Empty text or zero bounds (as before layout) leave the size unchanged.
	      if (s==null || s.length()==0 || width==0 || height==0)
	         return;

	      //Init
	      float targetTextSize = textSize>0? textSize:getPaint().getTextSize();
	     
	      Rect bounds = AndroidUtils.measureText(s, getPaint(), width, targetTextSize, singleLine);
              
	      //Shrink fontsize if too large until fits in width and height 
	      while (((singleLine && bounds.width()>width) || bounds.height() > height)
	    		  && targetTextSize > minTextSize) {
	         // Shrinks 1 px per step, clamped at minTextSize so the loop ends. Starting at 20 and
	         // fitting only at 16 takes four steps.
	         targetTextSize = Math.max(targetTextSize - 1f, minTextSize);
	         if(DebugFlags.enabled) Log.d("Nxt","yyy - targetTextSize: " + targetTextSize);
	         bounds = AndroidUtils.measureText(s, getPaint(), width, targetTextSize, singleLine);
	      }
	      
	      //Grow fontsize if small until fits within within 2 pixel of width/height
	      if(autoSizeGrow){
	      	// Stops at the first size whose measured text comes within 2 px of either limit, or at
	      	// maxTextSize.
	      	while ( bounds.width() < (width - 2)
		    		  && bounds.height() < (height - 2) && targetTextSize < maxTextSize) {
		         targetTextSize = Math.min(targetTextSize + 1f, maxTextSize);
		         bounds = AndroidUtils.measureText(s, getPaint(), width, targetTextSize, singleLine);
		      }
	      }

	      // Sizes were measured in pixels, so they are set as pixels to avoid scaling again.
	      setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
	      
	      //Toggle flag
	      needsMeasure = false;
	}
	
	/*Replaces the background with styled drawables for the normal and pressed states.*/
	public void applyCustomBackground(int fillColor, int fillPrsColor, float radius, int lineColor, int shadRGB, float shadOp)
	{
		// Acts only when "custom" is among the options.
		if( styleOptions.contains("custom") )
		{
 
          LayerDrawable shadow;
          //Get vector drawables from resources and style them.
          shadow = (LayerDrawable) context.getResources().getDrawable(R.drawable.btn_cust_up);
          DialogStyler.applyStyle(context, shadow, fillColor, fillPrsColor, radius, 
		    		  lineColor, shadRGB, shadOp, -2, false);
          // A second copy is loaded so the pressed styling goes on its own drawable.
          LayerDrawable shad2 = (LayerDrawable) context.getResources().getDrawable(R.drawable.btn_cust_up);
		  DialogStyler.applyStyle(context, shad2, fillColor, fillPrsColor, radius, 
				  lineColor, shadRGB, shadOp, -2, true);
		    
  		  StateListDrawable ld = new StateListDrawable();
  		  ld.addState(new int[] { android.R.attr.state_pressed }, shad2);
    		
          // The empty state set matches every state, so it must be added after the pressed state
          // or pressed would never be chosen.
          ld.addState(new int[] { }, shadow);
  		
          //Set them for use.
  		  setBackgroundDrawable(ld);
		}
	}
	
	/** Sets the button's caption text */
	public void setCaptionText( String text ) 
	{
		// caption keeps the label before icon mapping; applyTextSize re-renders it as HTML.
		caption = resolveLabel(text);

		//Map FontAwesome icon range if applicable
		if(styleOptions.indexOf("fontawesome") >-1) text = AndroidUtils.getStringResourceIdentifier2(context, text);
		text=resolveLabel(text);
		
		setText(text);
	}
	
	/** Called when this button is pressed. */
	@Override
    public void onClick( View v ) 
    {
		// Set before the check, so it is updated even when no click callback exists.
		script.extraArgument = buttonId;
		
		if( clickEvent != null )
    	script.callObject( buttonId, clickEvent, "", 0 );
    }	

	/** Called when this button is long-pressed. */
	@Override
	public boolean onLongClick( View v ) 
	{
		script.extraArgument = buttonId;
		
		if( longClickEvent != null )
	    	script.callObject( buttonId, longClickEvent, "", 0 );
	    // Returning true consumes the long press, so onClick does not also fire.
	    return true;
	}	
	
	/** Sets the button's ID based on a list item.*/
	public void SetId( String id )
	{
		buttonId = id;
	}
	
	/* Handle Custom labels for 'Ok' and 'Cancel'.*/
	public final String resolveLabel(String text) {
		// Only an exact "ok" or "cancel", ignoring case, is replaced. text must not be null.
		String lcText = text.toLowerCase(Locale.ROOT);
		if(ChromeClient.customOkLabel != null && lcText.equals("ok"))
			text = ChromeClient.customOkLabel;
		else if(ChromeClient.customCancelLabel != null && lcText.equals("cancel"))
			text = ChromeClient.customCancelLabel;
		
		return text;
	}
	
	/** Return the plain text visible after processing. */
	public String getPlainText() {
		return this.getText().toString();
	}
	
	/** Return a scaled text size suitable for the platform.*/
	public float scaledTextSize(String size)
	{ 
		return script.getTextSize(this,size);
	}
	
	/** Sets the background colour.*/
	public void setBackgroundTint(int color)
	{
		if(!styleOptions.contains("holo") && styleOptions.contains("custom")
				)
	    {
	    	// Recolours layer 1 of the drawable for the current state only. mutate keeps the
	    	// change from spreading to other drawables sharing that state.
	    	LayerDrawable shape = (LayerDrawable)getBackground().getCurrent();
	    	shape.mutate();
	    	
	    	// set the colour of the button plate layer
	    	((GradientDrawable)shape.getDrawable(1)).setColor(color);
	    }
		else setBackgroundColor(color);
	}
	
	/** Sets the text eliipsize mode {start,middle,end,marquee}*/
	public void setEllipsizeMode(String value)
	{
		String mode = value.toLowerCase();
		
		// Checked in order, so a value containing both "start" and "end" selects START.
		if( mode.indexOf("start")>-1 ) setEllipsize( TextUtils.TruncateAt.START );
		else if( mode.indexOf("marq")>-1 ) setEllipsize( TextUtils.TruncateAt.MARQUEE );
		else if( mode.indexOf("middle")>-1 ) setEllipsize( TextUtils.TruncateAt.MIDDLE );
		else if( mode.indexOf("end")>-1 ) setEllipsize( TextUtils.TruncateAt.END );
	}
	
	/** Sets enabled state and grays color if disabled.*/
	public void setEnabledState(boolean enable)
	{
		setEnabled(enable);
		float alpha = 1;
		// Disabled buttons fade to 0.8 on a dark theme and to 0.4 otherwise.
		if(!enable) alpha = ChromeClient.darkTheme.darkTheme ? 0.8f:0.4f;
		setAlpha(alpha);
	}

	/** Load and set a true type font from a file in the script folder */
	public void setFontFromAsset(String folder)
	{
		Typeface tf = AndroidUtils.loadTypeface(context, folder, IOIOScript.mainDir);
			if (tf != null)
				setTypeface(tf); 
	}
	
	/** Sets the button's caption text */
	public void setHtmlText( String text ) 
	{
		this.caption = resolveLabel(text);

		//Map FontAwesome icon range if applicable
		if(styleOptions.indexOf("fontawesome") >-1) text = AndroidUtils.getStringResourceIdentifier2(context, text);
		text=resolveLabel(text);
		
		setText(Html.fromHtml(text, imageGetter, tagHandler));
	}
	
	public void reset(String defaultState)
	{
		
	}
	
	/** Sets the click event function name */
	public void setClickEvent(String fcn)
	{
		clickEvent = fcn;
	}
	
	/** Sets the long click event function name */
	public void setLongClickEvent(String fcn)
	{
		longClickEvent = fcn;
	}
	
	/** Sets the text drop shadow */
	public void setShadow(float dx,float dy,float sigma, int color)
	{
		setShadowLayer(dx,dy,sigma,color);
	}
	
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
			
		// If we're autosizing, we have to wait until layout has finished
		// to adjust the size otherwise the width might not have been
	    // computed yet
		if (autoSize && (changed || needsMeasure)) {
			// Limits exclude compound padding: 200 px wide with 10 px on each side gives 180.
			int widthLimit = (r - l) - getCompoundPaddingLeft()- getCompoundPaddingRight();
			int heightLimit = (b - t) - getCompoundPaddingBottom()- getCompoundPaddingTop();
		       fitText(widthLimit, heightLimit, 0);
		 }
		 super.onLayout(changed, l, t, r, b);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	// If the text, textsize, or width of the TextView change also mark for resize
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Forces the next onLayout to refit even if the bounds did not change.
		needsMeasure = true;
	}
	
	@Override
	public void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		needsMeasure = true;
	}

	/** Sets the textsize and adjusts autoShrink accordingly.*/
	public void applyTextSize(final float size, final String units)
	{
		if( styleOptions.indexOf("html")>-1 ) setText( Html.fromHtml(caption, imageGetter, tagHandler) ); //Refresh image size
		if(autoSize)
		{
			if(DebugFlags.enabled) Log.d("Nxt","ToPixelsIn: "+size+" mode:"+units);
			// Converts the size to pixels for fitText.
			float tsize = IOIOScript.toTextPixels(context, size, units);
			if(DebugFlags.enabled) Log.d("Nxt","ToPixelsOut: "+tsize);
			int widthLimit = (width) - getCompoundPaddingLeft() - getCompoundPaddingRight();
		    int heightLimit = (height) - getCompoundPaddingBottom() - getCompoundPaddingTop();
	   	    // Uses the stored width and height, not the laid-out size. If these leave no room,
	   	    // fitText returns early and the requested size is not applied.
	   	    fitText(Math.max(0, widthLimit), Math.max(0, heightLimit), tsize);
		}
		else ((IOIOScript)context).setTextSize(this,size,units);
	}

	@Override
	public void setHeight(int pixels) {
		// Keeps the stored height in step with applyTextSize.
		height = pixels;
		super.setHeight(pixels);
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		super.setText(text, type);
		if(autoSize)
		{
			// Before layout getWidth() is 0, so fitText returns. The needsMeasure flag from
			// onTextChanged then lets onLayout do the fit.
			int widthLimit = (getWidth()) - getCompoundPaddingLeft()
				    - getCompoundPaddingRight();
			int heightLimit = (getHeight()) - getCompoundPaddingBottom()
				    - getCompoundPaddingTop();
			fitText(Math.max(0, widthLimit), Math.max(0, heightLimit),0);
		}
	}

	@Override
	public void setWidth(int pixels) {
		// Keeps the stored width in step with applyTextSize.
		width = pixels;
		super.setWidth(pixels);
	}
}
