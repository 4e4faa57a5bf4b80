/*
 * Gives scripts a toggle whose label also serves as its on and off text. A checked change calls
 * onChangeCallback with "true" or "false" and notifies the parent layout, except during
 * setCheckedSilently, which clears notifyEnabled. setChecked is overridden to retint the track
 * with the highlight colour when checked and a fixed grey when unchecked. This happens only
 * outside the holo theme and once the constructor has finished, which the initialized flag tracks.
 * The context must be an IOIOScript.
 */
package com.lanrino.ioioscript;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.tma.app1tma.R;

import unnamed.ColorMatrixUtils;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class SwitchIF extends android.widget.Switch implements IBase, CompoundButton.OnCheckedChangeListener {
	public IOIOScript ioioScript;
	public String options;
	public String onChangeCallback;
	public boolean notifyEnabled = true;
	public String elementId;
	public boolean initialized = false;

	public SwitchIF(Context context, String text, String options) {
		super(context);
		ioioScript = (IOIOScript)context;
		this.options = options.toLowerCase(Locale.ROOT);
		// Use a custom button style if we're not in "Holo" mode
		if (!ChromeClient.darkTheme.holoTheme) {
			this.setShowText(false);
			this.setSwitchMinWidth(0);
			this.setTrackResource(R.drawable.switch_track_custom);
			this.setThumbResource(R.drawable.btn_round);
			if (ChromeClient.darkTheme.buttonStyle != null && ChromeClient.darkTheme.darkTheme) {
				// "notrack" limits this button-colour multiply to the thumb.
				this.setColorFilter3((int)ChromeClient.darkTheme.buttonStyle.btnColor, "MULTIPLY", "notrack", false);
			}
		}
		this.setText(text);
		this.setTextOn(text);
		this.setTextOff(text);
		if (ChromeClient.darkTheme.btnTextColor > -1L) 
			this.setTextColor((int)ChromeClient.darkTheme.btnTextColor);
		// At construction the enabled argument is false, so the track starts grey (0x44AAAAAA)
		// rather than the highlight colour, whatever the checked state.
		if (ChromeClient.darkTheme.highlightColor > -1L) this.setColorFilter3((int)ChromeClient.darkTheme.highlightColor, "SRC_IN", "nothumb", false);
		// The inset fields map to the matrix parameters exactly as in SeekBarIF, including the +20
		// for right above -80.
		if (ChromeClient.darkTheme.insets != null) applyColorMatrix(ChromeClient.darkTheme.insets.bottom, ChromeClient.darkTheme.insets.right + (ChromeClient.darkTheme.insets.right > -80 ? 20 : 0), ChromeClient.darkTheme.insets.left, ChromeClient.darkTheme.insets.top);
		this.setOnCheckedChangeListener(this);
		IOIOScript.setLayoutOptions(this, this.options, "");
		// Set last, so setChecked calls made before this point skip the retint, since the
		// highlight-colour setup above has not necessarily run yet.
		initialized = true;
	}

	public void OnToggle(String onChangeCallback) {
		this.onChangeCallback = onChangeCallback;
	}

	@Override
	public void SetId(String id) {
		elementId = id;
	}

	@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (notifyEnabled) {
			// extraArgument is updated on every notified change, even when no callback is set.
			ioioScript.extraArgument = elementId;
			if (onChangeCallback != null) ioioScript.callObject(elementId, onChangeCallback, "" + isChecked, 0);
			IOIOScript.sendToParentLayout(this, elementId);
		}
	}

	public void applyColorMatrix(int hue, int saturation, int brightness, int contrast) {
		ColorMatrix mat = ColorMatrixUtils.createColorMatrix(brightness, contrast, saturation, hue);
		this.getTrackDrawable().setColorFilter(new ColorMatrixColorFilter(mat));
		this.getThumbDrawable().setColorFilter(new ColorMatrixColorFilter(mat));
	}

	public boolean isOn() {
		return isChecked();
	}

	public String getLabel() {
		return (String)getText();
	}

	public float getScaledValue(String metric) {
		return ioioScript.getTextSize(this, metric);
	}

	public void setCheckedSilently(boolean checked) {
		notifyEnabled = false;
		setChecked(checked);
		notifyEnabled = true;
	}

	public void setColorFilter3(int color, String mode, String track, boolean enabled) {
		// When enabled is false the track uses the fixed grey and ignores color. The thumb always
		// gets color unless "nothumb" is given.
		if (!track.toLowerCase().contains("notrack")) getTrackDrawable().setColorFilter(enabled ? color : 0x44AAAAAA, PorterDuff.Mode.valueOf(mode));
		if (!track.toLowerCase().contains("nothumb")) getThumbDrawable().setColorFilter(color, PorterDuff.Mode.valueOf(mode));
	}

	public void setHint(String hint) {
	}
	
	public void setLabel(String label) {
		
		setText(label);
		setTextOn(label);
		setTextOff(label);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		if (initialized) {
			if (!ChromeClient.darkTheme.holoTheme) {
				// Checking paints the track with the highlight colour, and unchecking reverts it
				// to grey. setCheckedSilently also goes through here, so silent changes are
				// recoloured too.
				if (ChromeClient.darkTheme.highlightColor > -1L) this.setColorFilter3((int)ChromeClient.darkTheme.highlightColor, "SRC_IN", "nothumb", checked);
			}
		}
	}

	public void setTextSize(float size, String unit) {
		ioioScript.setTextSize(this, size, unit);
	}
}
