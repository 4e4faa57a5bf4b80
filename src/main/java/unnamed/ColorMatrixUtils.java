/*
 * Builds one Android ColorMatrix from four adjustments: hue rotation, contrast, brightness and
 * saturation, in that order. Each step is added with postConcat, so it acts on the output of the
 * steps before it. Each input is clamped first, and an adjustment that ends at zero adds no
 * matrix, so createColorMatrix(0, 0, 0, 0) returns the identity.
 */
package unnamed;

import android.graphics.ColorMatrix;

public class ColorMatrixUtils {
    // Contrast steps for positive contrast values 0..100
    public static double[] gammaTable = {0.0d, 0.01d, 0.02d, 0.04d, 0.05d, 0.06d, 0.07d, 0.08d, 0.1d, 0.11d, 0.12d, 0.14d, 0.15d, 0.16d, 0.17d, 0.18d, 0.2d, 0.21d, 0.22d, 0.24d, 0.25d, 0.27d, 0.28d, 0.3d, 0.32d, 0.34d, 0.36d, 0.38d, 0.4d, 0.42d, 0.44d, 0.46d, 0.48d, 0.5d, 0.53d, 0.56d, 0.59d, 0.62d, 0.65d, 0.68d, 0.71d, 0.74d, 0.77d, 0.8d, 0.83d, 0.86d, 0.89d, 0.92d, 0.95d, 0.98d, 1.0d, 1.06d, 1.12d, 1.18d, 1.24d, 1.3d, 1.36d, 1.42d, 1.48d, 1.54d, 1.6d, 1.66d, 1.72d, 1.78d, 1.84d, 1.9d, 1.96d, 2.0d, 2.12d, 2.25d, 2.37d, 2.5d, 2.62d, 2.75d, 2.87d, 3.0d, 3.2d, 3.4d, 3.6d, 3.8d, 4.0d, 4.3d, 4.7d, 4.9d, 5.0d, 5.5d, 6.0d, 6.5d, 6.8d, 7.0d, 7.3d, 7.5d, 7.8d, 8.0d, 8.4d, 8.7d, 9.0d, 9.4d, 9.6d, 9.8d, 10.0d};

    /**
     * Limits the value to -maxRange..maxRange. For example, (250, 180) gives 180 and (-250, 100)
     * gives -100.
     */
    public static float clampValue(float value, float maxRange) {
        return Math.min(maxRange, Math.max(-maxRange, value));
    }

    public static ColorMatrix createColorMatrix(int brightness, int contrast, int saturation, int hueAngle) {
        ColorMatrix matrix = new ColorMatrix();
        // Hue rotation
        float clampedHue = clampValue(hueAngle, 180.0f);
        if (clampedHue != 0.0f) {
            // Degrees become radians for the rotation below, which is built on the luminance
            // weights 0.213, 0.715 and 0.072. For example, 90 degrees gives cos 0 and sin 1.
            float radians = (clampedHue / 180.0f) * 3.1415927f;
            double radianAngle = radians;
            float cosAngle = (float) Math.cos(radianAngle);
            float sinAngle = (float) Math.sin(radianAngle);
            float redScale = 0.213f + (0.787f * cosAngle);
            float greenScale = 0.715f + (0.28500003f * cosAngle);
            float blueScale = 0.072f + (0.928f * cosAngle);
            float redTrans = 0.213f + (cosAngle * (-0.213f));
            float greenTrans = 0.715f + (cosAngle * (-0.715f));
            float blueTrans = 0.072f + (cosAngle * (-0.072f));
            ColorMatrix hueMatrix = new ColorMatrix(new float[]{redScale + ((-0.213f) * sinAngle), greenTrans + (sinAngle * (-0.715f)), blueTrans + (sinAngle * 0.928f), 0.0f, 0.0f, redTrans + (sinAngle * 0.143f), greenScale + (sinAngle * 0.14f), blueTrans + (sinAngle * (-0.283f)), 0.0f, 0.0f, redTrans + (sinAngle * (-0.787f)), greenTrans + (sinAngle * 0.715f), blueScale + (sinAngle * 0.072f), 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f});
            matrix.postConcat(hueMatrix);
        }
        // Contrast
        int contrastValue = (int) clampValue(contrast, 100.0f);
        if (contrastValue != 0) {
            float offset = 127.0f;
            float translate;
            if (contrastValue < 0) {
                // Negative contrast shrinks translate below 127. For example, -50 gives 63.5, so
                // the amplifier is 0.5 and each channel is halved and shifted by 31.75.
                translate = contrastValue / 100.0f * 127 + 127;
            } else {
                float fraction = contrastValue % 1;
                float delta;
                if (fraction == 0) {
                    // gammaTable has 101 entries, so the clamped 0..100 value indexes it directly.
                    // For example, 50 reads 1.0, giving translate 254.
                    delta = (float) gammaTable[contrastValue];
                } else {
                    int index = contrastValue << 0;
                    float lowerGamma = (1 - fraction) * (float) gammaTable[index];
                    delta = (float) gammaTable[index + 1] * fraction + lowerGamma;
                }
                translate = delta * 127 + 127;
            }
            // For translate 254, the amplifier is 2 and the offset column is -63.5, so a channel
            // value of 127 maps to 190.5.
            float amplifier = translate / offset;
            ColorMatrix gammaMatrix = new ColorMatrix(new float[]{
                    amplifier, 0, 0, 0, (offset - translate) * 0.5f,
                    0, amplifier, 0, 0, (offset - translate) * 0.5f,
                    0, 0, amplifier, 0, (offset - translate) * 0.5f,
                    0, 0, 0, 1, 0,
                    0, 0, 0, 0, 1
            });
            matrix.postConcat(gammaMatrix);
        }
        // Brightness
        int adjValue = (int) clampValue(brightness, 100.0f);
        if (adjValue != 0) {
            // Adds the value directly to R, G and B on the 0..255 scale; for example, 40 adds 40
            // to each channel.
            float f = adjValue;
            ColorMatrix brightnessMatrix = new ColorMatrix(new float[]{1.0f, 0.0f, 0.0f, 0.0f, f, 0.0f, 1.0f, 0.0f, 0.0f, f, 0.0f, 0.0f, 1.0f, 0.0f, f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f});
            matrix.postConcat(brightnessMatrix);
        }
        // Saturation
        int sat = (int) clampValue(saturation, 100.0f);
        if (sat != 0) {
            if (sat > 0) {
                // Positive saturation is tripled, so 100 reaches scale 4. At -100 the scale is 0,
                // which leaves only the weighted gray mix, giving grayscale.
                sat *= 3;
            }
            float scale = (sat / 100.0f) + 1.0f;
            float inverse = 1.0f - scale;
            float redWeight = 0.3086f * inverse;
            float greenWeight = 0.6094f * inverse;
            float blueWeight = inverse * 0.082f;
            ColorMatrix saturationMatrix = new ColorMatrix(new float[]{redWeight + scale, greenWeight, blueWeight, 0.0f, 0.0f, redWeight, greenWeight + scale, blueWeight, 0.0f, 0.0f, redWeight, greenWeight, blueWeight + scale, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f});
            matrix.postConcat(saturationMatrix);
        }
        return matrix;
    }
}
