/*
 * Corner size that ignores the rectangle it is given and always returns the same fixed value.
 */
package unnamed;

import android.graphics.RectF;

import java.util.Arrays;

public final class FixedCornerSize implements RectFractionMeasurer {

    public final float cornerSize;

    public FixedCornerSize(float cornerSize) {
        this.cornerSize = cornerSize;
    }

    /**
     * Two instances are equal when their floats compare equal with !=, so sizes of 4f and 4f
     * match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof FixedCornerSize)) {
                return false;
            }
            if (this.cornerSize != ((FixedCornerSize) obj).cornerSize) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the boxed size through a one-element array, which gives 31 plus the Float hash.
        return Arrays.hashCode(new Object[] {this.cornerSize});
    }

    @Override
    public float measureRect(RectF rectF) {
        return this.cornerSize;
    }

}
