/*
 * Feeds an expandable list of call-log days. Each group row is one day from the constructor's
 * cursor and shows its weekday and per-type totals. Each day's child rows come from a calls query
 * that getChildrenCursor builds from that day's year, month and day plus the adapter's filter key,
 * filter mode and missed-calls setting. Every child cursor is kept in openCursors so
 * releaseCursors can close it together with the group cursor. getGroupView and getChildView
 * inflate and fill rows themselves and share one Calendar and a scratch text field, so calls into
 * the adapter must not run at the same time.
 */
package app.calllog;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnedor.tcc.R;

import app.preferences.SettingsStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Call log per-month days adapter. Stores all the cursors needed by the instance.
 */
public final class CallLogDayAdapter extends CursorTreeAdapter
{
	//Properties
	private final Context context;
	private final LayoutInflater inflater;
	private final Calendar calendar;
	private final boolean hoursToMinutes;
	private final boolean filterMissed;
	private String dayLabel;
	private final String filterKey;
	private final int filterMode;
	/**
	 * Holds every child cursor returned by getChildrenCursor. releaseCursors closes them, empties
	 * the list and then sets it to null.
	 */
	private ArrayList openCursors;
	private final CallLogDataHelper queryFactory;
	/**
	 * callType and text are per-row scratch values that each bind overwrites; they carry nothing
	 * from one call to the next.
	 */
	private int callType;
	private String text;
	
	private final String timeSecondLabel;
	private final String timeMinuteLabel;
	private final String timeHourLabel;
	
	private final Drawable incomingIcon;
	private final Drawable outgoingIcon;
	private final Drawable missedIcon;
	
	public CallLogDayAdapter(Context context, CallLogDataHelper queryFactory, Cursor c, String filterKey, int filterMode)
	{
		//Calls the superclass method
		super(c, context, false);		
		
		//Remembers the context and the filter values
		this.context = context;
		this.queryFactory = queryFactory;
		this.filterKey = filterKey;
		this.filterMode = filterMode;
		// The missed-call setting defaults to true. It is passed to each day query, and when false
		// it hides the missed total on group rows.
		filterMissed = (Boolean) SettingsStore.getSetting(context, "call_log_filter_miss", true);
		
		// This is fixed to true here, so formatDuration always takes the minutes-and-seconds form.
		this.hoursToMinutes = true;
		
		//Initializes the open queries list
		openCursors = new ArrayList();
		
		//Time labels
		timeSecondLabel = "<small>" + context.getString(R.string.time_second) + "</small>";
		// The minute and hour labels end with a space to separate them from the next number. The
		// small tags take effect where Html.fromHtml renders the duration.
		timeMinuteLabel = "<small>" + context.getString(R.string.time_minute) + "</small> ";
		timeHourLabel = "<small>" + context.getString(R.string.time_hour) + "</small> ";
		
		//Caches the layout inflater and the calendar
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		calendar = Calendar.getInstance();
		
		//Caches the images usedo on in/out calls 
		incomingIcon = this.context.getResources().getDrawable(R.drawable.log_call_in);
		outgoingIcon = this.context.getResources().getDrawable(R.drawable.log_call_out);
		missedIcon = this.context.getResources().getDrawable(R.drawable.log_call_miss);
		// Each icon is scaled to its intrinsic size divided by 1.35, so 48 px becomes 35 px after
		// truncation. setCompoundDrawables draws a drawable with its bounds, so the icons need
		// these sizes before use.
		incomingIcon.setBounds(0, 0, (int)(incomingIcon.getIntrinsicWidth() / 1.35f), (int)(incomingIcon.getIntrinsicHeight() / 1.35f));
		outgoingIcon.setBounds(0, 0, (int)(outgoingIcon.getIntrinsicWidth() / 1.35f), (int)(outgoingIcon.getIntrinsicHeight() / 1.35f));
		missedIcon.setBounds(0, 0, (int)(missedIcon.getIntrinsicWidth() / 1.35f), (int)(missedIcon.getIntrinsicHeight() / 1.35f));
	}
		
	/**
	 * Builds HTML for a duration in seconds. With hoursToMinutes, 3725 seconds gives 62 minutes
	 * and 5 seconds. Otherwise it gives 1 hour, 2 minutes and 5 seconds (3725 / 3600 = 1, 125 / 60
	 * = 2, 3725 % 60 = 5).
	 */
	private String formatDuration(int inputTotalSeconds)
	{
		return (hoursToMinutes ?
			(inputTotalSeconds / 60) + timeMinuteLabel + (inputTotalSeconds % 60) + timeSecondLabel :
			(inputTotalSeconds / 3600) + timeHourLabel + ((inputTotalSeconds % 3600) / 60) + timeMinuteLabel + (inputTotalSeconds % 60) + timeSecondLabel);
	}
	
	/**
	 * Releases the open queries.
	 */
	public final void releaseCursors() {
		// Any exception raised while closing is logged and not rethrown.
		try {
			if (this.getCursor() != null && this.getCursor().isClosed() == false) {
				this.getCursor().close();
				// Detaching the group cursor keeps the adapter from reading it after it is closed.
				this.changeCursor(null);
			}
			if(this.openCursors != null) {
				Cursor cursor;
				int size = this.openCursors.size();
				for(int i = 0; i < size; i ++) {
					cursor = (Cursor)this.openCursors.get(i);
					if (cursor.isClosed() == false)
						cursor.close();
				}
				this.openCursors.clear();
				// Once the list is null, no more children can be queried, so release only when the
				// list is no longer shown.
				this.openCursors = null;
			}
		}
		catch (Exception ex) {
			Log.e("CallLogDayAdapter", "Error releasing cursors.", ex);
		}
	}

	/**
	 * getGroupView and getChildView are overridden to inflate and bind rows directly, so these
	 * required callbacks stay empty.
	 */
	@Override
	protected final View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
		return null;
	}

	@Override
	protected final void bindGroupView(View v, Context context, Cursor cursor, boolean isExpanded) {
	}

	@Override
	protected final View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
		return null;
	}

	@Override
	protected final void bindChildView(View v, Context context, Cursor cursor, boolean isLastChild) {

	}

	@Override
	public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		View r = null;

        try {
        	//If there is no children, just returns null
        	if(this.getChildrenCount(groupPosition) == 0)
        		return null;
        	
        	//Recicles = inflates the view
        	r = (convertView != null
                    ? convertView
                    : inflater.inflate(R.layout.call_log_day_item, null));
        	if (r == null) return null;

    		//Sets the item values
    		Cursor cursor = (Cursor) getChild(groupPosition, childPosition);
    		// Column 9 becomes the row tag only when it is positive. Otherwise the tag is cleared,
    		// so a recycled view does not keep an earlier row's tag.
    		if(cursor.getLong(9) > 0)
    			r.setTag(cursor.getLong(9));
    		else
    			r.setTag(null);
    		// Column 6 holds the call type, which is compared with the Calls type constants below.
    		this.callType = cursor.getInt(6);
    		
    		///Name
			if(this.filterKey != null) //Ocults the name if there is already a filter active
				((TextView) r.findViewById(R.id.name)).setVisibility(View.GONE);			
			else
			{
				// Column 10 is the name. A null or blank name falls back to the platform
				// unknown-name text.
				this.text = cursor.getString(10);
				if(this.text == null || this.text.trim().length() == 0)
				{
					this.text = r.getResources().getString(android.R.string.unknownName);
				}
				((TextView) r.findViewById(R.id.name)).setText(this.text);
			}

			///Phone number
			this.text = cursor.getString(7);
			TextView numberTextView = ((TextView) r.findViewById(R.id.number));
			// A null, blank, "-1", "-2" or "-3" number shows the platform empty-number text, tags
			// the number view FALSE and hides the label. A real number is tagged TRUE.
			if(this.text == null || this.text.trim().compareTo("-1") == 0 || this.text.trim().compareTo("-2") == 0 ||
			   this.text.trim().compareTo("-3") == 0 || this.text.trim().length() == 0)
			{
    			this.text = r.getResources().getString(android.R.string.emptyPhoneNumber);
    			numberTextView.setText(this.text);
    			numberTextView.setTag(Boolean.FALSE);
    			((TextView) r.findViewById(R.id.label)).setVisibility(View.GONE);			
			}
			else
			{
				numberTextView.setText(this.text);
    			numberTextView.setTag(Boolean.TRUE);
    			((TextView) r.findViewById(R.id.label)).setVisibility(View.VISIBLE);			
    			// The label comes from column 12. When it is blank and column 11 holds a positive
    			// phone type, the standard label for that type is used.
    			this.text = cursor.getString(12);
    			if((this.text == null || this.text.trim().length() == 0) && cursor.getInt(11) > 0)
    				this.text = Phone.getTypeLabel(context.getResources(), cursor.getInt(11), "").toString();
    			((TextView) r.findViewById(R.id.label)).setText(this.text +" »");
			}

    		//Time
    		calendar.clear();
    		// Column 1 is the call time in milliseconds. getTimeFormat follows the device's 12- or
    		// 24-hour setting.
    		calendar.setTimeInMillis(cursor.getLong(1));
    		this.text = DateFormat.getTimeFormat(context).format(calendar.getTime());
    		((TextView) r.findViewById(R.id.time)).setText(this.text);

    		//Duration
    		if(this.callType != Calls.MISSED_TYPE)
    		{
    			// Column 8 is the duration in seconds. Missed calls skip this step and get an
    			// empty duration below.
    			this.text = this.formatDuration(cursor.getInt(8));
    			((TextView) r.findViewById(R.id.duration)).setText(Html.fromHtml(this.text));
    		}

			//Calls type: in/out
    		this.callType = cursor.getInt(6);
    		// Any type other than incoming or outgoing clears the duration text and shows the
    		// missed icon.
    		if(this.callType == Calls.INCOMING_TYPE)
    		{
    			((TextView) r.findViewById(R.id.duration)).setCompoundDrawables(null, null, incomingIcon, null);
    		}
    		else if(this.callType == Calls.OUTGOING_TYPE)
    		{
    			((TextView) r.findViewById(R.id.duration)).setCompoundDrawables(null, null, outgoingIcon, null);
    		}
    		else
    		{
    			((TextView) r.findViewById(R.id.duration)).setText("");
    			((TextView) r.findViewById(R.id.duration)).setCompoundDrawables(null, null, missedIcon, null);
    		}
        }
        catch (Exception ex) {
            // On any error the row is logged and null is returned in its place.
            Log.e("CallLogDayAdapter", "Error setting row." ,ex);
    		r = null;
        }

        return r;
    }


	@Override
	protected final Cursor getChildrenCursor(Cursor groupCursor)
	{
		//Gets the group's date and queries its calls
		int year = groupCursor.getInt(7);
		int month = groupCursor.getInt(8);
		int day = groupCursor.getInt(9);
		// Columns 7, 8 and 9 of the group row give the year, month and day. The cursor is then
		// added to openCursors so releaseCursors can close it.
		Cursor cursor = queryFactory.queryCallsForDay(context, year, month, day, this.filterKey, this.filterMode, this.filterMissed);
		
		//Adds the cursor to the open cursors list
		this.openCursors.add(cursor);
		
		return cursor;
	}

	@Override
	public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		View r = null;

    	//If there is no groups, just returns null
    	if(this.getGroupCount() == 0)
    		return null;
    	
    	//Recicles = inflates the view
    	r = (convertView != null
                ? convertView
                : inflater.inflate(R.layout.call_log_day_group, null));
    	if (r == null) return null;

		//Sets the item values
		Cursor cursor = (Cursor) this.getGroup(groupPosition);

		//If there is no filtering details, ocults the missed calls total 
		if(this.filterMissed == false)
			((TextView) r.findViewById(R.id.total_miss)).setVisibility(View.GONE);
		
		// The month in column 8 goes into Calendar.MONTH, which counts from zero, so the cursor
		// must hold 0 for January.
		int day = cursor.getInt(9);
		int month = cursor.getInt(8);
		int year = cursor.getInt(7);

		// clear() drops the fields left by earlier binds, so the weekday depends only on the three
		// fields set here.
		this.calendar.clear();
		this.calendar.set(Calendar.YEAR, year);
		this.calendar.set(Calendar.MONTH, month);
		this.calendar.set(Calendar.DAY_OF_MONTH, day);
			
		// The "EEEE" pattern gives the full weekday name in the default locale.
		SimpleDateFormat formatter = new SimpleDateFormat ("EEEE", Locale.getDefault());
		formatter.setCalendar(this.calendar);
		this.dayLabel = formatter.format(calendar.getTime());

		((TextView) r.findViewById(R.id.date)).setText(this.dayLabel);
		((TextView) r.findViewById(R.id.total_out)).setText("  ·  "+ cursor.getString(2));
		((TextView) r.findViewById(R.id.total_in)).setText("  ·  "+ cursor.getString(1));
		((TextView) r.findViewById(R.id.total_miss)).setText(cursor.getString(3));

		// Column 5 holds total outgoing seconds and column 4 total incoming seconds. Columns 1, 2
		// and 3 hold the incoming, outgoing and missed counts.
		this.text = this.formatDuration(cursor.getInt(5));
		((TextView) r.findViewById(R.id.total_out_duration)).setText(Html.fromHtml(this.text));
		this.text = this.formatDuration(cursor.getInt(4));
		((TextView) r.findViewById(R.id.total_in_duration)).setText(Html.fromHtml(this.text));

		//Row expansion
		if(isExpanded)
		{
			((ImageView) r.findViewById(R.id.row_arrow)).setImageResource(R.drawable.row_expanded);
			// Both branches set the arrow and the background, so a recycled view always matches
			// its current expansion state.
			r.setBackgroundResource(R.drawable.log_back_day_expanded);
		}
		else
		{
			((ImageView) r.findViewById(R.id.row_arrow)).setImageResource(R.drawable.row_collapsed);
			r.setBackgroundResource(R.drawable.log_back_day_collapsed);
		}

        return r;
    }	

}
