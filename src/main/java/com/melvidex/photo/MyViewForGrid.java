/*
 * A plain View for one grid cell that takes the parent's width but always measures to its own
 * stored height.
 */
package com.melvidex.photo;

import android.content.Context;
import android.view.View;

/**
 * @description Describes layout for every thumbnail 
 * 
 */
public class MyViewForGrid extends View {
	
	private int mNeededHeight;

	public MyViewForGrid(Context aContext, int aNeededHeight) {
		super(aContext);
		mNeededHeight = aNeededHeight;
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mNeededHeight);
	}
	
	/**
	 * The new height applies at the next measure pass.
	 */
	public void setHeight(int aHeight) {
		mNeededHeight = aHeight;
	}
}
