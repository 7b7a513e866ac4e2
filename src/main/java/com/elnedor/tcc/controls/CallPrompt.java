/*
 * Shows a call confirmation prompt for the number in the launching intent before dialing. onCreate
 * reads the number, the preview flag, the timeout and the quick-access settings, then starts a
 * ContactLookupThread with this activity. buildPromptView turns the contact fields into a
 * PromptView. On the first focus change a CallPromptTimeoutThread is started if timeout is
 * positive, and stopTimeout cancels it. Dialing or closing ends in exitProcess, which finishes and
 * kills the whole process; the static foreground flag tracks whether the prompt is showing.
 */
package com.elnedor.tcc.controls;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import app.call.CallHelper;
import app.call.SensorHelper;
import app.license.LicenseCheck;
import app.preferences.SettingsStore;

import com.elnedor.tcc.R;

import java.io.InputStream;

public class CallPrompt extends Activity implements View.OnClickListener
{
	//Flag to track if the window is active.
	public static boolean foreground = false;
	
	//Prompt view.
	protected View promptView;
	
	//Thread that fetches the contact data.
	private Thread fetcherThread = null;
	
	//Flag to identify if this control is just a preview.
	protected boolean preview = false;
	
	//Flag to identify if quick access is enabled or not in the current control.
	private boolean quickAccess = false;
	
	//Phone and information details.
	protected String number = "";
	/**
	 * When this equals number, it is treated as no contact name and an empty name is given to the
	 * alternatives dialog.
	 */
	protected String contactName = "";
	/**
	 * With quick access on, buildPromptView appends a ▼ marker, which is stripped again before
	 * opening the alternatives dialog.
	 */
	protected String label = "";
	protected String contactId = "";
	/**
	 * Stays null when no photo is found; PromptView receives it as is.
	 */
	protected Bitmap photo = null;
	
	//Timeout to auto-dial upon reaching it.
	//Value in seconds.
	protected int timeout;
	
	//Dialog that manages the list of alternative phone numbers available.
	private AlternativesDialog dialog;
	
	//Flag to know if the window already gained focus.
	private boolean focused;
	
	//Timer thread for auto-dial management.
	private Thread timerThread;	

	//Flag to know if this activity was forced to stop due to another screen.
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen cancels the auto-dial timer and releases the proximity sensor that
		// onResume or buildPromptView set up.
		try {
			stopTimeout();
			SensorHelper.release();
		} catch (Exception e) {
			Log.e("CallPrompt", "Error procession close.", e);
		}
		foreground = false;
	}
	
	/**
	 * Tries the contact's photo stream first, then the Data row with id photoId, then the photo
	 * blobs of each raw contact. The first bitmap that decodes wins. Returns null if none decodes
	 * or a query fails.
	 */
	protected static Bitmap loadContactPhoto(ContentResolver cr, String id,String photoId) {
	    Bitmap photo = null;
	    Cursor rawContactCursor = null, photoCursor = null;
	    
	    try 
	    {
		    InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr,
		      Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id));
		    if (input != null) {
		      photo = BitmapFactory.decodeStream(input);
		      input.close();
		    }
		    
		    if ((photo == null) && (photoId != null))
			{
		    	photoCursor = cr.query(ContactsContract.Data.CONTENT_URI,
		      			new String[] { ContactsContract.Contacts.Photo.PHOTO}, "_id=?", new String[] { photoId },
		      			 null);
		      	
		      	// Null blobs are skipped, and the first blob that decodes ends the loop.
		      	while (photoCursor.moveToNext()) {
		    		byte[] data = photoCursor.getBlob(0);
		    		if (data == null) {
		    			continue;
		    		}
		    		photo = BitmapFactory.decodeByteArray(data, 0, data.length, null);
		    		if (photo != null) {
		    			break;
		    		}
		    	}
		    	photoCursor.close();
		    	photoCursor = null;
			}
		    
		    // Skips the raw-contact search once either earlier source produced a bitmap.
		    if (photo != null)
		    {
		    	return(photo);
		    }
		    
		    //Looking up the photo through the raw contacts of the contact.
			byte[] data = null;
		    // The text closes the provider's WHERE parenthesis and adds a UNION ALL over
		    // view_data, so both sources are searched; %s takes the same raw_contact_id filter
		    // twice.
		    String photoSelectionFormat="mimetype='vnd.android.cursor.item/photo'"+ " AND "+ ContactsContract.Data.DATA15+" IS NOT NULL" +
		            " AND %s ) UNION ALL SELECT "+ContactsContract.Data.DATA15+" FROM "
		            +"view_data"+" WHERE ("+ContactsContract.Data.DATA15+" IS NOT NULL"+" AND %s";
		    String rawContactSelection = "contact_id="+id;
		    // Same pattern for raw contacts: id "42" gives the selection "contact_id=42) UNION ALL
		    // SELECT _id FROM view_raw_contacts WHERE (contact_id=42".
		    rawContactCursor = cr.query(ContactsContract.RawContacts.CONTENT_URI,
		            new String[]{ContactsContract.RawContacts._ID}, rawContactSelection+") UNION ALL SELECT _id FROM view_raw_contacts WHERE ("+rawContactSelection, null, null);
	    
		    while (rawContactCursor.moveToNext()) {
                rawContactSelection = "raw_contact_id="+ rawContactCursor.getLong(rawContactCursor.getColumnIndex(ContactsContract.RawContacts._ID));
                // For raw contact 7, both %s become "raw_contact_id=7".
                final String photoSelection = String.format(photoSelectionFormat, rawContactSelection, rawContactSelection);
                photoCursor = cr.query(ContactsContract.Data.CONTENT_URI,
                        new String[]{ContactsContract.Data.DATA15}, photoSelection, null, null);
        		while (photoCursor.moveToNext()) {
	                data = photoCursor.getBlob(photoCursor.getColumnIndex(ContactsContract.Data.DATA15));
	                if (data == null) {
						continue;				
					}
	                photo = BitmapFactory.decodeByteArray(data, 0, data.length, null);
	                if (photo != null) {
	                    break;
	                }
            	}
	            if (photoCursor != null) {
	            	photoCursor.close();
	            	photoCursor = null;
	            }
	            // Stops at the first raw contact whose photo decodes.
	            if (photo != null)
	            {
	            	break;
	            }
		    }
		    
	    } 
	    catch (Exception e) 
	    {
	    	// After an exception, the method returns whatever bitmap was decoded so far, which may
	    	// be null.
	    	Log.e("CallPrompt", "Error getting contact photo.", e);
	    } 
	    finally 
	    {
	    	// Closes any cursor left open when a query or decode threw mid-loop.
	    	if (photoCursor != null) {
	    		photoCursor.close();
	    	}
	    	if (rawContactCursor != null) {
	    		rawContactCursor.close();
	    	}
	    }
	    
	    return photo;
	}

	/**
	 * Setting timeout to -1 before interrupting stops the timer, and clearing timerThread with
	 * timeout at -1 keeps onWindowFocusChanged from starting another.
	 */
	private void stopTimeout() {
		try 
		{
			if (timerThread != null)
			{
				timeout = -1;
				timerThread.interrupt();
				Log.d("CallPrompt", "Interrupting timeout");
				timerThread = null;
			}
		} 
		catch (Exception e) 
		{
			Log.e("CallPrompt", "Error stopping timeout.", e);
		}
	}

	/**
	 * foreground is cleared directly because the process is killed right after finish(), so
	 * nothing after this call in the caller runs.
	 */
	protected final void exitProcess()
	{
		finish();
		CallPrompt.foreground = false;
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public final void completeAction() {
		
		// Dials only while this window has focus; otherwise the call does nothing, for example
		// while a dialog covers the prompt.
		if(hasWindowFocus()){
		SensorHelper.release();
		// Requires the launching intent to carry extras, since getExtras() is dereferenced for the
		// video-call flag.
		CallHelper.dialCall(this, number, getIntent().getExtras().getBoolean("com.android.phone.videocall"));
		if (!isFinishing())
		{
			Log.d("CallPrompt", "Closing control D");
			exitProcess();
		}
		}
	}
	
	/**
	 * Must run after the contact fields are filled, because PromptView is built from their current
	 * values.
	 */
	protected final void buildPromptView() {
		try {
			 
			 //Preparing UI and refreshing screen.
			 if (quickAccess)
			 {
				 // Example: label "Mobile" becomes "Mobile ▼"; an empty label becomes just "▼"
				 // after trim.
				 label = label.concat(" " + '\u25BC').trim();
			 }
			 this.promptView = new PromptView (this.getApplicationContext(), contactName, number, label, photo, quickAccess, preview);

			 promptView.setOnClickListener(this);
			 
			 setContentView(this.promptView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			 promptView.invalidate();
			 promptView.requestLayout();
			 Log.d("CallPrompt", "UI Refreshed");
			 
			 // The proximity sensor is never set up for a preview.
			 if (!preview && (SettingsStore.getSetting(getApplicationContext(), "proximity", Boolean.FALSE) == Boolean.TRUE))
			 {
				 SensorHelper.init(this);
			 }
		 } 
		 catch (Exception e) 
		 {
			 Log.e("CallPrompt", "Error on Complete Initialisation.", e);
		 }
	}
	
	@Override
	public void onClick(final View view) {
		try 
		{
			if (!preview)
			{
				// Clicks on views with no id are ignored and leave the auto-dial
				// timer running.
				if (view.getId() == View.NO_ID)
				{
					return;
				}
				
				// Any click on a view with an id cancels auto-dial before acting, so a tap on the
				// name area also stops the countdown.
				stopTimeout();
				if (view.getId() == R.id.call) 
				{
					CallHelper.dialCall(this, number, this.getIntent().getExtras().getBoolean("com.android.phone.videocall"));
					if (!isFinishing())
					{
						Log.d("CallPrompt", "Closing control A");
						exitProcess();
					}
				} 
				else if (view.getId() == R.id.hang) 
				{
					if (!isFinishing())
					{
						Log.d("CallPrompt", "Closing control B");
						exitProcess();
					}
				}
				// A separate if rather than else-if, so this chain is checked after the call and
				// hang branches as well.
				if (view.getId() == R.id.sms) 
				{
					LicenseCheck.showBuyDialog(this);
				}
				else if (view.getId() == R.id.area_text)
				{
					// Releases any earlier alternatives dialog before another is opened.
					if (dialog != null)
					{
						this.dialog.release();
					}

					// Without quick access, a tap on the name area only stops the timer.
					if (quickAccess && !isFinishing())
					{
						String currentName = "";
						if (number.compareTo(contactName) != 0)
						{
							currentName = contactName;
						}
						this.dialog = new AlternativesDialog(this, this.contactId, currentName, label.replace("\u25BC", "").trim(), this.number, getIntent().getExtras().getBoolean("com.android.phone.videocall"));
						this.dialog.show();
					}
				}
			}
			else
			{
				// In preview, any click closes the prompt.
				if (!isFinishing())
				{
					Log.d("CallPrompt", "Closing control C");
					exitProcess();
				}
			}
		} 
		catch (Exception e) 
		{
			Log.e("CallPrompt", "Error on processing click event.", e);
		}

	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		CallPrompt.foreground = true;
		this.focused = false;
		super.onCreate(savedInstanceState);
		// Requires the intent to carry extras; the number comes from EXTRA_PHONE_NUMBER.
		number  = getIntent().getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
		//Getting preview flag.
		this.preview = getIntent().getExtras().getBoolean("is_preview", false);
		// A preview keeps timeout at 0 and quickAccess false, so no timer starts and no
		// alternatives dialog opens.
		if (!preview)
		{
			timeout = (Integer)SettingsStore.getSetting(this.getApplicationContext(), "timeout", Integer.valueOf(15));
			quickAccess = (Boolean)SettingsStore.getSetting(this.getApplicationContext(), "quick_access_enabled", Boolean.TRUE);
		}

		if (fetcherThread != null)
		{
			fetcherThread.interrupt();
		}
		// The lookup thread gets this activity and runs at maximum priority.
		fetcherThread = new ContactLookupThread(this);
		fetcherThread.setName("fetcher");
		fetcherThread.setDaemon(false);
		fetcherThread.setPriority(Thread.MAX_PRIORITY);
		fetcherThread.start();
	}

	//Flag to reset in order to know when the app gains total focus compared to other visible controls.
	@Override
	protected void onResume() {
		super.onResume();
		try 
		{
			// Sets the sensor up again after onPause released it.
			if (!preview && (SettingsStore.getSetting(getApplicationContext(), "proximity", Boolean.FALSE) == Boolean.TRUE))
			{
				SensorHelper.init(this);
			}
		} 
		catch (Exception e) 
		{
			Log.e("CallPrompt", "Error procession onResume.", e);
		}
		CallPrompt.foreground = true;
	}
	
	//Force to close after a quick touch.
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		
		// In preview mode, any touch closes the prompt, not only clicks.
		if (preview && !isFinishing())
		{
			Log.d("CallPrompt", "Closing control E");
			exitProcess();
		}
		return super.onTouchEvent(event);
    }
	
	@Override
	public void onWindowFocusChanged(final boolean hasFocus)
	{
		try 
		{
			super.onWindowFocusChanged(hasFocus);
			// focused makes this setup run once per activity, on the first focus change, even a
			// focus loss.
			if ((this.focused) || isFinishing() )
			{
				return;
			}
		
			if (timerThread == null && timeout > 0)
			{
				// Example: a setting of 15 gives a 17-second timer.
				timeout += 2; //Adding two extra seconds.
				timerThread = new CallPromptTimeoutThread(this);
				timerThread.setName("timer");
				timerThread.setDaemon(false);
				timerThread.start();
			}
		} 
		catch (Exception e) 
		{
			Log.e("CallPrompt", "Error on Focus.", e);
		}
		
		// This check is reached on the first focus change only, since the early return exits the
		// method.
		if (!preview && SettingsStore.getSetting(getApplicationContext(), "vibrate_popup", Boolean.FALSE) == Boolean.TRUE)
		{
			CallHelper.vibrate(this);
		}		
		
		this.focused = true;
	}

}
