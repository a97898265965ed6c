/*
 * Adapts icon packs that answer the ADW pick-icon action. The same intent both detects the pack
 * and launches its picker, and the chosen bitmap comes back in the result's "icon" extra.
 */
package com.pelletec.customicons;

import android.content.Intent;
import android.graphics.Bitmap;

public class AdwIconProvider extends AbsIconPackProvider {
	private static final String NAME = "ADW";

	@Override
	public Intent getIdentifierIntent() {
		Intent i = new Intent("org.adw.launcher.icons.ACTION_PICK_ICON");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		return i;
	}

	@Override
	public Intent getLaunchIntent() {
		return getIdentifierIntent();
	}

	@Override
	public String getCategoryName() {
		return NAME;
	}

	@Override
	public Bitmap extractIcon(Intent data) {		
		return data.getExtras().getParcelable("icon");
	}

}
