package app.call;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import app.preferences.SettingsStore;

import com.elnedor.tcc.controls.CallPrompt;

/**
 * Class that handles and manages the Sensor events.
 */
public final class SensorHelper {

	private static boolean proximityPositionEnabled;
	private static float[] orientation;
	private static float[] rotationMatrix;
	private static float[] geomagnetic;
	private static float[] gravity;
	private static SensorEventListener listener;
	private static SensorManager sensorManager;
	private static Sensor proximitySensor;
	private static Sensor accelerometer;
	private static Sensor magnetometer;
	/**
	 * Must be a CallPrompt, because proximity events cast it to one.
	 */
	private static Context context;

	/**
	 * Unload the sensors.
	 */
	public static void release() {
		try {
			if (sensorManager != null && listener != null) {
				sensorManager.unregisterListener(listener);
			}
			orientation = null;
			rotationMatrix = null;
			gravity = null;
			geomagnetic = null;
			proximitySensor = null;
			accelerometer = null;
			magnetometer = null;
			listener = null;
			sensorManager = null;
			context = null;
		} catch (Exception e) {
			Log.e("SensorHelper", "Failed to unregister Sensors.", e);
		}
	}

	/**
	 * Initialize the sensors.
	 * @param context the context that must be handled.
	 */
	public static void init(Context context) {
		try {
			SensorHelper.context = context;
			orientation = new float[] { 0, 0, 0 };
			rotationMatrix = new float[9];
			// Both stay null until the first reading, so isHeldToEar reports false until both
			// sensors have delivered.
			gravity = null;
			geomagnetic = null;

			proximityPositionEnabled = (Boolean) SettingsStore.getSetting(context, "proximity_position", Boolean.TRUE);

			// Proximity Sensor
			if (listener == null) {
				sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
				if (sensorManager != null) {
					// Motion sensors register only if proximity succeeded and the position check
					// is on. The magnetometer needs the accelerometer as well.
					if (registerSensor(Sensor.TYPE_PROXIMITY, true) && proximityPositionEnabled) {
						// Accelerometer
						if (registerSensor(Sensor.TYPE_ACCELEROMETER, false)) {
							// Magnetometer
							registerSensor(Sensor.TYPE_MAGNETIC_FIELD, false);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("SensorHelper", "Problem setting orientation sensor.", e);
		}
	}

	/**
	 * Handles a sensor event and process the results.
	 * @param event the event to handle.
	 */
	protected static synchronized void handleSensorEvent(SensorEvent event) {
		try {
			// Proximity Sensor
			if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
				// A reading below the maximum range counts as something near the sensor.
				if (event.values[0] < proximitySensor.getMaximumRange() && isHeldToEar()) {
					((CallPrompt)context).completeAction();
				}
			}

			// Accelerometer
			else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// Copied because the event's values array may be reused for later events.
				gravity = event.values.clone();
			}

			// Magnetometer
			else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				geomagnetic = event.values.clone();
			}
		} catch (Exception e) {
			Log.e("SensorHelper", "Problem calculating proximity.", e);
		}
	}

	/**
	 * Register a specific sensor.
	 * @param sensorType the type of sensor to register.
	 * @param releaseOnFailure release all sensors if the registration fails.
	 * @return true if the sensor was registered.
	 */
	private static boolean registerSensor(int sensorType, boolean releaseOnFailure) {
		boolean ret = false;
		Sensor sensor = sensorManager.getDefaultSensor(sensorType);
		if (sensor != null) {
			if (listener == null) {
				listener = new SensorListener();
			}

			ret = sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI);
			// A failed proximity registration releases everything, including sensorManager.
			if (!ret && releaseOnFailure) {
				release();
			}

			if (sensorType == Sensor.TYPE_PROXIMITY) {
				proximitySensor = (ret ? sensor : null);
			} else if (sensorType == Sensor.TYPE_ACCELEROMETER) {
				accelerometer = (ret ? sensor : null);
			} else if (sensorType == Sensor.TYPE_MAGNETIC_FIELD) {
				magnetometer = (ret ? sensor : null);
			}
		}
		return ret;
	}

	/**
	 * Checks if the device is being held to the ear.
	 * @return true if its held to the ear or the position check is not in use, false otherwise.
	 */
	private static boolean isHeldToEar() {
		// Starts true, so proximity alone decides when the position check is off or a motion
		// sensor is missing. An exception also leaves the result at true.
		boolean ret = true;
		try {
			if (proximityPositionEnabled && accelerometer != null && magnetometer != null) {
				if (gravity != null && geomagnetic != null && SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) {
					SensorManager.getOrientation(rotationMatrix, orientation);

					// orientation[1] is the pitch in radians. 0.45 rad is about 25.8 degrees.
					if (orientation[1] <= 0.45) {
						ret = true;
					} else {
						ret = false;
					}
				} else {
					// Motion sensors that are present but have no usable reading block completion.
					ret = false;
				}
			}
		} catch (Exception e) {
			Log.e("SensorHelper", "Problem calculating orientation.", e);
		}
		return ret;
	}
}
