/*
 * Wraps a platform scroller behind a strategy chosen from the given SDK level: OverScroller for
 * level 9 and up, plain Scroller below. The constructor picks impl and then asks it to create
 * scroller, which is kept only as an Object. Every later call must pass that same object back to
 * the matching impl method, which casts it to its own type. Calling one impl with a scroller made
 * by another throws ClassCastException.
 */
package unnamed;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.OverScroller;
import android.widget.Scroller;

public final class ScrollerCompat {

    /**
     * Each method takes the Object returned by this implementation's own createScroller.
     */
    public interface ScrollerImpl {
        public Object createScroller(Context context, Interpolator interpolator);
        public boolean computeScrollOffset2(Object scroller);
        int getCurrY2(Object scroller);
        int getCurrX2(Object scroller);
        public void abortAnimation2(Object scroller);
        public void startScroll2(Object scroller, int startX, int startY, int dx, int dy,
				int duration);
		int getFinalX2(Object scroller);
		int getFinalY2(Object scroller);
    }

    public static class ScrollerImplBase implements ScrollerImpl {

        public Object createScroller(Context context, Interpolator interpolator) {
            // A null interpolator selects the scroller's default one rather than passing null
            // through.
            return interpolator != null ? new Scroller(context, interpolator)
                    : new Scroller(context);
        }

		@Override
		public int getCurrY2(Object scroller) {
			return ((Scroller)scroller).getCurrY();
		}

		@Override
		public int getCurrX2(Object scroller) {
			return ((Scroller)scroller).getCurrX();
		}
		
		public int getFinalY2(Object scroller) {
			return ((Scroller)scroller).getFinalY();
		}
		
		public int getFinalX2(Object scroller) {
			return ((Scroller)scroller).getFinalX();
		}

		@Override
		public void abortAnimation2(Object scroller) {
			((Scroller)scroller).abortAnimation();
		}

		@Override
		public boolean computeScrollOffset2(Object scroller) {
			return ((Scroller)scroller).computeScrollOffset();
		}

		@Override
		public void startScroll2(Object scroller, int startX, int startY,
				int dx, int dy, int duration) {
			((Scroller)scroller).startScroll(startX, startY, dx, dy, duration);
		}

    }

    /**
     * Same calls as the base, cast to OverScroller instead of Scroller.
     */
    public static class ScrollerImplApi9 implements ScrollerImpl {

        @Override
        public boolean computeScrollOffset2(Object scroller) {
            return ((OverScroller)scroller).computeScrollOffset();
        }

        @Override
        public Object createScroller(Context context, Interpolator interpolator) {
            return interpolator != null ? new OverScroller(context, interpolator)
                    : new OverScroller(context);
        }
        
        @Override
		public int getCurrY2(Object scroller) {
			return ((OverScroller)scroller).getCurrY();
		}
        
        @Override
		public int getCurrX2(Object scroller) {
			return ((OverScroller)scroller).getCurrX();
		}

        public int getFinalY2(Object scroller) {
			return ((OverScroller)scroller).getFinalY();
		}
        
        public int getFinalX2(Object scroller) {
			return ((OverScroller)scroller).getFinalX();
		}

		@Override
		public void abortAnimation2(Object scroller) {
			((OverScroller)scroller).abortAnimation();
		}

		@Override
		public void startScroll2(Object scroller, int startX, int startY,
				int dx, int dy, int duration) {
			((OverScroller)scroller).startScroll(startX, startY, dx, dy, duration);
		}
        
    }

    /**
     * Adds nothing to ScrollerImplApi9, so SDK 14 and above behave exactly like 9 to 13.
     */
    public static class ScrollerImplApi14 extends ScrollerImplApi9 {
    }

    /**
     * Public and independent, but paired: replacing one without the other breaks the cast in every
     * impl call.
     */
    public Object scroller;
    public ScrollerImpl impl;

    /**
     * Example: sdk 16 gives ScrollerImplApi14 with an OverScroller, sdk 10 gives ScrollerImplApi9,
     * and sdk 8 gives ScrollerImplBase with a Scroller.
     */
    public ScrollerCompat(int sdk,  Context context, Interpolator interpolator) {
    	if (sdk >= 14) {
            impl = new ScrollerImplApi14();
        } else if (sdk >= 9) {
            impl = new ScrollerImplApi9();
        } else {
            impl = new ScrollerImplBase();
        }
    	scroller = impl.createScroller(context, interpolator);
    }
}
