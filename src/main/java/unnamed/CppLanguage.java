/*
 * Gives the highlighter the C++ keyword list and operator characters, and makes # start a
 * preprocessor line. Comments, strings, char literals and escapes keep CharPredicate's C-family
 * defaults.
 */
package unnamed;

/**
 * The C++ language: # starts a preprocessor line.
 */
public class CppLanguage extends CharPredicate {

	public static CppLanguage INSTANCE;

	public static final String[] KEYWORDS = {
		"alignas", "alignof", "asm", "auto", "bool", "break", "case", "catch", "char", "char16_t",
		"char32_t", "class", "const", "const_cast", "constexpr", "continue", "decltype", "default",
		"delete", "do", "double", "dynamic_cast", "else", "enum", "explicit", "export", "extern",
		"false", "final", "float", "for", "friend", "goto", "if", "inline", "int", "long", "mutable",
		"namespace", "new", "noexcept", "nullptr", "operator", "override", "private", "protected",
		"public", "register", "reinterpret_cast", "return", "short", "signed", "sizeof", "static",
		"static_assert", "static_cast", "struct", "switch", "template", "this", "thread_local", "throw",
		"true", "try", "typedef", "typeid", "typename", "union", "unsigned", "using", "virtual", "void",
		"volatile", "wchar_t", "while"
	};

	// The first character of every comment opener is an operator, so the scan has an entry to replace.
	public static final char[] OPERATORS = {
		'(', ')', '{', '}', '.', ',', ';', '=', '+', '-', '/', '*', '&', '!', '|', ':', '[', ']', '<', '>', '?', '~', '%', '^'
	};

	public CppLanguage() {
		// setKeywords builds a fresh map, so only these words count as keywords, and a word listed
		// twice is stored once.
		setKeywords(KEYWORDS);
		operators = buildCharSet(OPERATORS);
	}

	@Override
	public boolean isPreprocessorStart(char ch) {
		// Only '#' starts a preprocessor line; every other character keeps the default of false.
		return ch == '#';
	}
}
