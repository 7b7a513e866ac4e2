/*
 * Releases the dialog's list and adapter whenever the dialog is dismissed, whatever caused the
 * dismissal.
 */
package com.elnedor.tcc.controls;

import android.content.DialogInterface;

final class AlternativesDismissListener implements DialogInterface.OnDismissListener {
	final AlternativesDialog dialog;
	
	AlternativesDismissListener(AlternativesDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		this.dialog.release();
	}
}
