/*
 * When run, installs a new bitmap in an ImageViewIF and then resets the view's matrix to
 * baseMatrix.
 */
package unnamed;

import android.graphics.Bitmap;

import com.lanrino.ioioscript.ImageViewIF;

public class SetBitmapRunnable implements Runnable {
    public final Bitmap bitmap;
    public final ImageViewIF imageView;

    @Override
    public void run() {
        this.imageView.setImageBitmap(this.bitmap);
        this.imageView.setImageMatrix(this.imageView.baseMatrix);
        // The canvas and cached bitmap are rebuilt after the image is set, so both refer to the
        // new drawable.
        this.imageView.canvas = this.imageView.createCanvas();
        this.imageView.bitmap = this.imageView.getBitmapFromDrawable();
    }

    public SetBitmapRunnable(ImageViewIF imageViewIF, Bitmap bitmap) {
        this.imageView = imageViewIF;
        this.bitmap = bitmap;
    }
}
