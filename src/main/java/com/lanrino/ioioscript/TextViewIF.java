/*
 * A TextView configured from a script's style-flag string, which also forwards its touch and
 * long-click events to named script functions. The constructor lower-cases the flags and uses them
 * to set colour, gravity, wrapping, typeface, touch pass-through and auto-sizing, then sets the
 * initial text as HTML or plain text. appendLines keeps a rolling list of escaped, optionally
 * coloured HTML log lines and re-renders the whole list through setHtmlText. With auto-sizing on,
 * onSizeChanged and onTextChanged set needsResize, and onLayout, setText and applyScale call
 * fitTextToBox to fit the text size to the box inside the padding.
 */
package com.lanrino.ioioscript;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tma.app1tma.R;

import java.util.ArrayList;

import unnamed.AndroidUtils;
import unnamed.ByteCodec;
import unnamed.HtmlImageGetter;
import unnamed.IgnoreTagHandler;
import unnamed.SafeLinkMovementMethod;

public class TextViewIF extends TextView implements IBase,View.OnLongClickListener
{
	public String elementId;
	public Context context;
	public String styleFlags;
	public boolean touchEnabled=true;
	/**
	 * When true, onTouchEvent hands every event straight to TextView, and the constructor installs
	 * no long-click listener.
	 */
	public boolean passThrough=false;
	/**
	 * Set when a long-click callback runs, so that onTouchEvent drops the up callback that ends
	 * the same press.
	 */
	public boolean longPressed=false;
	public boolean singleLine=false;
	public String overrideAction,upAction,moveAction,downAction,longClickAction;
	public ArrayList<String> logLines=new ArrayList<String>();
	/**
	 * 0 means the line limit is not yet known, and appendLines then derives it from the view
	 * height.
	 */
	public int maxLines=0;
	/**
	 * Pixel size cached from setViewSize and the setWidth/setHeight overrides; applyScale measures
	 * against these instead of getWidth/getHeight, so it can run before layout.
	 */
	public int widthPx=0,heightPx=0;
	public boolean autoSize=false;
	public boolean autoSizeFill=false;
	public boolean needsResize=false;
	public Typeface typeface;
	/**
	 * Upper and lower pixel bounds for the sizes fitTextToBox tries.
	 */
	public float maxTextSize=88.0f;
	public float minTextSize=0.1f;
	public int textScale=1;
	public HtmlImageGetter imageGetter;
	public IgnoreTagHandler tagHandler=new IgnoreTagHandler();

	public TextViewIF(Context context_,String initText,
			float width,
			float height,
			String styleFlags_) {
		super(context_);

		context=context_;
		styleFlags=styleFlags_.toLowerCase();

		if (styleFlags.indexOf("link")>-1)
		{
			this.setMovementMethod(new SafeLinkMovementMethod());
			// No comma is added, so "link" becomes "linkmultiline", which the later
			// indexOf("multiline") check still finds.
			styleFlags+="multiline";
			passThrough=true;
		}
		if (styleFlags.indexOf("log")>-1)
		{
			styleFlags+=",multiline,left,nowrap";
		}
		// A theme colour of -1 or less leaves the default text colour; otherwise the long is cast
		// to an int ARGB value.
		long color=ChromeClient.darkTheme.textColor1;
		if (color>-1)
			this.setTextColor((int)color);
		IOIOScript.setLayoutOptions(this,styleFlags,"");


		// setViewSize returns the resolved size in pixels, and the constructor keeps it for
		// applyScale.
		Point size=((IOIOScript)context).setViewSize(this, width,height,"");
		widthPx=size.x;
		heightPx=size.y;
		int gravity=0;
		// "left" takes precedence over "right", and the default is centred; vertically, "vcenter"
		// beats "bottom", and the default is top.
		if (styleFlags.indexOf("left")>-1)
			gravity|=Gravity.LEFT;
		else if (styleFlags.indexOf("right")>-1)
			gravity|=Gravity.RIGHT;
		else
			gravity|=Gravity.CENTER_HORIZONTAL;

		if (styleFlags.indexOf("vcenter")>-1)
			gravity|=Gravity.CENTER_VERTICAL;
		else if (styleFlags.indexOf("bottom")>-1)
			gravity|=Gravity.BOTTOM;
		else
			gravity|=Gravity.TOP;

		this.setGravity(gravity);
		if (styleFlags.indexOf("monospace")>-1)
			this.setTypeface(Typeface.MONOSPACE);
		if (styleFlags.contains("nowrap"))
			this.setHorizontallyScrolling(true);
		// singleLine is also read by fitTextToBox, which checks width overflow only for
		// single-line text.
		if (styleFlags.indexOf("multiline")==-1)
		{
			this.setSingleLine(true);
			singleLine=true;
		}
		if (styleFlags.indexOf("bold")>-1)
			this.setTypeface(null,Typeface.BOLD);

		if (styleFlags.indexOf("lego")>-1)
		{
			this.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.lego_textbox));
			this.setTextColor(Color.DKGRAY);
		}
		if (styleFlags.indexOf("touchthrough")>-1)
			passThrough=true;

		if (styleFlags.indexOf("fontawesome")>-1)
		{
			typeface=AndroidUtils.loadTypeface(context,"/android_asset/fonts/fontawesome-webfont.ttf",IOIOScript.mainDir);
			if (typeface!=null) this.setTypeface(typeface);
			// setIconText and setHtmlText apply the same conversion to later text.
			initText=AndroidUtils.getStringResourceIdentifier2(context, initText);
		}

		// "autoscale" and "autoshrink" only shrink text to fit, while "autosize" also grows it to
		// fill the box.
		if (styleFlags.contains("autoscale"))
			autoSize=true;
		if (styleFlags.contains("autoshrink"))
			autoSize=true;
		if (styleFlags.contains("autosize"))
			autoSizeFill=autoSize=true;
		
		if (!passThrough)
		{
			this.setLongClickable(true);
			this.setOnLongClickListener(this);
		}

		//Image scale factor for HTML text
		if (styleFlags.contains("x2"))
			textScale=2;
		else if (styleFlags.contains("x3"))
			textScale=3;
		else if (styleFlags.contains("x4"))
			textScale=4;
		
		//Load any images contained in HTML
		imageGetter=new HtmlImageGetter(context_, this.getPaint(),IOIOScript.mainDir,textScale);
		// With autoSize set, this setText reaches the override below while the width is still 0,
		// so fitting waits for onLayout.
		if (styleFlags.indexOf("html")>-1)
			this.setText(Html.fromHtml(initText,this.imageGetter,tagHandler));
		else
			this.setText(initText);
	}

	/**
	 * Each input line is escaped into HTML and wrapped in a font tag for "red", "green" or "blue",
	 * checked in that order. The line is added to logLines, and the oldest entries are trimmed to
	 * maxLines. "clear" empties the list first, so empty text with "clear" just blanks the view.
	 * For example, "a<b c" with "red" is stored as <font
	 * …color='#dd2222'>a&lt;b&nbsp;c</font><br>.
	 */
	public void appendLines(String text,String flags)
	{	flags=flags.toLowerCase();
		StringBuffer sb;
		if (flags.indexOf("clear") > -1)
			logLines.clear();
		if (text.length()>0)
		{
			// Splitting on newlines makes each piece a separate log entry.
			String[] lines=text.split("\n");
			for (int pos=0;pos<lines.length;pos++)
			{
				sb=new StringBuffer(lines[pos].length());
				int len=lines[pos].length();
				for (int i=0;i<len;i++)
				{
					char c=lines[pos].charAt(i);
					switch (c)
					{
					case '<': 
						sb.append("&lt;"); //$NON-NLS-1$
						break;
					case '>':
						sb.append("&gt;"); //$NON-NLS-1$
						break;
					case '&':
						sb.append("&amp;"); //$NON-NLS-1$
						break;
					case '"':
						sb.append("&quot;"); //$NON-NLS-1$
						break;
					// Spaces become &nbsp; so that Html.fromHtml keeps runs of spaces and
					// indentation.
					case ' ':
						sb.append("&nbsp;"); //$NON-NLS-1$
						break;
					case '\n':
						sb.append("&lt;br/&gt;"); //$NON-NLS-1$
						break;
					default:
						// Characters at 160 and above become numeric entities; e.g. 'é' (233) is
						// written as "&#233;".
						if (((int)c & 0xFFFF) >= 160) 
						{
							sb.append("&#"); //$NON-NLS-1$
							sb.append(new Integer((int)c & 0xFFFF).toString());
							// The trailing ';' is written by the shared sb.append(c) below, which
							// closes the entity.
							c = ';';
						}
						sb.append(c);
						continue;
					}
					continue;
				}
				String str=sb.toString();
				if (flags.indexOf("red")>-1)
					logLines.add("<font face='Arial' color='#dd2222'>"+str+"</font><br>");
				else
					if (flags.indexOf("green")>-1)
						logLines.add("<font face='Arial' color='#009900'>"+str+"</font><br>");
					else
						if (flags.indexOf("blue")>-1)
							logLines.add("<font face='Arial' color='#5055ff'>"+str+"</font><br>");
						else
							logLines.add(str+"<br>");

				// For example, a 300px-high view with a 40px line height gives 7 lines. Before
				// layout the height is 0, so the result stays 0 and is tried again on the next
				// line.
				if (maxLines==0)
					maxLines=getHeight() / getLineHeight();
				// Oldest lines are dropped down to maxLines once it is known; lines logged before
				// layout (height 0) are kept until then.
				while (maxLines>0 && logLines.size()>maxLines)
					logLines.remove(0);
			}
		}
		// The whole list is rebuilt and re-rendered on every call, including calls that only clear
		// it.
		sb=new StringBuffer();
		for (String line:logLines)
			sb.append(line);
		this.setHtmlText(sb.toString());
	}

	/**
	 * Finds a text size, starting from size or from the current paint size when size is 0,
	 * negative or NaN, by measuring the text at the given wrap width. It returns early on empty
	 * text or a zero box. It shrinks 1px at a time while the text overflows, down to minTextSize.
	 * Because && binds tighter than ||, multi-line text is checked only for height. For example,
	 * starting at 20px where 16px fits, it tries 20, 19, 18, 17 and 16.
	 */
	public final void fitTextToBox(int desiredWidth,int desiredHeight,float size)
	{	if (!(size>0)) size=this.getPaint().getTextSize();

	CharSequence text = this.getText();
	if (text == null || text.length() == 0)
		return;
	if (desiredWidth == 0 || desiredHeight == 0)
		return;

	Rect bounds;
	do
	{
		bounds=AndroidUtils.measureText(text,this.getPaint(),desiredWidth,size,singleLine);
		if (singleLine && bounds.width() > desiredWidth || bounds.height() > desiredHeight)
		{
			if (size>minTextSize) size=Math.max(size-1, minTextSize); else break;
		} else
			break;
	} while (true);


	// The grow phase adds 1px while both dimensions still have more than 2px of slack and size is
	// below maxTextSize.
	if (autoSizeFill)
	{
		bounds=AndroidUtils.measureText(text,this.getPaint(),desiredWidth,size,singleLine);	
		while (bounds.width()<desiredWidth-2 && bounds.height()<desiredHeight-2
				&& size<maxTextSize)
		{
			size=Math.min(size+1, maxTextSize);
			bounds=AndroidUtils.measureText(text,this.getPaint(),desiredWidth,size,singleLine);	
		};
	}

	// The size is in raw pixels, so no further density scaling is applied.
	this.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
	needsResize=false;

	}
	
	/**
	 * Always consumes the long click; a press without a longClickAction only suppresses the
	 * default handling.
	 */
	@Override
	public boolean onLongClick(View view) 
	{
		if (longClickAction!=null)
		{
			((IOIOScript)context).callObject(elementId,longClickAction,"{source:_map[\\\""+elementId+"\\\"]}",0);
			longPressed=true;
		}
		return true;
	}


	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) 
	{
		// Default TextView handling, such as link clicks, applies only on this path.
		if (passThrough)
			return super.onTouchEvent(event);
		
		// A disabled or hidden view does not consume the event and resets the long-press state.
		if (!touchEnabled || this.getVisibility() == View.INVISIBLE || this.getVisibility() == View.GONE)
		{
			longPressed=false;
			return false;
		}
		
		// Running the base handler first keeps long-click detection working; its result is
		// ignored, and the method returns true.
		super.onTouchEvent(event);

		if (overrideAction!=null || upAction!=null || moveAction!=null || downAction!=null)
		{
			String action="";
			String func=null;
			// getAction() is not masked, so extra-finger pointer down/up events fall to default,
			// leave action empty and produce no callback.
			switch (event.getAction()) 
			{
			case MotionEvent.ACTION_DOWN:
				action="Down";
				func=downAction;
				break;
			case MotionEvent.ACTION_MOVE:
				action="Move";
				func=moveAction;
				break;
			case MotionEvent.ACTION_UP:
				action="Up";
				func=upAction;
				break;
			default:
				break;
			}
			// Positions become fractions of the view size; for example, x=50 on a 200px-wide view
			// gives 0.25.
			float primaryX=ByteCodec.getPointerX(event,0) / this.getWidth();
			float primaryY=ByteCodec.getPointerY(event,0) / this.getHeight();
			float secondaryX=ByteCodec.getPointerX(event,1) / this.getWidth();
			float secondaryY=ByteCodec.getPointerY(event,1) / this.getHeight();
			float tertiaryX=ByteCodec.getPointerX(event,2) / this.getWidth();
			float tertiaryY=ByteCodec.getPointerY(event,2) / this.getHeight();
			int numPointers=ByteCodec.getPointerCount(event);
			// An override function receives down, move and up alike, with the phase given in the
			// action field.
			if (overrideAction!=null) func=overrideAction;
			// After a long press, the next event whose chosen function is the up handler is
			// dropped, and the flag is cleared.
			if (longPressed && func==upAction)
			{
				longPressed=false;
				func=null;
			}
			if (func!=null && action.length()>0)
							((IOIOScript)context).callObject(elementId,func,
						"{source:_map[\\\""+elementId+"\\\"],"+
						"action:\\\""+action+"\\\","+
						"count:"+numPointers+","+
						"X:"+primaryX+","+
						"Y:"+primaryY+","+
						"x:["+primaryX+","+secondaryX+","+tertiaryX+"],"+
						"y:["+primaryY+","+secondaryY+","+tertiaryY+"]}",0); 

		}
		return true;

	}
	
	public void setIconText(String text)
	{
		if (styleFlags.indexOf("fontawesome")>-1)			
			text=AndroidUtils.getStringResourceIdentifier2(context, text);
		this.setText(text);
	}

	@Override
	public void	SetId(String elementId_)
	{
		elementId=elementId_;
	}
	
	/**
	 * Converts the current spans back to HTML, so markup set through setHtmlText comes back in
	 * Android's Html output form.
	 */
	public String getHtmlText()
	{ return Html.toHtml(new SpannableString(this.getText())); }

	public int countLines()
	{ return this.getLineCount(); }						//Lines of text
	
	public int getLineStartOffset(int line)
	{	if (this.getLayout()!=null)
		return this.getLayout().getLineStart(line); 	//Character offset of line start
		return 0;
	}
	/**
	 * The layout's pixel top is divided by IOIOScript.usableHeight; with no layout yet, it returns
	 * 0.
	 */
	public float getLineTopFraction(int line)
	{	if (this.getLayout()!=null)
		return (float)this.getLayout().getLineTop(line) / IOIOScript.usableHeight;	//Fraction of screen y position
		return 0;
	}
	
	/**
	 * This returns 0 before layout, when the height is 0.
	 */
	public int getVisibleLineCount()
	{ return this.getHeight()/this.getLineHeight(); }

	public String getPlainText()
	{
		return this.getText().toString();
	}
	
	public float measureText(String text)
	{
		return ((IOIOScript)context).getTextSize(this,text);
	}

	/**
	 * The first substring match wins, in the order start, marq, middle, end; for example,
	 * "marquee" gives MARQUEE. No match leaves the current mode.
	 */
	public void	setEllipsizeMode(String modeString)
	{
		TextUtils.TruncateAt mode=null;
		modeString=modeString.toLowerCase();
		if (modeString.indexOf("start")>-1)
			mode=TextUtils.TruncateAt.START;
		else
			if (modeString.indexOf("marq")>-1)
				mode=TextUtils.TruncateAt.MARQUEE;
			else
				if (modeString.indexOf("middle")>-1)
					mode=TextUtils.TruncateAt.MIDDLE;
				else
					if (modeString.indexOf("end")>-1)
						mode=TextUtils.TruncateAt.END;
		if (mode!=null)
			this.setEllipsize(mode);
	}
	
	public void	setFontFile(String fontFileName)
	{
		typeface=AndroidUtils.loadTypeface(context, fontFileName, IOIOScript.mainDir);
		if (typeface!=null) this.setTypeface(typeface);		
	}

	public void setHtmlText(String htmlText)
	{
		if (styleFlags.indexOf("fontawesome")>-1)			
			htmlText=AndroidUtils.getStringResourceIdentifier2(context, htmlText);
		this.setText(Html.fromHtml(htmlText,this.imageGetter,tagHandler));
	}
	
	/**
	 * This takes effect on the next appendLines call, and 0 makes it recompute the limit from the
	 * height.
	 */
	public void	setMaxLineCount(int numLines)
	{
		this.maxLines=numLines;
	}
	
	public void ignore(String value)
	{
		
	}
	
	public void setLongClickAction(String function)
	{
		longClickAction=function;
	}
	
    /**
     * Fitting happens before super.onLayout, so the new size is used in this layout pass; the box
     * is the view bounds minus compound padding.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (autoSize && (changed || needsResize))
        	fitTextToBox( right-left-this.getCompoundPaddingLeft()-this.getCompoundPaddingRight(), 
        			  bottom-top-this.getCompoundPaddingBottom()-this.getCompoundPaddingTop(), 0.0f);
        super.onLayout(changed, left, top, right, bottom);
    }	
 
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
       super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {	super.onSizeChanged(w, h, oldw, oldh);
    	// The next onLayout refits, even if its changed argument is false.
    	needsResize=true;
    }
    
    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
    {
    	super.onTextChanged(text, start, lengthBefore, lengthAfter);
    	needsResize=true;
    }
    
	public void setOverrideAction(String function)
	{
		overrideAction=function;
	}

	public void setDownAction(String function)
	{
		downAction=function;
	}
	
	public void setMoveAction(String function)
	{
		moveAction=function;
	}
	
	public void setUpAction(String function)
	{
		upAction=function;
	}

	@Override
    public void setHeight(int pixels) {
        heightPx = pixels;
        super.setHeight(pixels);
    }
    
	/**
	 * Every setText, including those from appendLines and the constructor, refits when autoSize is
	 * set. Before layout the box clamps to 0, so fitTextToBox returns early and needsResize stays
	 * set for onLayout.
	 */
	@Override
    public void setText(CharSequence text, TextView.BufferType type)
    {
    	super.setText(text, type);
        if (autoSize)
        {
            int desiredWidth = this.getWidth()-this.getCompoundPaddingLeft()-this.getCompoundPaddingRight();
            int desiredHeight = this.getHeight()-this.getCompoundPaddingBottom()-this.getCompoundPaddingTop();
            fitTextToBox(Math.max(0,desiredWidth), Math.max(0,desiredHeight),0.0f);
        }
    }
    
    @Override
    public void setWidth(int pixels) 
    {
        widthPx = pixels;
        super.setWidth(pixels);
    }
    
	public void setTextShadow(float blurSigma,float dx,float dy,int shadeColor)
	{
		this.setShadowLayer(blurSigma, dx, dy, shadeColor);
	}

	/**
	 * With autoSize, the requested size is converted to pixels and used as the starting point for
	 * fitting inside the cached widthPx/heightPx box. Otherwise the host sets the size directly.
	 */
	public void applyScale(float textSize,String unitOfMeasure)
	{
		if (autoSize)
		{
			float scaledSize=IOIOScript.toTextPixels(context, textSize, unitOfMeasure);
			int desiredWidth = widthPx-this.getCompoundPaddingLeft()-this.getCompoundPaddingRight();
			int desiredHeight = heightPx-this.getCompoundPaddingBottom()-this.getCompoundPaddingTop();
			fitTextToBox(Math.max(0,desiredWidth), Math.max(0,desiredHeight),scaledSize);
		}
		else
			((IOIOScript)context).setTextSize(this,textSize,unitOfMeasure);
	}

	public void setTouchEnabled(boolean enabled)
	{
		touchEnabled=enabled;
	}
}
