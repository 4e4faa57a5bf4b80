/*
 * Computes syntax-highlight spans for an editor buffer on a background thread, using the language
 * in the static language field, a NothingCharMatcher until setLanguage replaces it.
 * HighlightThread reads the buffer one character at a time through a state machine and records an
 * IntPair of start position and state wherever a span begins. Setting cancelToken.cancelled under
 * its monitor stops a pass and setting rerun makes the thread scan again; a pass that ends
 * uncancelled is posted to the listener's text field through SpanListUpdater and clears the
 * owner's thread field. The language is guarded by the class lock, the buffer by the highlighter
 * instance and the cancel flag by its own monitor.
 */
package unnamed;

import com.myopicmobile.textwarrior.android.FreeScrollingTextField;

import java.util.ArrayList;

public class SyntaxHighlighter {
    public static CharPredicate language;
    public EditorState buffer;
    public HighlightListener listener;
    public HighlightThread thread;

    static {
        // The shared NothingCharMatcher instance is created on first use, so every highlighter
        // starts with the same default language.
        if (NothingCharMatcher.INSTANCE == null) {
            NothingCharMatcher.INSTANCE = new NothingCharMatcher();
        }
        language = NothingCharMatcher.INSTANCE;
    }

    public SyntaxHighlighter(HighlightListener listener) {
        this.thread = null;
        this.listener = null;
        this.listener = listener;
    }

    /**
     * Both accessors lock on the class, so the scanning thread reads a language swapped in by
     * another thread consistently.
     */
    public static synchronized CharPredicate getLanguage() {
        return SyntaxHighlighter.language;
    }

    public static synchronized void setLanguage(final CharPredicate language) {
        SyntaxHighlighter.language = language;
    }

    /**
     * Scans the buffer in the background and records where each token starts
     * together with its scanner state.
     */
    public class HighlightThread extends Thread {
        /**
         * Each pair holds the position where a span begins and the scanner state naming its kind;
         * the whole list is replaced at the end of each pass.
         */
        public ArrayList<IntPair> tokens;
        /**
         * Reset to not cancelled at the start of every pass and checked before each character.
         */
        public final CancelFlag cancelToken;
        /**
         * When set, the do-while loop scans the buffer again from the start after the current
         * pass.
         */
        public boolean rerun;
        public final SyntaxHighlighter owner;

        public HighlightThread(SyntaxHighlighter owner) {
            this.rerun = false;
            this.owner = owner;
            this.cancelToken = new CancelFlag();
        }

        @Override
        public void run() {
            do {
                this.rerun = false;
                synchronized (this.cancelToken) {
                    this.cancelToken.cancelled = false;
                }
                EditorState buffer;
                // The buffer reference is read under the highlighter's lock because another thread
                // may replace it.
                synchronized (SyntaxHighlighter.this) {
                    buffer = SyntaxHighlighter.this.buffer;
                }
                final CharPredicate lang = getLanguage();
                final ArrayList<IntPair> tokens = new ArrayList<IntPair>();
                if (lang.supportsHighlighting()) {
                    // Only the first 31 characters of a word are kept, so keyword lookup sees at
                    // most that many.
                    final char[] wordBuf = new char[31];
                    // The previous character feeds the two-character comment tests and the escape
                    // checks.
                    char lastchar = '\0';
                    int wordLen = 0;
                    // -1 means no span is open; unlike 0, a plain word seen in this state still
                    // starts a new normal span.
                    int state = -1;
                    // Each pass rescans from offset 0, and pos advances in step with next().
                    buffer.seek(0);
                    int pos = 0;
                    while (buffer.hasNext()) {
                        synchronized (HighlightThread.this.cancelToken) {
                            if (HighlightThread.this.cancelToken.cancelled) {
                                break;
                            }
                        }
                        final char ch = buffer.next();
                        // States -1, 0, 1 and 10 are code states where a new span can start; every
                        // other state only waits for its closing character.
                        switch (state) {
                            case -1:
                            case 0:
                            case 1:
                            case 10: {
                                boolean change = false;
                                // A preprocessor start sets change without choosing a state, so it
                                // takes this default of 20.
                                int newState = 20;
                                if (lang.isLineCommentStart(lastchar, ch)) {
                                    newState = 30;
                                    change = true;
                                } else if (lang.isBlockCommentStart(lastchar, ch)) {
                                    newState = 40;
                                    change = true;
                                } else if (lang.isStringDelimiter(ch)) {
                                    newState = 50;
                                    change = true;
                                } else if (lang.isCharDelimiter(ch)) {
                                    newState = 51;
                                    change = true;
                                } else if (lang.isPreprocessorStart(ch)) {
                                    change = true;
                                } else if (lang.isLineMarkerStart(ch)) {
                                    newState = 21;
                                    change = true;
                                }
                                if (change) {
                                    int origPos = pos;
                                    // Comment openers span lastchar and ch, so the span starts one
                                    // character back; a span already begun there, such as an
                                    // operator recorded at the first slash, is dropped so the
                                    // comment replaces it.
                                    if (newState == 30 || newState == 40) {
                                        origPos = pos - 1;
                                        if (tokens.get(tokens.size() - 1).first == origPos) {
                                            tokens.remove(tokens.size() - 1);
                                        }
                                    }
                                    // A word pending before the new span is closed as a normal
                                    // span first, unless the scanner is already in the normal
                                    // state.
                                    if (wordLen > 0 && state != 0) {
                                        tokens.add(new IntPair(pos - wordLen, 0));
                                    }
                                    tokens.add(new IntPair(origPos, newState));
                                    state = newState;
                                    wordLen = 0;
                                } else if (lang.isWhitespace(ch) || lang.operators.containsKey(ch)) {
                                    if (wordLen > 0) {
                                        // A word whose first character is a special-word start
                                        // becomes state 10, a keyword becomes 1, and other words
                                        // open a normal span only when not already normal, so runs
                                        // of plain words share one span.
                                        if (lang.isSpecialWordStart(wordBuf[0])) {
                                            tokens.add(new IntPair(pos - wordLen, 10));
                                            state = 10;
                                        } else {
                                            final String w = new String(wordBuf, 0, wordLen);
                                            if (lang.keywords.containsKey(w)) {
                                                tokens.add(new IntPair(pos - wordLen, 1));
                                                state = 1;
                                            } else if (state != 0) {
                                                tokens.add(new IntPair(pos - wordLen, 0));
                                                state = 0;
                                            }
                                        }
                                        wordLen = 0;
                                    }
                                    // An operator starts a normal span only if the scanner is not
                                    // already in one.
                                    if (state != 0 && lang.operators.containsKey(ch)) {
                                        tokens.add(new IntPair(pos, 0));
                                        state = 0;
                                    }
                                } else {
                                    if (wordLen < 31) {
                                        wordBuf[wordLen++] = ch;
                                    }
                                }
                                break;
                            }
                            case 30: {
                                // The newline stays inside the comment span; -1 lets the next
                                // character start a new span.
                                if (ch == '\n') {
                                    state = -1;
                                }
                                break;
                            }
                            case 40: {
                                if (lang.isBlockCommentEnd(lastchar, ch)) {
                                    state = -1;
                                }
                                break;
                            }
                            case 21:
                            case 20: {
                                // Preprocessor lines and line markers both run to the end of the
                                // line.
                                if (ch == '\n') {
                                    state = -1;
                                    break;
                                }
                                break;
                            }
                            case 50: {
                                // A delimiter or newline closes the string unless the previous
                                // character was an escape.
                                if ((lang.isStringDelimiter(ch) || ch == '\n') && !lang.isEscapeChar(lastchar)) {
                                    state = -1;
                                    break;
                                }
                                if (lang.isEscapeChar(ch) && lang.isEscapeChar(lastchar)) {
                                    // an escaped escape character does not escape what follows
                                    lastchar = ' ';
                                    // continue skips the shared lastchar and pos update at the
                                    // bottom of the loop, so pos is advanced here by hand.
                                    ++pos;
                                    continue;
                                }
                                break;
                            }
                            case 51: {
                                if ((lang.isCharDelimiter(ch) || ch == '\n') && !lang.isEscapeChar(lastchar)) {
                                    state = -1;
                                    break;
                                }
                                if (lang.isEscapeChar(ch) && lang.isEscapeChar(lastchar)) {
                                    // an escaped escape character does not escape what follows
                                    lastchar = ' ';
                                    ++pos;
                                    continue;
                                }
                                break;
                            }
                            default: {
                                Checks.verify(false, "Invalid state in TokenScanner");
                                break;
                            }
                        }
                        lastchar = ch;
                        ++pos;
                    }
                    // A text with no span at all, such as a lone word with no whitespace or
                    // operator after it, still yields one normal span at 0.
                    if (tokens.isEmpty()) {
                        tokens.add(new IntPair(0, 0));
                    }
                } else {
                    // A language without highlighting support gets a single normal span covering
                    // the whole text.
                    tokens.add(new IntPair(0, 0));
                }
                // A cancelled pass also stores its partial list here, but it is not published
                // below.
                this.tokens = tokens;
            }
            while (this.rerun);
            boolean cancelled;
            synchronized (this.cancelToken) {
                cancelled = this.cancelToken.cancelled;
            }
            if (!cancelled) {
                HighlightListener listener = this.owner.listener;
                if (listener != null) {
                    // The listener is cast to FreeScrollingTextField.Controller. Any other
                    // HighlightListener implementation throws ClassCastException here.
                    FreeScrollingTextField.Controller textField = (FreeScrollingTextField.Controller) listener;
                    // The update is queued through the field's post rather than applied on this
                    // background thread.
                    textField.getField().post(new SpanListUpdater(textField, this.tokens));
                }
                // The owner's thread field is cleared only after an uncancelled pass.
                this.owner.thread = null;
            }
        }
    }

    /**
     * Marks the object that receives the token list once a scan completes.
     */
    public interface HighlightListener {

    }
}
