/*
 * Supplies images for Html rendering. Each source is loaded as a bitmap relative to basePath and
 * sized from the text bounds of an "x" in the given paint, multiplied by scale. Any failure is
 * logged and yields null.
 */
package unnamed;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextPaint;
import android.util.Log;

public class HtmlImageGetter implements Html.ImageGetter {
    public Context ctx;
    public Paint paint;
    public String basePath;
    /**
     * Multiplies the image's width and height; the top offset is not scaled.
     */
    public int scale = 1;

    public HtmlImageGetter(Context ctx, Paint paint, String basePath) {
        super();
        this.ctx = ctx;
        this.paint = paint;
        this.basePath = basePath;
    }    

    public HtmlImageGetter(Context ctx, Paint paint, String basePath, int scale) {
        super();
        this.ctx = ctx;
        this.paint = paint;
        this.basePath = basePath;
        this.scale = scale;
    }

    @Override
    public Drawable getDrawable(String source) {
        try {
            BitmapDrawable ret = AndroidUtils.loadBitmapDrawable(ctx, source, basePath);
            // Measure the bounds of an "x" on a copy of the paint
            TextPaint measureP = new TextPaint(paint);
            Rect bounds = new Rect();
            measureP.getTextBounds("x", 0, 1, bounds);
            if(DebugFlags.enabled) Log.d("Nxt", "getTextSize-> " + bounds.left + "," + bounds.top + "," + bounds.right + "," + bounds.bottom);
            // Aspect ratio of the loaded bitmap; a zero intrinsic height makes it infinite or NaN
            // rather than throwing.
            float widthRatio = (float) ret.getIntrinsicWidth() / (float) ret.getIntrinsicHeight();
            // bounds.top is negative above the baseline. Example: top -10, height 10, ratio 2 and
            // scale 1 give bounds (0, -5, 50, 20).
            ret.setBounds(0, (bounds.top / 2), (int) ((Math.abs(bounds.top / 2) + (bounds.height() * 2)) * widthRatio * scale), (int) (bounds.height() * 2 * scale));
            return ret;
        } catch (Exception e) {
            Log.e("Nxt", "Failed to load html image", e);
        }

        return null;
    }
}
