package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.myopicmobile.textwarrior.android.FreeScrollingTextField;

/**
 * Touch navigation with a yoyo: a handle hangs below the caret, and dragging it moves the caret
 * (or, while selecting, the end of the selection) without a finger covering the text.
 * Other touches work as in DefaultNavigation.
 */
public class YoyoNavigation extends DefaultNavigation {

	public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public boolean dragging = false;

	public YoyoNavigation(FreeScrollingTextField field) {
		super(field);
	}

	public float radius() {
		return field.getRowHeight() * 0.8f;
	}

	// The yoyo's centre, in content coordinates: x, y.
	public float[] centre() {
		Rect caret = field.getCaretBounds();
		return new float[] { caret.left, caret.bottom + field.getRowHeight() * 0.6f + radius() };
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX() + field.getScrollX();
		float y = event.getY() + field.getScrollY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				float[] c = centre();
				float r = radius() * 1.5f;
				if ((x - c[0]) * (x - c[0]) + (y - c[1]) * (y - c[1]) <= r * r) {
					dragging = true;
					return true;
				}
				break;
			}
			case MotionEvent.ACTION_MOVE:
				if (dragging) {
					// The caret goes to the text above the handle, where it hangs from.
					float hang = field.getRowHeight() * 1.1f + radius();
					field.controller.moveCaret(field.coordToOffset(event.getX(), event.getY() - hang));
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					dragging = false;
					return true;
				}
				break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onDraw(Canvas canvas) {
		Rect caret = field.getCaretBounds();
		float[] c = centre();
		Integer color = field.getColorScheme().colors.get(ColorRole.CARET_BACKGROUND);
		paint.setColor(color != null ? color : 0xff808080);
		paint.setAlpha(dragging ? 0xc0 : 0x80);
		paint.setStrokeWidth(Math.max(1, field.getRowHeight() / 12));
		canvas.drawLine(caret.left, caret.bottom, c[0], c[1] - radius(), paint);
		canvas.drawCircle(c[0], c[1], radius(), paint);
	}
}
