package unnamed;

/**
 * The fall-through language of the editor, used for every file type without its own (the scripts' own JavaScript among them): C-family comments and strings with JavaScript's keywords.
 */
public class PlainLanguage extends CharPredicate {

	public static PlainLanguage INSTANCE;

	public static final String[] KEYWORDS = {
		"async", "await", "break", "case", "catch", "class", "const", "continue", "debugger", "default",
		"delete", "do", "else", "export", "extends", "false", "finally", "for", "function", "if",
		"import", "in", "instanceof", "let", "new", "null", "of", "return", "super", "switch", "this",
		"throw", "true", "try", "typeof", "undefined", "var", "void", "while", "with", "yield"
	};

	// The first character of every comment opener is an operator, so the scan has an entry to replace.
	public static final char[] OPERATORS = {
		'(', ')', '{', '}', '.', ',', ';', '=', '+', '-', '/', '*', '&', '!', '|', ':', '[', ']', '<', '>', '?', '~', '%', '^'
	};

	public PlainLanguage() {
		setKeywords(KEYWORDS);
		operators = buildCharSet(OPERATORS);
	}
}
