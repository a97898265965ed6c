/*
 * One cell of the app grid: the cell layout is inflated into this vertical view, and callers then
 * set the label text and icon bitmap on the views found there.
 */
package com.pelletec.ui.apps;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelletec.R;

/**
 * One cell of the app drawer grid: the app's icon over its label.
 */
public class GridItemApp extends LinearLayout {

	private ImageView mIcon;
	private TextView mLabel;

	public GridItemApp(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.grid_item_app, this, true);
		mIcon = (ImageView) findViewById(R.id.icon);
		mLabel = (TextView) findViewById(R.id.label);
	}

	public void setLabel(String label) {
		mLabel.setText(label);
	}

	public void setIcon(Bitmap icon) {
		mIcon.setImageBitmap(icon);
	}
}
