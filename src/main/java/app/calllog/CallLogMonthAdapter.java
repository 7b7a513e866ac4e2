/*
 * Lists months of call-log totals from one cursor, for use in a spinner. Each row shows the month
 * name, the year, and call counts and durations per call type. The closed spinner shows an arrow
 * with no background, while dropdown rows hide the arrow and use a selector background. The
 * constructor runs a license signature check and reads the missed-call and duration-format
 * settings once, so a later change to either needs a new adapter.
 */
package app.calllog;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elnedor.tcc.R;

import app.license.LicenseCheck;
import app.preferences.SettingsStore;

/**
 * Call log per-month adapter.
 */
public final class CallLogMonthAdapter extends BaseAdapter
{
	//Properties
	private final Cursor cursor;
	private final LayoutInflater inflater;
	/**
	 * Defaults to false, which gives hours, minutes and seconds unless the setting is on.
	 */
	private final boolean hoursToMinutes;
	private final boolean filterMissed;
	private final String secondsSuffix;
	private final String minutesSuffix;
	private final String hoursSuffix;
	
	public CallLogMonthAdapter(Context context, Cursor cursor)
	{
		LicenseCheck.checkSignature(context);
		
		//From settings
		filterMissed = (Boolean) SettingsStore.getSetting(context, "call_log_filter_miss", true);
		hoursToMinutes = (Boolean) SettingsStore.getSetting(context, "call_log_hours_to_minutes", false);
		
		//Suffix
		secondsSuffix = "<font color='#dddddd'><small>" + context.getString(R.string.time_second) + "</small></font> ";
		minutesSuffix = "<font color='#dddddd'><small>" + context.getString(R.string.time_minute) + "</small></font> ";
		hoursSuffix = "<font color='#dddddd'><small>" + context.getString(R.string.time_hour) + "</small></font> ";

		//Stores the cursor
        this.cursor = cursor;
		
		//Sets the environment
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	private String formatDuration(int inputTotalSeconds)
	{
		// With the default format, 3725 seconds gives 1 hour 2 minutes 5 seconds. With
		// hoursToMinutes on, it gives 62 minutes 5 seconds.
		return (hoursToMinutes ?
			(inputTotalSeconds / 60) + minutesSuffix + (inputTotalSeconds % 60) + secondsSuffix :
			(inputTotalSeconds / 3600) + hoursSuffix + ((inputTotalSeconds % 3600) / 60) + minutesSuffix + (inputTotalSeconds % 60) + secondsSuffix);
	}
    
	private View buildRow(int position, View v, boolean spinnerMode)
    {
		View r = null;

        try {
        	if(getCount() == 0)
        		return null;

        	//Recicles = inflates the view
        	r = (v != null
                    ? v
                    : inflater.inflate(R.layout.call_log_month_item, null));
        	if (r == null) return null;
        	
            //If there is no filtering details, ocults the missed calls total 
            if(this.filterMissed == false)
            	((TextView) r.findViewById(R.id.total_miss)).setVisibility(View.GONE);

    		//Sets the item values
        	if(spinnerMode == false)
        	{
        		//Ocults the spinner arrow, and sets the background
        		r.findViewById(R.id.row_arrow).setVisibility(View.GONE);
        		// Both branches set the arrow and the background, so a view recycled from the
        		// other mode is reset.
        		r.setBackgroundResource(R.drawable.log_month_selector);
        	}
        	else
        	{
        		//Clears the background and sets the spinner arrow
        		r.setBackgroundDrawable(null);
        		r.findViewById(R.id.row_arrow).setVisibility(View.VISIBLE);
        	}
        	
    		Cursor cursor = (Cursor) this.getItem(position);
    		// Column 8 is passed to getMonthString as a zero-based Calendar month to get its long
    		// name. Column 7, the year, is shown smaller after it.
    		String month = DateUtils.getMonthString(cursor.getInt(8), DateUtils.LENGTH_LONG);
    		String dateLabel = month + ", <small>" + cursor.getString(7) + "</small>";    	

    		((TextView) r.findViewById(R.id.date)).setText(Html.fromHtml(dateLabel));
    		((TextView) r.findViewById(R.id.total_out)).setText(" ·  "+ cursor.getString(2));
			// Column 5 holds outgoing seconds and column 4 incoming seconds. Columns 2, 1 and 3
			// give the outgoing, incoming and missed counts.
			String text = this.formatDuration(cursor.getInt(5));
			((TextView) r.findViewById(R.id.total_out_duration)).setText(Html.fromHtml(text));
    		((TextView) r.findViewById(R.id.total_in)).setText(" ·  "+ cursor.getString(1));
			text = this.formatDuration(cursor.getInt(4));
			((TextView) r.findViewById(R.id.total_in_duration)).setText(Html.fromHtml(text));
    		((TextView) r.findViewById(R.id.total_miss)).setText(cursor.getString(3));
        }
        catch (Exception ex) {
            Log.e("CallLogMonthAdapter", "Error setting row." ,ex);
    		r = null;
        }

        return r;
    }

	@Override
	public final int getCount()
	{
		if(cursor != null && cursor.isClosed() == false)
			return cursor.getCount();
		return 0;
	}

	@Override
	public final Object getItem(int position)
	{
		if(cursor != null && cursor.isClosed() == false)
		{
			cursor.moveToPosition(position);
			return cursor;
		}
		else
			return null;
	}

	@Override
	public final long getItemId(int position)
	{
		// The id is column 0 of the row. A null or closed cursor, or a position the cursor cannot
		// reach, gives 0.
		if(cursor != null && cursor.isClosed() == false && cursor.moveToPosition(position))
			return cursor.getInt(0);
		return 0;
	}

	@Override
	public final View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		// Dropdown rows pass false for spinnerMode; the closed spinner view below passes true.
		return buildRow(position, convertView, false);
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
    {
		return buildRow(position, convertView, true);
    }

}
