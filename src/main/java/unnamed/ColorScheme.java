package unnamed;

import java.util.HashMap;

/**
 * The colours of the code editor, one per ColorRole. The base colours are a light scheme;
 * subclasses put their own.
 */
public class ColorScheme {

	public HashMap<ColorRole, Integer> colors = new HashMap<ColorRole, Integer>();

	public ColorScheme() {
		colors.put(ColorRole.FOREGROUND, 0xff202020);
		colors.put(ColorRole.BACKGROUND, 0xffffffff);
		colors.put(ColorRole.SELECTION_FOREGROUND, 0xffffffff);
		colors.put(ColorRole.SELECTION_BACKGROUND, 0xff5a7fb0);
		colors.put(ColorRole.CARET_FOREGROUND, 0xffffffff);
		colors.put(ColorRole.CARET_BACKGROUND, 0xff3a70d0);
		colors.put(ColorRole.LINE_HIGHLIGHT, 0x303a70d0);
		colors.put(ColorRole.KEYWORD, 0xff0000c0);
		colors.put(ColorRole.COMMENT, 0xff3f7f5f);
		colors.put(ColorRole.LITERAL, 0xffa03020);
		colors.put(ColorRole.SECONDARY, 0xff8a4fb0);
	}
}
