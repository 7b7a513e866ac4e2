/*
 * Renders each entry of the owning dialog's alternatives list as one row, reading the dialog's
 * list and selectedIndex on every call instead of keeping its own copy. The entry's kind decides
 * the row's icon, colours and action button: phone rows get an SMS action, address rows get a map
 * action, and e-mail rows get none. Each action button carries two tags, the drawable id and the
 * row position, and sends its clicks back to the dialog, which reads those tags to pick the
 * action.
 */
package com.elnedor.tcc.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnedor.tcc.R;

final class AlternativesAdapter extends ArrayAdapter {

	/**
	 * Owning dialog. getCount and getView read its alternatives and selectedIndex directly.
	 */
	final AlternativesDialog dialog;

	private final LayoutInflater inflater;
	
	AlternativesAdapter(AlternativesDialog dialog, Context context, LayoutInflater inflater) {
		super(context, R.layout.alternative_item);
		this.dialog = dialog;
		this.inflater = inflater;
	}

	@Override
	public final int getCount() {
		// Returns 0 once the dialog's release has nulled the list, so the list view draws no rows.
		return dialog.alternatives != null ? dialog.alternatives.size() : 0;
	}

	@Override
	public final long getItemId(int id) {
		// The row id is the position itself, which the dialog's onItemClick uses as the index into
		// alternatives.
		return id;
	}

	@Override
	public final View getView(int position, View view, ViewGroup group) {
		
		if (view == null) {
			view = inflater.inflate(R.layout.alternative_item, null);
		}
		
		try {						
			if (getCount() == 0 || view == null) {
				return view;
			}
			
			// A lone row gets 15 pixels of top and bottom padding. With more rows the padding is
			// reset to zero, because a recycled view may still carry it.
			if (getCount() == 1) {
				view.setPadding(0, 15, 0, 15);
			} else {
				view.setPadding(0, 0, 0, 0);
			}
			
			String label = ((String[])dialog.alternatives.get(position))[0];			
			// The label view is hidden when the entry's label is empty.
			view.findViewById(R.id.label).setVisibility((label.length() > 0) ? View.VISIBLE : View.GONE);
			((TextView)view.findViewById(R.id.label)).setText(label);
	
			TextView dataTextView = (TextView)view.findViewById(R.id.data);
			// Single line and 18sp are set again here because the address branch switches a
			// recycled row to multi-line and 16sp.
			dataTextView.setSingleLine(true);
			dataTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			
			String type = ((String[])dialog.alternatives.get(position))[2];
			if (type.equals("1")) {			
				((ImageView)view.findViewById(R.id.icon)).setImageResource(R.drawable.call);
				dataTextView.setTextColor(
					(position == dialog.selectedIndex) ? 
					Color.rgb(211, 102, 0) : Color.rgb(64, 64, 64));
				dataTextView.setTypeface(null, Typeface.NORMAL);
				// The selected number is wrapped in arrow markers only when there is more than one
				// row to choose from.
				if (position == dialog.selectedIndex && dialog.alternatives.size() > 1) {
					dataTextView.setText(
						Html.fromHtml("<font color='#e57716'>\u25B6 </font>"
						.concat(((String[])dialog.alternatives.get(position))[1])
						.concat("<font color='#EB9114'> \u25C0</font>")));
				} else {
					dataTextView.setText(
						((String[])dialog.alternatives.get(position))[1]);
				}
			
				ImageView actionImageView = (ImageView)view.findViewById(R.id.action);
				actionImageView.setImageResource(R.drawable.sms);
				actionImageView.setVisibility(View.VISIBLE);
				// The drawable id tag tells the dialog's onClick whether this is the SMS or the
				// map action. The position tag selects the entry.
				actionImageView.setTag(R.id.action, Integer.valueOf(R.drawable.sms));
				actionImageView.setTag(R.id.data, Integer.valueOf(position));
				actionImageView.setOnClickListener(dialog);			
				// The divider follows the action icon's visibility.
				view.findViewById(R.id.column_divider).setVisibility(actionImageView.getVisibility());				
			} else if (type.equals("2")) {
				((ImageView)view.findViewById(R.id.icon)).setImageResource(R.drawable.email);
				view.findViewById(R.id.action).setVisibility(View.GONE);
				view.findViewById(R.id.column_divider).setVisibility(View.GONE);
				dataTextView.setTextColor(Color.rgb(0, 96, 165));
				dataTextView.setText(((String[])dialog.alternatives.get(position))[1]);
				dataTextView.setTypeface(null, Typeface.NORMAL);
			} else {
				((ImageView)view.findViewById(R.id.icon)).setImageResource(R.drawable.address);
				dataTextView.setText(((String[])dialog.alternatives.get(position))[1]);
				dataTextView.setTextColor(Color.rgb(65, 91, 0));
				dataTextView.setSingleLine(false);
				dataTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);			
				ImageView actionImageView = (ImageView)view.findViewById(R.id.action);
				actionImageView.setImageResource(R.drawable.map);
				actionImageView.setVisibility(View.VISIBLE);
				actionImageView.setTag(R.id.action, Integer.valueOf(R.drawable.map));
				actionImageView.setTag(R.id.data, Integer.valueOf(position));
				actionImageView.setOnClickListener(dialog);
				view.findViewById(R.id.column_divider).setVisibility(actionImageView.getVisibility());				
			}
		} catch(Exception ex) {
			// On any error the partly filled view is still returned.
			Log.e("Alternatives", "Error generting row.", ex);
		}
		
		return view;
		
	}
}
