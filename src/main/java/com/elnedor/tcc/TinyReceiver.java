/*
 * Reacts to telephony and Bluetooth broadcasts. For an outgoing call it cancels the system dial
 * and hands the number to CallHelper.startCall, unless a call is pending, the "icl" lock is set,
 * or CallHelper.shouldBlockCall returns true. Phone state changes start or stop the incoming-call
 * overlay service and play end-of-call feedback. Bluetooth link events store a connected flag in
 * SettingsStore, keyed by the ACL-connected action name. Any exception stops the overlay, and
 * "icl" is reset in the finally block if it was set on entry.
 */
package com.elnedor.tcc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.ToneGenerator;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.call.CallHelper;
import app.preferences.SettingsStore;

public class TinyReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Starts as FALSE so the finally block has a value even if reading the setting throws.
		Boolean incomingCallLock = Boolean.FALSE;
		try
		{
			//Retrieving current status to reset it accordingly later.
			incomingCallLock = (Boolean) SettingsStore.getSetting(context, "icl", Boolean.FALSE);
			if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction()))
			{
				if ((!CallHelper.pendingCall) && (!incomingCallLock))
				{
					final String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
					if (!CallHelper.shouldBlockCall(context, phoneNumber))
					{
						// Clearing the result data and aborting the ordered broadcast cancels the
						// system's own dial before startCall takes over with the same number.
						setResultData(null);
						abortBroadcast();
						CallHelper.startCall(context, phoneNumber);
					}
				}
				// pendingCall is cleared by every outgoing-call broadcast, whether or not it was
				// intercepted.
				CallHelper.pendingCall = false;
			}
			else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction()))
			{
				// When "enabled" is false, phone state changes are ignored entirely.
				if (SettingsStore.getSetting(context, "enabled", Boolean.TRUE) == Boolean.TRUE)
				{	
					// Idle means the call ended: the overlay is removed, end feedback plays, and
					// the call log service is asked to show its view if enabled.
					if (TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE)))
					{
						CallHelper.pendingCall = false;
						TinyIncomingLayerService.stopLayer(context);
						CallHelper.playFeedback(context, "call_end_action", true, ToneGenerator.TONE_CDMA_CONFIRM);
						if (SettingsStore.getSetting(context, "call_log_enabled", Boolean.FALSE) == Boolean.TRUE)
						{
							TinyCallLogService.sendRequest(context, Intent.ACTION_VIEW, "");
						}
					}
					else
					{
						if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE)))
						{
							if (SettingsStore.getSetting(context, "incoming_protect", Boolean.TRUE) == Boolean.TRUE)
							{
								TinyIncomingLayerService.startLayer(context);
							}
						}
						else
						{
							// Once the call is answered or dialing starts, the overlay is no
							// longer needed.
							if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE)))
							{
								TinyIncomingLayerService.stopLayer(context);
							}
						}
					}
				}
			}
			else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction()))
			{
				SettingsStore.putSetting(context, BluetoothDevice.ACTION_ACL_CONNECTED, Boolean.TRUE);
			}
			else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(intent.getAction()) || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction()))
			{
				// A disconnect request is treated the same as a completed disconnect.
				SettingsStore.putSetting(context, BluetoothDevice.ACTION_ACL_CONNECTED, Boolean.FALSE);
			}
			else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()))
			{
				// A missing state extra reads as ERROR, which is handled like STATE_OFF.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				if ((state == BluetoothAdapter.STATE_OFF) || (state == BluetoothAdapter.ERROR))
				{
					SettingsStore.putSetting(context, BluetoothDevice.ACTION_ACL_CONNECTED, Boolean.FALSE);
				}
			}
		}
		catch(Exception e)
		{
			Log.e("TinyReceiver", "Error handling broadcast message.", e);
			TinyIncomingLayerService.stopLayer(context);
		}
		finally
		{
			// The lock lasts for one broadcast only: if it was set on entry, it is reset to FALSE
			// whichever branch ran or failed.
			if (incomingCallLock == Boolean.TRUE)
			{
				SettingsStore.putSetting(context, "icl", Boolean.FALSE);
			}
		}
	}

}
