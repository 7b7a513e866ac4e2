/*
 * Forwards every sensor reading to SensorHelper.handleSensorEvent for the proximity, accelerometer
 * and magnetometer it registers; accuracy changes are ignored.
 */
package app.call;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Listens for Sensor events.
 */
final class SensorListener implements SensorEventListener {

    @Override
	public final void onSensorChanged(SensorEvent event) {
		SensorHelper.handleSensorEvent(event);
	}

    @Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
