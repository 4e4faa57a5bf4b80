package unnamed;

/**
 * The Java language: @ starts an annotation.
 */
public class JavaLanguage extends CharPredicate {

	public static JavaLanguage INSTANCE;

	public static final String[] KEYWORDS = {
		"abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class", "const",
		"continue", "default", "do", "double", "else", "enum", "extends", "false", "final", "finally",
		"float", "for", "goto", "if", "implements", "import", "instanceof", "int", "interface", "long",
		"native", "new", "null", "package", "private", "protected", "public", "return", "short",
		"static", "strictfp", "super", "switch", "synchronized", "this", "throw", "throws", "transient",
		"true", "try", "void", "volatile", "while"
	};

	// The first character of every comment opener is an operator, so the scan has an entry to replace.
	public static final char[] OPERATORS = {
		'(', ')', '{', '}', '.', ',', ';', '=', '+', '-', '/', '*', '&', '!', '|', ':', '[', ']', '<', '>', '?', '~', '%', '^'
	};

	public JavaLanguage() {
		setKeywords(KEYWORDS);
		operators = buildCharSet(OPERATORS);
	}

	@Override
	public boolean isSpecialWordStart(char ch) {
		return ch == '@';
	}
}
