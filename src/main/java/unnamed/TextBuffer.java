package unnamed;

/**
 * The text of a code editor document, shared by every EditorState over it. The text is followed
 * by an end-of-text mark that length() counts and no edit removes, so the caret can stand after
 * the last character. Edits are recorded in undoManager; version changes with every edit.
 */
public class TextBuffer {

	public static final char END_MARK = '\n';

	public EmptyUndoManager undoManager;
	public final Spans spans = new Spans();
	public volatile int version = 0;
	public final StringBuilder text = new StringBuilder();

	public TextBuffer() {
		undoManager = new EmptyUndoManager(this);
	}

	public synchronized int length() {
		return text.length() + 1;
	}

	// Positions at or past the end of the text read as the end mark.
	public synchronized char charAt(int i) {
		return i >= 0 && i < text.length() ? text.charAt(i) : END_MARK;
	}

	public synchronized String substring(int start, int end) {
		start = Math.max(0, Math.min(start, text.length()));
		end = Math.max(start, Math.min(end, text.length()));
		return text.substring(start, end);
	}

	@Override
	public synchronized String toString() {
		return text.toString();
	}

	public synchronized void insert(int offset, String s, long timestamp) {
		offset = Math.max(0, Math.min(offset, text.length()));
		if (s.length() == 0) return;
		rawInsert(offset, s);
		undoManager.record(true, offset, s, timestamp);
	}

	public synchronized void delete(int offset, int count, long timestamp) {
		offset = Math.max(0, Math.min(offset, text.length()));
		int end = Math.max(offset, Math.min(offset + count, text.length()));
		if (end == offset) return;
		String removed = text.substring(offset, end);
		rawDelete(offset, end - offset);
		undoManager.record(false, offset, removed, timestamp);
	}

	public synchronized void beginBatchEdit() {
		undoManager.beginGroup();
	}

	public synchronized void endBatchEdit() {
		undoManager.endGroup();
	}

	// Edits that the undo manager itself makes: not recorded.
	synchronized void rawInsert(int offset, String s) {
		text.insert(offset, s);
		version++;
	}

	synchronized void rawDelete(int offset, int count) {
		text.delete(offset, offset + count);
		version++;
	}
}
