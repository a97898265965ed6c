/*
 * Lets the user pick an icon bitmap from an installed icon pack or from an image chosen through
 * the system content chooser, and returns it to the caller as a result extra. Each resume starts
 * IconLoaderTask. For each provider it queries the package manager and streams a category header
 * plus one preference per matching pack onto the screen, and each pause cancels it. Clicking a
 * pack entry records its provider in mSelectedProvider and launches the pack, so onActivityResult
 * can later ask that same provider to extract the icon. Chooser results come from the returned
 * bitmap extra or are decoded, downsampled, from the content or file URI.
 */
package com.pelletec.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.pelletec.R;
import com.pelletec.customicons.AbsIconPackProvider;
import com.pelletec.customicons.AdwIconProvider;
import com.pelletec.utils.GraphUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class IconSourceChooserActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
	private static final String TAG = "IconSourceChooserActivity";
	
	/**
	 * Request codes let onActivityResult tell which of the two launches returned.
	 */
	private static final int REQUEST_CHOOSE_ICON = 1;
	private static final int REQUEST_PICK_IMAGE = 2;
	private static final String ERROR_INVALID_FILE_TYPE = "Invalid file type";
	private static final String ERROR_UNKNOWN = "Unknown error";
	private static final String SCHEME_CONTENT = "content";
	private static final String SCHEME_FILE = "file";
	/**
	 * Result contract for the caller: EXTRA_ICON carries the bitmap with RESULT_OK, and
	 * EXTRA_ERROR carries a message with RESULT_ERROR.
	 */
	public static final String EXTRA_ERROR = "error";
	public static final String EXTRA_ICON = "icon";
	public static final int RESULT_ERROR = 1;
	private static final String SCHEME_HTTP = "http";
	
	private static final String KEY_LOADING = "loading";
	private static final String KEY_FROM_GALLERY = "manualIcon";
	private static final String KEY_ICON_PACKS = "iconPacks";
	/**
	 * Pack entries get this prefix plus their provider's index in mIconPackProviders, for example
	 * iconPackSelected0 for the first provider.
	 */
	private static final String KEY_ICON_PACK_SELECTED = "iconPackSelected";
	
	/**
	 * Order matters here, because a provider's array index is written into the keys of its pack
	 * entries and read back on click.
	 */
	private AbsIconPackProvider[] mIconPackProviders = { 
		new AdwIconProvider()
	};
	
	/**
	 * Set on a pack click and read in onActivityResult; it stays null until a pack has been
	 * clicked.
	 */
	private AbsIconPackProvider mSelectedProvider;
	/**
	 * Counts the pack entries added by the current loader run; if it is still zero when the run
	 * finishes, onPostExecute shows the no-packs placeholder.
	 */
	private int mTotalIconPacks;
	private IconLoaderTask mIconLoaderTask;
	
	public IconSourceChooserActivity() {
		mSelectedProvider = null;
		mTotalIconPacks = 0;
		mIconLoaderTask = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.layout.icon_source_chooser_activity);
		
		findPreference(KEY_FROM_GALLERY).setOnPreferenceClickListener(this);
		
		getListView().setCacheColorHint(Color.TRANSPARENT);
		
		refreshIconPackList();
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			if(mIconLoaderTask != null && !mIconLoaderTask.isCancelled()) {
				mIconLoaderTask.cancel(false);
			}
		}
		catch(Exception ex) {
			Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			mIconLoaderTask = new IconLoaderTask();
			mIconLoaderTask.execute();
		}
		catch(Exception ex) {
			Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
		}
	}
	
	// Icon packs are loaded by IconLoaderTask in onResume
	private void refreshIconPackList()
	{
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		try {
			String key = preference.getKey();
			if(key != null) {
				// Asks any image source for one image, with crop extras requesting a square 48dp
				// crop; pickers that honor return-data send the bitmap back inline in the data
				// extra.
				if(KEY_FROM_GALLERY.equals(key)) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*");
					intent.putExtra("crop", "true");
					intent.putExtra("outputX", GraphUtils.dipToPixels(48.0F));
					intent.putExtra("outputY", GraphUtils.dipToPixels(48.0F));
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					intent.putExtra("return-data", true);
					
					intent = Intent.createChooser(intent, 
							getString(R.string.image_chooser_dialog_title));
					startActivityForResult(intent, REQUEST_PICK_IMAGE);
				}
				
				if(key.startsWith(KEY_ICON_PACK_SELECTED)) {
					// Recovers the provider index from the key, for example iconPackSelected0
					// gives the substring 0 and so mIconPackProviders[0]; a non-numeric or
					// out-of-range suffix throws and is only logged.
					String providerNumStr = key.substring(KEY_ICON_PACK_SELECTED.length());
					int providerNum = Integer.valueOf(providerNumStr);
					mSelectedProvider = mIconPackProviders[providerNum];
					// The preference's intent was built by the loader with the pack's package set,
					// so that pack handles the request.
					startActivityForResult(preference.getIntent(), REQUEST_CHOOSE_ICON);
				}
			}
		}
		catch(Exception ex) {
			Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
		}
		
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Defaulting to cancelled means a failed or empty extraction returns RESULT_CANCELED,
		// unless setError has replaced it by then.
		setResult(RESULT_CANCELED);
		if(resultCode == RESULT_OK) {
			Bitmap extractedIcon = null;
			switch(requestCode) {
			case REQUEST_CHOOSE_ICON:
				try {
					extractedIcon = mSelectedProvider.extractIcon(data);
					setResult(extractedIcon);
				}
				catch(Exception ex) {
					Log.d(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
					Toast.makeText(this, R.string.error_failed_to_set_icon, Toast.LENGTH_LONG).show();
				}
				break;
				
			case REQUEST_PICK_IMAGE:
				try {
					// A cropping picker returns the bitmap inline; when it does not, the image is
					// decoded from the returned URI.
					Bitmap bmp = data.getParcelableExtra("data");
					if(bmp != null) {
						setResult(bmp);
					}
					else {
						bmp = getBitmapFromUri(data.getData());
						if(bmp != null) {
							setResult(bmp);
						}
					}
				}
				catch(Exception ex) {
					Log.d(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
					Toast.makeText(this, R.string.error_failed_to_set_icon, Toast.LENGTH_LONG).show();
				}
				break;
			}
			
			// Finishes only when the launched activity returned RESULT_OK, so a cancelled pick
			// leaves the chooser open for another try.
			finish();
		}
	}
	
	/**
	 * Dispatches on the URI scheme; any other scheme, or none, yields null, so the caller sets no
	 * result.
	 */
	private Bitmap getBitmapFromUri(final Uri uri) {
		Log.d(TAG, "getBitmapFromUri: " + uri.toString());
		
		Bitmap bmp = null;
		
		String scheme = uri.getScheme();
		if(SCHEME_CONTENT.equals(scheme)) {
			bmp = getBitmapFromContentUri(uri);
		}
		else if(SCHEME_FILE.equals(scheme)) {
			bmp = getBitmapFromFileUri(uri.getPath());
		}
		
		return bmp;
	}
	
	/**
	 * Reads the MIME type and, when the provider has one, a file path through a managed cursor.
	 * Non-image content sets the invalid-type error. Any throwable, including a missing MIME
	 * column or a null MIME value, sets the unknown error, and the method returns null.
	 */
	@SuppressWarnings("deprecation")
	private Bitmap getBitmapFromContentUri(final Uri uri) {
		Log.d(TAG, "getBitmapFromContentUri");
		
		Bitmap bmp = null;
		
		try {
			String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE };
			// An empty cursor returns null without setting an error. The DATA column supplies a
			// file path that is then decoded directly; without one, as document providers answer,
			// the content itself is read.
			Cursor cur = managedQuery(uri, projection, null, null, null);
			
			int dataColumn = cur.getColumnIndex(MediaStore.Images.Media.DATA);
			int mimeTypeColumn = cur.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);
			
			if(cur.moveToFirst()) {
				String mimeType = cur.getString(mimeTypeColumn);
				String fileName = dataColumn != -1 ? cur.getString(dataColumn) : null;
				
				if(mimeType.startsWith("image")) {
					bmp = fileName != null ? getBitmapFromFileUri(fileName) : getBitmapFromContentStream(uri);
				}
				else {
					setError(ERROR_INVALID_FILE_TYPE);
				}
			}
		}
		catch(Throwable ex) {
			Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
			setError(ERROR_UNKNOWN);
		}
		
		return bmp;
	}
	
	/**
	 * Decodes twice. The first pass, with inJustDecodeBounds, only fills outWidth and outHeight,
	 * which toSampleOptions turns into a sample size for the real decode; a file that cannot be
	 * decoded gives null.
	 */
	private Bitmap getBitmapFromFileUri(final String fileName) {
		Log.d(TAG, "getBitmapFromFileUri: " + fileName);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, options);
		return BitmapFactory.decodeFile(fileName, toSampleOptions(options));
	}
	
	/**
	 * Opens the stream twice because the bounds pass consumes it. Try-with-resources closes each
	 * stream, and an open failure throws IOException to the caller's catch, which sets the unknown
	 * error.
	 */
	private Bitmap getBitmapFromContentStream(final Uri uri) throws IOException {
		Log.d(TAG, "getBitmapFromContentStream: " + uri);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			BitmapFactory.decodeStream(in, null, options);
		}
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			return BitmapFactory.decodeStream(in, null, toSampleOptions(options));
		}
	}
	
	/**
	 * Pickers may ignore the crop extras and hand back a full-size photo, so the image is sampled
	 * down near the 48dp icon asked of them rather than decoded whole.
	 */
	private static BitmapFactory.Options toSampleOptions(BitmapFactory.Options bounds) {
		// The shorter side divided by the target size in pixels gives the factor. For example,
		// with a 96 px target a 4000x3000 image gives 3000/96 = 31. An image under the target
		// size, or bounds of -1 from a failed decode, is held at 1 by max.
		bounds.inSampleSize = Math.max(1, Math.min(bounds.outWidth, bounds.outHeight) / GraphUtils.dipToPixels(48.0F));
		bounds.inJustDecodeBounds = false;
		return bounds;
	}
	
	/**
	 * Replaces any earlier result, so the last call to setResult or setError decides what the
	 * caller receives.
	 */
	private void setResult(final Bitmap bitmap) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_ICON, bitmap);
		setResult(RESULT_OK, intent);
	}
	
	private void setError(final String error) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_ERROR, error);
		setResult(RESULT_ERROR, intent);
	}
	
	/**
	 * Progress values come in pairs. A category with a null second value adds the category to the
	 * screen, and a category with an item adds the item into it.
	 */
	private class IconLoaderTask extends AsyncTask<Void, Preference, Void> {
		@Override
		protected void onPreExecute() {
			try {
				// Removes every category a previous run could have added, so rebuilding on each
				// resume leaves no duplicates.
				int pLength = mIconPackProviders.length;
				for(int i = 0; i < pLength; i++) {
					Preference pref = findPreference(mIconPackProviders[i].getCategoryName());
					if(pref != null) {
						getPreferenceScreen().removePreference(pref);
					}
				}
				Preference pref = findPreference(KEY_ICON_PACKS);
				if(pref != null) {
					getPreferenceScreen().removePreference(pref);
				}
				// A run cancelled by a pause never reaches onPostExecute, so its header is still shown.
				pref = findPreference(KEY_LOADING);
				if(pref != null) {
					getPreferenceScreen().removePreference(pref);
				}
				
				PreferenceCategory pc = new PreferenceCategory(IconSourceChooserActivity.this);
				pc.setKey(KEY_LOADING);
				pc.setTitle(R.string.title_loading);
				getPreferenceScreen().addPreference(pc);
				// Reset here on the UI thread before the background work starts counting again.
				mTotalIconPacks = 0;
			}
			catch(Exception ex) {
				Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try {
				Preference pref = findPreference(KEY_LOADING);
				if(pref != null) {
					getPreferenceScreen().removePreference(pref);
				}
				// No pack entries were added, either because none are installed or because the run
				// ended early, so a disabled placeholder is shown in their place.
				if(mTotalIconPacks == 0) {
					PreferenceCategory prefCat = new PreferenceCategory(IconSourceChooserActivity.this);
					prefCat.setTitle(R.string.title_icon_packs);
					prefCat.setKey(KEY_ICON_PACKS);
					Preference p = new Preference(IconSourceChooserActivity.this);
					p.setTitle(R.string.title_no_icon_packs_installed);
					p.setSummary(R.string.summary_no_icon_packs_installed);
					p.setSelectable(false);
					p.setEnabled(false);
					getPreferenceScreen().addPreference(prefCat);
					prefCat.addPreference(p);
				}
			}
			catch(Exception ex) {
				Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				PackageManager pm = getPackageManager();
				List<ResolveInfo> packages;
				Intent i;
				AbsIconPackProvider ipp;
				
				int pipLength = mIconPackProviders.length;
				Context context = IconSourceChooserActivity.this;
				// Stops between providers once the task has been cancelled.
				for(int pip = 0; pip < pipLength && !isCancelled(); pip++) {
					ipp = mIconPackProviders[pip];
					
					i = ipp.getIdentifierIntent();
					packages = pm.queryIntentActivities(i, 0);
					
					int plength = packages.size();
					// No matching activity ends the whole run, not just this provider, so
					// providers later in the array are not queried.
					if(plength == 0) {
						return null;
					}
					
					PreferenceCategory prefCat = new PreferenceCategory(context);
					prefCat.setTitle(ipp.getCategoryName() + " " + getString(R.string.title_icon_packs));
					prefCat.setKey(ipp.getCategoryName());
					// The null second value tells onProgressUpdate to add the category itself; it
					// must come before the items, which are added into it.
					publishProgress(prefCat, null);
					
					for(int p = 0; p < plength; p++) {
						if(isCancelled()) {
							return null;
						}
						
						ResolveInfo r = packages.get(p);
						
						Preference pref = new Preference(context);
						pref.setIcon(r.loadIcon(pm));
						pref.setTitle(r.loadLabel(pm));
						// Each entry's key carries only its provider index; the pack itself is
						// identified by the intent set below.
						pref.setKey(KEY_ICON_PACK_SELECTED + String.valueOf(pip));
						// The activity itself is the listener, so clicks come back to
						// onPreferenceClick.
						pref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener)context);
						i = ipp.getLaunchIntent();
						// Restricts the launch intent to this pack's package, so only that pack
						// answers REQUEST_CHOOSE_ICON.
						i.setPackage(r.activityInfo.packageName);
						pref.setIntent(i);
						publishProgress(prefCat, pref);
					}
				}
			}
			catch(Throwable ex) {
				Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Preference... values) {
			try {
				// Runs on the UI thread, so the screen is changed only here; only item additions
				// count toward mTotalIconPacks.
				if(values[1] != null) {
					((PreferenceCategory)values[0]).addPreference(values[1]);
					mTotalIconPacks++;
				}
				else {
					getPreferenceScreen().addPreference(values[0]);
				}
			}
			catch(Exception ex) {
				Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
			}
		}
	}
}
