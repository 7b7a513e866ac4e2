/*
 * Builds a caller prompt bubble whose layout, colors and controls depend on the stored "style" and
 * "background" settings: the constructor inflates a layout, wires the call, hang, SMS and
 * text-area views, paints a gradient background and sizes the photo and margins. Selection is
 * carried in this view's own id, which the touch and slider handlers set to a child's id (call,
 * hang, sms, area_text) or NO_ID, setting it before performClick where they call it. Slider styles
 * replace the call button with a SeekBar under the same id; onStartTrackingTouch computes
 * threshold and arms the drag, onProgressChanged follows it, and onStopTrackingTouch decides
 * whether the slide completed. Pressed children are tinted with pressedFilter, and
 * clearColorFilters removes every tint.
 */
package com.elnedor.tcc.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.preferences.SettingsStore;

import com.elnedor.tcc.R;

/**
 * Prompt Control definition
 */
public final class PromptView extends FrameLayout implements View.OnTouchListener,
								 										 Animation.AnimationListener,
								 										 SeekBar.OnSeekBarChangeListener
{
	/**
	 * Values stored under the "style" setting; the boxed STYLE_PLAIN also serves as that setting's
	 * default in the constructor.
	 */
	public static final Integer STYLE_PLAIN = 0;
	public static final Integer STYLE_ROUND = 1;
	public static final Integer STYLE_LARGE = 2;
	public static final Integer STYLE_LARGE_WIDE = 3;
	public static final Integer STYLE_SLIDER = 4;
	public static final Integer STYLE_COMPACT_SLIDER = 5;

	/**
	 * Read once in the constructor and fixed for the life of the view; every layout and behavior
	 * branch below keys off it.
	 */
	private final int style;

	/**
	 * Returns TRUE when the SMS icon can be displayed for the provided style.
	 * @param prmStyle View style identification.
	 * @return Returns TRUE when the SMS icon can be displayed for the specified style.
	 */
	public static boolean supportsSmsButton(int prmStyle) {
		// Among the defined constants only LARGE, LARGE_WIDE and SLIDER pass; any int outside 0..5
		// also returns true.
		return	prmStyle != STYLE_PLAIN.intValue() &&
				prmStyle != STYLE_ROUND.intValue() &&
				prmStyle != STYLE_COMPACT_SLIDER.intValue();
	}


	/**
	 * Inflated without a parent and added to this FrameLayout at the end of the constructor.
	 */
	private View layoutRoot;

	/**
	 * Rectangle used to check touch events boundaries
	 */
	protected Rect visibleRect = new Rect();

	/**
	 * Hosting view container
	 */
	private View bubbleView;

	/**
	 * Exactly one of callView and callSlider is set, depending on usesSlider(); smsView stays null
	 * unless the style supports it and the setting enables it.
	 */
	private ImageView callView;
	private ImageView hangView;
	private ImageView smsView;
	private ImageView photoView;

	/**
	 * Built in the constructor from backgroundStyle and reused by onAnimationEnd to change its
	 * alpha.
	 */
	private GradientDrawable backgroundDrawable;
	private LightingColorFilter pressedFilter;
	private LightingColorFilter idleFilter;
	private SeekBar callSlider;

	/**
	 * Progress units a drag must pass before it counts as tracking; recomputed at the start of
	 * every drag.
	 */
	private int threshold;
	private final boolean highlightBackground;
	private final boolean consumesTouch;
	/**
	 * Value of the "background" setting; picks the gradient case and, for the compact slider, the
	 * dark or light track.
	 */
	private int backgroundStyle;
	/**
	 * Set to false in the constructor, so every video/non-video choice below takes the non-video
	 * drawable.
	 */
	private final boolean video;

	/**
	 * The same three styles that supportsSmsButton rejects; they get a 1px stroke and lighter text
	 * treatment in several background cases.
	 */
	private boolean usesThinStroke()
	{
		return(style == STYLE_PLAIN.intValue() ||
		   style == STYLE_ROUND.intValue() ||
		   style == STYLE_COMPACT_SLIDER.intValue());
	}

	/**
	 * These two styles find a SeekBar, not an ImageView, under R.id.call.
	 */
	private boolean usesSlider()
	{
		return(style == STYLE_SLIDER.intValue() ||
			   style == STYLE_COMPACT_SLIDER.intValue());
	}


	/**
	 * Construct and configure the view.
	 */
	public PromptView( final Context prmContext,
					   final String prmNumberName,
					   final String prmNumber,
					   final String prmNumberType,
					   final Bitmap prmPhoto,
					   final boolean prmHighlightBackground,
					   final boolean prmConsumeTouch)
	{
		super(prmContext);

		// The stored setting must be an Integer, otherwise the cast throws; a missing setting
		// yields STYLE_PLAIN.
		style = (Integer)SettingsStore.getSetting(prmContext.getApplicationContext(), "style", STYLE_PLAIN);

		final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// LARGE and LARGE_WIDE share one layout; PLAIN, ROUND and any unknown value fall through
		// to layout_compact.
		final int layout =	style == STYLE_LARGE.intValue() ||
							style == STYLE_LARGE_WIDE.intValue() ?
							R.layout.layout_large :
							style == STYLE_SLIDER.intValue() ? R.layout.layout_slider :
							style == STYLE_COMPACT_SLIDER.intValue() ? R.layout.layout_compact_slider :
							R.layout.layout_compact;

		// Inflated with no parent, so bubbleView may have no layout params; the null checks before
		// each margin change create them when needed.
		layoutRoot = inflater.inflate(layout, null);
		bubbleView = layoutRoot.findViewById(R.id.layout);

		highlightBackground = prmHighlightBackground;
		consumesTouch = prmConsumeTouch;
		video = false;

		/*
		 * Initialize UI controls
		 */
		final TextView textName = (TextView)bubbleView.findViewById(R.id.name);
		final TextView textNumber = (TextView)bubbleView.findViewById(R.id.number);
		final TextView textLabel = (TextView)bubbleView.findViewById(R.id.label);
		photoView = (ImageView)bubbleView.findViewById(R.id.photo);
		hangView = (ImageView)bubbleView.findViewById(R.id.hang);
		// LightingColorFilter computes channel * mul / 255 + add: pressedFilter scales each
		// channel by 0xBB/0xFF, e.g. 200 becomes 146, while idleFilter adds 0xFF and so turns
		// every pixel white.
		pressedFilter = new LightingColorFilter(0xFFBBBBBB, 0xFF000000);
		idleFilter = new LightingColorFilter(0xFFFFFFFF, 0xFFFFFFFF);


		/**
		 * Intialize Call button
		 */
		if(!usesSlider())
		{
			// The same R.id.call resolves to an ImageView here and to a SeekBar in the slider
			// branch.
			callView = (ImageView)bubbleView.findViewById(R.id.call);
			callView.setOnTouchListener(this);
		}
		else
		{
			callSlider = (SeekBar)bubbleView.findViewById(R.id.call);
			callSlider.setOnSeekBarChangeListener(this);

			// Only this combination can set this view's id to area_text during a drag, so only it
			// needs the outside-touch reset.
			if(	style == STYLE_COMPACT_SLIDER && highlightBackground) {
				callSlider.setOnTouchListener(new OutsideTouchResetListener(this));
			}
		}


		/*
		 * Initialize SMS Button
		 */
		if(supportsSmsButton(style))
		{
			// When the setting is off, smsView stays null, so later null checks in
			// clearColorFilters cover it.
			if( (Boolean)SettingsStore.getSetting(prmContext.getApplicationContext(), "show_sms_button", Boolean.TRUE))
			{
				smsView = (ImageView)bubbleView.findViewById(R.id.sms);
				smsView.setVisibility(View.VISIBLE);
				smsView.setOnTouchListener(this);
			}
		}

		/**
		 * Customize colors and drawables
		 */
		backgroundStyle = (Integer)SettingsStore.getSetting(getContext(), "background", Integer.valueOf(0));
		// Cases 1 to 10 set gradient, stroke and text styling; 0 and any other value take the
		// default dark gradient.
		switch(backgroundStyle)
		{
			case 1:
			{
				backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFFEEEEEE, 0xFF666666 });
				// Thin-stroke styles get a 1px border, the rest 2px.
				backgroundDrawable.setStroke(usesThinStroke()? 1 : 2, 0xFF666666);
				textName.setTextColor(0xFF000000);
				textNumber.setTextColor(0xFF282828);
				textLabel.setTextColor(usesThinStroke()? 0xFFC8C8C8 : 0xFFEEEEEE);
				textName.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
				textNumber.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
				textLabel.setShadowLayer(1.0f, 0, 0, 0xFF000000);
			}
			break;

			case 2:
			{
				backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFF2F6393, 0xFF152839 });
				backgroundDrawable.setStroke(2, 0xFFB1BCC6);
				textName.setTextColor(0xFFFFFFFF);
				textNumber.setTextColor(0xFFD2D2D2);
				textLabel.setTextColor(0xFFB28165);
				textLabel.setShadowLayer(1.0f, 0, 0, 0xFF000000);
				if(!usesThinStroke()) {
					textName.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
					textName.setShadowLayer(1.0f, 0, 0, 0xFF000000);
					textNumber.setShadowLayer(1.0f, 0, 0, 0xFF000000);
				}
			}
			break;

			case 3:
			{
				backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFFFFFFFF, 0xFFFFFFFF, 0xFFE1E1E1, 0xFFB1B1B1 });
				backgroundDrawable.setStroke(usesThinStroke()? 1 : 2, 0xFF152839);
				textName.setTextColor(0xFF000000);
				textNumber.setTextColor(0xFF555555);
				textLabel.setTextColor(0xFF7F3300);
				textName.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			}
			break;

			case 4:
			{
				backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFF846C5A, 0xFF524135 });
				backgroundDrawable.setStroke(2, 0xFFD6CABE);
				textName.setTextColor(0xFFFFFFFF);
				textNumber.setTextColor(0xFFD2D2D2);
				textLabel.setTextColor(0xFFB28165);
				textLabel.setShadowLayer(1.0f, 0, 0, 0xFF000000);
				if(style == STYLE_LARGE.intValue()) {
					textName.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
				}
			}
			break;

			case 5:
			{
				backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFFFFAA65, 0xFFBF6816 });
				backgroundDrawable.setStroke(2, 0xFFDDDDDD);
				textName.setTextColor(0xFF222222);
				textNumber.setTextColor(0xFF222222);
				textLabel.setTextColor(0xFFDDDDDD);
				textName.setShadowLayer(1.0f, 0, 0, 0xFFCCCCCC);
				textNumber.setShadowLayer(1.0f, 0, 0, 0xFFCCCCCC);
				textLabel.setShadowLayer(1.0f, 0, 0, 0xFF000000);
				textName.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
				textNumber.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			}
			break;

			case 6:
			{
				backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFF2C2C2C, 0xFF000000 });
				backgroundDrawable.setStroke(2, 0xFFDDDDDD);
				textName.setTextColor(0xFFFFFFFF);
				textNumber.setTextColor(0xFFD0D0D0);
				textLabel.setTextColor(0xFFB28165);
			}
			break;

			case 7:
			{
				backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFFEEEEEE, 0xFFFADCDC, 0xFFEAC0CF });
				backgroundDrawable.setStroke(2, 0xFFFFFFFF);
				textName.setTextColor(0xFF000000);
				textNumber.setTextColor(0xFF222222);
				textLabel.setTextColor(0xFF7F3300);
				textName.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
				// The delimiter is looked up only for styles outside the thin-stroke set.
				if(!usesThinStroke()) { bubbleView.findViewById(R.id.delimiter).setBackgroundColor(0xFFFFFFFF); }
			}
			break;

			case 8:
			{
				backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFFCC82A3, 0xFF841644 });
				backgroundDrawable.setStroke(2, 0xFFFFFFFF);
				textName.setTextColor(0xFFFFFFFF);
				textNumber.setTextColor(0xFFEEEEEE);
				textLabel.setTextColor(0xFFFFCED8);
				textName.setShadowLayer(1.0f, 0, 0, 0xFF333333);
				textLabel.setShadowLayer(1.0f, 0, 0, 0xFF333333);
				textName.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
				if(!usesThinStroke()) { bubbleView.findViewById(R.id.delimiter).setBackgroundColor(0xFFFFFFFF); }
			}
			break;

			case 9:
			{
				backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFFAEE9F9, 0xFF2ECCFA });
				backgroundDrawable.setStroke(1, 0xFFFFFFFF);
				textName.setTextColor(0xFF000000);
				textNumber.setTextColor(0xFF282828);
				textLabel.setTextColor(0xFF005491);
				textName.setShadowLayer(1.0f, 0, 0, 0xFFCCCCCC);
				textNumber.setShadowLayer(1.0f, 0, 0, 0xFFCCCCCC);
				textLabel.setShadowLayer(1.0f, 0, 0, 0xFFCCCCCC);
				textName.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
				textNumber.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
				if(!usesThinStroke()) { bubbleView.findViewById(R.id.delimiter).setBackgroundColor(0xFFFFFFFF); }
			}
			break;

			case 10:
			{
				backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFF69A8B2, 0xFF314D54 });
				backgroundDrawable.setStroke(1, 0xFFFFFFFF);
				textName.setTextColor(0xFFFFFFFF);
				textNumber.setTextColor(0xFFFFFFFF);
				textLabel.setTextColor(0xFFCCCCCC);
				textName.setShadowLayer(1.0f, 0, 0, 0xFF000000);
				textNumber.setShadowLayer(1.0f, 0, 0, 0xFF000000);
				textLabel.setShadowLayer(1.0f, 0, 0, 0xFF000000);
				textName.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
				if(!usesThinStroke()) { bubbleView.findViewById(R.id.delimiter).setBackgroundColor(0xFFFFFFFF); }
			}
			break;


			default:
			{
				backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFF606060, 0xFF282828 });
				backgroundDrawable.setStroke(2, 0xFFDDDDDD);
				textName.setTextColor(0xFFFFFFFF);
				textNumber.setTextColor(0xFFD2D2D2);
				textLabel.setTextColor(0xFFB28165);
				textLabel.setShadowLayer(1.0f, 0, 0, 0xFF000000);
				// Only STYLE_LARGE gets the bold name and shadows here, not LARGE_WIDE.
				if(style == STYLE_LARGE.intValue()) {
					textName.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
					textName.setShadowLayer(1.0f, 0, 0, 0xFF000000);
					textNumber.setShadowLayer(1.0f, 0, 0, 0xFF000000);
				}
			}
			break;
		}

		/*
		 * Layout wide.
		 */
		if(style == STYLE_LARGE_WIDE.intValue() || style == STYLE_SLIDER.intValue())
		{
			final DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
			// Side margin is a fraction of screen width: on a 1080px-wide screen, 120px for
			// LARGE_WIDE and 72px for SLIDER.
			final int margins = dm.widthPixels / (style == STYLE_LARGE_WIDE.intValue()? 9 : 15);
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)bubbleView.getLayoutParams();
			if(layoutParams == null) { layoutParams = new ViewGroup.MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); }
			layoutParams.setMargins(margins, 0, margins, 0);
			bubbleView.setLayoutParams(layoutParams);
		}

		/*
		 * Dynamically set the background drawable.
		 */
		final float scale = getContext().getResources().getDisplayMetrics().density;
		backgroundDrawable.setDither(true);
		// The round style uses 90 raw pixels; others use 6dp, e.g. 18px at density 3.
		backgroundDrawable.setCornerRadius((style == STYLE_ROUND.intValue()?  90f : 6f * scale));
		// A linear gradient runs the colors along the TOP_BOTTOM orientation.
		backgroundDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
		bubbleView.setBackgroundDrawable(backgroundDrawable);


		/*
		 * Padding.
		 */
		bubbleView.setPadding(	(int)(6f * scale),	(int)(6f * scale),
								(int)(6f * scale),	(int)(7f * scale));

		/*
		 * Set the call and hang button images.
		 */
		if(style == STYLE_ROUND.intValue())
		{
			/*
			 * Layout round
			 */
			callView.setImageResource((!video)? R.drawable.call_round : R.drawable.call_round_video);
			// Round is not a slider style, so callView is set here.
			hangView.setImageResource(R.drawable.hang_round);
		}
		else
		{
			if(usesSlider())
			{
				// In slider styles the call icon becomes the SeekBar thumb; the compact slider
				// draws it at alpha 0xE1 of 0xFF.
				final Drawable drawable =	(!video)?
											getResources().getDrawable(R.drawable.call_square) :
											getResources().getDrawable(R.drawable.call_square_video);

				drawable.setAlpha(
					style == STYLE_COMPACT_SLIDER.intValue()? 0xE1 : 0xFF);

				callSlider.setThumb(drawable);
				// Half the thumb width as side padding keeps the whole thumb inside the view at
				// both progress 0 and max.
				final int thumbOffset = drawable.getIntrinsicWidth() / 2;
				callSlider.setPadding(thumbOffset, 0, thumbOffset, 0);
				hangView.setImageResource(R.drawable.hang_square);

				if(style == STYLE_COMPACT_SLIDER.intValue()) {
					hangView.setAlpha(0xFF);
					final View textAreaView = bubbleView.findViewById(R.id.area_text);
					// The text area's left padding equals the hang icon's width, and its bottom
					// padding is 1dp.
					final int hangDrawableWidth = hangView.getDrawable().getIntrinsicWidth();
					textAreaView.setPadding(hangDrawableWidth, 0, 0, (int)(1f * scale));
				}
			}
			else
			{
				callView.setImageResource((!video)? R.drawable.call_square : R.drawable.call_square_video);
				hangView.setImageResource(R.drawable.hang_square);
			}
		}

		if(style != STYLE_ROUND.intValue()) {
			// callView exists only outside slider styles, hence the inner guard before scaling it.
			hangView.setScaleType(ImageView.ScaleType.FIT_XY);
			if(!usesSlider()) {
				callView.setScaleType(ImageView.ScaleType.FIT_XY);
			}
		}

		/*
		 * In landscape orientation, use narrow fixed margins.
		 */
		final DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		// Landscape replaces any width-based margins set above with a fixed 10px on each side.
		if(dm.widthPixels > dm.heightPixels)
		{
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)bubbleView.getLayoutParams();
			if(layoutParams == null) { layoutParams = new ViewGroup.MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); }
			layoutParams.setMargins(10, 0, 10, 0);
			bubbleView.setLayoutParams(layoutParams);
		}


		/*
		 * Set the text for the controls.
		 */
		if(	textName != null &&
			textNumber != null &&
			textLabel != null)
		{
			textName.setText(prmNumberName);
			textNumber.setText(prmNumber);
			// prmNumberType must be non-null, since trim() is called on it; name and number are
			// set as given.
			textLabel.setText(prmNumberType.trim());
		}

		/*
		 * Set the photo, for the case we have one.
		 */
		if(prmPhoto == null)
		{
			// Without a photo both the image and its frame are hidden and the text is centered.
			if(textName != null &&
			   textNumber != null &&
			   textLabel != null)
			{
				textName.setGravity(Gravity.CENTER);
				textNumber.setGravity(Gravity.CENTER);
				textLabel.setGravity(Gravity.CENTER);
			}
			photoView.setVisibility(View.GONE);

			final View photoFrame = bubbleView.findViewById(R.id.photo_frame);
			photoFrame.setVisibility(View.GONE);
		}
		else
		{
			photoView.setImageBitmap(prmPhoto);
			photoView.setVisibility(View.VISIBLE);
			// Photo edge derives from the hang icon's height: for a height of 100, LARGE gives
			// 140, LARGE_WIDE 120, SLIDER 125, all others 80. LARGE with a missing text view keeps
			// 0.
			int photoSize = 0;
			if(style == STYLE_LARGE.intValue())
			{
				if(	textName != null &&
					textNumber != null &&
					textLabel != null)
				{
					photoSize = (int)(hangView.getDrawable().getIntrinsicHeight() * 1.4f);

					// Enlarged text sizes apply only to LARGE with a photo.
					textName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21f);
					textNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
					textLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
				}
			}
			else if(style == STYLE_LARGE_WIDE.intValue()) {
				photoSize = (int)(hangView.getDrawable().getIntrinsicHeight() * 1.2f);
			}
			else if(style == STYLE_SLIDER.intValue()) {
				photoSize = (int)(hangView.getDrawable().getIntrinsicHeight() * 1.25f);
			}
			else
			{
				photoSize = (int)(hangView.getDrawable().getIntrinsicHeight() / 1.25f);
			}

			/*
			 * Use a square photo frame sized from the hang button drawable.
			 */
			photoView.getLayoutParams().width = photoSize;
			photoView.getLayoutParams().height = photoSize;

			final View photoFrame = bubbleView.findViewById(R.id.photo_frame);
			photoFrame.setVisibility(View.VISIBLE);
		}


		/*
		 * In case we have a blank name, show the number like the name.
		 */
		if("".equals(prmNumberName) &&
		   textNumber != null &&
		   textName != null)
		{
			// Only an exactly empty name triggers this, not null; getTextSize returns pixels,
			// hence COMPLEX_UNIT_PX.
			textNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, textName.getTextSize());
			textNumber.setTypeface(Typeface.DEFAULT_BOLD);
		}

		/*
		 * Register touch listeners.
		 */
		hangView.setOnTouchListener(this);
		// This view is a FrameLayout, so its own touches take the deselecting branch of onTouch.
		setOnTouchListener(this);
		bubbleView.findViewById(R.id.area_text).setOnTouchListener(this);

		/*
		 * Attach the inflated layout.
		 */
		addView(layoutRoot);
		layoutRoot.requestLayout();
		layoutRoot.invalidate();
		Log.d("PromptView", "UI Ready");
	}


	/**
	 * Null checks let this run for any style; the bubble background is always set by the
	 * constructor.
	 */
	protected final void clearColorFilters()
	{
		if(bubbleView != null)
			{ bubbleView.getBackground().clearColorFilter(); }
		if(callView != null)
			{ callView.clearColorFilter(); }
		if(smsView != null)
			{ smsView.clearColorFilter(); }
		if(hangView != null)
			{ hangView.clearColorFilter(); }
		if(callSlider != null && callSlider.getBackground() != null)
			{ callSlider.getBackground().clearColorFilter(); }
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.animation.Animation.AnimationListener#onAnimationEnd(android.view.animation.Animation)
	 */
	public final void onAnimationEnd(Animation animation)
	{
		// Leaves the background at 220 of 255 alpha once an animation this view listens to ends.
		backgroundDrawable.setAlpha(220);
	}

	/**
	 * No work is needed on animation start or repeat.
	 */
	public final void onAnimationRepeat(Animation animation) {}
	public final void onAnimationStart(Animation animation) {}

	/*
	 * (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.SeekBar, int, boolean)
	 */
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// This view's own id carries the selection: R.id.call after a completed slide,
		// R.id.area_text for a tap from the compact slider, and NO_ID for none.
		try
		{
			// The tag is -1 at the start of each drag. The first change stores its progress, so
			// dragStart holds where the drag began.
			int dragStart = ((Integer)seekBar.getTag()).intValue();
			if(dragStart == -1) { seekBar.setTag(Integer.valueOf(progress)); }
			dragStart = ((Integer)seekBar.getTag()).intValue();

			// A zero secondary progress means this drag has not yet tracked; a first change beyond
			// threshold, e.g. 45 with threshold 10, is treated as a tap: the bar resets and, on
			// the compact slider with highlighting, the text area becomes the selection.
			if(seekBar.getSecondaryProgress() == 0 &&
			   progress > threshold)
			{
				seekBar.setProgress(0);
				clearColorFilters();

				if(style == STYLE_COMPACT_SLIDER.intValue())
				{
					seekBar.setBackgroundDrawable(null);
					if(highlightBackground) {
						bubbleView.getBackground().setColorFilter(pressedFilter);
						setId(R.id.area_text);
					}

					if(((Integer)hangView.getTag()).intValue() != R.drawable.hang_square) {
						hangView.setImageResource(R.drawable.hang_square);
					}
					hangView.setAlpha(0xFF);
					hangView.bringToFront();
				}
			}
			else if(dragStart > threshold)
			{
				seekBar.setProgress(0);
				return;
			}
			else
			{
				// Tracking branch: the compact slider shows the target icon once past threshold,
				// and any selection is cleared.
				if(	style == STYLE_COMPACT_SLIDER.intValue() &&
					seekBar.getProgress() > threshold &&
					((Integer)hangView.getTag()).intValue() != R.drawable.target) {
					hangView.setImageResource(R.drawable.target);
				}

				setId(View.NO_ID);
				// Recording progress as secondary keeps the tap branch closed for the rest of the
				// drag while progress stays non-zero.
				seekBar.setSecondaryProgress(progress);
				// At max, or on the compact slider above max minus threshold/3 (above 96 for max
				// 100, threshold 12), the track turns white through idleFilter.
				if(	seekBar.getMax() == progress ||
					(	style == STYLE_COMPACT_SLIDER.intValue() &&
						seekBar.getProgress() > (seekBar.getMax() - (threshold / 3))))
				{
					seekBar.getBackground().setColorFilter(idleFilter);
				}
				else { clearColorFilters(); }
			}
			invalidate();
		}
		catch(Exception ex)
		{
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android.widget.SeekBar)
	 */
	public final void onStartTrackingTouch(SeekBar seekBar)
	{
		try
		{
			// Converts the hang icon's width to progress units: max 100, icon 60px, slider 600px
			// gives threshold 10. A zero width throws, is caught, and leaves the old threshold.
			final int maxRatio = seekBar.getMax() * hangView.getDrawable().getIntrinsicWidth();
			threshold = (maxRatio / seekBar.getWidth() );
			// -1 tells onProgressChanged to record the first progress as the drag start.
			seekBar.setTag(Integer.valueOf(-1));

			if(style == STYLE_COMPACT_SLIDER.intValue())
			{
				hangView.setTag(Integer.valueOf(R.drawable.target));
				hangView.setImageResource(R.drawable.target);
				hangView.setAlpha(0xFF);

				// Background styles 1, 3, 7 and 9 get the dark track, all others the light one.
				if( backgroundStyle == 9 ||
					backgroundStyle == 1 ||
					backgroundStyle == 7 ||
					backgroundStyle == 3) {
					seekBar.setBackgroundResource(R.drawable.back_slider_dark);
				}
				else {
					seekBar.setBackgroundResource(R.drawable.back_slider_light);
				}
				// The slider is raised above the hang icon while dragging; onStopTrackingTouch
				// raises the icon again.
				seekBar.bringToFront();

				invalidate();
			}

			// Zero secondary progress arms the tap branch in onProgressChanged.
			seekBar.setSecondaryProgress(0);

			setId(View.NO_ID);
		}
		catch(Exception ex) {
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android.widget.SeekBar)
	 */
	public final void onStopTrackingTouch(SeekBar seekBar)
	{
		try
		{
			// Re-arms the drag-start tag for the next drag.
			seekBar.setTag(Integer.valueOf(-1));

			// Completion point: max - 1, or max - threshold/3 on the compact slider, e.g. 99 or 96
			// for max 100 and threshold 12.
			int fill = (seekBar.getMax() - 1);
			if(style == STYLE_COMPACT_SLIDER.intValue()) {
				fill = seekBar.getMax() - (threshold / 3);
			}

			// A short slide, or one that never tracked, resets to 0 and forces fill to 0, so the
			// test below fails.
			if( seekBar.getProgress() < fill ||
				seekBar.getSecondaryProgress() == 0)
			{
				seekBar.setProgress(0);
				fill = 0;
			}
			// Progress must exceed fill: for max 100 a normal slider completes only at 100, the
			// compact one at 97 to 100.
			if(seekBar.getProgress() > fill)
			{
				// A completed slide selects the call before performClick.
				setId(R.id.call);
				performClick();
			}
			else
			{
				clearColorFilters();
				if(style == STYLE_COMPACT_SLIDER.intValue())
				{
					seekBar.setBackgroundDrawable(null);
				}

				// area_text was set by the tap branch of onProgressChanged; on the compact slider
				// that selection is clicked.
				if(getId() == R.id.area_text) {
					if(style == STYLE_COMPACT_SLIDER.intValue()) {
						performClick();
					}
				}
				else
				{
					// Otherwise the selection is cleared and the compact slider's hang icon and
					// its tag are restored.
					setId(View.NO_ID);
					if(style == STYLE_COMPACT_SLIDER.intValue())
					{
						hangView.setTag(Integer.valueOf(R.drawable.hang_square));
						hangView.setImageResource(R.drawable.hang_square);
						hangView.bringToFront();
					}
				}

				seekBar.setProgress(0);
				invalidate();
			}
		}
		catch(Exception ex) {
			// Errors here are logged rather than thrown back to the SeekBar.
			Log.e("PromptView", "Error on stop progress.", ex);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	public final boolean onTouch(View v, MotionEvent motionEvent)
	{
		// Stays false if an exception is thrown before a result is assigned.
		boolean result = false;
		try
		{
			/*
			 * Touches on the child views.
			 */
			if(	visibleRect != null &&
				(v instanceof FrameLayout == false))
			{
				/*
				 * Get the visible bounds of the touched view.
				 */
				v.getLocalVisibleRect(visibleRect);

				/*
				 * Notify clicked item.
				 */
				if(	motionEvent.getAction() != MotionEvent.ACTION_MOVE ||
					visibleRect.contains((int)motionEvent.getX(), (int)motionEvent.getY()) == true)
				{
					// Reached for any non-move action, or a move still inside the view; a move
					// that leaves the view only clears tints.
					if(motionEvent.getAction() == MotionEvent.ACTION_UP)
					{
						/*
						 * Select the view only when released inside its bounds.
						 */
						clearColorFilters();
						// A release selects the child only inside its bounds; releasing outside
						// clears the selection.
						if(visibleRect.contains((int)motionEvent.getX(), (int)motionEvent.getY()))
						{
							if(v.getId() != getId()) {
								setId(v.getId());
							}
						}
						else { setId(View.NO_ID); }
					}
					else
					{
						// Down and other non-release actions tint the matching child; the text
						// area is tinted only when highlightBackground is set.
						final int viewId = v.getId();
						if(viewId == R.id.call) {
							callView.setColorFilter(pressedFilter);
						} else if(viewId == R.id.hang) {
							hangView.setColorFilter(pressedFilter);
						} else if(viewId == R.id.sms) {
							smsView.setColorFilter(pressedFilter);
						} else
							if(viewId == R.id.area_text) {
							if(highlightBackground) {
								bubbleView.getBackground().setColorFilter(pressedFilter);
							}
						} else {
							clearColorFilters();
						}
					}
				}
				else { clearColorFilters(); }
				invalidate();
				// The returned value is whatever this view's own onTouchEvent reports for the
				// event.
				result = super.onTouchEvent(motionEvent);
			}
			else
			{
				// Touches whose view is a FrameLayout, including this view itself, clear the
				// selection and return false when consumesTouch is set, true otherwise.
				setId(View.NO_ID);
				result = !consumesTouch;
			}
		}
		catch(Exception ex) {
			// Logged; the result keeps whatever value it had when the exception occurred.
			Log.e("PromptView", "Error processing touch event.", ex);
		}
		return result;
	}
}
