/*
 * Runs one find or replace-all over an EditorState on its own thread, with the request code
 * picking the mode: 4 finds forward, 8 finds backward, 16 replaces every match. At the end, run
 * fills a SearchResult and passes it, with the request code, once to each listener, so listeners
 * must be added before the thread finishes. getProgress can be polled meanwhile.
 */
package unnamed;

import java.util.Vector;

public class SearchThread extends Thread implements ProgressSource {
    /**
     * position stays -1 when nothing is found; only replace-all fills matchCount and startOffset.
     */
    public static class SearchResult {
        public int position = -1;
        public int matchCount = 0;

        public int startOffset = 0;

        public int textLength = 0;

        public SearchResult(int len) {
            this.textLength = len;
        }
    }

    public Vector<IndexedCallback> listeners = new Vector<IndexedCallback>();


    public int requestCode;

    public int startIndex;

    public String pattern;

    public String replacement;

    public boolean matchCase;

    public boolean wholeWord;


    public int textLength = 0;

    public EditorState textSource;

    public final TextFinder searcher = new TextFinder();

    public SearchResult result;

   
    /**
     * Leaves replacement null, so this constructor serves the find modes; replace-all reads
     * replacement.
     */
    public SearchThread(int requestCode, EditorState textSource,
            String pattern, int startIndex, boolean matchCase, boolean wholeWord) {
        this.requestCode = requestCode;
        this.textSource = textSource;
        this.startIndex = startIndex;
        this.pattern = pattern;
        this.matchCase = matchCase;
        this.wholeWord = wholeWord;
        // The length is taken once here, and getProgress divides by it even after edits change the
        // text.
        textLength = textSource.length();
    }

    public SearchThread(int requestCode, EditorState textSource,
            String pattern, String replacement,
            int startIndex, boolean matchCase, boolean wholeWord) {
        this.requestCode = requestCode;
        this.textSource = textSource;
        this.pattern = pattern;
        this.replacement = replacement;
        this.startIndex = startIndex;
        this.matchCase = matchCase;
        this.wholeWord = wholeWord;
        textLength = textSource.length();
    }

    // Request code 4 searches forward, 8 searches backward
    public static SearchThread createFindThread(EditorState textSource,
            String pattern, int startIndex, boolean forward,
            boolean matchCase, boolean wholeWord) {
        return new SearchThread(
                forward ? 4
                        : 8,
                textSource, pattern, startIndex, matchCase, wholeWord);
    }

  
    /**
     * Percent of textLength scanned, e.g. 250 of 1000 gives 25; an empty text gives 0.
     */
    public final int getProgress() {
        return (int) (textLength == 0 ? 0
                : ((double) searcher.scannedChars / textLength) * 100);
    }

    @Override
    public void run() {
        result = new SearchResult(pattern.length());
        switch (requestCode) {
        case 4: {
            // Searches from startIndex to the end, then wraps to the range 0 to startIndex if
            // nothing was found.
            int found = searcher.findForward(textSource, pattern,
                    startIndex, textSource.length(), 
                    matchCase, wholeWord);
            if (found < 0)
                found = searcher.findForward(textSource, pattern, 
                        0, startIndex, 
                        matchCase, wholeWord);
            result.position = found;
            break;
        }
        case 8: {
            // Searches back from startIndex toward the start, then wraps to scan from the last
            // character down to startIndex.
            int found = searcher.findBackward(textSource, pattern,
                    startIndex, -1,
                    matchCase, wholeWord);
            if (found < 0)
                found = searcher.findBackward(
                        textSource, pattern, textSource.length() - 1,
                        startIndex, matchCase, wholeWord);
            result.position = found;
            break;
        }
        case 16: {
            // Replace all

            searcher.scannedChars = 0;

            final long ts = System.nanoTime();

            char[] replacedChars = replacement.toCharArray();

            int adjustedStartIndex = startIndex;

            int matchCount = 0;
            int foundIndex;
            foundIndex = searcher.findForward(textSource,
                    pattern, 0, textSource.length(), matchCase, wholeWord);
            // All replacements form one batch edit, which is closed after the loop.
            textSource.beginBatchEdit();
            // The next search starts after the inserted text, so a replacement that contains the
            // pattern is not matched again: pattern "a" replaced by "aa" at 0 resumes at 2.
            for (; foundIndex != -1; foundIndex = searcher
                    .findForward(textSource, pattern, foundIndex
                            + replacement.length(), textSource.length(),
                            matchCase, wholeWord)) {
                textSource.delete(foundIndex, pattern.length(), ts);
                textSource.insert(replacedChars, foundIndex, ts);
                // Matches before the start shift it by the length change, e.g. start 10 with "ab"
                // replaced by "abcd" at 3 becomes 12.
                if (foundIndex < adjustedStartIndex)
                    adjustedStartIndex += replacement.length()
                            - pattern.length();

                matchCount++;

                searcher.scannedChars += pattern.length();

            }
            textSource.endBatchEdit();
            result.matchCount = matchCount;
            // Clamped because shorter replacements can push the start below 0, e.g. start 1 with a
            // 5-character match at 0 replaced by an empty string gives -4.
            result.startOffset = Math.max(adjustedStartIndex, 0);
            break;
        }
        default:
            // Any other code fails the check and returns without notifying listeners.
            Checks.verify(false, "Invalid request code for FindThread");
            return; // something went wrong
        }
        notifyListeners(result);
    }

    /**
     * Synchronized with addListener, so no listener can be added while the list is being walked.
     */
    public synchronized void notifyListeners(Object result) {
        for (IndexedCallback listener: listeners)
            listener.accept(requestCode, result);
    }

    public final synchronized void addListener(IndexedCallback listener) {
        listeners.addElement(listener);
    }
}
