package unnamed;

import java.util.ArrayList;

/**
 * The undo history of a TextBuffer; a new one is empty. Edits of one batch, or with the same
 * timestamp, form one step that undo() and redo() take back or make again as a whole.
 */
public class EmptyUndoManager {

	public static class Edit {
		public final boolean insert;
		public final int offset;
		public final String text;
		public final int group;

		public Edit(boolean insert, int offset, String text, int group) {
			this.insert = insert;
			this.offset = offset;
			this.text = text;
			this.group = group;
		}
	}

	public final TextBuffer buffer;
	public final ArrayList<Edit> edits = new ArrayList<Edit>();
	// edits[0..done) can be undone, edits[done..) redone
	public int done = 0;
	public int batchDepth = 0;
	public boolean batchStarted = false;
	public int nextGroup = 0;
	public long lastTimestamp = Long.MIN_VALUE;

	public EmptyUndoManager(TextBuffer buffer) {
		this.buffer = buffer;
	}

	public void record(boolean insert, int offset, String text, long timestamp) {
		synchronized (buffer) {
			// A new edit ends what could be redone.
			while (edits.size() > done) edits.remove(edits.size() - 1);
			boolean join;
			if (batchDepth > 0) {
				join = !batchStarted;
				batchStarted = false;
			}
			else {
				join = timestamp == lastTimestamp;
			}
			int group = join && done > 0 ? edits.get(done - 1).group : nextGroup++;
			edits.add(new Edit(insert, offset, text, group));
			done = edits.size();
			lastTimestamp = timestamp;
		}
	}

	public void beginGroup() {
		synchronized (buffer) {
			if (batchDepth++ == 0) batchStarted = true;
		}
	}

	public void endGroup() {
		synchronized (buffer) {
			if (batchDepth > 0) batchDepth--;
		}
	}

	// Takes back the last step; returns where the caret goes, or -1 if there is nothing to undo.
	public int undo() {
		synchronized (buffer) {
			if (done == 0) return -1;
			int group = edits.get(done - 1).group;
			int caret = -1;
			while (done > 0 && edits.get(done - 1).group == group) {
				Edit e = edits.get(--done);
				if (e.insert) {
					buffer.rawDelete(e.offset, e.text.length());
					caret = e.offset;
				}
				else {
					buffer.rawInsert(e.offset, e.text);
					caret = e.offset + e.text.length();
				}
			}
			lastTimestamp = Long.MIN_VALUE;
			return caret;
		}
	}

	// Makes the next undone step again; returns where the caret goes, or -1 if there is none.
	public int redo() {
		synchronized (buffer) {
			if (done == edits.size()) return -1;
			int group = edits.get(done).group;
			int caret = -1;
			while (done < edits.size() && edits.get(done).group == group) {
				Edit e = edits.get(done++);
				if (e.insert) {
					buffer.rawInsert(e.offset, e.text);
					caret = e.offset + e.text.length();
				}
				else {
					buffer.rawDelete(e.offset, e.text.length());
					caret = e.offset;
				}
			}
			lastTimestamp = Long.MIN_VALUE;
			return caret;
		}
	}
}
