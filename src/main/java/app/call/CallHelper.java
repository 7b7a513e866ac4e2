/*
 * Decides whether an outgoing call needs a confirmation step, and carries the call out.
 * shouldBlockCall checks settings and device state. startCall opens either a PIN screen or the
 * CallPrompt activity, and dialCall launches the call intent with optional vibration or tone
 * feedback. The static pendingCall flag links dialCall to startCall, so the call dialCall starts
 * passes the next startCall without a second prompt.
 */
package app.call;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import app.license.LicenseCheck;
import app.preferences.SettingsStore;

import com.elnedor.tcc.controls.CallPrompt;
import com.elnedor.tcc.controls.PinLock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Provides helper methods for handling outgoing calls.
 */
public final class CallHelper {

	/**
	 * Normalized excluded numbers, with separators removed and lowercased, filled from the values
	 * of the excluded_contacts properties on the first shouldBlockCall.
	 */
	private static List excludedNumbers;
	private static List runningTasks;
	/**
	 * Set just before dialCall starts the call activity; cleared when starting fails or when
	 * startCall next runs.
	 */
	public static boolean pendingCall = false;
	/**
	 * Guards the one-time load of excludedNumbers; once true, stored exclusions are not read again
	 * here.
	 */
	private static boolean excludedLoaded = false;

	public static void vibrate(Context context) {
		try {
			long[] vp;

			String vibration = (String) SettingsStore.getSetting(context, "vibration", "0");
			// The setting picks a pattern of delay, on and off times in milliseconds, played once
			// because the repeat index is -1. Value "3" gives two 100 ms pulses 90 ms apart, and
			// unknown values give a single 60 ms pulse.
			if (vibration.compareTo("1") == 0) {
				vp = new long[] { 0, 125, 0 };
			} else if (vibration.compareTo("2") == 0) {
				vp = new long[] { 0, 300, 0 };
			} else if (vibration.compareTo("3") == 0) {
				vp = new long[] { 0, 100, 90, 100 };
			} else {
				vp = new long[] { 0, 60, 0 };
			}

			Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(vp, -1);
		} catch (Exception e) {
			Log.e("CallHelper", "Error vibrating.", e);
		}
	}

	public synchronized static void startCall(Context context, String phoneNumber) {
		// When pendingCall is set, this is the call dialCall itself started, so the flag is
		// consumed and no prompt is shown. An already open prompt or PIN screen also stops a
		// second one.
		if (pendingCall || CallPrompt.foreground || PinLock.foreground) {
			Log.e("CallHelper", "Exiting due to flags");
			pendingCall = false;
			return;
		}

		LicenseCheck.checkValidations(context);

		// The PIN screen comes first only if PIN is enabled, pin_once_done is not set and a
		// non-empty pin_value is stored; otherwise the prompt opens directly.
		if (SettingsStore.getSetting(context, "pin_enabled", Boolean.FALSE) == Boolean.TRUE && SettingsStore.getSetting(context, "pin_once_done", Boolean.FALSE) == Boolean.FALSE && !"".equals(SettingsStore.getSetting(context, "pin_value", ""))) {
			Intent  pinLock = new Intent(context, PinLock.class);
			pinLock.putExtra("title", phoneNumber);
			pinLock.putExtra(Intent.EXTRA_PHONE_NUMBER, phoneNumber);
			pinLock.putExtra("com.android.phone.videocall", false);
			pinLock.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			pinLock.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			pinLock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			pinLock.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			context.startActivity(pinLock);

		} else {
			showCallPrompt(context, phoneNumber, false);
			LicenseCheck.checkSignature(context);
		}
	}

	public static void showCallPrompt(Context context, String phoneNumber, boolean video) {
		Intent prompt = new Intent(context, CallPrompt.class);
		prompt.putExtra(Intent.EXTRA_PHONE_NUMBER, phoneNumber);
		prompt.putExtra("com.android.phone.videocall", video);
		prompt.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		prompt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		prompt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		context.startActivity(prompt);
	}

	/**
	 * Reads the given setting: "1" vibrates, "2" plays toneType, and any other value gives no
	 * feedback.
	 */
	public static void playFeedback(Context context, String setting, boolean delay, int toneType) {
		String feedback = (String) SettingsStore.getSetting(context, setting, "0");

		if (feedback.compareTo("1") == 0) {
			vibrate(context);

		} else if (feedback.compareTo("2") == 0) {
			playTone(context, delay, toneType);
		}
	}

	public static void playTone(Context context, boolean delay, int toneType) {
		try {
			if (delay) {
				Thread.sleep(750);
			}

			// Volume is 100 divided by this: loud tones give 100, otherwise 100 / 1.5 truncates to
			// 66.
			final float decr = (SettingsStore.getSetting(context, "loud_tones", Boolean.FALSE) == Boolean.TRUE ? 1.0f : 1.5f);

			ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_SYSTEM, (int)(100f / decr));
			toneG.startTone(toneType);
			// Waits while the tone plays, since release would stop it; the calling thread is
			// blocked 750 ms, or 1500 ms with delay.
			Thread.sleep(750);

			toneG.release();

		} catch (Exception e) {
			Log.e("CallHelper", "Error vibrating.", e);
		}
	}

	public synchronized static void dialCall(Context context, String phoneNumber, boolean useVideoCalling) {
		try {
			SettingsStore.putSetting(context, "icl", Boolean.TRUE);
			playFeedback(context, "call_start_action", false, ToneGenerator.TONE_PROP_NACK);

			// Uri.encode keeps characters such as '#' from being read as URI syntax, e.g. "*123#"
			// becomes tel:*123%23.
			Intent call = new Intent(!useVideoCalling ? (Intent.ACTION_CALL) : ("com.android.phone.videocall"), Uri.parse("tel:" + Uri.encode(phoneNumber)));
			call.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (useVideoCalling) {
				call.putExtra("videocall", true);
			}

			pendingCall = true;
			context.startActivity(call);
		} catch (ActivityNotFoundException e) {
			pendingCall = false;
			// A missing video-call handler falls back to a single voice dial; that call has
			// useVideoCalling false, so recursion stops there, and the static lock is reentrant.
			if (useVideoCalling) {
				Log.e("CallHelper", "Failed Video Call, performing Voice Call.", e);
				dialCall(context, phoneNumber, false);
			} else {
				Log.e("CallHelper", "Error sending pending call.", e);
			}
		} catch (Exception e) {
			pendingCall = false;
			Log.e("CallHelper", "Error sending pending call.", e);
		}

		LicenseCheck.checkValidations(context);
	}

	/**
	 * Returns true at the first matching case: app or outgoing protection off, an empty or
	 * emergency number, or, each only when its setting is on, a USSD code, connected Bluetooth,
	 * wired headset, locked screen, car mode, an excluded number or a running voice dialer.
	 * Otherwise it returns false.
	 */
	public static boolean shouldBlockCall(Context context, String phoneNumber) {
		LicenseCheck.checkValidations(context);

		if (SettingsStore.getSetting(context, "enabled", Boolean.TRUE) == Boolean.FALSE) {
			return true;
		}

		if (SettingsStore.getSetting(context, "outgoing_protect", Boolean.TRUE) == Boolean.FALSE) {
			return true;
		}

		if (phoneNumber == null || phoneNumber.trim().length() == 0 || PhoneNumberUtils.isEmergencyNumber(phoneNumber)) {
			return true;
		}

		if (SettingsStore.getSetting(context, "ussd", Boolean.FALSE) == Boolean.TRUE) {
			// A trimmed number such as "*100#" or "#21#" counts as a code: it starts with * or #
			// and ends with #.
			if ((phoneNumber.trim().startsWith("*") || phoneNumber.trim().startsWith("#")) && phoneNumber.trim().endsWith("#")) {
				return true;
			}
		}

		if (SettingsStore.getSetting(context, "bluetooth", Boolean.FALSE) == Boolean.TRUE) {
			try {
				if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
					if (SettingsStore.getSetting(context, "android.bluetooth.device.action.ACL_CONNECTED", Boolean.FALSE) == Boolean.TRUE) {
						return true;
					}
				} else {
					// With no adapter or with Bluetooth off, the stored connection flag is reset
					// so an old true value is not used later.
					SettingsStore.putSetting(context, "android.bluetooth.device.action.ACL_CONNECTED", Boolean.FALSE);
				}
			} catch (Exception e) {
				Log.e("CallHelper", "Error detecting bluetooth state.", e);
			}
		}

		if (SettingsStore.getSetting(context, "headset", Boolean.FALSE) == Boolean.TRUE) {
			if (((AudioManager)context.getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn()) {
				return true;
			}
		}

		if (SettingsStore.getSetting(context, "screen", Boolean.FALSE) == Boolean.TRUE) {
			KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			if (keyguardManager != null && keyguardManager.inKeyguardRestrictedInputMode()) {
				return true;
			}
		}

		if (Build.VERSION.SDK_INT >= 8 && SettingsStore.getSetting(context, "car_mode", Boolean.FALSE) == Boolean.TRUE) {
			if (CarModeHelper.isCarMode(context)) {
				return true;
			}
		}

		if (!excludedLoaded) {
			Properties excluded = SettingsStore.loadProperties(context, "excluded_contacts");
			if (excluded != null && excluded.size() > 0) {
				if (excludedNumbers == null) {
					excludedNumbers = new ArrayList();
				}

				java.util.Iterator it = excluded.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry pairs = (Map.Entry)it.next();

					String number = (String)pairs.getValue();
					// Values are stripped of separators, then lowercased, to match the lookup
					// below; e.g. "555-1234" is stored as "5551234".
					excludedNumbers.add(PhoneNumberUtils.stripSeparators(number).toLowerCase());
				}

				excluded.clear();
			}

			excludedLoaded = true;
		}

		if (excludedNumbers != null && excludedNumbers.size() > 0) {
			// The dialed number is lowercased, then stripped, so "(555) 123-4" matches a stored
			// "5551234".
			if (excludedNumbers.contains(PhoneNumberUtils.stripSeparators(phoneNumber.toLowerCase()))) {
				return true;
			}
		}

		if (SettingsStore.getSetting(context, "voice_dialler", Boolean.FALSE) == Boolean.TRUE) {
			ActivityManager tasks = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			if (tasks != null) {
				// Only the six most recent tasks are checked, each matched by its base activity
				// class name, ignoring case.
				runningTasks = tasks.getRunningTasks(6);

				if (runningTasks != null) {
					final boolean includeVoiceAssistant = (Boolean) SettingsStore.getSetting(context, "voice_dialler", Boolean.FALSE);

					java.util.Iterator it = runningTasks.iterator();
					while (it.hasNext()) {
						String className = ((ActivityManager.RunningTaskInfo)it.next()).baseActivity.getClassName();

						if (includeVoiceAssistant && className.compareToIgnoreCase("com.android.voicedialer.voicedialeractivity") == 0) {
							return true;
						}
					}

					runningTasks.clear();
					runningTasks = null;
				}
			}
		}
		return false;
	}
}
