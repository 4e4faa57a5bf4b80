/*
 * Gives a drop-down list filled from a delimited string. Its ItemAdapter colours and sizes each
 * row from the outer textColor, textSize and colorMatrix, falling back to theme colours. A
 * selection calls changeCallback with the quoted item text and its position. suppressSelection is
 * a one-shot flag cleared by every onItemSelected. populate and SelectItem set it so that
 * script-driven changes are not reported back. The context must be an IOIOScript.
 */
package com.lanrino.ioioscript;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import unnamed.AndroidUtils;
import unnamed.ColorMatrixUtils;
import unnamed.DebugFlags;
import unnamed.StringUtils;
import java.util.Locale;

public class SpinnerIF extends android.widget.Spinner implements IBase, AdapterView.OnItemSelectedListener {
	public IOIOScript ioioScript;
	public String options;
	public String changeCallback;
	public boolean suppressSelection = false;
	public ItemAdapter adapter;
	public ColorMatrix colorMatrix = null;
	public long textColor = -1L;
	public float textSize = -1.0f;
	public String textUnit = "";
	public Context context;
	public String elementId;

	public SpinnerIF(Context context, String items, String options) {
		super(context);
		ioioScript = (IOIOScript)context;
		// The context field must be set before populate, because populate builds the adapter from
		// this field.
		this.context = context;
		this.options = options.toLowerCase(Locale.ROOT);
		populate(items, ",", true);
		this.setOnItemSelectedListener(this);
		// Here the insets pass straight through as createColorMatrix(left, top, right, bottom),
		// unlike the reordering done in applyColorMatrix.
		if (ChromeClient.darkTheme.insets != null) {
			colorMatrix = ColorMatrixUtils.createColorMatrix(ChromeClient.darkTheme.insets.left, ChromeClient.darkTheme.insets.top, ChromeClient.darkTheme.insets.right, ChromeClient.darkTheme.insets.bottom);
			this.getBackground().setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		}
		IOIOScript.setLayoutOptions(this, this.options, "");
		if (this.options.indexOf("nosound") > -1) this.setSoundEffectsEnabled(false);
	}

	@Override
	public void SetId(String id) {
		elementId = id;
	}

	public void OnSelectItem(String changeCallback) {
		this.changeCallback = changeCallback;
	}

	public void applyColorMatrix(int hue, int saturation, int brightness, int contrast) {
		colorMatrix = ColorMatrixUtils.createColorMatrix(brightness, contrast, saturation, hue);
		this.getBackground().setColorFilter(new ColorMatrixColorFilter(colorMatrix));
	}

	/**
	 * Nothing happens if the text is already selected or not found. The flag is set only once the
	 * view has a width. Before layout, the selection event is reported unless populate had already
	 * set the flag.
	 */
	public void SelectItem(String text) {
		String selectedText = getSelectedText();
		if (selectedText == null || !selectedText.equals(text)) {
			if (DebugFlags.enabled) Log.d("Nxt", (StringUtils.newBuilder("width: ").append(this.getWidth()).toString()));
			int idx = indexOf(text);
			if (idx > -1) {
				if (this.getWidth() > 0) suppressSelection = true;
				setSelection(idx);
			}
		}
	}

	/**
	 * This is a linear, case-sensitive exact match. With duplicate items the first index wins, and
	 * -1 means there is no match.
	 */
	public int indexOf(String s) {
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			if (adapter.getItem(i).compareTo(s) == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns null while there is no selected view, for example before layout or with an empty
	 * adapter.
	 */
	public String getSelectedText() {
		TextView selectedView = (TextView)getSelectedView();
		String selectedText = null;
		if (selectedView != null) selectedText = selectedView.getText().toString();
		return selectedText;
	}

	public float getSelectedMetric(String metric) {
		TextView selectedView = (TextView) getSelectedView();
		return ioioScript.getTextSize(selectedView, metric);
	}

	/**
	 * String.split treats delimiter as a regular expression and drops trailing empty items, so
	 * "a,b,," gives two items. Each call builds a fresh adapter, and replace true always sets the
	 * suppress flag.
	 */
	public void populate(String items, String delimiter, boolean replace) {
		String[] itemsList = items.split(delimiter);
		adapter = new ItemAdapter(context, android.R.layout.simple_spinner_item, itemsList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.setAdapter(adapter);
		if (this.getWidth() > 0 || replace) suppressSelection = true;
	}

	public void setItems(String items, String delimiter) {
		populate(items, delimiter, true);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (DebugFlags.enabled) Log.d("Nxt", "onItemSelected: " + id);
		if (!suppressSelection) {
			if (changeCallback != null) 
				ioioScript.callObject(elementId, changeCallback, StringUtils.newBuilder("\\\"").append(((TextView) view).getText()).append("\\\",").append(position).toString(), 0);
			IOIOScript.sendToParentLayout(this, elementId);
		}
		// Clearing the flag unconditionally means each setting swallows exactly one selection
		// event.
		suppressSelection = false;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * notifyDataSetChanged rebinds the visible rows, so the new colour reaches existing views.
	 */
	public void setTextColor(long textColor) {
		this.textColor = textColor;
		if (adapter != null) adapter.notifyDataSetChanged();
	}

	/**
	 * As an inner class, the adapter reads the outer fields each time it binds a row, so later
	 * setter calls take effect on the next bind.
	 */
	public class ItemAdapter extends ArrayAdapter<String> {

		public ItemAdapter(Context context, int resource,
				String[] items) {
			super(context, resource, items);
		}

		// Hook into dropdown dialog to set text colors correctly
		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			View view = super.getDropDownView(position, convertView, parent);
			
            if (colorMatrix != null) {
            	// The framework's dark list selector is looked up by name in the "android" package
            	// and tinted with the same matrix as the spinner background.
            	int resId = AndroidUtils.getResourceIdInPackage(SpinnerIF.this.context, "drawable/list_selector_holo_dark", "android");
            	Drawable selectorCopy = SpinnerIF.this.context.getResources().getDrawable(resId);
            	selectorCopy.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            	view.setBackgroundDrawable(selectorCopy);
            }
            
			TextView textView = (TextView)view.findViewById(android.R.id.text1);
			// The pressed state is added first because StateListDrawable uses the first matching
			// state, and the empty state set matches everything. The dialogColor background
			// replaces the tinted selector.
			if (ChromeClient.darkTheme.dialogColor > -1L) {
				int selectedColor = (int)ChromeClient.darkTheme.dialogColor;
				int pressedColor = AndroidUtils.shadeColor(selectedColor, 0.1f);
				StateListDrawable sd = new StateListDrawable();
				sd.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
				sd.addState(new int[]{}, new ColorDrawable(selectedColor));
				view.setBackgroundDrawable(sd);
			}

			// Colour precedence is textColor, then the theme's textColor1, then white, with -1
			// meaning unset.
			textView.setTextColor(textColor > -1L ? (int)textColor : (ChromeClient.darkTheme.textColor1 > -1L ? (int)ChromeClient.darkTheme.textColor1 : Color.WHITE));
			if (textSize > -1f) ioioScript.setTextSize(textView, textSize, textUnit);
			
			return view;
		}

		// Hook into main spinner control to set text colors correctly
		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
					
			TextView textView = (TextView)view.findViewById(android.R.id.text1);
			textView.setTextColor(textColor > -1L ? (int)textColor : (ChromeClient.darkTheme.textColor1 > -1L ? (int)ChromeClient.darkTheme.textColor1 : Color.WHITE));
			if (textSize > -1f) ioioScript.setTextSize(textView, textSize, textUnit);
			
			return view;
		}
	}

	public void setTextSize(float size, String unit) {
		textSize = size;
		textUnit = unit;
		if (adapter != null) adapter.notifyDataSetChanged();
	}

	public void setHint(String hint) {
	} 

}
