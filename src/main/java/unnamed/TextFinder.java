package unnamed;

/**
 * Finds a pattern in a document, forward or backward, with or without case and as a whole word
 * or anywhere. scannedChars counts the positions tried, for the progress of a search.
 */
public class TextFinder {

	public int scannedChars = 0;

	// The first match at a position from start up to (not including) end, or -1.
	public int findForward(EditorState src, String pattern, int start, int end,
			boolean matchCase, boolean wholeWord) {
		if (pattern.length() == 0) return -1;
		// A match must lie in the text, before the end mark.
		int last = src.length() - 1 - pattern.length();
		for (int i = Math.max(start, 0); i < end && i <= last; i++) {
			scannedChars++;
			if (matchesAt(src, pattern, i, matchCase, wholeWord)) return i;
		}
		return -1;
	}

	// The first match at a position from start down to (not including) end, or -1.
	public int findBackward(EditorState src, String pattern, int start, int end,
			boolean matchCase, boolean wholeWord) {
		if (pattern.length() == 0) return -1;
		int last = src.length() - 1 - pattern.length();
		for (int i = Math.min(start, last); i > end && i >= 0; i--) {
			scannedChars++;
			if (matchesAt(src, pattern, i, matchCase, wholeWord)) return i;
		}
		return -1;
	}

	public boolean matchesAt(EditorState src, String pattern, int pos,
			boolean matchCase, boolean wholeWord) {
		int len = pattern.length();
		for (int k = 0; k < len; k++) {
			char a = src.charAt(pos + k);
			char b = pattern.charAt(k);
			if (a != b && (matchCase || Character.toLowerCase(a) != Character.toLowerCase(b)
					&& Character.toUpperCase(a) != Character.toUpperCase(b))) {
				return false;
			}
		}
		if (wholeWord) {
			if (pos > 0 && isWordChar(src.charAt(pos - 1))) return false;
			if (isWordChar(src.charAt(pos + len))) return false;
		}
		return true;
	}

	public static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}
}
