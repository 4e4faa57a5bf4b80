package unnamed;

/**
 * The PHP language: // and # start line comments, $ a variable, 'text' is a literal too.
 */
public class PhpLanguage extends CharPredicate {

	public static PhpLanguage INSTANCE;

	public static final String[] KEYWORDS = {
		"abstract", "and", "array", "as", "break", "callable", "case", "catch", "class", "clone",
		"const", "continue", "declare", "default", "do", "echo", "else", "elseif", "empty", "enddeclare",
		"endfor", "endforeach", "endif", "endswitch", "endwhile", "extends", "false", "final", "finally",
		"fn", "for", "foreach", "function", "global", "goto", "if", "implements", "include",
		"include_once", "instanceof", "insteadof", "interface", "isset", "list", "namespace", "new",
		"null", "or", "print", "private", "protected", "public", "require", "require_once", "return",
		"static", "switch", "throw", "trait", "true", "try", "unset", "use", "var", "while", "xor",
		"yield"
	};

	// The first character of every comment opener is an operator, so the scan has an entry to replace.
	public static final char[] OPERATORS = {
		'(', ')', '{', '}', '.', ',', ';', '=', '+', '-', '/', '*', '&', '!', '|', ':', '[', ']', '<', '>', '?', '~', '%', '^', '#'
	};

	public PhpLanguage() {
		setKeywords(KEYWORDS);
		operators = buildCharSet(OPERATORS);
	}

	@Override
	public boolean isSpecialWordStart(char ch) {
		return ch == '$';
	}

	// The opener is seen at the character after it, so a lone # before a newline stays plain.
	@Override
	public boolean isLineCommentStart(char ch, char ch2) {
		return (ch == '/' && ch2 == '/') || (ch == '#' && ch2 != '\n');
	}
}
