/*
 * Helps a View that implements RevealDelegate draw a circular reveal. setCircle stores the circle
 * and redraws, drawReveal paints the delegate layer, an optional scrim and a centred overlay, and
 * getCircle hands out copies. A circle that reaches the furthest corner is stored with radius
 * Float.MAX_VALUE, which means fully revealed.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.design.circularreveal.CircularRevealWidget;
import android.support.design.widget.MathUtils;
import android.view.View;

public class lp {
    public Drawable overlayDrawable;
    public CircularRevealWidget.RevealInfo revealInfo;
    /**
     * Starts transparent, so no scrim is drawn until its colour is given some alpha.
     */
    public final Paint scrimPaint;
    public final RevealDelegate delegate;
    public final Paint revealPaint;
    public final Path revealPath;
    public final View view;

    public interface RevealDelegate {
        void drawRevealLayer(Canvas canvas);
        boolean isRevealOpaque();
    }

    public void drawReveal(Canvas canvas) {
        boolean isVisible;
        if (isRevealed()) {
            delegate.drawRevealLayer(canvas);
            if (isScrimVisible()) {
                canvas.drawRect(0.0f, 0.0f, view.getWidth(), view.getHeight(), scrimPaint);
            }
        } else {
            delegate.drawRevealLayer(canvas);
            if (isScrimVisible()) {
                canvas.drawRect(0.0f, 0.0f, view.getWidth(), view.getHeight(), scrimPaint);
            }
        }
        if (overlayDrawable == null || revealInfo == null) {
            isVisible = false;
        } else {
            isVisible = true;
        }

        Drawable drawable = overlayDrawable;
        if (isVisible) {
            Rect bounds = drawable.getBounds();
            // Centres the overlay on the circle centre: a centre of (100, 80) with 40 by 20 bounds
            // translates by (80, 70). The second translate undoes the shift for later drawing on
            // this canvas.
            float translationX = revealInfo.centerX - (bounds.width() / 2.0f);
            float translationY = revealInfo.centerY - (bounds.height() / 2.0f);
            canvas.translate(translationX, translationY);
            overlayDrawable.draw(canvas);
            canvas.translate(-translationX, -translationY);
        }
    }

    public CircularRevealWidget.RevealInfo getCircle() {
        if (revealInfo == null) {
            return null;
        } else {
            // Returns a copy so that changes by the caller do not touch the stored circle. A full
            // circle comes back with its real radius, for example 500 for centre (0, 0) in a 300
            // by 400 view.
            CircularRevealWidget.RevealInfo circle = new CircularRevealWidget.RevealInfo(revealInfo.centerX, revealInfo.centerY, revealInfo.radius);
            if (circle.radius == Float.MAX_VALUE) {
                circle.radius = calculateMaxRadius(circle);

            }
            return circle;
        }
    }

    public int getScrimColor() {
        return scrimPaint.getColor();
    }

    public boolean isRevealEnabled() {
        return delegate.isRevealOpaque() && !isRevealed();
    }

    public void setCircle(CircularRevealWidget.RevealInfo circle) {
        if (circle == null) {
            revealInfo = null;
        } else {
            // The values are copied into a RevealInfo owned here, so the caller's object is never
            // kept.
            if (revealInfo == null) {
                revealInfo = new CircularRevealWidget.RevealInfo(circle.centerX, circle.centerY, circle.radius);
            } else {
                revealInfo.centerX = circle.centerX;
                revealInfo.centerY = circle.centerY;
                revealInfo.radius = circle.radius;
            }
            // A radius that reaches the furthest corner is stored as "fully revealed".
            if (circle.radius + 0.0001f >= calculateMaxRadius(circle)) {
                // The 0.0001 margin absorbs float rounding: in a 300 by 400 view with centre (0,
                // 0), a radius of 499.99995 already counts as 500 and is stored as full.
                revealInfo.radius = Float.MAX_VALUE;
            }
        }
        view.invalidate();
    }

    public final float calculateMaxRadius(CircularRevealWidget.RevealInfo info) {
        // The distance from the circle centre to the furthest of the view's four corners.
        return MathUtils.distanceToFurthestCorner(info.centerX, info.centerY, 0.0f, 0.0f, view.getWidth(), view.getHeight());
    }

    public final boolean isRevealed() {
        // True only for a partial circle; having no circle or a full one counts as not revealed.
        return (revealInfo == null || revealInfo.radius == Float.MAX_VALUE) ? false : true;
    }

    public final boolean isScrimVisible() {
        return Color.alpha(scrimPaint.getColor()) != 0;
    }

    public lp(RevealDelegate revealDelegate) {
        delegate = revealDelegate;
        // The delegate must itself be a View, or this cast throws ClassCastException;
        // setWillNotDraw(false) lets the view's own drawing run.
        View view = (View) revealDelegate;
        this.view = view;
        view.setWillNotDraw(false);
        revealPath = new Path();
        revealPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        scrimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scrimPaint.setColor(Color.TRANSPARENT);
    }
}
