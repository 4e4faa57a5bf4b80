package unnamed;

/**
 * The Objective-C language: # starts a preprocessor line, @ a compiler directive.
 */
public class ObjectiveCLanguage extends CharPredicate {

	public static ObjectiveCLanguage INSTANCE;

	public static final String[] KEYWORDS = {
		"auto", "break", "case", "char", "const", "continue", "default", "do", "double", "else", "enum",
		"extern", "float", "for", "goto", "if", "inline", "int", "long", "register", "restrict",
		"return", "short", "signed", "sizeof", "static", "struct", "switch", "typedef", "union",
		"unsigned", "void", "volatile", "while", "BOOL", "Class", "id", "IMP", "nil", "Nil", "NO", "SEL",
		"self", "super", "YES", "in", "out", "inout", "bycopy", "byref", "oneway"
	};

	// The first character of every comment opener is an operator, so the scan has an entry to replace.
	public static final char[] OPERATORS = {
		'(', ')', '{', '}', '.', ',', ';', '=', '+', '-', '/', '*', '&', '!', '|', ':', '[', ']', '<', '>', '?', '~', '%', '^'
	};

	public ObjectiveCLanguage() {
		setKeywords(KEYWORDS);
		operators = buildCharSet(OPERATORS);
	}

	@Override
	public boolean isPreprocessorStart(char ch) {
		return ch == '#';
	}

	@Override
	public boolean isSpecialWordStart(char ch) {
		return ch == '@';
	}
}
