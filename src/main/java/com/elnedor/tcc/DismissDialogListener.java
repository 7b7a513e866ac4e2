/*
 * Closes the dialog that was clicked, whatever button was pressed, and keeps the Preferences it
 * was built with.
 */
package com.elnedor.tcc;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener
{
	final Preferences preferences;

	DismissDialogListener(final Preferences preferences)
	{
		this.preferences = preferences;
	}

	@Override
	public final void onClick(final DialogInterface dialogInterface, final int i)
	{
		dialogInterface.dismiss();
	}
}
