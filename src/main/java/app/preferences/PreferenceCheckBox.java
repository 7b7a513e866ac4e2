/*
 * Checkbox preference whose bound row wraps the title up to four lines and the summary up to ten.
 */
package app.preferences;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class PreferenceCheckBox extends CheckBoxPreference
{
	public PreferenceCheckBox(Context context)
	{
		super(context);
	}
	
	public PreferenceCheckBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	protected void onBindView(View view)
	{
		// Runs first so the platform fills in the title and summary before their limits change;
		// unlike Preference, neither view is null-checked.
		super.onBindView(view);
		
		final TextView titleView = (TextView) view.findViewById(android.R.id.title);
		titleView.setMaxLines(4);
		titleView.setSingleLine(false);
		
		final TextView summaryView = (TextView) view.findViewById(android.R.id.summary);
		summaryView.setMaxLines(10);
	}
}
