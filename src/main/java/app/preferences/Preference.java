/*
 * Preference row that lets the title wrap to four lines and the summary to ten once the platform
 * has bound the view. Rows keyed buy, rate or warning, ignoring case, also get a square selector
 * background.
 */
package app.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.elnedor.tcc.R;

public class Preference extends android.preference.Preference
{
	public Preference(Context context)
	{
		super(context);
	}
	
	public Preference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);
		
		final TextView titleView = (TextView) view.findViewById(android.R.id.title);
		if (titleView != null)
		{
			titleView.setMaxLines(4);
			titleView.setSingleLine(false);
			
			// The background is set only when a title view exists, because this key test sits
			// inside that block.
			if (getKey().compareToIgnoreCase("buy") == 0 || getKey().compareToIgnoreCase("rate") == 0
				|| getKey().compareToIgnoreCase("warning") == 0)
			{
				view.setBackgroundResource(R.drawable.back_square_selector);
			}
		}
		
		final TextView summaryView = (TextView) view.findViewById(android.R.id.summary);
		if (summaryView != null)
		{
			summaryView.setMaxLines(10);
		}
	}
}
