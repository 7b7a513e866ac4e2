/*
 * Shows a dialog listing a contact's phone numbers, and also e-mail and postal addresses when the
 * matching settings allow, then acts on the chosen row. The constructor fills alternatives from
 * the contacts provider before it creates the list and its adapter, so the adapter sees the
 * complete list on its first draw. Clicks on rows, on row action icons, and on the edit and call
 * log buttons all end by dismissing the dialog. Dismissal goes through the dismiss listener to
 * release, which detaches the adapter and empties the list.
 */
package com.elnedor.tcc.controls;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elnedor.tcc.R;

import java.util.ArrayList;
import java.util.List;

import app.calllog.CallLogDialog;
import app.license.LicenseCheck;
import app.preferences.SettingsStore;

// Alternative Contact Details
final class AlternativesDialog extends Dialog implements
	View.OnClickListener,
	AdapterView.OnItemClickListener {

	// Each item is { label, value, kind } where kind is "1" phone, "2" e-mail, "3" address
	protected List alternatives;
	/**
	 * Index of the phone entry shown as selected, or -1 when no entry matched the number passed
	 * in.
	 */
	protected int selectedIndex = -1;
	private final String contactId, lookupKey;
	private final boolean videoCall;
	private ListView listView;
	
	// Class Constructor
	public AlternativesDialog(
		Context context,
		String contactId,
		String contactLookupKey,
		String type,
		String number,
		boolean videoCall) {
			
		super(context, R.style.Transparent);
		LicenseCheck.checkValidations(context);

		this.videoCall = videoCall;
		// A null contact id or lookup key becomes an empty string, which the code below treats as
		// no contact.
		lookupKey = (contactLookupKey == null) ? "" : contactLookupKey;
		this.contactId = (contactId == null) ? "" : contactId;
		
		// Get alternatives for contact id
		loadAlternatives(context, type, number);
		setContentView(R.layout.alternatives);

		setCancelable(true);
		setCanceledOnTouchOutside(true);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		LayoutInflater inflater = 
			(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		listView = (ListView)findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setAdapter(new AlternativesAdapter(this, getContext(), inflater));
		findViewById(R.id.close).setOnClickListener(this);
		findViewById(R.id.edit).setOnClickListener(this);
		findViewById(R.id.call_log).setOnClickListener(this);
		// Without a contact id the edit button is hidden, since there is no contact to open.
		if (this.contactId != "") {
			findViewById(R.id.edit).setTag(this.contactId);
			findViewById(R.id.edit).setOnClickListener(this);
		} else {
			findViewById(R.id.edit).setVisibility(View.INVISIBLE);
		}
		
		// The call log button carries either the lookup key under the data tag or the raw number
		// under the number tag. onClick checks which of the two is set to choose the log type.
		if (this.lookupKey != "") {
			findViewById(R.id.call_log).setTag(R.id.data, this.lookupKey);
		} else {
			findViewById(R.id.call_log).setTag(R.id.number, number);
		}
		setOnDismissListener(new AlternativesDismissListener(this));
	}
	
	/**
	 * Builds alternatives in three passes: phones first, then e-mails and addresses. The last two
	 * passes run only for a known contact and only when enabled in settings.
	 */
	private void loadAlternatives(Context context, String type, String number) {
		alternatives = new ArrayList();
		Cursor cursor;
		if (contactId != "") {
			// Sorting by the super-primary flag in descending order puts the contact's default
			// number first.
			cursor = context.getContentResolver().query(
				Phone.CONTENT_URI,
				new String[] { Phone.TYPE, Phone.LABEL, Phone.NUMBER },
				Phone.CONTACT_ID + "=" + contactId,
				null, 
				Phone.IS_SUPER_PRIMARY + " DESC");
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					String alternativeNumber = cursor.getString(2);
					boolean add = true;
					// A number already in the list is skipped, compared case-insensitively.
					for (Object item : alternatives) {
						if (((String[])item)[1].compareToIgnoreCase(alternativeNumber) == 0) {
							add = false;
							break;
						}
					}
					if (add) {
						// The label is the custom label when one is set, otherwise the localized
						// name of the phone type.
						String[] item = new String[] {
							(cursor.getString(1) == null || cursor.getString(1).length() == 0) ? 
								Phone.getTypeLabel(
									context.getResources(), 
									cursor.getInt(0), "").toString()  : cursor.getString(1),
								alternativeNumber,
								"1"
						};
						
						alternatives.add(item);
						// The row is marked as selected when both its number and its label match
						// the ones the dialog was opened with.
						if (item[1].compareToIgnoreCase(number) == 0 && (item[0] != null
							&& item[0].compareToIgnoreCase(type) == 0)) {
							selectedIndex = alternatives.size() - 1;						
						}
					}
				}
			}
			cursor.close();
		}
		
		// When there are no phone rows, for example for an unknown number, a single entry is built
		// from the given type and number and marked as selected.
		if (alternatives.size() == 0) {
			String[] item = new String[] {
				type,
				number,
				"1"
			};
			alternatives.add(item);
			selectedIndex = 0;
		}
		if (contactId != "") {
			
			Boolean enabled = 
				(Boolean)SettingsStore.getSetting(context, "email", true);
			// The e-mail and address settings both default to true when they are not stored.
			if (enabled == Boolean.TRUE) {
				cursor = context.getContentResolver().query(
					Email.CONTENT_URI,
					new String[] { Email.TYPE, Email.LABEL, Email.DATA },
					Email.CONTACT_ID + "=" + contactId,
					null, 
					null);
				if (cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						String alternativeEmail = 
							(cursor.getString(2) == null) ? "" : cursor.getString(2);
						// Blank e-mail values are skipped.
						if (alternativeEmail != null && alternativeEmail.trim().length() > 0) {
							boolean add = true;
							for (Object item : alternatives) {
								if (((String[])item)[2] == "2" && 
									((String[])item)[1].compareToIgnoreCase(alternativeEmail) == 0) {
									add = false;
									break;
								}
							}
							if (add) {
								String[] item = new String[] {
									(cursor.getString(1) == null || cursor.getString(1).length() == 0) ? 
										Email.getTypeLabel(
											context.getResources(), 
											cursor.getInt(0), "").toString()  : cursor.getString(1),
										alternativeEmail,
										"2"
								};
								alternatives.add(item);
							}
						}
					}
				}
				cursor.close();
			}
			
			enabled = 
				(Boolean)SettingsStore.getSetting(context, "address", true);
			if (enabled == Boolean.TRUE) {
				cursor = getContext().getContentResolver().query(
						StructuredPostal.CONTENT_URI,
						new String[] { 
							StructuredPostal.TYPE, 
							StructuredPostal.LABEL, 
							StructuredPostal.FORMATTED_ADDRESS },
						StructuredPostal.CONTACT_ID + "=" + contactId,
						null, 
						null);
					if (cursor.getCount() > 0) {
						while (cursor.moveToNext()) {
							String alternativeAddress = 
								(cursor.getString(2) == null) ? "" : cursor.getString(2);
							boolean add = true;
							for (Object item : alternatives) {
								if (((String[])item)[2] == "3" && 
									((String[])item)[1].compareToIgnoreCase(alternativeAddress) == 0) {
									add = false;
									break;
								}
							}
							if (add) {
								String[] item = new String[] {
									(cursor.getString(1) == null || cursor.getString(1).length() == 0) ? 
										StructuredPostal.getTypeLabel(
											context.getResources(), 
											cursor.getInt(0), "").toString()  : cursor.getString(1),
										alternativeAddress,
										"3"
								};
								alternatives.add(item);
							}
						}
					}
					cursor.close();
				}			
		}
	}	
	
	/**
	 * Back press and the dismiss listener can both call this, so it may run more than once. The
	 * null checks leave a second pass with only the dismiss call.
	 */
	public final void release() {
		try {
			if (listView != null) {
				listView.setAdapter(null);
				listView = null;
			}
			if (alternatives != null) {
				for (int index = 0; index < alternatives.size(); index++) {
					alternatives.set(index, null);
				}
				alternatives.clear();
				alternatives = null;
			}
			dismiss();
		} catch(Exception ex) {
			Log.e("Alternatives", "Error releasing resources.", ex);
		}
	}
	
	@Override
	public final void onBackPressed() {
		// The super call cancels the cancelable dialog, and that dismissal also reaches release
		// through the dismiss listener.
		super.onBackPressed();
		release();
	}

	@Override
	public final void onClick(View v) {
		try {
			LicenseCheck.checkValidations(v.getContext());
			int id = v.getId();

			// Action icons carry the row position and their drawable id as tags, both set by the
			// adapter.
			if (id == R.id.action) {			
				String value = ((String[])alternatives.get((Integer)v.getTag(R.id.data)))[1];				
				if (((Integer)v.getTag(R.id.action)).equals(R.drawable.sms)) {
					LicenseCheck.showBuyDialog(getContext());
				} else {
					// Opens the address as a geo query. For example, "1 Main St" becomes
					// geo:0,0?q=1%20Main%20St.
					Intent geoIntent = 
						new Intent(Intent.ACTION_VIEW, 
						Uri.parse("geo:0,0?q=" + Uri.encode(value)));
					getContext().startActivity(geoIntent);				
				}
			} else if (id == R.id.edit) {			
				if (v.getTag() != null) {
					Intent intent = new Intent(Intent.ACTION_EDIT);
					// The edit button's tag is the contact id, parsed into a contacts URI and
					// opened for editing in a new task that is kept out of recents.
					Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, 
						Long.parseLong((String)v.getTag()));
					intent.setData(uri);
					intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getContext().startActivity(intent);
				}
			} else if (id == R.id.call_log) {
				// Uses the lookup key when the constructor set it, otherwise the number.
				String lookup = (v.getTag(R.id.data) != null) ? 
					v.getTag(R.id.data).toString() : v.getTag(R.id.number).toString();
				// 2 when only the number is known, 1 when contact data is set
				int type = (v.getTag(R.id.data) == null) ? 2 : 1;
				new CallLogDialog(v.getContext(), lookup, type).show();
			}
			LicenseCheck.checkSignature(getContext());				
		} catch(Exception ex) {
			Log.e("Alternatives", "Error performing row action.", ex);
		} finally {
			// Every click ends by dismissing the dialog, even when the action threw.
			dismiss();
		}
	}
	
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LicenseCheck.checkValidations(view.getContext());
		
		// The id equals the position, because the adapter's getItemId returns it unchanged.
		String alternativeType = ((String[])alternatives.get((int)id))[2];

		// An address row only dismisses the dialog here. Its map action sits on the row's icon.
		if (alternativeType.equals("1")) {
			LicenseCheck.showBuyDialog(getContext());
		} else if (alternativeType.equals("2")) {
			LicenseCheck.showBuyDialog(getContext());		
		}
			
		dismiss();
	}	
}
