package unnamed;

import android.util.SparseIntArray;
import android.view.InputDevice;

import java.util.List;

/**
 * State of one game controller: its joystick axes with their last values, and its keys
 * (key code -> 1 while down, 0 once released).
 */
public class JoystickState
{
	public InputDevice device;
	public int[] axes;
	public float[] axisValues;
	public SparseIntArray keys;

	public JoystickState(InputDevice device)
	{
		this.device = device;

		// Collect the axes that the device reports for its joystick sources
		List<InputDevice.MotionRange> ranges = device.getMotionRanges();
		int count = 0;
		for (InputDevice.MotionRange range : ranges) {
			if (range.isFromSource(InputDevice.SOURCE_CLASS_JOYSTICK)) count++;
		}
		axes = new int[count];
		axisValues = new float[count];
		int i = 0;
		for (InputDevice.MotionRange range : ranges) {
			if (range.isFromSource(InputDevice.SOURCE_CLASS_JOYSTICK)) axes[i++] = range.getAxis();
		}
		keys = new SparseIntArray();
	}
}
