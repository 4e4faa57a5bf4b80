package unnamed;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;

/**
 * Holds a delegate that wraps a platform {@link GestureDetector}.
 */
public final class GestureHolder {
    public final GestureDelegate gestureDelegate;

    public GestureHolder(Context context, GestureDetector.OnGestureListener listener) {
        // With a null Handler, GestureDetector binds to the constructing thread's Looper. That
        // thread must therefore have one.
        this.gestureDelegate = new GestureDelegateImpl(context, listener, null);
    }

    /** Interface class for any internal delegates to conform to. */
    public interface GestureDelegate {}

    /**
     * Implementation of the {@link GestureDelegate} interface.
     */
    public static class GestureDelegateImpl implements GestureDelegate {
        public final GestureDetector detector;

        public GestureDelegateImpl(Context context, GestureDetector.OnGestureListener listener, Handler handler) {
            detector = new GestureDetector(context, listener, handler);
        }
    }
}
