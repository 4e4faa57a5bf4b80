/*
 * Gives scripts a slider whose internal progress always runs from 0 to 1000 and is mapped to 0 to
 * scaleMax. During a drag, onProgressChanged calls the script's onChangeCallback through
 * ioioScript.callObject at most once per throttleMs. onStopTrackingTouch always sends the final
 * value. Every notification is also passed to sendToParentLayout. setValueSilently clears
 * notifyEnabled around setProgress, so script-driven moves do not call back. Colours from
 * ChromeClient.darkTheme are applied at construction.
 */
package com.lanrino.ioioscript;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.widget.SeekBar;

import com.tma.app1tma.R;

import unnamed.ColorMatrixUtils;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class SeekBarIF extends android.widget.SeekBar implements IBase, SeekBar.OnSeekBarChangeListener {
	public IOIOScript ioioScript;
	public String onChangeCallback;
	public String options;
	public float scaleMax = 1000.0f;
	public boolean notifyEnabled = true;
	public String elementId;
	public float throttleMs = 100.0f;
	public long lastNotifyTime = 0;

	public void setValueSilently(float value) {
		notifyEnabled = false;
		// Example: with scaleMax 50, value 25 gives progress 500. SeekBar clamps out-of-range
		// progress to 0 to 1000.
		setProgress((int)(value * 1000.0f / scaleMax));
		notifyEnabled = true;
	}

	public float getValue() {
		// With progress 500 and scaleMax 50, this returns 25.0.
		return scaleMax * getProgress() / 1000.0f;
	}

	/**
	 * Changing the scale leaves progress untouched, so the reported value changes in proportion.
	 */
	public void setScale(float scale) {
		this.scaleMax = scale;
	}

	public void setThrottleInterval(float intervalMs) {
		this.throttleMs = intervalMs;
	}

	public SeekBarIF(Context context, String options) {
		super(context);
		ioioScript = (IOIOScript)context;
		this.options = options.toLowerCase(Locale.ROOT);
		this.setMax(1000);

		// The custom drawables are used only when neither the holo theme nor the legacy style is
		// active.
		if (!ChromeClient.darkTheme.holoTheme && !ChromeClient.darkTheme.legacyStyle) {
			this.setProgressDrawable(context.getResources().getDrawable(R.drawable.custom_seekbar));
			this.setThumb(context.getResources().getDrawable(R.drawable.btn_round));
			if (ChromeClient.darkTheme.buttonStyle != null && ChromeClient.darkTheme.darkTheme) this.setColorFilter2((int)ChromeClient.darkTheme.buttonStyle.btnColor, "MULTIPLY", "notrack");
		}

		// A value of -1 means the colour is unset. The legacy style tints the thumb as well;
		// otherwise "nothumb" limits the tint to the track.
		if (ChromeClient.darkTheme.highlightColor > -1L) this.setColorFilter2((int)ChromeClient.darkTheme.highlightColor, "SRC_IN", (ChromeClient.darkTheme.legacyStyle ? "" : "nothumb"));
		// The inset fields supply the matrix parameters: bottom is hue, right plus 20 is
		// saturation when right > -80, left is brightness and top is contrast. For example, right
		// -30 becomes -10, while right -90 stays -90.
		if (ChromeClient.darkTheme.insets != null) 
			applyColorMatrix(ChromeClient.darkTheme.insets.bottom, ChromeClient.darkTheme.insets.right + (ChromeClient.darkTheme.insets.right > -80 ? 20 : 0), ChromeClient.darkTheme.insets.left, ChromeClient.darkTheme.insets.top);
		this.setOnSeekBarChangeListener(this);
		IOIOScript.setLayoutOptions(this, this.options, "");
	}

	public void SetOnChange(String callbackId) {
		onChangeCallback = callbackId;
	}

	@Override
	public void SetId(String id) {
		elementId = id;
	}

	/**
	 * mode must be an exact PorterDuff.Mode constant name, or valueOf throws
	 * IllegalArgumentException. "notrack" or "nothumb" in track skips that part.
	 */
	public void setColorFilter2(int color, String mode, String track) {
		if (!track.toLowerCase().contains("notrack")) getProgressDrawable().setColorFilter(color, PorterDuff.Mode.valueOf(mode));
		if (!track.toLowerCase().contains("nothumb")) getThumb().setColorFilter(color, PorterDuff.Mode.valueOf(mode));
	}

	public void applyColorMatrix(int hue, int saturation, int brightness, int contrast) {
		// The parameters are reordered here to match createColorMatrix(brightness, contrast,
		// saturation, hue).
		ColorMatrix mat = ColorMatrixUtils.createColorMatrix(brightness, contrast, saturation, hue);
		getProgressDrawable().setColorFilter(new ColorMatrixColorFilter(mat));
		getThumb().setColorFilter(new ColorMatrixColorFilter(mat));
	}

	@Override 
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (notifyEnabled && onChangeCallback != null) {
			// With throttleMs 100: a change at t=1000 is sent, one at t=1050 is dropped, and one
			// at t=1120 is sent. Dropped values are not queued.
			if (System.currentTimeMillis() - lastNotifyTime > throttleMs) {
				ioioScript.callObject(elementId, onChangeCallback, "" + (scaleMax * progress / 1000.0f), 0);
				lastNotifyTime = System.currentTimeMillis();
				IOIOScript.sendToParentLayout(this, elementId);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// This also refreshes lastNotifyTime, so a progress change right after release is
		// throttled.
		if (notifyEnabled && onChangeCallback != null) {
			ioioScript.callObject(elementId, onChangeCallback, "" + getValue(), 0);
			lastNotifyTime = System.currentTimeMillis();
			IOIOScript.sendToParentLayout(this, elementId);
		}
	}

	public void setHint(String hint) {
	}
}
