package unnamed;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * An animation that rotates the view on the Y axis between two specified angles.
 * This animation also adds a translation on the Z axis (depth) to improve the effect.
 */
public class FlipAnimation extends Animation
{
	public final float mFromDegrees;
	public final float mToDegrees;
	public final float mCenterX;
	public final float mCenterY;
	public final float mDepthZ;
	public final boolean mReverse;
	public Camera mCamera;

	/**
	 * Creates a new 3D rotation on the Y axis. The rotation is defined by its
	 * start angle and its end angle. Both angles are in degrees. The rotation
	 * is performed around a center point on the 2D space, definied by a pair
	 * of X and Y coordinates, called centerX and centerY. When the animation
	 * starts, a translation on the Z axis (depth) is performed. The length
	 * of the translation can be specified.
	 * @param fromDegrees the start angle of the 3D rotation
	 * @param toDegrees the end angle of the 3D rotation
	 * @param centerX the X center of the 3D rotation
	 * @param centerY the Y center of the 3D rotation
	 * @param reverse true if the translation should be reversed, false otherwise
	 */
	public FlipAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse) {
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		mCenterX = centerX;
		mCenterY = centerY;
		mDepthZ = depthZ;
		mReverse = reverse;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// mCamera stays null until the framework calls initialize, so applyTransformation cannot
		// run before it.
		mCamera = new Camera();
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t)
	{
		float fromDegrees = mFromDegrees;
		// Linear sweep between the two angles. From 0 to 90 at interpolatedTime 0.5 gives 45
		// degrees.
		float degrees = fromDegrees + ((mToDegrees - fromDegrees) * interpolatedTime);

		final float centerX = mCenterX;
		final float centerY = mCenterY;
		final Camera camera = mCamera;

		final Matrix matrix = t.getMatrix();

		// save/restore keeps each frame's translate and rotate from piling onto the next frame.
		camera.save();

		// Reverse moves depth from 0 out to mDepthZ; otherwise it comes back from mDepthZ to 0 as
		// the animation ends.
		if (mReverse) {
			camera.translate(0.0f, 0.0f, mDepthZ * interpolatedTime);
		} else {
			camera.translate(0.0f, 0.0f, mDepthZ * (1.0f - interpolatedTime));
		}

		camera.rotateY(degrees); // rotate the camera around the Y axis
		camera.getMatrix(matrix); // copy the camera matrix to the View
		camera.restore();

		// Moves the pivot to (centerX, centerY); without the pair the flip turns about the view's
		// top-left corner.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
