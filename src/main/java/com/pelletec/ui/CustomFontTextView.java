/*
 * A TextView that draws its text in one of three typefaces loaded from the app's assets, chosen by
 * a number. The code-only constructor always uses font 0, while the XML constructors read the
 * fontType attribute in initTypeface and pass it to setFont. The typefaces are static fields, so
 * every instance shares the same Typeface objects.
 */
package com.pelletec.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelletec.R;
import com.pelletec.PelleTecApplication;

/**
 * Custom TextView implementation that support custom fonts.
 * 
 */

public class CustomFontTextView extends TextView {
	
	/**
	 * The three fields are initialized when this nested class is first used, so
	 * PelleTecApplication.getInstance() must already return an application whose assets can be
	 * read by then.
	 */
	public static class Fonts {
		public static Typeface WAVE_LAUNCHER = Typeface.createFromAsset(PelleTecApplication.getInstance().getAssets(), "fonts/PelleTec.ttf");
		public static Typeface ROBOTO_CONDENSED = Typeface.createFromAsset(PelleTecApplication.getInstance().getAssets(), "fonts/RobotoCondensed.ttf");
		public static Typeface ROBOTO_LIGHT = Typeface.createFromAsset(PelleTecApplication.getInstance().getAssets(), "fonts/Roboto-Light.ttf");
	}
	
	public CustomFontTextView(Context context) {
		super(context);
        setFont(0);
	}

	public CustomFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTypeface(context, attrs);
	}

	public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTypeface(context, attrs);
	}

	public void initTypeface(Context context, AttributeSet attrs) {
		// In the layout editor preview no attribute is read, and the view keeps the default
		// TextView typeface.
		if (!isInEditMode()) {

			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);

			// When the attribute is absent, 0 selects the PelleTec font.
			int fontType = a.getInt(R.styleable.CustomFontTextView_fontType, 0);
			setFont(fontType);
			// The TypedArray goes back to the system after its value is read and must not be used
			// afterwards.
			a.recycle();
		}
	}

	/**
	 * 0 = PelleTec, 1 = Roboto Light, 2 = Roboto Condensed; any other value leaves the current
	 * typeface as it is.
	 */
	public void setFont(int font) {
		switch (font) {
		case 0:
			setTypeface(Fonts.WAVE_LAUNCHER);
			break;
		case 1:
			setTypeface(Fonts.ROBOTO_LIGHT);
			break;
		case 2:
			setTypeface(Fonts.ROBOTO_CONDENSED);
			break;			
		default:
			break;
		}
	}
}
