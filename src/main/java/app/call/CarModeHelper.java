package app.call;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

/**
 * Provides helper methods for determining if the device is in Car Mode.
 */
final class CarModeHelper {

	/**
	 * Determines if the device is currently in Car Mode.
	 *
	 * @param context
	 *            the context related to this.
	 * @return true its on car mode, false otherwise.
	 */
	public static boolean isCarMode(Context context) {
		// Any failure reading the UI mode is logged and reported as not in car mode.
		try {
			UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
			// A missing UiModeManager also yields false.
			if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR) {
				return true;
			}
		} catch (Exception e) {
			Log.e("CarModeHelper", "Error detecting Car Mode.", e);
		}
		return false;
	}
}
