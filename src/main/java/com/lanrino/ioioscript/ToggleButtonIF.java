/*
 * A ToggleButton whose label is the same in both states and whose check changes call a named
 * script function through the IOIOScript host. The constructor merges the theme's style name into
 * the flags, applies the theme text colour, and with "custom" builds a state-list background from
 * three layer drawables styled by DialogStyler. setCheckedSilently turns off notifyEnabled around
 * setChecked, so programmatic changes do not reach the script.
 */
package com.lanrino.ioioscript;

import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.tma.app1tma.R;

import java.util.Locale;

import unnamed.DialogStyler;
import unnamed.ThemeConfig;

public class ToggleButtonIF extends ToggleButton implements IBase,CompoundButton.OnCheckedChangeListener
{
	public String elementId;
	public Context context;
	public IOIOScript host;
	public String styleFlags;
	/**
	 * Name of the script function called on each check change; null means no callback.
	 */
	public String checkedTarget;
	public boolean notifyEnabled=true;
	
	@SuppressWarnings("deprecation")
	public ToggleButtonIF(Context context_,String initText,
						String styleFlags_) {
		super(context_);

		host=(IOIOScript)context_;
		styleFlags=styleFlags_.toLowerCase();
		context=context_;
		
		// Setting the on, off and current text to one value keeps the label from changing when
		// toggled.
		this.setText(initText);
		this.setTextOn(initText);
		this.setTextOff(initText);
		
		// The theme style name is appended without a separator, so the later contains/indexOf
		// checks also match words from the theme name.
		if (ChromeClient.darkTheme.styleName!=null)
			styleFlags+=ChromeClient.darkTheme.styleName.toLowerCase(Locale.ROOT);
		long color=ChromeClient.darkTheme.btnTextColor;
		if (color>-1)
			this.setTextColor((int)color);
		if (styleFlags.indexOf("nosound")>-1)
			this.setSoundEffectsEnabled(false);

		if (styleFlags.indexOf("custom")>-1)
		{
			setBackgroundDrawable(this.getResources().getDrawable(R.drawable.custom_toggle));
			ThemeConfig.ButtonStyle style = ChromeClient.darkTheme.buttonStyle;
			// -1 marks an unset ripple colour, which falls back to the theme highlight. This
			// assignment changes the theme's shared style object, so later buttons see the
			// filled-in value.
			if (style.rippleColor == -1 && ChromeClient.darkTheme.highlightColor > -1)
				style.rippleColor = (int) ChromeClient.darkTheme.highlightColor;
			applyCustomStyle((int) style.btnColor,
					(int) style.btnPressedColor,
					style.cornerRadius,
					(int) style.strokeColor,
					style.elevation,
					style.alpha,
					(int) style.rippleColor);
		}

		this.setOnCheckedChangeListener(this);
		
		IOIOScript.setLayoutOptions(this,styleFlags,"");

	}
	
	/**
	 * The background is rebuilt only when the flags contain "custom", but padding is always
	 * applied. "vertical" picks the vertical drawables and drops the extra left padding.
	 */
	public void applyCustomStyle(int btnColor, int btnPressedColor, 
								 float cornerRadius, 
								 int strokeColor,int elev,float alpha,int touchColor) 
	{	
		if (styleFlags.contains("custom"))
		{
			LayerDrawable btnActive=(LayerDrawable)context.getResources().getDrawable(styleFlags.contains("vertical")?R.drawable.btn_cust_toggle_checked_vert:R.drawable.btn_cust_toggle_checked);
			// The mask turns a set colour into an unsigned value; the unset marker -1 stays -1L,
			// as passed for the other states.
			DialogStyler.applyStyle(context,btnActive, btnColor,
					btnPressedColor,
					cornerRadius,
					strokeColor,elev,alpha,touchColor == -1 ? -1L : touchColor & 0xFFFFFFFFL,false);
	 	
			LayerDrawable btnUp=(LayerDrawable)context.getResources().getDrawable(styleFlags.contains("vertical")?R.drawable.btn_cust_toggle_up_vert:R.drawable.btn_cust_toggle_up);
			DialogStyler.applyStyle(context,btnUp, btnColor,
					btnPressedColor,
					cornerRadius,
					strokeColor,elev,alpha,-1L,false);
			
			LayerDrawable btnDown=(LayerDrawable)context.getResources().getDrawable(styleFlags.contains("vertical")?R.drawable.btn_cust_toggle_down_vert:R.drawable.btn_cust_toggle_down);
			DialogStyler.applyStyle(context,btnDown, btnColor,
					btnPressedColor,
					cornerRadius,
					strokeColor,elev,alpha,-1L,true);

			
			// A StateListDrawable uses the first matching state, so checked beats pressed, and the
			// empty state list must come last as the default.
			StateListDrawable bgSelector=new StateListDrawable();
			bgSelector.addState(new int[] {android.R.attr.state_checked}, 
					btnActive);
					bgSelector.addState(new int[] {android.R.attr.state_pressed}, 
					btnDown);
			bgSelector.addState(new int[] {}, 
					btnUp);
			this.setBackgroundDrawable(bgSelector);

		}

		// The theme padding holds left, top, right and bottom in the theme's size unit, with 16
		// added on the left for horizontal buttons. In the fallback, paddingLeft is still 0,
		// giving 15, 0, 15, 7 dip.
		float[] padding= ChromeClient.darkTheme.padding;
		int paddingLeft=0;
		if (padding!=null)
		{
			if (!styleFlags.contains("vertical")) paddingLeft=16;
			host.setPadding(this, padding[0]+paddingLeft, padding[1], padding[2], padding[3],  ChromeClient.darkTheme.sizeUnit);
		}
		else
			host.setPadding(this, 15+paddingLeft, 0, 15+paddingLeft, 7, "dip");
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isOn) 
	{
		if (notifyEnabled && checkedTarget!=null)
		{
			// extraArgument is set to this button's id before the call; isOn+"" passes "true" or
			// "false".
			host.extraArgument=elementId;
			host.callObject(elementId,checkedTarget,isOn+"",0);
		}		
	}

	@Override
	public void	SetId(String elementId_)
	{
		elementId=elementId_;
	}
	
	public boolean isOn()
	{
		return this.isChecked();
	}
	
	public String getLabel()
	{
		return (String)this.getText();
	}
	
	public float measureLabel(String label)
	{
		return host.getTextSize(this,label);
	}
	
	/**
	 * The listener runs synchronously inside setChecked, so clearing notifyEnabled around it
	 * suppresses the callback for this one change.
	 */
	public void setCheckedSilently(boolean checked)
	{
		notifyEnabled=false;
		this.setChecked(checked);
		notifyEnabled=true;
	}
	
	public void ignore(String value)
	{
		
	}
	
	public void setCheckedTarget(String function)
	{
		checkedTarget=function;
	}
	
	/**
	 * All three texts must change together, or the next toggle would show the old label.
	 */
	public void setLabel(String label)
	{
		this.setText(label);
		this.setTextOn(label);
		this.setTextOff(label);
	}

	public void scaleText(float textSize, String unitOfMeasure)
	{
		host.setTextSize(this,textSize,unitOfMeasure);
	}
	
}
