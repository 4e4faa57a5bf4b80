/*
 * Plays a named animation on a view for a script and reports completion by passing the callback
 * name and the animation name to the script's OnEvent. animate lowercases the name and picks one
 * of three paths. The first is a two-half 3D flip between a group's two children, chained through
 * FlipStartListener, a posted FlipRunnable and FlipEndListener. The second is a crossfade between
 * those children. The third is a single slide, scale or fade view animation. Any other name falls
 * through to a ViewAnimationBase effect played as an animator set. The end listeners read this
 * instance's fields only when their animation finishes.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.lanrino.ioioscript.IOIOScript;

import java.util.Locale;

/**
 * One instance keeps state across calls: animate overwrites script, view, animationName and
 * callback each time, and forward persists between calls.
 */
public final class ViewTransition implements ViewAnimationBase.Callback {
   public IOIOScript script;
   /**
    * True selects the forward variant. For a crossfade it fades child 1 out and child 0 in; for a
    * flip the first half turns toward +90 degrees.
    */
   public boolean forward = true;
   /**
    * When null, no completion event is sent by any path.
    */
   public String callback = null;
   public View view;
   /**
    * Kept in the caller's casing. The end listeners lowercase it again to decide visibility, and
    * the event carries it unchanged.
    */
   public String animationName;

   /**
    * Preconditions: context must be an IOIOScript, or the cast throws, and animation must be
    * non-null. A duration of zero or less picks a default per kind: 400 ms per flip half, 200 for
    * scale, 300 for slide and fade. Effects keep their own default in that case.
    */
   public void animate(Context context, View view, String animation, String callback, int duration) {
      this.script = (IOIOScript)context;
      this.view = view;
      String animationName = animation.toLowerCase();
      this.animationName = animation;
      this.callback = callback;
      if (animationName.equals("flip")) {
         // A flip needs a ViewGroup with children at index 0 and 1, and child 1 is taken as the
         // face now showing. FlipEndListener brings the incoming child to the front, which makes
         // it index 1 for the next call.
         ViewGroup viewGroup = (ViewGroup)view;
         View frontView = viewGroup.getChildAt(1);
         View backView = viewGroup.getChildAt(0);
         frontView.setDrawingCacheEnabled(true);
         frontView.buildDrawingCache();
         backView.setDrawingCacheEnabled(true);
         backView.buildDrawingCache();
         // FlipRunnable tests direction > -1, so forward (0) and reverse (-1) start the second
         // half from opposite angles.
         int direction = this.forward?0:-1;
         float toDegrees = this.forward?90.0F:-90.0F;
         // Each half gets half the duration. For example, 1000 gives two 500 ms halves. An input
         // of 0 or 1 gives 0, which flipAnimate turns into 400, and that 400 is also handed on to
         // the second half.
         flipAnimate(view, frontView, direction, 0.0F, toDegrees, true, duration / 2);
      } else if (animationName.equals("crossfade")) {
         ViewGroup crossFader = (ViewGroup)view;
         View firstChild = crossFader.getChildAt(0);
         View secondChild = crossFader.getChildAt(1);
         // Both children fade at the same time over the same duration. Each gets its own
         // VisibilityEndListener, so a crossfade with a callback sends two events.
         if (this.forward) {
            fadeAnimate(secondChild, duration, 1.0F, 0.0F);
            fadeAnimate(firstChild, duration, 0.0F, 1.0F);
         } else {
            fadeAnimate(firstChild, duration, 1.0F, 0.0F);
            fadeAnimate(secondChild, duration, 0.0F, 1.0F);
         }
      } else {
         if (animationName.equals("slidefromright")) {
            // The view is made visible before starting, because the slide end listener only ever
            // hides views, and only for the "to" names.
            view.setVisibility(View.VISIBLE);
            // Offsets are in pixels from the current size. A 480 px wide view starts 480 px to the
            // right and slides to 0; a view not yet laid out has width 0 and does not move.
            slideAnimate(view, (float)view.getWidth(), 0.0F, 0.0F, 0.0F, duration);
         } else if (animationName.equals("slidetoright")) {
            slideAnimate(view, 0.0F, (float)view.getWidth(), 0.0F, 0.0F, duration);
         } else if (animationName.equals("slidefromleft")) {
            view.setVisibility(View.VISIBLE);
            slideAnimate(view, (float)(-view.getWidth()), 0.0F, 0.0F, 0.0F, duration);
         } else if (animationName.equals("slidetoleft")) {
            slideAnimate(view, 0.0F, (float)(-view.getWidth()), 0.0F, 0.0F, duration);
         } else if (animationName.equals("slidefromtop")) {
            view.setVisibility(View.VISIBLE);
            slideAnimate(view, 0.0F, 0.0F, (float)(-view.getHeight()), 0.0F, duration);
         } else if (animationName.equals("slidetotop")) {
            slideAnimate(view, 0.0F, 0.0F, 0.0F, (float)(-view.getHeight()), duration);
         } else if (animationName.equals("slidefrombottom")) {
            view.setVisibility(View.VISIBLE);
            slideAnimate(view, 0.0F, 0.0F, (float)view.getHeight(), 0.0F, duration);
         } else if (animationName.equals("slidetobottom")) {
            slideAnimate(view, 0.0F, 0.0F, 0.0F, (float)view.getHeight(), duration);
         } else if (animationName.equals("scalefromright")) {
            view.setVisibility(View.VISIBLE);
            // ScaleAnimation pivots are absolute pixels. Here x grows from 0 to 1 around (width,
            // 0), so the right edge stays fixed while the view widens toward the left.
            scaleAnimate(view, 0.0F, 1.0F, 1.0F, 1.0F, (float)view.getWidth(), 0.0F, duration);
         } else if (animationName.equals("scaletoright")) {
            scaleAnimate(view, 1.0F, 0.0F, 1.0F, 1.0F, (float)view.getWidth(), 0.0F, duration);
         } else if (animationName.equals("scalefromleft")) {
            view.setVisibility(View.VISIBLE);
            // Pivot (0, 0) keeps the left edge fixed, and the view grows toward the right.
            scaleAnimate(view, 0.0F, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, duration);
         } else if (animationName.equals("scaletoleft")) {
            scaleAnimate(view, 1.0F, 0.0F, 1.0F, 1.0F, 0.0F, 0.0F, duration);
         } else if (animationName.equals("scalefromtop")) {
            view.setVisibility(View.VISIBLE);
            // Only y scales, around the top edge at (0, 0). The bottom variants below use (0,
            // height) instead.
            scaleAnimate(view, 1.0F, 1.0F, 0.0F, 1.0F, 0.0F, 0.0F, duration);
         } else if (animationName.equals("scaletotop")) {
            scaleAnimate(view, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F, duration);
         } else if (animationName.equals("scalefrombottom")) {
            view.setVisibility(View.VISIBLE);
            scaleAnimate(view, 1.0F, 1.0F, 0.0F, 1.0F, 0.0F, (float)view.getHeight(), duration);
         } else if (animationName.equals("scaletobottom")) {
            scaleAnimate(view, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, (float)view.getHeight(), duration);
         } else if (animationName.equals("fadeout")) {
            fadeAnimate(view, duration, 1.0F, 0.0F);
         } else if (animationName.equals("fadein")) {
            fadeAnimate(view, duration, 0.0F, 1.0F);
         } else {
            // Names not matched above are made visible and, if known, played by a ViewAnimationBase effect.
            view.setVisibility(View.VISIBLE);
            String effectName = animationName.toLowerCase(Locale.ROOT);
            // Stays null for unmatched names. In that case the method returns with the view
            // already made visible and nothing played.
            ViewAnimationBase effect = null;
            if (effectName.equals("flash")) {
               effect = new FlashAnimation();
            } else if (effectName.equals("rubberband")) {
               effect = new RubberBandAnimation();
            } else if (effectName.equals("shakehorizontal")) {
               effect = new ShakeHorizontalAnimation();
            } else if (effectName.equals("shakevertical")) {
               effect = new ShakeVerticalAnimation();
            } else if (effectName.equals("swing")) {
               effect = new SwingAnimation();
            } else if (effectName.equals("tada")) {
               effect = new TadaAnimation();
            } else if (effectName.equals("newspaper")) {
               effect = new NewspaperAnimation();
            } else if (effectName.equals("jelly")) {
               effect = new JellyAnimation();
            } else if (effectName.equals("bounce")) {
               effect = new BounceAnimation();
            } else if (effectName.equals("bounceleft")) {
               effect = new BounceLeftAnimation();
            } else if (effectName.equals("bouncetop")) {
               effect = new FadeSlideInAnimation();
            } else if (effectName.equals("bouncebottom")) {
               effect = new BounceBottomAnimation();
            } else if (effectName.equals("bounceright")) {
               effect = new BounceRightAnimation();
            } else if (effectName.equals("fadein")) {
               effect = new FadeInAnimation();
            } else if (effectName.equals("fadeout")) {
               effect = new FadeOutAnimation();
            } else if (effectName.equals("fall")) {
               effect = new FallAnimation();
            } else if (effectName.equals("fallrotate")) {
               effect = new FallRotateAnimation();
            } else if (effectName.equals("flipfromverticalswing")) {
               effect = new FlipFromVerticalSwingAnimation();
            } else if (effectName.equals("flipfromhorizontal")) {
               effect = new FlipFromHorizontalAnimation();
            } else if (effectName.equals("flipfrombottom")) {
               effect = new FlipFromBottomAnimation();
            } else if (effectName.equals("flipfromvertical")) {
               effect = new FlipFromVerticalAnimation();
            } else if (effectName.equals("flipfromhorizontalswing")) {
               effect = new FlipFromHorizontalSwingAnimation();
            } else if (effectName.equals("flipfromtop")) {
               effect = new FlipFromTopAnimation();
            } else if (effectName.equals("flipfromright")) {
               effect = new FlipFromRightAnimation();
            } else if (effectName.equals("flipfromleft")) {
               effect = new FlipFromLeftAnimation();
            } else if (effectName.equals("fliptohorizontal")) {
               effect = new FlipToHorizontalAnimation();
            } else if (effectName.equals("fliptovertical")) {
               effect = new FlipToVerticalAnimation();
            } else if (effectName.equals("slidefromleft")) {
               effect = new SlideFromLeftAnimation();
            } else if (effectName.equals("slidefromtop")) {
               effect = new SlideFadeEnterAnimation();
            } else if (effectName.equals("slidefromright")) {
               effect = new SlideFromRightAnimation();
            } else if (effectName.equals("slidefrombottom")) {
               effect = new SlideFromBottomAnimation();
            } else if (effectName.equals("slidetoleft")) {
               effect = new SlideToLeftAnimation();
            } else if (effectName.equals("slidetotop")) {
               effect = new SlideToTopAnimation();
            } else if (effectName.equals("slidetoright")) {
               effect = new SlideToRightAnimation();
            } else if (effectName.equals("slidetobottom")) {
               effect = new SlideToBottomAnimation();
            } else if (effectName.equals("zoominbottom")) {
               effect = new ZoomInBottomAnimation();
            } else if (effectName.equals("zoominright")) {
               effect = new ZoomInRightAnimation();
            } else if (effectName.equals("zoomintop")) {
               effect = new ZoomInTopAnimation();
            } else if (effectName.equals("zoominenter")) {
               effect = new ScaleFadeInAnimation();
            } else if (effectName.equals("zoominleft")) {
               effect = new ZoomInLeftAnimation();
            } else if (effectName.equals("zoominexit")) {
               effect = new ZoomInExitAnimation();
            } else if (effectName.equals("zoomoutbottom")) {
               effect = new ZoomOutBottomAnimation();
            } else if (effectName.equals("zoomoutexit")) {
               effect = new ZoomOutExitAnimation();
            } else if (effectName.equals("zoomouttop")) {
               effect = new ZoomOutTopAnimation();
            } else if (effectName.equals("zoomoutright")) {
               effect = new ZoomOutRightAnimation();
            } else if (effectName.equals("zoomoutleft")) {
               effect = new ExitAnimation();
            }

            if (effect == null) {
               return;
            }

            // A duration of zero or less leaves the effect's own default duration in place.
            if (duration > 0) {
               effect.duration = duration;
            }

            if (callback != null) {
               // The instance itself is the effect's callback. It is set only when the script gave
               // a callback name, and the listener below is attached only then.
               effect.callback = this;
            }

            // Reset any transform left over from a previous animation
            view.setAlpha(1.0F);
            view.setScaleX(1.0F);
            view.setScaleY(1.0F);
            view.setTranslationX(0.0F);
            view.setTranslationY(0.0F);
            view.setRotation(0.0F);
            view.setRotationY(0.0F);
            view.setRotationX(0.0F);
            effect.animateIn(view);
            // effect.animatorSet is read only after animateIn(view), and its duration is set before
            // it starts.
            effect.animatorSet.setDuration(effect.duration);
            if (effect.callback != null) {
               // ScriptAnimatorListener receives the effect itself.
               effect.animatorSet.addListener(new ScriptAnimatorListener(effect));
            }

            effect.animatorSet.start();
         }

         // Only flip and crossfade alternate direction
         return;
      }

      this.forward = !this.forward;
   }

   /**
    * Rotates target from fromDegrees to toDegrees around its own center with acceleration.
    * Fill-after keeps the end rotation applied, so the face stays turned until the second half
    * replaces it. When listen is true, FlipStartListener runs the second half, and it takes
    * children 1 and 0 from the container again rather than using target.
    */
   public final void flipAnimate(View container, View target, int direction, float fromDegrees, float toDegrees, boolean listen, int duration) {
      if (duration <= 0) {
         duration = 400;
      }

      // The center comes from the target's size; for example, a 300×200 child turns around (150,
      // 100).
      float centerX = (float)target.getWidth() / 2.0F;
      float centerY = (float)target.getHeight() / 2.0F;
      Animation animation = new FlipAnimation(fromDegrees, toDegrees, centerX, centerY, 610.0F, true);
      animation.setDuration((long)duration);
      animation.setFillAfter(true);
      animation.setInterpolator(new AccelerateInterpolator());
      if (listen) {
         ViewGroup viewGroup = (ViewGroup)container;
         animation.setAnimationListener(new FlipStartListener(viewGroup, viewGroup.getChildAt(1), viewGroup.getChildAt(0), direction, duration));
      }

      target.startAnimation(animation);
   }

   public final void scaleAnimate(View view, float fromX, float toX, float fromY, float toY, float pivotX, float pivotY, int duration) {
      int time = duration <= 0 ? 200 : duration;
      view.setDrawingCacheEnabled(true);
      view.buildDrawingCache();
      ScaleAnimation animation = new ScaleAnimation(fromX, toX, fromY, toY, pivotX, pivotY);
      animation.setDuration((long)time);
      // With fill-after off, the view returns to its untransformed state when the animation ends.
      // This is why the "to" names rely on the end listener to hide the view.
      animation.setFillAfter(false);
      animation.setAnimationListener(new ScaleEndListener());
      view.startAnimation(animation);
   }

   public final void slideAnimate(View view, float fromX, float toX, float fromY, float toY, int duration) {
      int time = duration <= 0 ? 300 : duration;
      view.setDrawingCacheEnabled(true);
      view.buildDrawingCache();
      TranslateAnimation animation = new TranslateAnimation(fromX, toX, fromY, toY);
      animation.setDuration((long)time);
      animation.setFillAfter(false);
      animation.setAnimationListener(new SlideEndListener());
      view.startAnimation(animation);
   }

   public final void fadeAnimate(View view, int duration, float fromAlpha, float toAlpha) {
      int time = duration <= 0 ? 300 : duration;
      // Fading 1 to 0 gives hide true and fading 0 to 1 gives false. Equal alphas count as
      // showing, so the view ends VISIBLE.
      boolean hide = fromAlpha > toAlpha;
      view.setDrawingCacheEnabled(true);
      view.buildDrawingCache();
      AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
      animation.setDuration((long)time);
      animation.setFillAfter(false);
      animation.setInterpolator(new AccelerateInterpolator());
      animation.setAnimationListener(new VisibilityEndListener(view, hide));
      view.startAnimation(animation);
   }

   /**
    * Finishes the second flip half. FlipRunnable passes its incoming view as the third argument,
    * so frontView here is the child that just rotated in. Bringing it to the front makes it the
    * last child, and the event then reports the stored name.
    */
   public final class FlipEndListener implements Animation.AnimationListener {
      public final ViewGroup viewGroup;
      public View frontView;

      public FlipEndListener(ViewGroup viewGroup, View backView, View frontView) {
         this.viewGroup = viewGroup;
         this.frontView = frontView;
      }

      public void onAnimationStart(Animation animation) {
      }

      public void onAnimationEnd(Animation animation) {
         this.viewGroup.bringChildToFront(this.frontView);
         if (ViewTransition.this.callback != null) {
            ViewTransition.this.script.OnEvent(ViewTransition.this.callback + "(\\\"" + ViewTransition.this.animationName + "\\\")");
         }

      }

      public void onAnimationRepeat(Animation animation) {
      }
   }

   /**
    * Second flip half, run from the group's message queue after the first half ends. It removes
    * the outgoing child from layout with GONE and shows the incoming one. Then it rotates the
    * incoming child back to 0 degrees with deceleration, around the group's center rather than the
    * child's.
    */
   public final class FlipRunnable implements Runnable {
      public final View backView;
      public final int direction;
      public final int duration;
      public final ViewGroup view;
      public final View frontView;

      public FlipRunnable(ViewGroup view, View frontView, View backView, int direction, int duration) {
         this.view = view;
         this.frontView = frontView;
         this.backView = backView;
         this.direction = direction;
         this.duration = duration;
      }

      public void run() {
         this.frontView.setVisibility(View.GONE);
         this.backView.setVisibility(View.VISIBLE);
         float centerX = (float)this.view.getWidth() / 2.0F;
         float centerY = (float)this.view.getHeight() / 2.0F;
         Animation animation;
         // Forward goes 0 to 90 and then -90 to 0; reverse goes 0 to -90 and then 90 to 0. In both
         // cases the turn keeps the same direction across the two halves.
         if (this.direction > -1) {
            animation = new FlipAnimation(-90.0F, 0.0F, centerX, centerY, 610.0F, false);
         } else {
            animation = new FlipAnimation(90.0F, 0.0F, centerX, centerY, 610.0F, false);
         }

         animation.setDuration((long)this.duration);
         animation.setFillAfter(true);
         animation.setInterpolator(new DecelerateInterpolator());
         animation.setAnimationListener(new FlipEndListener(this.view, this.frontView, this.backView));
         this.backView.startAnimation(animation);
      }
   }

   /**
    * Holds everything the second half needs and hands it to a FlipRunnable when the first half
    * ends.
    */
   public final class FlipStartListener implements Animation.AnimationListener {
      public final int direction;
      public final int duration;
      public View backView;
      public View frontView;
      public final ViewGroup viewGroup;

      public FlipStartListener(ViewGroup viewGroup, View frontView, View backView, int direction, int duration) {
         this.viewGroup = viewGroup;
         this.frontView = frontView;
         this.backView = backView;
         this.direction = direction;
         this.duration = duration;
      }

      public void onAnimationStart(Animation animation) {
      }

      public void onAnimationEnd(Animation animation) {
         // Posting defers the second half to a later pass of the group's message queue instead of
         // starting it inside this end callback.
         this.viewGroup.post(new FlipRunnable(this.viewGroup, this.frontView, this.backView, this.direction, this.duration));
      }

      public void onAnimationRepeat(Animation animation) {
      }
   }

   public final class ScaleEndListener implements Animation.AnimationListener {
      public ScaleEndListener() {
      }

      public void onAnimationStart(Animation animation) {
      }

      public void onAnimationEnd(Animation animation) {
         // Reads the shared fields when the animation ends. If animate ran again on this instance
         // in the meantime, the view hidden and the name reported are those of the later call.
         String name = ViewTransition.this.animationName.toLowerCase();
         // Only the "to" scale names end hidden. INVISIBLE keeps the view's layout space, unlike
         // GONE.
         if (name.equals("scaletoleft") || name.equals("scaletoright") || name.equals("scaletotop") || name.equals("scaletobottom")) {
            ViewTransition.this.view.setVisibility(View.INVISIBLE);
         }

         if (ViewTransition.this.callback != null) {
            ViewTransition.this.script.OnEvent(ViewTransition.this.callback + "(\\\"" + ViewTransition.this.animationName + "\\\")");
         }

      }

      public void onAnimationRepeat(Animation animation) {
      }
   }

   public final class SlideEndListener implements Animation.AnimationListener {
      public SlideEndListener() {
      }

      public void onAnimationStart(Animation animation) {
      }

      public void onAnimationEnd(Animation animation) {
         String name = ViewTransition.this.animationName.toLowerCase();
         // Same rule as for scaling: only the "to" slide names end INVISIBLE, and every slide
         // still sends the event when a callback is set.
         if (name.equals("slidetoleft") || name.equals("slidetoright") || name.equals("slidetotop") || name.equals("slidetobottom")) {
            ViewTransition.this.view.setVisibility(View.INVISIBLE);
         }

         if (ViewTransition.this.callback != null) {
            ViewTransition.this.script.OnEvent(ViewTransition.this.callback + "(\\\"" + ViewTransition.this.animationName + "\\\")");
         }

      }

      public void onAnimationRepeat(Animation animation) {
      }
   }

   /**
    * Unlike the other end listeners, it keeps its own view and hide flag. This lets each crossfade
    * child end with its own visibility even though both run at once.
    */
   public final class VisibilityEndListener implements Animation.AnimationListener {
      public boolean hide;
      public View view;

      public VisibilityEndListener(View view, boolean hide) {
         this.view = view;
         this.hide = hide;
      }

      public void onAnimationStart(Animation animation) {
      }

      public void onAnimationEnd(Animation animation) {
         if (this.hide) {
            this.view.setVisibility(View.INVISIBLE);
         } else {
            this.view.setVisibility(View.VISIBLE);
         }

         if (ViewTransition.this.callback != null) {
            ViewTransition.this.script.OnEvent(ViewTransition.this.callback + "(\\\"" + ViewTransition.this.animationName + "\\\")");
         }

      }

      public void onAnimationRepeat(Animation animation) {
      }
   }
}
