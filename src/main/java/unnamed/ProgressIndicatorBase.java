/*
 * Reads progress-indicator styling from the theme and XML attributes during construction. It sets
 * track thickness, corner radius, show and hide behaviours, indicator colors and track color, with
 * theme checks run before any attribute is read. Subclasses supply onConfigChanged.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * The base class for progress indicators.
 */
public abstract class ProgressIndicatorBase {

  /** Thickness of the track in pixels. */
  public int trackThickness;

  /**
   * Corner radius of progress indicator track and active indicator draw ends in pixels.
   */
  public int trackCornerRadius;

  /** Color of track to be drawn behind the active indicator. */
  public int trackColor;

  /** Indicator colors used in the progress animation. */
  public int[] indicatorColors = new int[0];

  /** ShowAnimationBehavior specifying how the progress indicator shows. */
  public int showAnimationBehavior;

  /** HideAnimationBehavior specifying how the progress indicator hides. */
  public int hideAnimationBehavior;

  public ProgressIndicatorBase(
      Context context, AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    // The thickness is taken from a dimension resource and is used when the attribute is absent.
    int defaultTrackThickness =
        context.getResources().getDimensionPixelSize(RDimen.mtrl_progress_track_thickness);

    ThemeEnforcement.checkCompatibleTheme(context, attrs, defStyleAttr, defStyleRes);
    ThemeEnforcement.checkTextAppearance(
        context, attrs, RStyleable.BaseProgressIndicator, defStyleAttr, defStyleRes, new int[0]);
    TypedArray a = context.obtainStyledAttributes(
        attrs,
        RStyleable.BaseProgressIndicator,
        defStyleAttr,
        defStyleRes);

    trackThickness = ColorUtils.getDimensionPixelSize(context, a,
       RStyleable.BaseProgressIndicator_trackThickness, defaultTrackThickness);
    // The corner radius is capped at half the thickness. For example, a 4 px track with a 10 px
    // radius attribute ends up with a 2 px radius.
    trackCornerRadius = Math.min(
      ColorUtils.getDimensionPixelSize(context, a, RStyleable.BaseProgressIndicator_trackCornerRadius,
      /* default= */ 0),
      trackThickness / 2);
    showAnimationBehavior =
        a.getInt(RStyleable.BaseProgressIndicator_showAnimationBehavior, 0);
    hideAnimationBehavior =
        a.getInt(RStyleable.BaseProgressIndicator_hideAnimationBehavior, 0);

    // There are three cases. With no attribute, the theme's primary color is used, with -1 as the
    // fallback. A direct color gives a one-element array. A reference is loaded as an int-array
    // resource.
    if (!a.hasValue(RStyleable.BaseProgressIndicator_indicatorColor)) {
      indicatorColors =
          new int[] {
              ColorUtils.getThemeColor(context, RAttr.colorPrimary, -1)
          };
    } else if (a.peekValue(RStyleable.BaseProgressIndicator_indicatorColor).type
        != TypedValue.TYPE_REFERENCE) {
      indicatorColors = new int[] {a.getColor(RStyleable.BaseProgressIndicator_indicatorColor,
          -1)};
    } else {
      indicatorColors =
          context
              .getResources()
              .getIntArray(a.getResourceId(RStyleable.BaseProgressIndicator_indicatorColor,
                 -1));
      // An array resource with no entries throws, because later code reads indicatorColors[0].
      if (indicatorColors.length == 0) {
        throw new IllegalArgumentException(
            "indicatorColors cannot be empty when indicatorColor is not used.");
      }
    }

    if (a.hasValue(RStyleable.BaseProgressIndicator_trackColor)) {
      trackColor = a.getColor(RStyleable.BaseProgressIndicator_trackColor, -1);
    } else {
      // Without a track color, the first indicator color is used with its alpha set from the
      // theme's disabledAlpha. For example, the default 0.2 gives (int) 51.0 = 51, and 0.3 gives
      // (int) 76.5 = 76.
      trackColor = indicatorColors[0];
      TypedArray ta =
          context.getTheme().obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
      float trackColorAlpha = ta.getFloat(/* index= */ 0, /* defValue= */ 0.2f);
      ta.recycle();
      trackColor = ColorUtils.setAlphaComponent(trackColor, (int) (trackColorAlpha * 255));
    }

    // This must stay after the last read from a, since a recycled TypedArray cannot be used.
    a.recycle();
  }

  public abstract void onConfigChanged();
}
