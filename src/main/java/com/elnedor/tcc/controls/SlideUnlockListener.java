/*
 * Turns a drag on either overlay slider into an unlock. The first touch hides the other slider,
 * progress counts only if the slide starts near the left end, and reaching the maximum removes the
 * overlay. Each slider's tag first identifies it, then holds the starting progress of the current
 * slide.
 */
package com.elnedor.tcc.controls;

import android.view.View;
import android.widget.SeekBar;

final class SlideUnlockListener implements SeekBar.OnSeekBarChangeListener {
	private final int thumbHalfWidth;
	private final SeekBar primarySlider;
	private final SeekBar secondarySlider;
	
	SlideUnlockListener(
			final SeekBar primarySlider ,
			final int thumbHalfWidth,
			final SeekBar secondarySlider) {
		
		this.primarySlider = primarySlider;
		this.thumbHalfWidth = thumbHalfWidth;
		this.secondarySlider = secondarySlider;
	}
	
	/**
	 * Snaps the bar back to 0 when the slide began above slideThreshold, or jumped past it before
	 * any progress was accepted. Accepted progress is copied into secondary progress.
	 */
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		try {
			int initial = ((Integer) seekBar.getTag());
			
			// A tag of -1 means the first progress of this slide has not been recorded yet
			if (initial == -1) {
				seekBar.setTag(progress);
			}
			
			// With max 100 and threshold 10, a first jump to 40 is reset, while a drag starting at
			// 5 is accepted.
			if (seekBar.getSecondaryProgress() == 0 && progress > IncomingLayer.slideThreshold) {
				seekBar.setProgress(0);
			} else if (((Integer) seekBar.getTag()) > IncomingLayer.slideThreshold) {
				seekBar.setProgress(0);
			} else {
				seekBar.setSecondaryProgress(progress);
				
				if (seekBar.getSecondaryProgress() == seekBar.getMax()) {
					// Detaching first stops further progress callbacks from calling hide again.
					seekBar.setOnSeekBarChangeListener(null);
					IncomingLayer.hide(seekBar.getContext());
				}
			}
		} catch (Exception e) {
			if (seekBar != null) {
				IncomingLayer.hide(seekBar.getContext());
			}
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
		try {
			int slider = ((Integer) seekBar.getTag());
			
			// The threshold is three half-thumb widths in progress units: max 100, half width 20
			// and bar width 600 give 100 * 60 / 600 = 10.
			IncomingLayer.slideThreshold = primarySlider.getMax() * (thumbHalfWidth * 3) / seekBar.getWidth();
			
			if (slider == 1) {
				secondarySlider.setOnSeekBarChangeListener(null);
				secondarySlider.setVisibility(View.INVISIBLE);
				
			} else if (slider == 3) {
				primarySlider.setOnSeekBarChangeListener(null);
				primarySlider.setVisibility(View.INVISIBLE);
				
			}
			
			seekBar.setSecondaryProgress(0);
			
			// -1 makes the next progress change record the start, and later touches on this slider
			// no longer match 1 or 3.
			seekBar.setTag(-1);
			
		} catch (Exception e) {
			IncomingLayer.hide(seekBar.getContext());
		}
	}
	
	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
		try {
			// Releasing before the end resets the slide.
			if (seekBar.getProgress() < seekBar.getMax()) {
				seekBar.setSecondaryProgress(0);
				seekBar.setProgress(0);
				seekBar.setTag(-1);
			} else {
				seekBar.setOnSeekBarChangeListener(null);
				IncomingLayer.hide(seekBar.getContext());
			}
		} catch (Exception e) {
			IncomingLayer.hide(seekBar.getContext());
		}
	}
}
