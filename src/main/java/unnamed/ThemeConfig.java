/*
 * Holds the colours, sizes and style names of a UI theme and turns part of them into a script
 * snippet. The constructor lowercases the base theme name and overwrites field defaults with one
 * of five presets: dark, light, light_old, dark_old or holo. Any other name keeps the defaults.
 * buildStyle reads the fields when it is called, so changes made after construction show up in its
 * output.
 */
package unnamed;

import android.content.Context;

import com.lanrino.ioioscript.IBase;

import java.util.Locale;

public class ThemeConfig implements IBase {
	public String baseTheme;
	public boolean darkTheme = true;
	public boolean holoTheme = false;
	public boolean legacyStyle = false;
	public boolean useDefaults = true;
	
	/**
	 * The id is discarded; no state here depends on it.
	 */
	@Override
	public void SetId(String id) {
	}
	
	/**
	 * Colours are held as long, so literals with a high FF byte such as 0xFF2E3134L stay positive;
	 * -1 is the default for every colour a preset leaves alone.
	 */
	public long backColor = -1;
	
	public String backgroundImage = null, backgroundOptions = "";
	
	public long dialogColor = -1;
	public float cornerRadius = 3;
	public long dialogBtnColor = -1;

	public long headerColor = -1, textColor1 = -1, textColor2 = -1, btnTextColor = -1;	
	public long linkColor = -1, linkPressedColor = -1;
	public String unitSuffix = null;
	
	/**
	 * Title size and unit go through AndroidUtils.toPixels in buildStyle, so 42 sp becomes a pixel
	 * height that depends on the device.
	 */
	public float  titleSize = 42.0f;
	public String titleUnit = "sp";

	public float  textSize = 19.0f;
	public String  textUnit = "sp";
	
	public float   dividerWidth = 1f;
	public String  textSizeUnit = "sp";
	public long borderColor = -1;
	
	public long rippleColor = -1;
	
	public String styleName = null, backgroundMode = null, linkStyle = null, fontStyle = null;
	public ButtonStyle buttonStyle = null;
	public float[] padding = null;
	public String sizeUnit = "sp";
	// Colour adjustment of the dialogs and controls; null leaves their colours as they are.
	public Padding insets = null;
	
	public long shadowColor = -1;
	public long highlightColor = -1;

	// Read by the loading and progress dialogs; no theme sets them.
	public String themeOptions = null, theme = null;
	public long progressColor = -1, textColor = -1;
	public boolean squareCorners = false;
	
	/**
	 * The name is matched case-insensitively through Locale.ROOT lowercasing, so "Dark" picks the
	 * dark preset; a null name throws NullPointerException.
	 */
	public ThemeConfig(String baseTheme) {
		this.baseTheme = baseTheme.toLowerCase(Locale.ROOT);
		if (this.baseTheme.equals("dark")) {
			darkTheme = true;
			holoTheme = false;
			legacyStyle = false;
			
			cornerRadius = 8;
			dividerWidth = 0f;
			textSize = 14;
			backColor = 0xFF2E3134L;
			textColor1 = 0xFFDDDDDDL;
			textColor2 = 0xFF888888L;
			dialogColor = 0xFF2E3134L;
			dialogBtnColor = 0xFF2E3134L;
			headerColor = 0xFFDDDDDDL;
			borderColor = 0xFF888888L;
			shadowColor = 0x33AAAAAAL;
			highlightColor = 0xFF0085F4L;
			linkStyle = "underline";
			linkColor = 0xFF2E3134L;
			linkPressedColor = 0xFFDDDDDDL;
			
			// custom rounded style
			styleName = "custom";
			// Arguments follow ButtonStyle's order: colour, pressed colour, corner radius 5,
			// stroke colour, elevation 0, alpha 0.8, ripple -1.
			buttonStyle = new ButtonStyle( 0xFF3E4347L, 0xFF3E4347L, 5, 0xFF000000L, 0, 0.8f, -1);
			padding = new float[]{20,10,20,14};
			sizeUnit = "dp";
			backgroundMode = "fill";
			unitSuffix = "";
			
		} else if (this.baseTheme.equals("light")) {
			holoTheme = false;
			legacyStyle = false;
			darkTheme = false;
			backColor = 0xFFFFFFFFL;
			textColor1 = 0xFF000000L;
			textColor2 = 0xFF606060L;
			dialogColor = 0xFFFFFFFFL;
			
			cornerRadius = 8;
			dialogBtnColor = 0x00000000L;
			headerColor = 0xFF606060L;
			borderColor = 0xFF888888L;
			dividerWidth = 0;
			textSize = 14;
			shadowColor = 0x33000000L;
			highlightColor = 0xFF0085F4L;
			linkStyle = "underline";
			linkColor = 0xFFFFFFFFL;
			linkPressedColor = 0xFF000000L;
			
			// custom rounded style
			styleName = "custom";
			btnTextColor = 0xFF000000L;
			
			buttonStyle = new ButtonStyle( 0xFFFAFAFAL, 0xFFFAFAFAL, 5, 0xFF999999L, 0, 1f, -1);
			padding = new float[]{20,10,20,14};
			sizeUnit = "sp";
			backgroundMode = "dark,fill";
			fontStyle = "light";
			unitSuffix = "";
		} else if (this.baseTheme.equals("light_old")) {
			legacyStyle = true;
			holoTheme = false;
			darkTheme = false;
			backColor = 0xFFFFFFFFL;
			styleName = "custom";
			
			// Unlike the newer presets, this button has an elevation of 1, zero alpha and a set
			// ripple colour.
			buttonStyle = new ButtonStyle( 0xFFFFFFFFL, 0xFFCCCCCCL, 2, 0xFF999999L, 1, 0f, 0xFF33B5E5L);
			padding = new float[]{15,0,15,7};
			sizeUnit = "dp";
			// The later assignment wins, so sizeUnit ends as sp.
			sizeUnit = "sp";
			btnTextColor = 0xFF606060L;
			backgroundMode = "dark";
			fontStyle = "light";
			
			dialogColor = 0xFFFFFFFFL;
			dialogBtnColor = 0xFFEEEEEEL;
			headerColor = 0xFF606060L;
			borderColor = 0xFF888888L;
			shadowColor = 0x33000000L;
			rippleColor = 0xFF0099CCL;
			textColor1 = 0xFF777777L;
			textColor2 = 0xFF888888L;
		} else if (this.baseTheme.equals("dark_old")) {
			// No buttonStyle or styleName is set here, so both stay null and buildStyle writes
			// btnColor:null.
			darkTheme = true;
			legacyStyle = true;
			holoTheme = false;
			backColor = 0x99000000L;
			textColor1 = 0xFFDDDDDDL;
			textColor2 = 0xFF888888L;
			dialogColor = 0xFF282828L;
			headerColor = 0xFFDDDDDDL;
			borderColor = 0xFFBBBBBBL;
			rippleColor = 0xFF999999L;
			padding = new float[]{15,0,15,7};
			sizeUnit = "dp";
			sizeUnit = "sp";
			shadowColor = 0x33000000L;
		} else if (this.baseTheme.equals("holo")) {
			// Holo only sets the three flags; every colour, size and style keeps its default.
			holoTheme = true;
			darkTheme = true;
			legacyStyle = false;
		}
	}
	
	public String buildStyle(Context ctx) {
		
		// Builds object-literal text such as _v={baseTheme:'holo',holo:true,dark:true,...}.
		// Colours go through AndroidUtils.formatColor, and the button colour is written as null
		// when buttonStyle is null.
		StringBuilder style = new StringBuilder()
		.append("_v={")
		.append("baseTheme:'").append(baseTheme).append("',")
		.append("holo:" + holoTheme + ",")
		.append("dark:" + darkTheme + ",")
		.append("titleHeight:" + AndroidUtils.toPixels(ctx, titleSize, titleUnit) + ",")
		.append("backColor:" + AndroidUtils.formatColor(backColor) + ",")
		.append("dialogColor:" + AndroidUtils.formatColor(dialogColor) + ",")
		.append("btnColor:" + (  buttonStyle != null ? AndroidUtils.formatColor(buttonStyle.btnColor) : "null" ) + ",")
		.append("dialogBtnColor:" + AndroidUtils.formatColor(dialogBtnColor) + ",")
		.append("textColor1:" + AndroidUtils.formatColor(textColor1) + ",")
		.append("textColor2:" + AndroidUtils.formatColor(textColor2) + ",")
		.append("btnTextColor:" + AndroidUtils.formatColor(btnTextColor) + ",")
		.append("highlightColor:" + AndroidUtils.formatColor(highlightColor))
		.append("}");
		
		return style.toString();
	}

	/**
	 * Four colour-adjust values. Callers pass them as (bottom, right, left, top), which
	 * ColorMatrixUtils.createColorMatrix takes as hue, saturation, brightness and contrast.
	 */
	public static class Padding {
		/**
		 * Values are stored by parameter name, not position: Padding(1,2,3,4) gives bottom 1,
		 * right 2, left 3, top 4.
		 */
		public Padding(int bottom, int right, int left, int top) {
			super();
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}
		public int left = 0;
		public int top = 0;
		public int right = 0;
		public int bottom = 0;
	}
	
	/**
	 * Button look used by the dark, light and light_old presets; buildStyle reads only its
	 * btnColor.
	 */
	public static class ButtonStyle {
		public ButtonStyle(long btnColor, long btnPressedColor, float cornerRadius, long strokeColor, int elevation, float alpha, long rippleColor) {
			super();
			this.btnColor = btnColor;
			this.btnPressedColor = btnPressedColor;
			this.cornerRadius = cornerRadius;
			this.strokeColor = strokeColor;
			this.elevation = elevation;
			this.alpha = alpha;
			this.rippleColor = rippleColor;
		}
		public long btnColor = 0;
		public long btnPressedColor = 0;
		public float cornerRadius = 0;
		public long strokeColor = 0;
		public int elevation = 0;
		public float alpha = 0;
		public long rippleColor;
	}
}
