package app.call;

import android.util.Log;

/**
 * Provides methods for killing the current process.
 */
public final class ProcessKiller {

	/**
	 * Kills the current process using the Process Id.
	 * @param caller from which caller this has been called.
	 */
	public static void kill(String caller) {
		// caller must be non-null, because concat throws on null.
		Log.e("SystemHelper", "Killing process. Caller: ".concat(caller));
		// Ends this app's own process at once.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
