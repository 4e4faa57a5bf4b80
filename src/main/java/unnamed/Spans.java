package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The highlight spans of a document: (start offset, SyntaxHighlighter state) pairs in text order.
 * Each span runs to the start of the next one.
 */
public class Spans {

	public List<IntPair> list;

	public Spans() {
		list = new ArrayList<IntPair>();
		list.add(new IntPair(0, 0));
	}
}
