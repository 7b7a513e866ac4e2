/*
 * PIN entry activity with a ten-key pad. Each digit press appends the button's text to the value
 * field and compares the whole entry, case-insensitively, with the stored "pin_value". On a match
 * it may record "pin_once_done", then either dials the intent's number directly when "pin_only" is
 * set or opens the call prompt, and finishes. Close, delete-last-character and a mask checkbox
 * share the same click handler. The static foreground flag is set in onCreate and onResume and
 * cleared in onPause.
 */
package com.elnedor.tcc.controls;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.call.CallHelper;
import app.license.LicenseCheck;
import app.preferences.SettingsStore;

import com.elnedor.tcc.R;

public class PinLock extends Activity implements View.OnClickListener
{
	//Flag to track if the window is active.
	public static boolean foreground = false;

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(final View view) 
	{
		if (view.getId() == R.id.close)
		{
			finish();
		}
		else if (view.getId() == R.id.delete)
		{
			final TextView textView = (TextView)findViewById(R.id.value);
			// Delete on an empty field does nothing.
			if (textView.getText().length() > 0)
			{
				textView.setText(textView.getText().subSequence(0, textView.getText().length() - 1));
			}
		}
		else if (view.getId() == R.id.secret)
		{
			final TextView textView = (TextView)findViewById(R.id.value);
			// Checked masks the entry with dots; the state is saved so the next open starts the
			// same way.
			textView.setTransformationMethod(((CheckBox)view).isChecked()?
										new PasswordTransformationMethod():null);
			SettingsStore.putSetting(getApplicationContext(), "pin_show_password", ((CheckBox)view).isChecked());
		}
		else
		{
			final TextView textView = (TextView)findViewById(R.id.value);
			// Any other registered view is a digit key, and its button text is appended to the
			// entry.
			textView.setText(textView.getText().toString().concat(((Button)view).getText().toString()));
			final String text = textView.getText().toString();
			LicenseCheck.checkName(this);
			if (text.length() > 0)
			{
				// The check runs after every key with no confirm button: stored "1234" is accepted
				// as soon as the fourth digit is typed, but "12345" never matches until digits are
				// deleted.
				if (((String)SettingsStore.getSetting(this.getApplicationContext(), "pin_value", "")).compareToIgnoreCase(text) == 0)
				{
					// With "pin_once" set, a successful entry is recorded under "pin_once_done".
					if (SettingsStore.getSetting(this.getApplicationContext(), "pin_once", Boolean.FALSE) == Boolean.TRUE)
					{
						SettingsStore.putSetting(this.getApplicationContext(), "pin_once_done", Boolean.TRUE);
					}
					// Requires the launching intent to carry extras holding the number and the
					// video-call flag.
					final String number  = getIntent().getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
					if (SettingsStore.getSetting(this.getApplicationContext(), "pin_only", Boolean.FALSE) == Boolean.TRUE)
					{
						CallHelper.dialCall(this, number, this.getIntent().getExtras().getBoolean("com.android.phone.videocall"));
					}
					else
					{
						CallHelper.showCallPrompt(this, number, this.getIntent().getExtras().getBoolean("com.android.phone.videocall"));
					}
					// The activity closes only on a match; wrong entries stay on screen for
					// deleting.
					finish();
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PinLock.foreground = true;
		
		final LinearLayout linearLayout = (LinearLayout)((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pin_lock, null);
		
		setContentView(linearLayout);
		
		final TextView title = (TextView)findViewById(R.id.title);
		// The title text comes from the intent's "title" extra.
		title.setText(getIntent().getExtras().getString("title"));
		
		findViewById(R.id.close).setOnClickListener(this);
		findViewById(R.id.delete).setOnClickListener(this);
		findViewById(R.id.secret).setOnClickListener(this);
		// When nothing is stored, the entry starts masked.
		boolean defaultValue = (Boolean)SettingsStore.getSetting(this.getApplicationContext(), "pin_show_password", Boolean.TRUE);
		((CheckBox)findViewById(R.id.secret)).setChecked(defaultValue);
		((TextView)findViewById(R.id.value)).setTransformationMethod(defaultValue?
				new PasswordTransformationMethod():null);
		
		findViewById(R.id.key_0).setOnClickListener(this);
		findViewById(R.id.key_1).setOnClickListener(this);
		findViewById(R.id.key_2).setOnClickListener(this);
		findViewById(R.id.key_3).setOnClickListener(this);
		findViewById(R.id.key_4).setOnClickListener(this);
		findViewById(R.id.key_5).setOnClickListener(this);
		findViewById(R.id.key_6).setOnClickListener(this);
		findViewById(R.id.key_7).setOnClickListener(this);
		findViewById(R.id.key_8).setOnClickListener(this);
		findViewById(R.id.key_9).setOnClickListener(this);
		
		// Only in landscape, the pad is narrowed with side margins of a sixth of the width each,
		// e.g. 320 px per side on a 1920-px-wide screen.
		if (((this.getApplicationContext().getResources().getDisplayMetrics().widthPixels >
		this.getApplicationContext().getResources().getDisplayMetrics().heightPixels)))
		{
			int margin = this.getApplicationContext().getResources().getDisplayMetrics().widthPixels / 6;
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)linearLayout.getLayoutParams();
			// Creates new margin params if the view has none yet.
			if (params == null)
			{
				params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}

			params.setMargins(margin, 0, margin, 0);
			
			linearLayout.setLayoutParams(params);
		}
	}

	//Flag to know if this activity was forced to stop due to another screen.
	@Override
	protected void onPause() {
		super.onPause();
		PinLock.foreground = false;
	}
	
	//Flag to reset in order to know when the app gains total focus compared to other visible controls.
	@Override
	protected void onResume() {
		super.onResume();

		PinLock.foreground = true;
	}
}
