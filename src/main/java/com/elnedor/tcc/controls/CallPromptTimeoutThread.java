/*
 * Waits for the prompt's timeout in seconds, then completes the prompt's action unless the prompt
 * is finishing or this thread was interrupted. An interrupt during the wait ends the thread
 * quietly.
 */
package com.elnedor.tcc.controls;

import android.util.Log;

// Self Destruction Thread
final class CallPromptTimeoutThread extends Thread {
	final CallPrompt prompt;

	CallPromptTimeoutThread(CallPrompt prompt) {
		this.prompt = prompt;
	}
	
	@Override
	public final void run() {
		try {
			Thread.sleep(prompt.timeout * 1000);
			
			if (!prompt.isFinishing() && !isInterrupted()) {
				Log.d("CallPrompt", "Closing control F");
				prompt.completeAction();
			} 
		} catch (InterruptedException ignored) {
			// End process;
		} catch(Exception ex) {
			Log.e("CallPrompt", "Error on timetout thread.", ex);
		}
	}

}
