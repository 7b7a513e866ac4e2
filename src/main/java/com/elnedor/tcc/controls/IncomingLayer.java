/*
 * Shows a full-screen overlay during an incoming call as two system windows inflated from the same
 * layout: a main one with the chosen background and a transparent mirror. Both are held in static
 * fields, and the synchronized show and hide calls add or remove them together. In sliding mode a
 * SlideUnlockListener dismisses the overlay and reads slideThreshold; otherwise a tap does. Both
 * paths end in hide.
 */
package com.elnedor.tcc.controls;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import app.preferences.SettingsStore;
import com.elnedor.tcc.R;

public final class IncomingLayer {
	/**
	 * Both layouts use this id for their unlock control, which is a SeekBar in sliding mode and a
	 * tap target otherwise.
	 */
	private static int unlockId = R.id.unlock;
	
	/**
	 * Non-null only while the overlay is attached; hide removes the window and sets the field back
	 * to null.
	 */
	private static RelativeLayout mainLayer = null;
	private static RelativeLayout mirrorLayer = null;
	
	// Minimum progress a slide must start below to count as a valid unlock gesture
	protected static int slideThreshold = 0;

	private static final String TAG = "IncomingLayer";
	
	public static synchronized void show(Context context) {
		try {
			// Removing any earlier overlay first keeps at most one pair of windows attached when
			// show runs twice.
			hide(context);
			
			Log.d(TAG, "Starting Incoming Call Layer.");

			// The overlay is skipped only when the headset setting is on and a wired headset is
			// plugged in.
			if (!(SettingsStore.getSetting(context, "headset", Boolean.FALSE) == Boolean.TRUE && ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn())) {
				final boolean mustSlide = ((Boolean) SettingsStore.getSetting(context, "sliding_lock", Boolean.TRUE));
				
				final int contentId = (mustSlide ? R.layout.incoming_layer_slider : R.layout.incoming_layer);
				
				LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
				
				mainLayer = (RelativeLayout) inflater.inflate(contentId, null);
				// A second inflation is needed because one view instance can be added to only one
				// window.
				mirrorLayer = (RelativeLayout) inflater.inflate(contentId, null);
				
				// These are ARGB colors: a mostly transparent grey when translucency is on (the
				// default), and opaque black otherwise.
				final int background = (SettingsStore.getSetting(context, "translucent_in", Boolean.TRUE) == Boolean.TRUE ? 0x40444444 : 0xFF000000);

				mainLayer.setBackgroundColor(background);
				mirrorLayer.setBackgroundColor(0x00000000);

				if (mustSlide) {

					SeekBar slider1 = (SeekBar) mainLayer.findViewById(unlockId);
					SeekBar slider2 = (SeekBar) mirrorLayer.findViewById(unlockId);
					
					final Drawable lock = context.getResources().getDrawable(R.drawable.lock);
					
					slider1.setThumb(lock);
					slider2.setThumb(lock);
		
					// Half the lock icon's width pads both ends so the thumb can reach each end,
					// and it also sets the unlock threshold.
					final int hlock = (lock.getIntrinsicWidth() / 2);
					
					slider1.setPadding(hlock, 0, hlock, 0);
					slider2.setPadding(hlock, 0, hlock, 0);
					
					// Tags identify which slider is being touched (1 = main, 3 = mirror)
					slider1.setTag(1);
					slider2.setTag(3);
					
					// One listener serves both sliders, so touching one can disable and hide the
					// other.
					final SlideUnlockListener unlockListener = new SlideUnlockListener(slider1, hlock, slider2);
					
					slider1.setOnSeekBarChangeListener(unlockListener);
					slider2.setOnSeekBarChangeListener(unlockListener);
				
				} else {
					// Either tap target removes both windows.
					mainLayer.findViewById(unlockId).setOnClickListener(new PrimaryCloseListener());
					mirrorLayer.findViewById(unlockId).setOnClickListener(new SecondaryCloseListener());
				}
				
				WindowManager manager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));

				LayoutParams mirrorParams= new WindowManager.LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT,
						LayoutParams.TYPE_SYSTEM_ERROR,
						LayoutParams.FLAG_FULLSCREEN,
						PixelFormat.TRANSLUCENT
				);
				
				manager.addView(mirrorLayer, mirrorParams); 

				LayoutParams mainParams= new WindowManager.LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT,
						LayoutParams.TYPE_SYSTEM_OVERLAY,
						LayoutParams.FLAG_FULLSCREEN,
						PixelFormat.TRANSLUCENT
				);
				
				mainParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
				
				manager.addView(mainLayer, mainParams);
				manager.updateViewLayout(mainLayer, mainParams);
				
				mirrorLayer.bringToFront();
				mainLayer.bringToFront();
		
				mirrorLayer.setVisibility(View.VISIBLE);
				mainLayer.setVisibility(View.VISIBLE);
				
				Log.d(TAG, "Incoming Call Layer started.");
			}
		} catch (Exception e) {
			Log.e(TAG, "Error creating Incoming Layer.", e);
			// A failure part way through removes whatever windows were already added.
			hide(context);
		}
	}

	/**
	 * Clears the click listener of a close view if the layout has one, then removes the view from
	 * its window. Errors are logged rather than thrown, so hide still handles the other view.
	 */
	private static void releaseView(WindowManager manager, View view) {
		if (view != null) {
			try {
				
				final View closeView = view.findViewById(R.id.close);
				if(closeView != null) {
					closeView.setOnClickListener(null);
				}
				
				manager.removeView(view);
				
			} catch (Exception e) {
				Log.e(TAG, "Error releasing layout.", e);
			}
		}
	}
	
	public static synchronized void hide(Context context) {
		try {
			// Does nothing when no overlay is shown.
			if (mainLayer != null || mirrorLayer != null) {
	
				Log.d(TAG, "Closing Incoming Call Layer.");
				WindowManager manager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
			
				if (mirrorLayer != null) {
					mirrorLayer.setVisibility(View.INVISIBLE);
					mirrorLayer.setVisibility(View.GONE);
				}
				
				if (mainLayer != null) {
					mainLayer.setVisibility(View.INVISIBLE);
					mainLayer.setVisibility(View.GONE);
				}
				
				// The fields are cleared even when removal fails, because releaseView catches its
				// own errors.
				if (mirrorLayer != null) {
					releaseView(manager, mirrorLayer);
					mirrorLayer = null;
				}
				
				if (mainLayer != null) {
					releaseView(manager, mainLayer);
					mainLayer = null;
				}
				
				Log.d(TAG, "Incoming Call Layer closed.");
			}
		} catch (Exception e) {
			Log.e(TAG, "Error closing Incoming Layer.", e);
		}
	}
}
