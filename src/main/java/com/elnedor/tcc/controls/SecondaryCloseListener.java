/*
 * Tap handler for the mirror window's unlock control; removes the whole overlay.
 */
package com.elnedor.tcc.controls;

import android.view.View;

final class SecondaryCloseListener implements View.OnClickListener {
	
	@Override
	public final void onClick(final View view) {
		IncomingLayer.hide(view.getContext());
	}
}
