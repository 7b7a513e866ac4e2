/*
 * Shows each row of a single cursor as a caption from column 2, for use in a spinner. The closed
 * spinner shows the caption with a filter icon and records it in selectedCaption. Dropdown rows
 * hide the icon and show the caption larger and centred. getItem moves the shared cursor, so each
 * call repositions it for every reader.
 */
package app.calllog;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elnedor.tcc.R;

/**
 * Adapter used to show the groups of calls.
 */
public final class CallLogGroupsAdapter extends BaseAdapter 
{
	//Properties
	private final Cursor cursor;
	public String selectedCaption;
	private final LayoutInflater inflater;

	public CallLogGroupsAdapter(Context context, Cursor cursor)
	{
		this.selectedCaption = "";
        this.cursor = cursor;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public final int getCount()
	{
		// A null or closed cursor counts as empty, so the spinner shows no rows rather than
		// failing.
		if(this.cursor != null && this.cursor.isClosed() == false)
			return this.cursor.getCount();
		return 0;
	}

	@Override
	public final Object getItem(int position)
	{
		if(this.cursor != null && this.cursor.isClosed() == false)
		{
			this.cursor.moveToPosition(position);
			return this.cursor;
		}
		else
			return null;
	}

	/**
	 * The position is the id: the shared cursor may stand on another row, and an id read there
	 * would tell the spinner that its selection changed, reloading the dialog.
	 */
	@Override
	public final long getItemId(int position)
	{
		return position;
	}
    
	/**
	 * Returns null when there are no rows or when binding throws; the error is logged.
	 */
	private View buildRow(int position, View v, boolean spinnerMode)
    {
		View r = null;

        try {
        	if(getCount() == 0)
        		return null;

        	//Recicles = inflates the view
        	r = (v != null
                    ? v
                    : inflater.inflate(R.layout.call_log_group_item, null));
        	if (r == null) return null;

    		Cursor cursor = (Cursor) this.getItem(position);
    		String captionLabel = cursor.getString(2);
    		if(spinnerMode == false)
    		{
        		r.findViewById(R.id.filter_icon).setVisibility(View.GONE);
    			TextView captionTextView = (TextView) r.findViewById(R.id.filter_caption);
    			captionTextView.setText(captionLabel);
    			// Dropdown rows use 23 sp text with padding of 15 and 5 pixels, centred.
    			captionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23.0f);
    			captionTextView.setPadding(15, 5, 15, 5);
    			captionTextView.setGravity(Gravity.CENTER);
    		}
    		else
    		{
        		r.findViewById(R.id.filter_icon).setVisibility(View.VISIBLE);
    			((TextView) r.findViewById(R.id.filter_caption)).setText(this.selectedCaption = captionLabel);
    		}
        }
        catch (Exception ex) {
            Log.e("CallLogGroupsAdapter", "Error setting row." ,ex);
    		r = null;
        }

        return r;
    }

	@Override
	public final View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return buildRow(position, convertView, false);
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
    {
		return this.buildRow(position, convertView, true);
    }

}
