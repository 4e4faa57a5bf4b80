/*
 * Stands in for com.myopicmobile.textwarrior.android.FreeScrollingTextField, the code editor widget of
 * TextWarrior as the original app carried it (modified and obfuscated; no registry serves it).
 * Own code: a View that shows the document of an unnamed.EditorState with the colours of its
 * highlight spans, a caret and a selection, scrolls freely, and edits through the keyboard, with
 * just the members that CodeEditIF, SyntaxHighlighter and SpanListUpdater call. The obfuscated names
 * they called are named here for what they do: fields h = controller, g = document,
 * y = keyboardDisabled, z = inputCallback, n = textLength; methods j() = createDocument(),
 * z(String) = paste, C() = selectAll, D(bool) = selectText, y(bool) = setSoftKeyboardHidden;
 * hooks w() = onEditorFocus, x() = onEditorBlur, b(String) = onTextInput; h.a = selecting,
 * h.a(ClipboardManager) = copy, h.b() = determineSpans, h.d(int) = moveCaret,
 * h.j(..) = replaceText, h.k() = deleteSelection, h.this$0 = getField(); g.d() = length,
 * g.i(row) = getLineStart, g.p(off,n) = getChars.
 */
package com.myopicmobile.textwarrior.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.ClipboardManager;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;

import unnamed.ColorRole;
import unnamed.ColorScheme;
import unnamed.DefaultNavigation;
import unnamed.EditorState;
import unnamed.IntPair;
import unnamed.LightColorScheme;
import unnamed.SyntaxHighlighter;
import unnamed.TextBuffer;

public class FreeScrollingTextField extends View {

	public final Controller controller;
	public EditorState document;
	// True: a tap does not bring up the soft keyboard.
	public boolean keyboardDisabled = false;
	// Script function that onTextInput reports typed text to; null for none.
	public String inputCallback = null;
	// Length of the text, without the end mark.
	public int textLength = 0;

	private ColorScheme colorScheme = new LightColorScheme();
	private DefaultNavigation navigation;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint();
	private final float[] asciiWidths = new float[128];
	private boolean wordWrap = false;
	private boolean autoIndent = false;
	private boolean highlightCurrentRow = false;
	private boolean edited = false;
	private int tabSpaces = 4;
	private int composingStart = -1;
	private int composingLength = 0;

	// Layout: the text it was made from and where each row starts.
	private String layoutText = "";
	private int layoutVersion = -1;
	private int layoutWidth = -1;
	private final ArrayList<Integer> rowStarts = new ArrayList<Integer>();
	private float contentWidth = 0;

	public FreeScrollingTextField(Context context, AttributeSet attrs) {
		super(context, attrs);
		document = new EditorState(new TextBuffer());
		controller = new Controller();
		textPaint.setTypeface(Typeface.MONOSPACE);
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		setPadding(pad, pad, pad, pad);
		setFontSize(TypedValue.COMPLEX_UNIT_SP, 14);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	/**
	 * Holds the caret and the selection and makes the edits; it is also the listener that
	 * SyntaxHighlighter hands its finished span list to.
	 */
	public class Controller implements SyntaxHighlighter.HighlightListener {

		// True while a selection is made: it runs from selectionAnchor to the caret.
		public boolean selecting = false;
		public int caretPosition = 0;
		public int selectionAnchor = 0;
		public final SyntaxHighlighter highlighter = new SyntaxHighlighter(this);

		public FreeScrollingTextField getField() {
			return FreeScrollingTextField.this;
		}

		// Puts the caret at pos; while selecting, the selection then runs from its anchor to pos.
		public void moveCaret(int pos) {
			if (pos < 0 || pos >= document.length()) return;
			caretPosition = pos;
			makeCaretVisible();
			invalidate();
		}

		// Replaces count characters at from with text and puts the caret after it, or selects it.
		public void replaceText(int from, int count, String text, boolean selectInserted) {
			long timestamp = System.nanoTime();
			document.beginBatchEdit();
			if (count > 0) document.delete(from, count, timestamp);
			if (text.length() > 0) document.insert(text.toCharArray(), from, timestamp);
			document.endBatchEdit();
			composingStart = -1;
			edited = true;
			selecting = selectInserted;
			selectionAnchor = from;
			caretPosition = from + text.length();
			determineSpans();
			makeCaretVisible();
			invalidate();
		}

		// Brings the text length, caret and selection up to the text and scans it for highlighting again.
		public void determineSpans() {
			textLength = document.length() - 1;
			caretPosition = Math.max(0, Math.min(caretPosition, textLength));
			selectionAnchor = Math.max(0, Math.min(selectionAnchor, textLength));
			SyntaxHighlighter.HighlightThread running = highlighter.thread;
			if (running != null) {
				synchronized (running.cancelToken) {
					running.cancelToken.cancelled = true;
				}
			}
			synchronized (highlighter) {
				highlighter.buffer = createDocument();
			}
			SyntaxHighlighter.HighlightThread scan = highlighter.new HighlightThread(highlighter);
			highlighter.thread = scan;
			scan.start();
			invalidate();
		}

		public void copy(ClipboardManager clipboard) {
			if (selecting && getSelectionEnd() > getSelectionStart()) clipboard.setText(getSelectedText());
		}

		public void deleteSelection() {
			if (selecting) {
				int start = getSelectionStart();
				replaceText(start, getSelectionEnd() - start, "", false);
			}
		}
	}

	// A new view of the same text, with its own read position.
	public EditorState createDocument() {
		return new EditorState(document.textBuffer);
	}

	// Hooks for the owner: focus gained, focus lost, text typed (as a quoted script argument).
	public void onEditorFocus() {
	}

	public void onEditorBlur() {
	}

	public void onTextInput(String quotedText) {
	}

	public void setWordWrap(boolean enable) {
		wordWrap = enable;
		if (enable) scrollTo(0, getScrollY());
		layoutVersion = -1;
		invalidate();
	}

	public void setAutoIndent(boolean enable) {
		autoIndent = enable;
	}

	public void setTabSpaces(int spaces) {
		tabSpaces = spaces;
		layoutVersion = -1;
		invalidate();
	}

	public void setHighlightCurrentRow(boolean enable) {
		highlightCurrentRow = enable;
		invalidate();
	}

	public void setNavigationMethod(DefaultNavigation navigation) {
		this.navigation = navigation;
		invalidate();
	}

	public void setColorScheme(ColorScheme scheme) {
		colorScheme = scheme;
		invalidate();
	}

	public ColorScheme getColorScheme() {
		return colorScheme;
	}

	public void setEdited(boolean edited) {
		this.edited = edited;
	}

	public void setFontSize(int unit, float size) {
		textPaint.setTextSize(TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics()));
		for (int i = 0; i < asciiWidths.length; i++) asciiWidths[i] = -1;
		layoutVersion = -1;
		makeCaretVisible();
		invalidate();
	}

	public int getCaretPosition() {
		return controller.caretPosition;
	}

	public int getSelectionStart() {
		return controller.selecting ? Math.min(controller.selectionAnchor, controller.caretPosition) : controller.caretPosition;
	}

	public int getSelectionEnd() {
		return controller.selecting ? Math.max(controller.selectionAnchor, controller.caretPosition) : controller.caretPosition;
	}

	public String getSelectedText() {
		if (!controller.selecting) return "";
		return document.textBuffer.substring(getSelectionStart(), getSelectionEnd());
	}

	public void setSelectionRange(int start, int length) {
		start = Math.max(0, Math.min(start, textLength));
		int end = Math.max(start, Math.min(start + length, textLength));
		controller.selecting = true;
		controller.selectionAnchor = start;
		controller.caretPosition = end;
		makeCaretVisible();
		invalidate();
	}

	// Starts a selection at the caret, or ends the selection.
	public void selectText(boolean select) {
		controller.selecting = select;
		controller.selectionAnchor = controller.caretPosition;
		invalidate();
	}

	public void selectAll() {
		controller.selecting = true;
		controller.selectionAnchor = 0;
		controller.caretPosition = textLength;
		invalidate();
	}

	// Puts text in place of the selection, or at the caret.
	public void paste(String text) {
		if (controller.selecting) {
			int start = getSelectionStart();
			controller.replaceText(start, getSelectionEnd() - start, text, false);
		}
		else {
			controller.replaceText(controller.caretPosition, 0, text, false);
		}
	}

	public void undo() {
		int pos = document.textBuffer.undoManager.undo();
		if (pos >= 0) afterHistoryStep(pos);
	}

	public void redo() {
		int pos = document.textBuffer.undoManager.redo();
		if (pos >= 0) afterHistoryStep(pos);
	}

	private void afterHistoryStep(int pos) {
		controller.selecting = false;
		controller.caretPosition = pos;
		composingStart = -1;
		edited = true;
		controller.determineSpans();
		makeCaretVisible();
	}

	public void setSoftKeyboardHidden(boolean hidden) {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null) return;
		if (hidden) imm.hideSoftInputFromWindow(getWindowToken(), 0);
		else {
			requestFocus();
			imm.showSoftInput(this, 0);
		}
	}

	// ---- layout and drawing

	public float getRowHeight() {
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		return (float) Math.ceil(fm.descent - fm.ascent);
	}

	private float charWidth(char c) {
		if (c == '\n' || c == '\r') return 0;
		if (c == '\t') return tabSpaces * charWidth(' ');
		if (c < 128) {
			if (asciiWidths[c] < 0) asciiWidths[c] = textPaint.measureText(String.valueOf(c));
			return asciiWidths[c];
		}
		return textPaint.measureText(String.valueOf(c));
	}

	private void ensureLayout() {
		int version = document.textBuffer.version;
		int width = getWidth();
		if (version == layoutVersion && (!wordWrap || width == layoutWidth)) return;
		String text = document.textBuffer.toString();
		layoutVersion = version;
		layoutWidth = width;
		layoutText = text;
		rowStarts.clear();
		rowStarts.add(0);
		float avail = width - getPaddingLeft() - getPaddingRight() - charWidth(' ');
		float x = 0, widest = 0;
		int rowStart = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				widest = Math.max(widest, x);
				x = 0;
				rowStart = i + 1;
				rowStarts.add(rowStart);
				continue;
			}
			float w = charWidth(c);
			if (wordWrap && avail > 0 && x + w > avail && i > rowStart) {
				widest = Math.max(widest, x);
				x = 0;
				rowStart = i;
				rowStarts.add(rowStart);
			}
			x += w;
		}
		contentWidth = Math.max(widest, x);
		textLength = text.length();
	}

	// The row that holds offset pos.
	private int rowOf(int pos) {
		int lo = 0, hi = rowStarts.size() - 1;
		while (lo < hi) {
			int mid = (lo + hi + 1) / 2;
			if (rowStarts.get(mid) <= pos) lo = mid;
			else hi = mid - 1;
		}
		return lo;
	}

	private int rowEnd(int row) {
		return row + 1 < rowStarts.size() ? rowStarts.get(row + 1) : layoutText.length() + 1;
	}

	private char layoutChar(int i) {
		return i < layoutText.length() ? layoutText.charAt(i) : TextBuffer.END_MARK;
	}

	private float xOf(int row, int pos) {
		float x = getPaddingLeft();
		for (int i = rowStarts.get(row); i < pos && i < layoutText.length(); i++) x += charWidth(layoutText.charAt(i));
		return x;
	}

	// Where the caret stands, in content coordinates.
	public Rect getCaretBounds() {
		ensureLayout();
		int pos = Math.min(controller.caretPosition, layoutText.length());
		int row = rowOf(pos);
		float x = xOf(row, pos);
		float h = getRowHeight();
		int top = (int) (getPaddingTop() + row * h);
		float w = Math.max(charWidth(layoutChar(pos)), charWidth(' '));
		return new Rect((int) x, top, (int) Math.ceil(x + w), (int) Math.ceil(top + h));
	}

	// The text offset nearest to a point of the view.
	public int coordToOffset(float viewX, float viewY) {
		ensureLayout();
		float h = getRowHeight();
		int row = (int) Math.floor((viewY + getScrollY() - getPaddingTop()) / h);
		row = Math.max(0, Math.min(row, rowStarts.size() - 1));
		float x = viewX + getScrollX();
		float left = getPaddingLeft();
		int end = rowEnd(row);
		for (int i = rowStarts.get(row); i < end; i++) {
			char c = layoutChar(i);
			float w = charWidth(c);
			if (c == '\n' || x < left + w / 2) return i;
			left += w;
		}
		return Math.max(rowStarts.get(row), end - 1);
	}

	// The offset in the row above (-1) or below (+1) the caret, nearest the caret's x.
	private int offsetInNextRow(int direction) {
		Rect caret = getCaretBounds();
		float h = getRowHeight();
		return coordToOffset(caret.left - getScrollX() + 1, caret.top - getScrollY() + h / 2 + direction * h);
	}

	public void scrollTextBy(int dx, int dy) {
		ensureLayout();
		int maxX = wordWrap ? 0 : (int) Math.max(0, contentWidth + getPaddingLeft() + getPaddingRight() + charWidth(' ') - getWidth());
		int maxY = (int) Math.max(0, rowStarts.size() * getRowHeight() + getPaddingTop() + getPaddingBottom() - getHeight());
		int x = Math.max(0, Math.min(getScrollX() + dx, maxX));
		int y = Math.max(0, Math.min(getScrollY() + dy, maxY));
		scrollTo(x, y);
	}

	private void makeCaretVisible() {
		if (getWidth() == 0 || getHeight() == 0) return;
		Rect caret = getCaretBounds();
		int dx = 0, dy = 0;
		if (caret.left < getScrollX() + getPaddingLeft()) dx = caret.left - getPaddingLeft() - getScrollX();
		else if (caret.right > getScrollX() + getWidth() - getPaddingRight()) dx = caret.right + getPaddingRight() - getWidth() - getScrollX();
		if (caret.top < getScrollY() + getPaddingTop()) dy = caret.top - getPaddingTop() - getScrollY();
		else if (caret.bottom > getScrollY() + getHeight() - getPaddingBottom()) dy = caret.bottom + getPaddingBottom() - getHeight() - getScrollY();
		if (dx != 0 || dy != 0) scrollTo(Math.max(0, getScrollX() + dx), Math.max(0, getScrollY() + dy));
	}

	private int colorOf(ColorRole role) {
		Integer c = colorScheme.colors.get(role);
		return c != null ? c : 0xff000000;
	}

	// The colour of a SyntaxHighlighter state.
	private static ColorRole roleOf(int state) {
		switch (state) {
			case 1: return ColorRole.KEYWORD;
			case 10: case 20: case 21: return ColorRole.SECONDARY;
			case 30: case 40: return ColorRole.COMMENT;
			case 50: case 51: return ColorRole.LITERAL;
			default: return ColorRole.FOREGROUND;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layoutVersion = -1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		ensureLayout();
		canvas.drawColor(colorOf(ColorRole.BACKGROUND));
		float h = getRowHeight();
		float baseline = -textPaint.getFontMetrics().ascent;
		int rows = rowStarts.size();
		int first = Math.max(0, (int) ((getScrollY() - getPaddingTop()) / h));
		int last = Math.min(rows - 1, (int) ((getScrollY() + getHeight()) / h) + 1);
		int caret = Math.min(controller.caretPosition, layoutText.length());
		int caretRow = rowOf(caret);
		int selStart = controller.selecting ? getSelectionStart() : -1;
		int selEnd = controller.selecting ? getSelectionEnd() : -1;
		List<IntPair> spans = document.spans.list;
		int span = 0;
		if (first < rows && spans != null) {
			int start = rowStarts.get(first);
			while (span + 1 < spans.size() && spans.get(span + 1).first <= start) span++;
		}
		float right = getScrollX() + getWidth();
		for (int row = first; row <= last; row++) {
			float top = getPaddingTop() + row * h;
			if (highlightCurrentRow && row == caretRow) {
				fillPaint.setColor(colorOf(ColorRole.LINE_HIGHLIGHT));
				canvas.drawRect(getScrollX(), top, right, top + h, fillPaint);
			}
			float x = getPaddingLeft();
			int end = rowEnd(row);
			for (int i = rowStarts.get(row); i < end; i++) {
				char c = layoutChar(i);
				if (spans != null) {
					while (span + 1 < spans.size() && spans.get(span + 1).first <= i) span++;
				}
				int state = spans != null && span < spans.size() && spans.get(span).first <= i ? spans.get(span).second : 0;
				float w = charWidth(c);
				if (x > right) {
					continue;
				}
				int fg = colorOf(roleOf(state));
				if (i >= selStart && i < selEnd) {
					fillPaint.setColor(colorOf(ColorRole.SELECTION_BACKGROUND));
					canvas.drawRect(x, top, x + Math.max(w, charWidth(' ') / 2), top + h, fillPaint);
					fg = colorOf(ColorRole.SELECTION_FOREGROUND);
				}
				else if (i == caret) {
					fillPaint.setColor(colorOf(ColorRole.CARET_BACKGROUND));
					float cw = c == '\n' || c == '\t' ? Math.max(charWidth(' ') / 4, 2) : w;
					canvas.drawRect(x, top, x + cw, top + h, fillPaint);
					fg = colorOf(ColorRole.CARET_FOREGROUND);
				}
				if (x + w >= getScrollX() && c != '\n' && c != '\t' && c != '\r') {
					textPaint.setColor(fg);
					canvas.drawText(String.valueOf(c), x, top + baseline, textPaint);
				}
				x += w;
			}
		}
		if (navigation != null) navigation.onDraw(canvas);
	}

	// ---- touch, focus and keyboard

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (navigation != null) return navigation.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		if (gainFocus) onEditorFocus();
		else onEditorBlur();
		invalidate();
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE;
		return new TextInputConnection();
	}

	// Text typed by the user: replaces the selection or goes in at the caret, and is reported.
	private void typeText(String text) {
		paste(text);
		if (inputCallback != null) onTextInput(quote(text));
	}

	// text as a string argument of a script call run through _Run("..."): escaped twice.
	private static String quote(String text) {
		return "\\\"" + escape(escape(text)) + "\\\"";
	}

	private static String escape(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\'': sb.append("\\'"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private String lineIndent() {
		int pos = controller.caretPosition;
		int start = pos;
		while (start > 0 && document.charAt(start - 1) != '\n') start--;
		int end = start;
		while (end < pos && (document.charAt(end) == ' ' || document.charAt(end) == '\t')) end++;
		return document.textBuffer.substring(start, end);
	}

	private void moveCaretBy(int pos, boolean extend) {
		if (extend && !controller.selecting) selectText(true);
		else if (!extend && controller.selecting) selectText(false);
		controller.moveCaret(pos);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean shift = event.isShiftPressed();
		int caret = controller.caretPosition;
		switch (keyCode) {
			case KeyEvent.KEYCODE_DEL:
				if (controller.selecting) controller.deleteSelection();
				else if (caret > 0) controller.replaceText(caret - 1, 1, "", false);
				return true;
			case KeyEvent.KEYCODE_FORWARD_DEL:
				if (controller.selecting) controller.deleteSelection();
				else if (caret < textLength) controller.replaceText(caret, 1, "", false);
				return true;
			case KeyEvent.KEYCODE_ENTER:
				typeText("\n" + (autoIndent ? lineIndent() : ""));
				return true;
			case KeyEvent.KEYCODE_TAB:
				typeText(new String(new char[tabSpaces]).replace('\0', ' '));
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				moveCaretBy(Math.max(0, caret - 1), shift);
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				moveCaretBy(Math.min(textLength, caret + 1), shift);
				return true;
			case KeyEvent.KEYCODE_DPAD_UP:
				moveCaretBy(offsetInNextRow(-1), shift);
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				moveCaretBy(offsetInNextRow(1), shift);
				return true;
			default:
				int unicode = event.getUnicodeChar(event.getMetaState());
				if (unicode != 0 && (unicode & KeyCharacterMap.COMBINING_ACCENT) == 0 && !Character.isISOControl(unicode)) {
					typeText(new String(Character.toChars(unicode)));
					return true;
				}
				return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * The soft keyboard's link to the text: commits and composing text go in at the selection or
	 * caret, deletes take text around the caret.
	 */
	public class TextInputConnection extends BaseInputConnection {

		public TextInputConnection() {
			super(FreeScrollingTextField.this, false);
		}

		private void replaceComposing(CharSequence text, boolean keepComposing) {
			String s = text.toString();
			int start;
			if (composingStart >= 0) {
				start = composingStart;
				controller.replaceText(composingStart, composingLength, s, false);
			}
			else if (controller.selecting) {
				start = getSelectionStart();
				controller.replaceText(start, getSelectionEnd() - start, s, false);
			}
			else {
				start = controller.caretPosition;
				controller.replaceText(start, 0, s, false);
			}
			if (keepComposing && s.length() > 0) {
				composingStart = start;
				composingLength = s.length();
			}
		}

		@Override
		public boolean commitText(CharSequence text, int newCursorPosition) {
			replaceComposing(text, false);
			if (inputCallback != null && text.length() > 0) onTextInput(quote(text.toString()));
			return true;
		}

		@Override
		public boolean setComposingText(CharSequence text, int newCursorPosition) {
			replaceComposing(text, true);
			return true;
		}

		@Override
		public boolean finishComposingText() {
			composingStart = -1;
			return true;
		}

		@Override
		public boolean deleteSurroundingText(int beforeLength, int afterLength) {
			composingStart = -1;
			if (controller.selecting) {
				controller.deleteSelection();
				return true;
			}
			int caret = controller.caretPosition;
			int start = Math.max(0, caret - beforeLength);
			int end = Math.min(textLength, caret + afterLength);
			if (end > start) controller.replaceText(start, end - start, "", false);
			return true;
		}

		@Override
		public CharSequence getTextBeforeCursor(int n, int flags) {
			int caret = controller.caretPosition;
			return document.textBuffer.substring(Math.max(0, caret - n), caret);
		}

		@Override
		public CharSequence getTextAfterCursor(int n, int flags) {
			int caret = controller.caretPosition;
			return document.textBuffer.substring(caret, caret + n);
		}
	}
}
