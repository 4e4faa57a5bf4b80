package unnamed;

/**
 * The parts of the editor that a ColorScheme gives a colour.
 */
public enum ColorRole {
	FOREGROUND, BACKGROUND, SELECTION_FOREGROUND, SELECTION_BACKGROUND,
	CARET_FOREGROUND, CARET_BACKGROUND, LINE_HIGHLIGHT,
	KEYWORD, COMMENT, LITERAL, SECONDARY
}
