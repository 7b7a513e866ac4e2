/*
 * Header row built on the app's Preference, shown on a light background with a black title made of
 * the app name and the installed version name.
 */
package app.preferences;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.elnedor.tcc.R;

public class PreferenceLogo extends Preference
{
	private static String logTag = "PreferenceLogo";
	
	public PreferenceLogo(Context context)
	{
		super(context);
	}
	
	public PreferenceLogo(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	protected void onBindView(View view)
	{
		// The superclass runs first, so back_light replaces any selector background it set.
		super.onBindView(view);
		
		// Adjust background color and text color.
		view.setBackgroundResource(R.drawable.back_light);
		
		// Uses the app's own R.id.title, not android.R.id.title, so the layout must supply that
		// id.
		final TextView title = (TextView) view.findViewById(R.id.title);
		title.setTextColor(Color.BLACK);
		String text = getContext().getResources().getString(R.string.app_name);
		try
		{
			// - Include version number in logo
			text += " " + getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
		}
		catch (Exception e)
		{
			Log.e(logTag, "Error getting package version.", e);
		}
		
		title.setText(text);
	}
}
