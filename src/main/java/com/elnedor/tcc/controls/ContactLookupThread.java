/*
 * Looks up the dialed number in the contacts provider off the UI thread and stores the contact id,
 * number, label, name and photo on the prompt. It then posts a CompleteLookupRunnable so the
 * prompt builds its view on the UI thread. In preview mode it uses sample values instead of
 * running a query. Interrupt checks before the query, before loading the photo and before posting
 * let a cancelled lookup stop without touching the view.
 */
package com.elnedor.tcc.controls;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.elnedor.tcc.R;

import app.call.CallHelper;
import app.preferences.SettingsStore;

final class ContactLookupThread extends Thread {

	final CallPrompt prompt;
	
	ContactLookupThread(CallPrompt prompt) {
		this.prompt = prompt;
	}

	@Override
	public final void run() {
		Log.d("CallPrompt", "Fetching data");
		if (Thread.currentThread().isInterrupted()) {
			Log.d("CallPrompt", "Thread is interrupted A");
			return;
		}
		if (!prompt.preview) {
			Cursor cursor = null;
			try {
				ContentResolver resolver = prompt.getContentResolver();
				cursor = resolver.query(Uri.withAppendedPath(
						ContactsContract.PhoneLookup.CONTENT_FILTER_URI, 
						Uri.encode(prompt.number)),
					new String[] { 
						PhoneLookup._ID, 
						PhoneLookup.NUMBER, 
						PhoneLookup.DISPLAY_NAME, 
						PhoneLookup.TYPE, 
						PhoneLookup.LABEL,
						PhoneLookup.PHOTO_ID
					}, 
					null, 
					null,
					null);
				
				int rowsCount = cursor.getCount();
				// When the number is unknown and the unknown_number setting is on, the number is
				// dialed at once using the intent's video call extra, and no prompt view is built.
				if (rowsCount <= 0 && SettingsStore.getSetting(
					prompt.getApplicationContext(), "unknown_number", Boolean.FALSE) 
					== Boolean.TRUE) {	
					cursor.close();
					cursor = null;
					CallHelper.dialCall(
						prompt.getApplicationContext(), 
						prompt.number, 
						prompt.getIntent()
							.getExtras()
							.getBoolean("com.android.phone.videocall"));
					return;
				}
				
				if (!Thread.currentThread().isInterrupted() && cursor.moveToFirst()) {
					// The dialed number is reduced to its dialable characters for the comparisons
					// below.
					prompt.number = PhoneNumberUtils.stripSeparators(prompt.number).trim();
					// With several matches, the loop moves past the first row looking for a row
					// whose number matches the dialed digits. For example, with rows 555-0100 and
					// 555-0199 and the dialed 5550199, it stops on the second row.
					if (rowsCount > 1) {
						// Look for the row holding the dialed number, else fall back to the first one
						boolean found = false;
						do {
							if (!cursor.moveToNext() || (cursor.getString(1) != null
								&& prompt.number.compareToIgnoreCase(
									PhoneNumberUtils.stripSeparators(cursor.getString(1)).trim()) == 0)) {
								found = true;
								break;
							}
						} while (!cursor.isLast());
						if (!found) {
							cursor.moveToFirst();
						}
					}
					
					prompt.contactId = cursor.getString(0);
					String photoId = cursor.getString(5);

					// Keeps the contact's formatted version of the number when it matches the
					// dialed digits.
					if (prompt.number.compareToIgnoreCase(
						PhoneNumberUtils.stripSeparators(cursor.getString(1)).trim()) == 0) {
						prompt.number = cursor.getString(1);
					}
					
					// Uses the custom label when one is set, otherwise the name of the phone type.
					prompt.label = (cursor.getString(4) != null) ? 
						cursor.getString(4) : Phone.getTypeLabel(
							prompt.getResources(), cursor.getInt(3), "").toString();
					
					prompt.contactName = (cursor.getString(2) == null) ? 
						"" : cursor.getString(2).trim();								
					
					cursor.close();
					cursor = null;
					
					if (Thread.currentThread().isInterrupted()) {
						Log.d("CallPrompt", "Thread is interrupted B");
						return;
					}
					
					prompt.photo = CallPrompt.loadContactPhoto(resolver, prompt.contactId, photoId);
				}
				
				// Clears the name when it is just the number again, so the number is not shown
				// twice. For example, a name of "555 0100" for the number 5550100 strips to the
				// same digits and is cleared.
				prompt.contactName = 
					(PhoneNumberUtils.stripSeparators(prompt.number).trim()
					.compareToIgnoreCase(
						PhoneNumberUtils.stripSeparators(prompt.contactName).trim()) == 0) 
						? "" : prompt.contactName;
				Log.d("CallPrompt", "Data fetched");
			} catch (Exception ex) {
				Log.e("CallPrompt", "Error fetching contact details.", ex);
			} finally {
				// Closes the cursor if an exception left it open.
				if (cursor != null) {
					cursor.close();
				}
			}
		} else {
			prompt.contactName = prompt.getString(R.string.preview);
			prompt.label = Phone.getTypeLabel(prompt.getResources(), Phone.TYPE_HOME, "").toString();
			prompt.photo = ((BitmapDrawable)prompt.getResources().getDrawable(R.drawable.avatar)).getBitmap();
		}
		
		if (!Thread.currentThread().isInterrupted()) {
			CompleteLookupRunnable runnable = new CompleteLookupRunnable(this);
			Log.d("CallPrompt", "Getting back to to UI thread");
			prompt.runOnUiThread(runnable);
		} else {
			Log.d("CallPrompt", "Thread is interrupted C");
		}
	}
}
