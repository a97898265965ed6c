package com.pelletec.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.ByteArrayOutputStream;

/**
 * Density and bitmap helpers. init must run before the dip conversions are used.
 */
public class GraphUtils {
	private static final String TAG = "GraphUtils";

	private static float sDensity = 1.0f;

	public static void init(Context context) {
		sDensity = context.getResources().getDisplayMetrics().density;
	}

	public static int dipToPixels(float dip) {
		return (int) (dip * sDensity + 0.5f);
	}

	public static float dipToPixelsExact(float dip) {
		return dip * sDensity;
	}

	public static Bitmap loadBitmap(Context context, int resId) {
		return loadBitmap(context.getResources(), resId);
	}

	/**
	 * Decodes the resource, or draws it when it is not a bitmap (e.g. an XML drawable). Returns
	 * null when it cannot be loaded.
	 */
	public static Bitmap loadBitmap(Resources resources, int resId) {
		try {
			Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
			if (bitmap == null) {
				bitmap = drawableToBitmap(resources.getDrawable(resId));
			}
			return bitmap;
		} catch (Exception e) {
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
			return null;
		}
	}

	/**
	 * Returns a BitmapDrawable's bitmap, or draws any other drawable (vector, adaptive) into a new
	 * one. A null drawable gives null.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int width = Math.max(1, drawable.getIntrinsicWidth());
		int height = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static Bitmap createScaledBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public static byte[] getBitmapAsByteArray(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
