/*
 * Holds fixed numeric limits and defaults shared across the model, plus integer codes for the
 * screen side where the gesture area sits.
 */
package com.pelletec.model;

import com.pelletec.utils.GraphUtils;

public class Const {
	
	public static final float MIN_SIZE = 0.05f;
	public static final float MAX_SIZE = 1.0f;
	/**
	 * Span between the size bounds: 1.0 - 0.05 = 0.95.
	 */
	public static final float SIZE_RANGE = MAX_SIZE - MIN_SIZE;
	
	public static final float MIN_THICKNESS = 0.01f;
	public static final float MAX_THICKNESS = 0.07f;
	/**
	 * Span between the thickness bounds: 0.07 - 0.01 = 0.06.
	 */
	public static final float THICKNESS_RANGE = MAX_THICKNESS - MIN_THICKNESS;
	
	public static final float MAX_OFFSET = 0.95f;
	
	// The minimum offset away from the start point (dismiss area)
	public static final float DISMISS_MIN_DISTANCE_FROM_START_POINT = 0.2f;
	
	public static final float DEFAULT_THICKNESS = 0.05f;
	public static final float DEFAULT_DISMISS_DISTANCE = 0.1f;
	public static final float DEFAULT_LAUNCH_DISTANCE = 0.3f;
	
	// The maximum launching distance
	public static final float MAX_LAUNCH_DISTANCE = 0.5f;
	
	/**
	 * Computed once at class load through GraphUtils.dipToPixels, so it uses the display density
	 * at that moment.
	 */
	public static final int ARROW_PADDING = GraphUtils.dipToPixels(10.0f);
	
	public static final int FOLDER_SELECTION_COLOR
			= 0x7FFFFFFF;
	
	/**
	 * Side codes; UNDEFINED is -1 so it cannot collide with the four sides 0 to 3.
	 */
	public static class GestureAreaLocation {
		public static final int BOTTOM = 0;
		public static final int TOP = 1;
		public static final int LEFT = 2;
		public static final int RIGHT = 3;
		public static final int UNDEFINED = -1;
	}
}
