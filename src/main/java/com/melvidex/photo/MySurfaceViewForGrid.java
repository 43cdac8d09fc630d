/*
 * A SurfaceView whose measured width follows the parent's spec, while its height is always the
 * fixed value it holds.
 */
package com.melvidex.photo;

import android.content.Context;
import android.view.SurfaceView;

/**
 * @description SurfaceView for a grid thumbnail with a fixed measured height
 * 
 */
public class MySurfaceViewForGrid extends SurfaceView {
	
	private int mNeededHeight;

	public MySurfaceViewForGrid(Context aContext, int aNeededHeight) {
		super(aContext);
		mNeededHeight = aNeededHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mNeededHeight);
	}
	
	/**
	 * Only stores the value, which takes effect on the next measure pass.
	 */
	public void setHeight(int aHeight) {
		mNeededHeight = aHeight;
	}
}
