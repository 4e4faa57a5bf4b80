package unnamed;

import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.myopicmobile.textwarrior.android.FreeScrollingTextField;

/**
 * Touch navigation of the code editor: a tap puts the caret there (and brings up the keyboard
 * unless it is turned off), a drag scrolls, a long press selects the word.
 */
public class DefaultNavigation extends GestureDetector.SimpleOnGestureListener {

	public final FreeScrollingTextField field;
	public final GestureDetector detector;

	public DefaultNavigation(FreeScrollingTextField field) {
		this.field = field;
		this.detector = new GestureDetector(field.getContext(), this);
	}

	public boolean onTouchEvent(MotionEvent event) {
		detector.onTouchEvent(event);
		return true;
	}

	// Draws what the navigation shows over the text, in content coordinates.
	public void onDraw(Canvas canvas) {
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		field.requestFocus();
		int pos = field.coordToOffset(e.getX(), e.getY());
		field.selectText(false);
		field.controller.moveCaret(pos);
		if (!field.keyboardDisabled) field.setSoftKeyboardHidden(false);
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		field.scrollTextBy((int) distanceX, (int) distanceY);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		int pos = field.coordToOffset(e.getX(), e.getY());
		EditorState doc = field.document;
		int start = pos, end = pos;
		while (start > 0 && TextFinder.isWordChar(doc.charAt(start - 1))) start--;
		while (end < doc.length() - 1 && TextFinder.isWordChar(doc.charAt(end))) end++;
		field.setSelectionRange(start, end - start);
	}
}
