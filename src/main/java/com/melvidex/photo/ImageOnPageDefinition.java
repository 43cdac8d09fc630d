/*
 * Holds the placement state of one image on a page: its position, current and saved transform
 * matrices, decoded size, scale and an optional width lock.
 */
package com.melvidex.photo;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;

import java.util.HashMap;

public class ImageOnPageDefinition {
	PointF position = new PointF();
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	Point bitmapRealSize = new Point();
	/**
	 * Zero or below, including the default -1, means the scale is unlocked.
	 */
	public int lockedWidth = -1;
	public float lockedTransX;
	public float lockedTransY;
	float scale;
	String fullImagePath;
	public ImageAdapterItem imageAdapterItem;
	/**
	 * Looks up fullImagePath while holding the shared map's lock and returns null when it is
	 * absent.
	 */
	public Bitmap getBitmap(HashMap<String, Bitmap> aBitmaps) {
		synchronized(aBitmaps) {
			return aBitmaps.containsKey(fullImagePath) ? aBitmaps.get(fullImagePath) : null; 
		}
	}
	public boolean isScaleLocked() {
		return lockedWidth > 0;
	}
}
