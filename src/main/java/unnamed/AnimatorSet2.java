/*
 * Starts and cancels a group of view animators as one unit, giving each one the shared duration,
 * interpolator and listener before it starts. One adapter listener is installed on every animator.
 * It reports start once per run, and it reports end only after as many end callbacks as there are
 * animators. It then resets its counters and the started flag so the set can run again.
 */
package unnamed;

import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;

public class AnimatorSet2 {
   public AnimatorListener listener;
   public final ArrayList<ViewAnimatorCompat> animators = new ArrayList<>();
   public Interpolator interpolator;
   public boolean started;
   /**
    * -1 means no shared duration; start applies only values of zero or more.
    */
   public long duration = -1L;
   public final ViewAnimatorListener listenerAdapter = new ViewAnimatorListener() {
      public boolean startNotified = false;
      public int endCount = 0;

      @Override
      public void onAnimationEnd(View view) {
         // The count is compared with the list size when each end arrives, so changing the list
         // during a run changes when the end is reported.
         if  (++this.endCount == AnimatorSet2.this.animators.size()) {
            if (AnimatorSet2.this.listener != null) {
               AnimatorSet2.this.listener.onAnimationEnd((View)null);
            }

            this.endCount = 0;
            this.startNotified = false;
            AnimatorSet2.this.started = false;
         }

      }

      @Override
      public void onAnimationStart(View view) {
         if (!this.startNotified) {
            this.startNotified = true;
            if (AnimatorSet2.this.listener != null) {
               AnimatorSet2.this.listener.onAnimationStart((View)null);
            }

         }
      }
   };

   public void start() {
      if (!this.started) {
         for (ViewAnimatorCompat animator : this.animators) {
            long duration = this.duration;
            if (duration >= 0L) {

               animator.setDuration(duration);
            }

            Interpolator interpolator = this.interpolator;
            if (interpolator != null) {
               View view = animator.viewRef.get();
               if (view != null) {
                  view.animate().setInterpolator(interpolator);
               }
            }

            if (this.listener != null) {
               animator.setListener(this.listenerAdapter);
            }


            View view = animator.viewRef.get();
            if (view != null) {
               view.animate().start();
            }
         }

         this.started = true;
      }

   }

   public void cancel() {
      if (!this.started) {
         return;
      }
      for (ViewAnimatorCompat animator : this.animators) {
         animator.cancel();
      }

      this.started = false;
   }
}
