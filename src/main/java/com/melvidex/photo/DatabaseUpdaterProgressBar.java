/*
 * Shows update progress as a bar that fills from left to right. It reads
 * Globals.mMaxNumImagesToUpdate and Globals.mCurrentNumImagesToUpdate directly instead of being
 * told about changes. A Handler loop started at construction repaints the view and refreshes its
 * visibility once a second. onDetachedFromWindow removes that callback to end the loop.
 */
package com.melvidex.photo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class DatabaseUpdaterProgressBar extends View
{
    Handler mHandler;
    Paint mPaint;
    
    int maxNum = 100;
    int currentNum = 1;
    
    public DatabaseUpdaterProgressBar(Context aContext)
    {
        super(aContext);
        init();
    }

    public DatabaseUpdaterProgressBar(Context aContext, AttributeSet aAttrs)
    {
        super(aContext, aAttrs);
        init();
    }

    public DatabaseUpdaterProgressBar(Context aContext, AttributeSet aAttrs, int aDefStyle)
    {
        super(aContext, aAttrs, aDefStyle);
        init();
    }

    private void init()
    {
        mHandler = new Handler();
        mPaint = new Paint();
        
        mHandler.postDelayed(mRepainterRunnable, 1000);
        
        setControlVisibility();
    }
    
    @Override
    public void onDraw(Canvas aCanvas)
    {
    	// While no images remain to update, the bar draws nothing.
    	if (Globals.mCurrentNumImagesToUpdate == 0)
    		return;
    	
        mPaint.setColor(Color.RED);
        float percentage = 0;
        if (Globals.mMaxNumImagesToUpdate != 0)
        	percentage = ((float)Globals.mMaxNumImagesToUpdate - Globals.mCurrentNumImagesToUpdate) / Globals.mMaxNumImagesToUpdate;
        BitmapDrawable mBitmapDrawable = (BitmapDrawable) Globals.mApplicationContext.getResources().getDrawable(R.drawable.progressbar);
        
        // The bar spans from 2 dip to 15 dip vertically and is stretched to the done fraction of
        // the view's width.
        mBitmapDrawable.setBounds(0,  (int) CommonFunctions.getPixelsFromDip(2),  (int) (getWidth() * percentage),  (int) CommonFunctions.getPixelsFromDip(15));
        mBitmapDrawable.draw(aCanvas);
    }

    public Runnable mRepainterRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            currentNum++;
            invalidate();
            // Reposting itself is what keeps the once-a-second loop running.
            mHandler.postDelayed(mRepainterRunnable, 1000);
            setControlVisibility();
        }
    };
    
    public void setControlVisibility()
    {
        // before API 11 the progressBar2 instance keeps its visibility unchanged
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
        {
        	if (this.getId() == R.id.progressBar2) return;
        }
        
     	// The view is hidden entirely, and takes no layout space, while the counter is zero.
     	if (Globals.mCurrentNumImagesToUpdate == 0)
     		{
     			setVisibility(View.GONE);
     		}
        else
        	{
     			setVisibility(View.VISIBLE);
        	}
    }

    @Override
    public void onDetachedFromWindow()
    {
        // Stops the repaint loop so it no longer posts to a view that has left the window.
        mHandler.removeCallbacks(mRepainterRunnable);
        super.onDetachedFromWindow();
    }
}
