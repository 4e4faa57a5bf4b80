package unnamed;

import java.util.HashMap;

/**
 * A language for the code editor: its keywords and operators and the character rules that
 * SyntaxHighlighter uses to find comments, strings, char literals, preprocessor lines and
 * special words. The defaults are the C family's (// and block comments, "strings", 'c',
 * backslash escapes); each language changes what differs.
 */
public abstract class CharPredicate {

	public HashMap<String, Boolean> keywords = new HashMap<String, Boolean>();
	public HashMap<Character, Boolean> operators = new HashMap<Character, Boolean>();

	public void setKeywords(String[] words) {
		HashMap<String, Boolean> map = new HashMap<String, Boolean>();
		for (String w : words) map.put(w, Boolean.TRUE);
		keywords = map;
	}

	public HashMap<Character, Boolean> buildCharSet(char[] chars) {
		HashMap<Character, Boolean> map = new HashMap<Character, Boolean>();
		for (char c : chars) map.put(c, Boolean.TRUE);
		return map;
	}

	public boolean isWhitespace(char ch) {
		return ch == ' ' || ch == '\n' || ch == '\t' || ch == '\r' || ch == '\f';
	}

	public boolean isEscapeChar(char ch) {
		return ch == '\\';
	}

	public boolean isStringDelimiter(char ch) {
		return ch == '"';
	}

	public boolean isCharDelimiter(char ch) {
		return ch == '\'';
	}

	public boolean isPreprocessorStart(char ch) {
		return false;
	}

	public boolean isLineMarkerStart(char ch) {
		return false;
	}

	// A word whose first character is a special-word start is coloured as a whole (annotations, $variables).
	public boolean isSpecialWordStart(char ch) {
		return false;
	}

	// Comment openers are two characters: the one before and the current one.
	public boolean isLineCommentStart(char ch, char ch2) {
		return ch == '/' && ch2 == '/';
	}

	public boolean isBlockCommentStart(char ch, char ch2) {
		return ch == '/' && ch2 == '*';
	}

	public boolean isBlockCommentEnd(char ch, char ch2) {
		return ch == '*' && ch2 == '/';
	}

	public boolean isPlainText() {
		return false;
	}

	public boolean supportsHighlighting() {
		return !isPlainText();
	}
}
