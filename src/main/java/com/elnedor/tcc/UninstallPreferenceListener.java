/*
 * Handles the uninstall preference click by marking the Preferences screen not visible and
 * launching the system delete request for the com.elnedor.tcc package. Reports the click as
 * handled.
 */
package com.elnedor.tcc;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

final class UninstallPreferenceListener implements Preference.OnPreferenceClickListener
{
	final Preferences preferences;
	UninstallPreferenceListener(final Preferences preferences)
	{
		this.preferences = preferences;
	}

	@Override
	public final boolean onPreferenceClick(final Preference preference)
	{
        preferences.visible = false;
        preferences.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:com.elnedor.tcc")));
        return(true);
	}
}
