/*
 * Runs after ColorScheme's constructor and overwrites all eleven of its light colours with dark
 * values.
 */
package unnamed;

/**
 * Light text on a dark background.
 */
public class DarkColorScheme extends ColorScheme {

	public DarkColorScheme() {
		colors.put(ColorRole.FOREGROUND, 0xffe0e0e0);
		colors.put(ColorRole.BACKGROUND, 0xff1e1e1e);
		colors.put(ColorRole.SELECTION_FOREGROUND, 0xff1e1e1e);
		colors.put(ColorRole.SELECTION_BACKGROUND, 0xffa0b8e0);
		colors.put(ColorRole.CARET_FOREGROUND, 0xff1e1e1e);
		colors.put(ColorRole.CARET_BACKGROUND, 0xffe0c040);
		// An alpha of 0x30 (48 of 255) tints the current line with faint white, so its text stays
		// visible.
		colors.put(ColorRole.LINE_HIGHLIGHT, 0x30ffffff);
		colors.put(ColorRole.KEYWORD, 0xff6aa8f0);
		colors.put(ColorRole.COMMENT, 0xff70a060);
		colors.put(ColorRole.LITERAL, 0xffe09060);
		colors.put(ColorRole.SECONDARY, 0xffc090e0);
	}
}
