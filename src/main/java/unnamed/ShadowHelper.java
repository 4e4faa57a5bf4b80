package unnamed;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.GINGERBREAD) public abstract class ShadowHelper extends Drawable {
    /**
     * COS_45 is about 0.7071, so (1 - COS_45) adds about 0.293 of the corner radius.
     */
    public static final double COS_45 = Math.cos(Math.toRadians(45));

    /**
     * Returns the shadow offset, enlarged by part of the corner radius when requested.
     */
    public static float computeShadowOffset(
            float shadowRadius, float cornerRadius, boolean addCornerRadius) {
        // For example, a shadow radius of 4 and a corner radius of 10 give 4 + 2.93 = 6.93.
        return addCornerRadius
                ? (float) (shadowRadius + (1 - COS_45) * cornerRadius)
                : shadowRadius;
    }

    /**
     * Returns the shadow offset scaled by 1.5, enlarged by part of the corner radius when
     * requested.
     */
    public static float computeScaledShadowOffset(float shadowRadius, float cornerRadius,
            boolean addCornerRadius) {
        float shadowOffsetScale = 1.5f;
        // For example, a shadow radius of 4 and a corner radius of 10 give 6 + 2.93 = 8.93. Only
        // the shadow radius is scaled.
        return addCornerRadius
                ? (float) (shadowOffsetScale * shadowRadius + (1 - COS_45) * cornerRadius)
                : shadowOffsetScale * shadowRadius;
    }
}
