package com.pelletec.customicons;

import android.content.Intent;
import android.graphics.Bitmap;

/**
 * Interface to add support for other icon packs.
 * 
 * 
 */
public interface IIconPackProvider {

	/**
	 * Returns the intent to send to verify existance of the icon pack.
	 */
	Intent getIdentifierIntent();

	/**
	 * Returns the intent to send to display a list of icons for the user to
	 * select.
	 */
	Intent getLaunchIntent();

	/**
	 * Returns a pretty name for the provider, to display in dialog titles and
	 * such.
	 */
	String getCategoryName();

	/**
	 * Extracts the bitmap from the activity result.
	 */
	public Bitmap extractIcon(Intent data);
}
