/*
 * Runs on the UI thread after a contact lookup and builds the prompt's view from the fields the
 * lookup filled.
 */
package com.elnedor.tcc.controls;

import android.util.Log;

final class CompleteLookupRunnable implements Runnable {
	final ContactLookupThread fetcher;
	
	CompleteLookupRunnable(ContactLookupThread fetcher) {
		this.fetcher = fetcher;
	}
	@Override
	public final void run() {
		Log.d("CallPrompt", "In UI Thread. Completing operation");
		fetcher.prompt.buildPromptView();
	}
}
