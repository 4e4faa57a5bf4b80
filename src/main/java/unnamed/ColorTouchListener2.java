/*
 * Touch listener that swaps a view's background color between press and release and never consumes
 * the event, since every path returns false.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

/**
 * Sets pressColor as the background on press and releaseColor on release,
 * unless releaseColor is -1 or less.
 */
public final class ColorTouchListener2 implements View.OnTouchListener {

    public final long releaseColor;
    public final int pressColor;

    public ColorTouchListener2(long releaseColor, int pressColor) {
        this.releaseColor = releaseColor;
        this.pressColor = pressColor;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int color;
        switch (motionEvent.getAction()) {
            default:
                return false;
            case MotionEvent.ACTION_DOWN:
                // A negative release color disables the press color as well, so neither action
                // changes the background.
                if (this.releaseColor <= -1L)
                    return false;
                color = this.pressColor;
                break;
            case MotionEvent.ACTION_UP:
                long releaseColor = this.releaseColor;
                if (releaseColor <= -1L)
                    return false;
                // The color is held as a non-negative long and the cast keeps its low 32 bits, so
                // 0xFF000000L becomes the int 0xFF000000, which is negative as an int.
                color = (int) releaseColor;
        }
        view.setBackgroundColor(color);
        return false;
    }
}
