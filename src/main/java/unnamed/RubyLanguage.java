package unnamed;

/**
 * The Ruby language: # starts a line comment, $ and @ start global and instance variables, 'text' is a literal too; no block comments.
 */
public class RubyLanguage extends CharPredicate {

	public static RubyLanguage INSTANCE;

	public static final String[] KEYWORDS = {
		"BEGIN", "END", "__FILE__", "__LINE__", "alias", "and", "begin", "break", "case", "class", "def",
		"defined", "do", "else", "elsif", "end", "ensure", "false", "for", "if", "in", "module", "next",
		"nil", "not", "or", "redo", "rescue", "retry", "return", "self", "super", "then", "true",
		"undef", "unless", "until", "when", "while", "yield"
	};

	// The first character of every comment opener is an operator, so the scan has an entry to replace.
	public static final char[] OPERATORS = {
		'(', ')', '{', '}', '.', ',', ';', '=', '+', '-', '/', '*', '&', '!', '|', ':', '[', ']', '<', '>', '?', '~', '%', '^', '#'
	};

	public RubyLanguage() {
		setKeywords(KEYWORDS);
		operators = buildCharSet(OPERATORS);
	}

	@Override
	public boolean isSpecialWordStart(char ch) {
		return ch == '$' || ch == '@';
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
