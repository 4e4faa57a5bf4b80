package unnamed;

/**
 * A view of a code editor document (its TextBuffer): length, characters, lines, edits and the
 * highlight spans, with a read position for scanning (seek, hasNext, next). The editor and each
 * background scan or search take their own EditorState over the one buffer. length() counts the
 * end-of-text mark that follows the text.
 */
public class EditorState {

	public final TextBuffer textBuffer;
	public final Spans spans;
	public int readPosition = 0;

	public EditorState(TextBuffer textBuffer) {
		this.textBuffer = textBuffer;
		this.spans = textBuffer.spans;
	}

	public int length() {
		return textBuffer.length();
	}

	public char charAt(int i) {
		return textBuffer.charAt(i);
	}

	public char[] getChars(int offset, int count) {
		return textBuffer.substring(offset, offset + count).toCharArray();
	}

	// The offset where line `line` (counted from 0) starts, or -1 if the text has no such line.
	public int getLineStart(int line) {
		if (line < 0) return -1;
		if (line == 0) return 0;
		String text = textBuffer.toString();
		int pos = -1;
		for (int i = 0; i < line; i++) {
			pos = text.indexOf('\n', pos + 1);
			if (pos < 0) return -1;
		}
		return pos + 1;
	}

	public void seek(int position) {
		readPosition = position;
	}

	public boolean hasNext() {
		return readPosition < textBuffer.length();
	}

	public char next() {
		return textBuffer.charAt(readPosition++);
	}

	public void beginBatchEdit() {
		textBuffer.beginBatchEdit();
	}

	public void endBatchEdit() {
		textBuffer.endBatchEdit();
	}

	public void delete(int offset, int count, long timestamp) {
		textBuffer.delete(offset, count, timestamp);
	}

	public void insert(char[] chars, int offset, long timestamp) {
		textBuffer.insert(offset, new String(chars), timestamp);
	}
}
