/*
 * Streams readings from one Android sensor, picked by a name string, to a script listener as text
 * event calls. The constructor keeps the name and a lower-cased rate string. startListening maps
 * these to a sensor and a delay and registers this object with the SensorManager; stopListening
 * unregisters it. Each onSensorChanged takes up to three values and applies per-axis sign flips,
 * or in the accelerometer fallback for orientation it computes pitch and roll instead. It reports
 * only when some axis moved far enough and enough time has passed, and it always keeps the latest
 * values for the getters and describeValues.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;

public class SensorStreamer implements IBase, SensorEventListener {

	public SensorManager sensorManager;
	/**
	 * onSensorChanged calls this whenever eventName is set and a report passes both checks, so it
	 * must be non-null by then.
	 */
	public IEvent listener = null;
	
	public float lastX = 0;
	public float lastY = 0;
	public float lastZ = 0;
	public float lastTimestamp = 0;
	private long lastTimestampMs = 0;
	/**
	 * These are the values last sent to the listener. The threshold compares new readings against
	 * them, not against lastX, so slow drift adds up until it crosses the threshold.
	 */
	public float reportedX = 0;
	public float reportedY = 0;
	public float reportedZ = 0;

	/**
	 * This is the smallest absolute change on any single axis that allows a report.
	 */
	public float threshold = 0.1f;
	public boolean thresholdEnabled = true;
	/**
	 * The time since the last report must be strictly greater than this many milliseconds.
	 */
	public float minIntervalMs = 20;
	public long lastReportTime = 0;
	
	public String sensorName;
	public String sampleRate;
	public String eventName;
	public boolean invertX = false;
	public boolean invertY = false;
	public boolean invertZ = false;
	public Context context;
	public boolean useRotationMatrix = false;
	/**
	 * These scratch arrays are reused on every event in the rotation fallback, so no arrays are
	 * allocated per reading.
	 */
	public final float[] sensorValues = new float[3];
	public final float[] geomagneticField = new float[3];
    public final float[] rotationMatrix = new float[9];
	public final float[] orientationAngles = new float[3];
	
	public SensorStreamer(Context context, IEvent listener, 
			String sensorName, String sampleRate) {
		
		this.context = context;
		this.listener = listener;
		this.sensorName = sensorName;
		// Lower-casing makes the later indexOf checks case-insensitive; a null rate throws
		// NullPointerException here.
		this.sampleRate = sampleRate.toLowerCase();
		
		sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);

		String deviceName = Build.MODEL;
	}
	
	@Override
	public void SetId(String id) {

	}
	
	public float getLastX() {
		return lastX;
	}

	public String listSensors() {
		String result = "";
		// The separator step is skipped for the first sensor. The result is empty when the device
		// lists no sensors.
		for (Sensor s : sensorManager.getSensorList(Sensor.TYPE_ALL)) {
			if (result.length() > 0) {
				result = StringUtils.withSeparator(result, ",");
			}
			result = StringUtils.toBuilder(result).append(s.getName()).toString();
		}
		return result;		
	}
	
	public float getLastY() {
		return lastY;
	}

	public float getLastZ() {
		return lastZ;
	}

	public String describeValues() {
		// The text is the millisecond timestamp followed by x, y and z, comma-separated inside
		// brackets.
		return StringUtils.toBuilder("[").append(lastTimestampMs).
			append(",").append(lastX).
			append(",").append(lastY).
			append(",").append(lastZ).append("]").toString();
	}
	
	public void setMinInterval(float interval) {
		this.minIntervalMs = interval;
	}
	
	@Override
	public void finalize() {

	}
	
	public void setThreshold(float newThreshold) {
		threshold = newThreshold;
	}
	
	public void setParameter(String parameter) { 
	}

	public void setEventName(String name) {
		eventName = name;
	}
	
	public void startListening() {
		useRotationMatrix = false;
		
		int delay = SensorManager.SENSOR_DELAY_NORMAL;
		// "fastest" is tested before "fast" because "fastest" contains "fast". For example,
		// "Fastest" becomes "fastest" and gets SENSOR_DELAY_FASTEST. Any unmatched rate keeps
		// SENSOR_DELAY_NORMAL.
		if (sampleRate.indexOf("fastest") > -1) {
			delay = SensorManager.SENSOR_DELAY_FASTEST;
		} else if (sampleRate.indexOf("fast") > -1) {
			delay = SensorManager.SENSOR_DELAY_GAME;
		} else if (sampleRate.indexOf("medium") > -1) {
			delay = SensorManager.SENSOR_DELAY_UI;
		} else if (sampleRate.indexOf("slow") > -1) {
			delay = SensorManager.SENSOR_DELAY_NORMAL;
		}
		
		Sensor sensor = null;
		if (sensorName.compareToIgnoreCase("Accelerometer") == 0) {
			// Only useRotationMatrix is reset at the top, so inversion flags set here stay set if
			// startListening runs again.
			invertX = true;
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		} else if (sensorName.compareToIgnoreCase("MagneticField") == 0) {
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		} else if (sensorName.compareToIgnoreCase("Orientation") == 0) {
			invertY = true;
			invertZ = true;

			Sensor orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
			if (DebugFlags.enabled) {
				Log.d("Nxt", "Orientation sensor: " + orientationSensor);				
			}
				
			// With no orientation sensor, the accelerometer is registered with the rotation
			// fallback on, and the method returns before the shared registration at the end.
			if (orientationSensor == null) {
				// No orientation sensor: derive it from the accelerometer
				useRotationMatrix = true;
				sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);				
				sensorManager.registerListener(this, sensor, delay);
				return;
			} else {
				sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);				
			}
		} else if (sensorName.compareToIgnoreCase("Light") == 0) {
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		} else if (sensorName.compareToIgnoreCase("Proximity") == 0) {
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		} else if (sensorName.compareToIgnoreCase("Temperature") == 0) {
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
		
		} else if (sensorName.compareToIgnoreCase("GameRotation") == 0) {
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
		} else if (sensorName.compareToIgnoreCase("GeomagneticRotation") == 0) {
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
		} else if (sensorName.compareToIgnoreCase("Gravity") == 0) {
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
		} else if (sensorName.compareToIgnoreCase("Gyroscope") == 0) {
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		} else if (sensorName.compareToIgnoreCase("HeartRate") == 0) {
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
		} else if (sensorName.compareToIgnoreCase("Acceleration") == 0) {
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
		} else if (sensorName.compareToIgnoreCase("Pressure") == 0) {
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		} else if (sensorName.compareToIgnoreCase("Humidity") == 0) {
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
		} else if (sensorName.compareToIgnoreCase("Rotation") == 0) {
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		} else if (sensorName.compareToIgnoreCase("Motion") == 0) {
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
		} else if (sensorName.compareToIgnoreCase("StepCounter") == 0) {
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
		} else if (sensorName.compareToIgnoreCase("StepDetector") == 0) {
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
			sensorManager.registerListener(this, sensor, delay);
			// Every step event now passes the change test, so only the minimum interval limits
			// reports. This flag is not reset by any other branch.
			thresholdEnabled = false;
			return;
		} else {
			// Any other name goes through AndroidUtils.toRoundedInt, and the result is used as a
			// sensor type constant.
			int sensorType = AndroidUtils.toRoundedInt(sensorName);
			sensor = sensorManager.getDefaultSensor(sensorType);
		}
		
		sensorManager.registerListener(this, sensor, delay);
	}
	
	public void stopListening() {
		sensorManager.unregisterListener(this);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		// Sensors send different numbers of values, and missing axes become 0; a light sensor, for
		// instance, gives only x.
		float y = event.values.length > 1 ? event.values[1] : 0;
		float z = event.values.length > 2 ? event.values[2] : 0; 

		if (invertX) { x = -x; }
		if (invertY) { y = -y; }
		if (invertZ) { z = -z; }

		if (useRotationMatrix) {
			// Here the event holds accelerometer data. The inverted x, y and z from above are
			// replaced below, and y is negated explicitly instead.
			System.arraycopy(event.values, 0, sensorValues, 0, sensorValues.length);
			
			// Fixed reference field, only pitch and roll are reported
			geomagneticField[0] = 60f;
			geomagneticField[1] = 30f;
			geomagneticField[2] = 30f;

			SensorManager.getRotationMatrix(rotationMatrix, null, sensorValues, geomagneticField);
			// getOrientation fills azimuth, pitch and roll in radians. Pitch is negated and both
			// angles are converted to degrees, so a pitch of 0.5 rad gives y ≈ -28.6.
			SensorManager.getOrientation(rotationMatrix, orientationAngles);

			x = 0;
			y = -(float)Math.toDegrees(orientationAngles[1]);
			z = (float)Math.toDegrees(orientationAngles[2]);
		}
		
		// With no event name nothing is reported, but the latest values below are still updated.
		if (eventName != null) {
			float dx = Math.abs(x - reportedX);
			float dy = Math.abs(y - reportedY);
			float dz = Math.abs(z - reportedZ);
			
			// Any one axis is enough. With threshold 0.1 and a last report of (0,0,0), a reading
			// of (0.05,0.12,0) passes because dy is at least 0.1.
			if (!thresholdEnabled || dx >= threshold || dy >= threshold || dz >= threshold) {
				// The test is strict, so with 20 ms an event exactly 20 ms after the last report
				// is dropped. A dropped event leaves reportedX unchanged, so the next one is
				// compared against the older report.
				if (System.currentTimeMillis() - lastReportTime > minIntervalMs) {
					// The event text is name(x,y,z,ms); the nanosecond timestamp is divided by
					// 1,000,000, so 5,000,000,000 ns becomes 5000.
					listener.OnEvent(eventName + "(" + x + "," + y + "," + z + "," + (event.timestamp / 1000000) + ")");
					reportedX = x;
					reportedY = y;
					reportedZ = z;
					// The interval check uses wall-clock milliseconds, not the sensor event
					// timestamp.
					lastReportTime = System.currentTimeMillis();
				}
			}
		}
		lastX = x;
		lastY = y;
		lastZ = z;
		lastTimestampMs = event.timestamp / 1000000;
		// lastTimestamp holds a float copy of the same millisecond value.
		lastTimestamp = lastTimestampMs;
	}
}
