/*
 * Handles touches on the compact call slider: while the owning PromptView's own id marks the text
 * area as selected, a touch outside the slider's visible rectangle clears every pressed tint,
 * drops the slider's id and progress, and redraws.
 */
package com.elnedor.tcc.controls;

import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.elnedor.tcc.R;

/**
 * Resets the call slider when a touch leaves its bounds while the text area is selected.
 */
final class OutsideTouchResetListener implements View.OnTouchListener
{
	final PromptView owner;
	OutsideTouchResetListener(PromptView owner)
	{
		this.owner = owner;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent motionEvent)
	{
		try
		{
			boolean result = false;
			if(owner.getId() == R.id.area_text)
			{
				// Overwrites the owner's visibleRect, the same rectangle PromptView.onTouch fills
				// for its own checks.
				v.getLocalVisibleRect(owner.visibleRect);
				if(!owner.visibleRect.contains((int)motionEvent.getX(), (int)motionEvent.getY()))
				{
					owner.clearColorFilters();
					v.setId(View.NO_ID);
					((SeekBar)v).setProgress(0);
					owner.invalidate();
					result = true;
				}
			}
			return result;
		}
		catch(Exception ex) { return false;	}
	}
}
