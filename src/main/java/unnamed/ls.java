/*
 * A progress-indicator drawable that delegates drawing and intrinsic size to spec, and animation
 * calls to animations. The constructor points spec.b and animations.a back at this drawable.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;

public final class ls<S extends ProgressIndicatorBase> extends is {
    public ks<ObjectAnimator> animations;
    public js<S> spec;

    public ls(final Context context, final ProgressIndicatorBase progressIndicatorBase, final js<S> delegate, final ks<ObjectAnimator> animations) {
        super(context, progressIndicatorBase);
        this.spec = delegate;
        delegate.b = this;
        (this.animations = animations).a = this;
    }

    @Override
    public
    void draw(final Canvas canvas) {
        if (this.getBounds().isEmpty() || !this.isVisible()) {
            return;
        }
        // getClipBounds returns false when the clip is empty, in which case nothing drawn would be
        // visible.
        if (!canvas.getClipBounds(new Rect())) {
            return;
        }
        canvas.save();
        final float fraction = this.c();
        this.spec.a.a();
        this.spec.a(canvas, fraction);
        this.spec.c(canvas, this.n);
        // animations.b holds two floats per entry of animations.c, so entry 1 reads b[2] and b[3],
        // and b needs at least twice as many slots as c.
        for (int i = 0; i < this.animations.c.length; ++i) {
            final js<S> delegate = this.spec;
            final Paint paint = this.n;
            final float[] positions = this.animations.b;
            final int offset = i * 2;
            delegate.b(canvas, paint, positions[offset], positions[offset + 1], this.animations.c[i]);
        }
        canvas.restore();
    }

    @Override
    public
    int getIntrinsicHeight() {
        return this.spec.d();
    }

    @Override
    public
    int getIntrinsicWidth() {
        return this.spec.e();
    }

    @Override
    public boolean i(final boolean b, final boolean b2, final boolean b3) {
        final boolean i = super.i(b, b2, b3);
        if (!this.isRunning()) {
            this.animations.a();
        }
        final float a = h.a(this.f.getContentResolver());
        if (b) {
            // animations.f() runs only when the first flag is set and either the third flag is set
            // or the device runs API 21 or lower with a positive value from h.a.
            if (b3 || (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP && a > 0.0f)) {
                this.animations.f();
            }
        }
        return i;
    }
}
