package unnamed;

import android.content.Context;
import android.view.OrientationEventListener;

import com.lanrino.ioioscript.IOIOScript;

/**
 * Keeps IOIOScript.orientationState up to date from the orientation sensor:
 * 1 = 0 degrees, 4 = 90, 2 = 180, 3 = 270 (as IOIOScript.getOrientationDegrees reads it).
 */
public class OrientationListener extends OrientationEventListener
{
	public IOIOScript script;

	public OrientationListener(Context context, IOIOScript script, int rate)
	{
		super(context, rate);
		this.script = script;
	}

	@Override
	public void onOrientationChanged(int degrees)
	{
		if (degrees == ORIENTATION_UNKNOWN) return;

		// Round to the nearest quarter turn
		int quarter = ((degrees + 45) / 90) % 4;
		if (quarter == 0) script.orientationState = 1;
		else if (quarter == 1) script.orientationState = 4;
		else if (quarter == 2) script.orientationState = 2;
		else script.orientationState = 3;
	}
}
