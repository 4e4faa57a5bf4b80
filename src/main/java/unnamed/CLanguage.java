package unnamed;

/**
 * The C language: # starts a preprocessor line.
 */
public class CLanguage extends CharPredicate {

	public static CLanguage INSTANCE;

	public static final String[] KEYWORDS = {
		"auto", "break", "case", "char", "const", "continue", "default", "do", "double", "else", "enum",
		"extern", "float", "for", "goto", "if", "inline", "int", "long", "register", "restrict",
		"return", "short", "signed", "sizeof", "static", "struct", "switch", "typedef", "union",
		"unsigned", "void", "volatile", "while", "_Bool", "_Complex", "_Imaginary"
	};

	// The first character of every comment opener is an operator, so the scan has an entry to replace.
	public static final char[] OPERATORS = {
		'(', ')', '{', '}', '.', ',', ';', '=', '+', '-', '/', '*', '&', '!', '|', ':', '[', ']', '<', '>', '?', '~', '%', '^'
	};

	public CLanguage() {
		setKeywords(KEYWORDS);
		operators = buildCharSet(OPERATORS);
	}

	@Override
	public boolean isPreprocessorStart(char ch) {
		return ch == '#';
	}
}
