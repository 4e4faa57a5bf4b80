/*
 * Defines a light color scheme by filling the inherited color map with a fixed color for four
 * roles.
 */
package unnamed;

public class LightColorScheme extends ColorScheme {
	
	public LightColorScheme() {
		colors.put(ColorRole.FOREGROUND, 0xff333333); // Dark Gray.
		colors.put(ColorRole.BACKGROUND, 0xfff0f0f0); // Light Gray.
		colors.put(ColorRole.SELECTION_FOREGROUND, 0xfff0f0f0);
		colors.put(ColorRole.CARET_FOREGROUND, 0xfff0f0f0);
	}

}
