/*
 * One launchable entry: an Intent or PendingIntent together with an icon and a label. With neither
 * action set, it is an empty slot that shows a shared placeholder icon and label. The first
 * constructor call loads the shared icon size and placeholders from app resources.
 * loadInternalData fills a missing icon or label by resolving the intent through PackageManager.
 * equals and hashCode compare actions by intent URI or pending intent, and subclasses override the
 * type flags and these checks.
 */
package com.pelletec.model;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.pelletec.R;
import com.pelletec.PelleTecApplication;
import com.pelletec.utils.GraphUtils;

public class WaveItem {
	private static final String TAG = "WaveItem";
	
	/**
	 * Zero means not read yet; the first constructor fills it from R.dimen.wave_icon_size.
	 */
	private static int sIconSize = 0;
	
	private static Bitmap sEmptyIcon = null;
	private static String sEmptyLabel = null;
	
	protected Intent mActionIntent;
	protected PendingIntent mActionPendingIntent;
	protected ComponentName mComponentName;
	protected String mComponentNameStr;
	protected Bitmap mIcon;
	protected String mLabel;
	
	public WaveItem() {
		if (sIconSize == 0) {
			sIconSize = (int) PelleTecApplication.getInstance().getResources()
					.getDimension(R.dimen.wave_icon_size);
		}
		// If decoding throws, the error is logged and the placeholders stay null, so a later
		// construction tries again.
		if (sEmptyIcon == null) {
			try {
				Context context = PelleTecApplication.getInstance();
				sEmptyLabel = context.getString(R.string.empty);
				sEmptyIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_empty);
			}
			catch (Throwable e) {
				Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
			}
		}
	}
	
	/**
	 * The component fields are null unless the new intent names an explicit component.
	 */
	public void setActionIntent(Intent actionIntent) {
		mActionIntent = actionIntent;
		mComponentName = null;
		mComponentNameStr = null;
		if (mActionIntent != null) {
			mComponentName = mActionIntent.getComponent();
			if (mComponentName != null) {
				mComponentNameStr = mComponentName.flattenToShortString();
			}
		}
	}
	
	public void setActionIntent(PendingIntent pendingIntent) {
		mActionPendingIntent = pendingIntent;
	}
	
	public Intent getActionIntent() {
		return mActionIntent;
	}
	
	public ComponentName getComponentName() {
		return mComponentName;
	}
	
	public String getComponentNameStr() {
		return mComponentNameStr;
	}
	
	public PendingIntent getActionPendingIntent() {
		return mActionPendingIntent;
	}
	
	public boolean isEmpty() {
		return mActionIntent == null
				&& mActionPendingIntent == null;
	}
	
	/**
	 * This function is guaranteed to return false for {@link #isEmpty()} items.
	 */
	public boolean isFolder() {
		return false;
	}
	
	/**
	 * This function is guaranteed to return false for {@link #isEmpty()} items.
	 */
	public boolean isRemote() {
		return false;
	}
	
	/**
	 * This function is guaranteed to return false for {@link #isEmpty()} items.
	 */
	public boolean isWidget() {
		return false;
	}
	
	public boolean hasIcon() {
		// An empty item reports no icon or label even when the fields are set, so the serializer
		// skips them.
		return !isEmpty() && mIcon != null;
	}
	
	public boolean hasLabel() {
		return !isEmpty() && mLabel != null;
	}
	
	public Bitmap getIcon() {
		// Empty items get the shared placeholder; otherwise the stored bitmap, which may be null.
		return isEmpty() ? sEmptyIcon : mIcon;
	}
	
	public void setIcon(Bitmap icon) {
		mIcon = icon;
		// Any icon that is not exactly sIconSize square is rescaled. With sIconSize 48, a 96x96 or
		// a 48x60 bitmap both become 48x48.
		if (mIcon != null && (mIcon.getWidth() != sIconSize || mIcon.getHeight() != sIconSize)) {
			mIcon = GraphUtils.createScaledBitmap(mIcon, sIconSize, sIconSize);
		}
	}
	
	public String getLabel() {
		return isEmpty() ? sEmptyLabel : mLabel;
	}
	
	public void setLabel(String label) {
		mLabel = label;
	}
	
	public int getIconSize() {
		return sIconSize;
	}
	
	public void onBeforeDelete() {
		
	}
	
	/**
	 * Loads the missing icon and label for intent-based actions.
	 */
	public void loadInternalData(Context context) {
		// Skipped when there is no plain intent or when both icon and label exist, so items with
		// only a PendingIntent are never resolved.
		if (mActionIntent != null && !(hasIcon() && hasLabel())) {
			try {
				PackageManager pm = context.getPackageManager();
				ResolveInfo ri = pm.resolveActivity(mActionIntent, 0);
				if (ri == null) {
					// Thrown so the catch logs it and leaves the icon and label unchanged.
					throw new Exception("Could not resolve activity: " + mActionIntent.toUri(0));
				}
				
				if (!hasIcon()) {
					// The resolved activity, since an implicit intent names no component.
					ComponentName cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);

					Resources remoteR = pm.getResourcesForActivity(cn);
					mIcon = GraphUtils.loadBitmap(remoteR, ri.getIconResource());
					
					// Unlike setIcon, only a bitmap wider than sIconSize is shrunk; smaller or
					// non-square ones stay as loaded.
					if (mIcon != null && mIcon.getWidth() > sIconSize) {
						mIcon = GraphUtils.createScaledBitmap(mIcon, sIconSize, sIconSize);
					}
					
					if (mIcon == null) {
						// Falls back to the platform default app icon when the activity's icon
						// could not be loaded.
						mIcon = GraphUtils.loadBitmap(context, android.R.drawable.sym_def_app_icon);
					}
				}
				
				if (!hasLabel()) {
					mLabel = ri.loadLabel(pm).toString();
					if (mLabel == null || mLabel.length() == 0) {
						mLabel = "";
					}
				}
			}
			catch (Throwable e) {
				Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
			}
		}
	}
	
	@Override
	public boolean equals(Object o) {
		boolean isEqual = false;
		if (o != null && (o instanceof WaveItem)) {
			WaveItem wi = (WaveItem) o;
			// Equal when both items have no actions at all, or when the same actions are null on
			// both sides and then the intent URIs match (or, with no intent, the pending intents
			// are equal). An item with both an intent and a pending intent is compared by intent
			// URI only.
			isEqual = (mActionIntent == null && wi.mActionIntent == null)
					&& (mActionPendingIntent == null && wi.mActionPendingIntent == null)
					|| ((mActionIntent == null) == (wi.mActionIntent == null))
					&& ((mActionPendingIntent == null) == (wi.mActionPendingIntent == null))
					&& (mActionIntent != null
					? mActionIntent.toUri(0).equals(wi.mActionIntent.toUri(0))
							: mActionPendingIntent.equals(wi.mActionPendingIntent));
		}
		return isEqual;
	}
	
	@Override
	public int hashCode() {
		// Agrees with equals: the intent URI hash when there is an intent, otherwise the pending
		// intent hash, otherwise 0 for empty items.
		int hash = 0;
		if (mActionIntent != null) {
			hash = mActionIntent.toUri(0).hashCode();
		}
		else if (mActionPendingIntent != null) {
			hash = mActionPendingIntent.hashCode();
		}
		return hash;
	}
}
