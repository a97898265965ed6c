/*
 * Adapts GO Launcher EX icon packs. A theme action intent detects them, an explicit component
 * opens the image preview picker, and the chosen bitmap is read from the result's "icon" extra.
 */
package com.pelletec.customicons;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;

/**
 * GO Launcher EX icon pack provider.
 * 
 * 
 */
public class GoExIconProvider extends AbsIconPackProvider {

	@Override
	public Bitmap extractIcon(Intent data) {	
		return data.getExtras().getParcelable("icon");
	}

	@Override
	public String getCategoryName() {
		return "GO Launcher Ex";
	}

	@Override
	public Intent getIdentifierIntent() {
		Intent i = new Intent("com.gau.go.launcherex.theme");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		return i;
	}

	@Override
	public Intent getLaunchIntent() {
		// Launching names an explicit component instead of reusing the detection action.
		Intent i = new Intent();
		i.setComponent(new ComponentName("com.gau.go.launcherex",
				"com.jiubang.ggheart.apps.desks.imagepreview.ImagePreviewActivity"));
		return i;
	}

}
