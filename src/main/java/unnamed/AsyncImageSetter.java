/*
 * Renders one image into an ImageViewIF off the calling thread, letting at most four renders run
 * at once through pendingValue, a counter guarded by the IOIOScript class lock. After a successful
 * render it may fire a script event. It decrements the shared pendingCount at the end, even when
 * the render failed and was logged.
 */
package unnamed;

import android.util.Log;

import com.lanrino.ioioscript.IOIOScript;
import com.lanrino.ioioscript.ImageViewIF;

public class AsyncImageSetter implements Runnable {
    public final int height;
    public final String imageName;
    public final String options;
    public final ImageViewIF imageView;
    public final float x;
    public final float y;
    public final int width;

    @Override
    public void run() {
        try {
            // Busy-waits in 10 ms steps for a slot. With pendingValue at 3 this thread raises it
            // to 4, and later threads see 4 and sleep.
            while (true) {
                synchronized (IOIOScript.class) {
                    if (IOIOScript.pendingValue <= 3) {
                        IOIOScript.pendingValue++;
                        break;
                    }
                }
                Thread.sleep(10);
            }
            try {
                this.imageView.renderImage(this.imageName, null, null, this.x, this.y, this.width, this.height, this.options, true);
            } finally {
                synchronized (IOIOScript.class) {
                    IOIOScript.pendingValue--;
                }
            }
            if (this.imageView.extraData != null) {
                this.imageView.script.OnEvent(this.imageView.extraData + "(_map[\\\"" + this.imageView.elementId + "\\\"])");
            }
        } catch (Exception ex) {
            Log.e("Nxt", "Failed to set image async", ex);
        }
        synchronized (IOIOScript.class) {
            IOIOScript.pendingCount--;
        }
    }

    public AsyncImageSetter(ImageViewIF imageView, String imageName, float x, float y, int width, int height, String options) {
        this.imageView = imageView;
        this.imageName = imageName;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.options = options;
    }
}
