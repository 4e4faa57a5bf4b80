package unnamed;

/**
 * The Python language: # starts a line comment, @ a decorator, 'text' is a literal too; no block comments.
 */
public class PythonLanguage extends CharPredicate {

	public static PythonLanguage INSTANCE;

	public static final String[] KEYWORDS = {
		"False", "None", "True", "and", "as", "assert", "async", "await", "break", "class", "continue",
		"def", "del", "elif", "else", "except", "finally", "for", "from", "global", "if", "import", "in",
		"is", "lambda", "nonlocal", "not", "or", "pass", "raise", "return", "try", "while", "with",
		"yield"
	};

	// The first character of every comment opener is an operator, so the scan has an entry to replace.
	public static final char[] OPERATORS = {
		'(', ')', '{', '}', '.', ',', ';', '=', '+', '-', '/', '*', '&', '!', '|', ':', '[', ']', '<', '>', '?', '~', '%', '^', '#'
	};

	public PythonLanguage() {
		setKeywords(KEYWORDS);
		operators = buildCharSet(OPERATORS);
	}

	@Override
	public boolean isSpecialWordStart(char ch) {
		return ch == '@';
	}

	// The opener is seen at the character after it, so a lone # before a newline stays plain.
	@Override
	public boolean isLineCommentStart(char ch, char ch2) {
		return (ch == '#' && ch2 != '\n');
	}

	@Override
	public boolean isBlockCommentStart(char ch, char ch2) {
		return false;
	}

	@Override
	public boolean isBlockCommentEnd(char ch, char ch2) {
		return false;
	}
}
