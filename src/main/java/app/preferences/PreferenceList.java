/*
 * List preference whose bound row wraps the title up to four lines and the summary up to ten.
 */
package app.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class PreferenceList extends ListPreference
{
	public PreferenceList(Context context)
	{
		super(context);
	}
	
	public PreferenceList(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);
		
		final TextView titleView = (TextView) view.findViewById(android.R.id.title);
		// setSingleLine(false) lifts any single-line setting from the layout so the four-line
		// limit can take effect.
		titleView.setMaxLines(4);
		titleView.setSingleLine(false);
		
		final TextView summaryView = (TextView) view.findViewById(android.R.id.summary);
		summaryView.setMaxLines(10);
	}
}
