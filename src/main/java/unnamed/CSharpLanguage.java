/*
 * Sets up a CharPredicate for C#: the constructor passes the keyword list to setKeywords and
 * stores the operator characters as a set built by buildCharSet, and the two overrides say which
 * single character opens a preprocessor line and which opens a special word.
 */
package unnamed;

/**
 * The C# language: # starts a preprocessor line, @ a verbatim word.
 */
public class CSharpLanguage extends CharPredicate {

	public static CSharpLanguage INSTANCE;

	/**
	 * Contextual words such as get, set, value, var and yield are listed beside the reserved ones,
	 * so they go to setKeywords the same way.
	 */
	public static final String[] KEYWORDS = {
		"abstract", "as", "async", "await", "base", "bool", "break", "byte", "case", "catch", "char",
		"checked", "class", "const", "continue", "decimal", "default", "delegate", "do", "double",
		"else", "enum", "event", "explicit", "extern", "false", "finally", "fixed", "float", "for",
		"foreach", "get", "goto", "if", "implicit", "in", "int", "interface", "internal", "is", "lock",
		"long", "namespace", "new", "null", "object", "operator", "out", "override", "params", "private",
		"protected", "public", "readonly", "ref", "return", "sbyte", "sealed", "set", "short", "sizeof",
		"stackalloc", "static", "string", "struct", "switch", "this", "throw", "true", "try", "typeof",
		"uint", "ulong", "unchecked", "unsafe", "ushort", "using", "value", "var", "virtual", "void",
		"volatile", "while", "yield"
	};

	// The first character of every comment opener is an operator, so the scan has an entry to replace.
	public static final char[] OPERATORS = {
		'(', ')', '{', '}', '.', ',', ';', '=', '+', '-', '/', '*', '&', '!', '|', ':', '[', ']', '<', '>', '?', '~', '%', '^'
	};

	public CSharpLanguage() {
		setKeywords(KEYWORDS);
		operators = buildCharSet(OPERATORS);
	}

	@Override
	public boolean isPreprocessorStart(char ch) {
		// Only '#' returns true here; '@' is handled by isSpecialWordStart instead.
		return ch == '#';
	}

	@Override
	public boolean isSpecialWordStart(char ch) {
		return ch == '@';
	}
}
