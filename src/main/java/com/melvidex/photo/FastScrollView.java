package com.melvidex.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/*
 * Only directly inherits from ScrollView, only can have one child.
 * 
 */
public class FastScrollView extends ScrollView {
	
	/**
	 * The thumb only appears when the child is more than four times this view's height. This also
	 * keeps the divisor in drawFastScroller above zero.
	 */
	private static final int MIN_NUM_PAGES = 4;
	private static final int DELAY_HIDE_FAST_SCROLL = 1500;	
	private static final int DELAY_STOP_SCROLL = 200;
	private static final int OFFSET_TO_SHOW_FAST_SCROLL = 100;
	
    protected Context mContext;
	private Bitmap mScrollThumbBitmap;
	private BitmapDrawable mScrollThumbDrawable;	
	private boolean mFastScrollVisible = false;
	private boolean mUsingFastScroll = false;	
	private Handler mHandler = new Handler();		
	private float mYPosOnDown = -1;
	private float mYScrollOnDown = -1;
	private boolean mIsScrolling = false;	
	private Rect mCurrentDrawingBounds = new Rect();
	private int mScrollBarHeight = 0,mScrollBarWidth= 0;
	
	
	public FastScrollView(Context aContext) {
		super(aContext);
		
		mContext = aContext;
		
		initFastScrollView();
	}

	public FastScrollView(Context aContext, AttributeSet attrs) {
		super(aContext, attrs);
		
		mContext = aContext;
		
		initFastScrollView();
	}

	public FastScrollView(Context aContext, AttributeSet attrs, int defStyle) {
		super(aContext, attrs, defStyle);
		
		mContext = aContext;
		
		initFastScrollView();
	}

	
	public final void initFastScrollView() {
		
		 mScrollThumbDrawable = (BitmapDrawable)mContext.getResources().getDrawable(R.drawable.scrollbar);		
		 mScrollThumbBitmap = mScrollThumbDrawable.getBitmap();
		 mScrollBarHeight = mScrollThumbDrawable.getBitmap().getHeight();
		 mScrollBarWidth = mScrollThumbDrawable.getBitmap().getWidth();
	}

	
	@Override
	public void onDraw(Canvas aCanvas) {
		
		if (mFastScrollVisible) {
			drawFastScroller(aCanvas);
		}
		
		// The thumb is drawn before the child content.
		super.onDraw(aCanvas);
	}
	
	
	/**
	 * Hides the thumb and restores the standard scrollbar. It also clears mYScrollOnDown so fling
	 * scrolls can't bring the thumb back before the next touch.
	 */
	public Runnable mCancelFastScrollRunnable = new Runnable() {
		@Override
		public void run() {
			setVerticalScrollBarEnabled(true);
			mFastScrollVisible = false;
			mYScrollOnDown = -1;
			
			invalidate();
		}
	};

	
	//This will get called after scrolling stops
	public Runnable mStoppedScrollingRunnable = new Runnable() {
		@Override
		public void run() {
			mIsScrolling = false;
			
			onScrollStopped();
		}
	};		
	
	
	private void showFastScroll() {
		
		// Expects the single child to be present. Under an 800px view a 3000px child doesn't
		// qualify, but a 3300px one does.
		if (getChildAt(0).getHeight() > (getHeight() * MIN_NUM_PAGES)) {
			mFastScrollVisible = true;
			setVerticalScrollBarEnabled(false);
			mFastScrollVisible = true;	
		}
	}
	
		
	@Override
	protected void onScrollChanged(int aLeft, int aTop, int anOldLeft, int anOldTop) {
		
		// onScrollStarted fires on the first change after the stop timer has run. The stop timer
		// is re-posted on every change, so it fires 200 ms after the last one.
		if (!mIsScrolling) {
			onScrollStarted();
		}
		
		mIsScrolling = true;
		
		//mYScrollOnDown stays -1 until the user touches the view
		if (Math.abs(getScrollY() - mYScrollOnDown) > OFFSET_TO_SHOW_FAST_SCROLL && mYScrollOnDown != -1) {
			showFastScroll();
		}
		
		
		//Set timer to cancel fast scroll, unless the user is dragging the scrollbar thumb
		if (!mUsingFastScroll) {
			mHandler.removeCallbacks(mCancelFastScrollRunnable);
			mHandler.postDelayed(mCancelFastScrollRunnable, DELAY_HIDE_FAST_SCROLL);
		}
			
		//All of this to make onStoppedScrolling fire
		mHandler.removeCallbacks(mStoppedScrollingRunnable);
		mHandler.postDelayed(mStoppedScrollingRunnable, DELAY_STOP_SCROLL);						
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = true;
		
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// ScrollView still sees the down, so a running fling stops and a normal drag can
			// follow.
			super.onTouchEvent(ev);
			
			//ensure that cancel fast scroll runnable will not be called
			mHandler.removeCallbacks(mCancelFastScrollRunnable);
			
			//save on which position scroll is	
			mYScrollOnDown = getScrollY();
			mYPosOnDown = (int)ev.getY();

			//Now, see if user just clicked on fast scroll bar
			if (mFastScrollVisible) {			
				if (clickedOnFastScrollThumb((int)ev.getX(), (int)ev.getY())) {
					mUsingFastScroll = true;
					
					// Grabbing the thumb consumes the down, and the moves below then drive
					// scrolling directly.
					return handled;
				}
			}
			
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mHandler.removeCallbacks(mCancelFastScrollRunnable);
			mHandler.postDelayed(mCancelFastScrollRunnable, DELAY_HIDE_FAST_SCROLL);
			
			if (mUsingFastScroll) {
				//reset this, as the value will be calculated again whenever bar is grabbed on action-down
				mYPosOnDown = -1; 

				mUsingFastScroll = false;
				
				return handled;
			}							
			
			break;
		case MotionEvent.ACTION_MOVE:
			//show the fast scroll bar once the finger has moved far enough
			if (Math.abs(mYPosOnDown - ev.getY()) > OFFSET_TO_SHOW_FAST_SCROLL && mYPosOnDown != -1) {
				if (!mFastScrollVisible) {
					showFastScroll();
				}
			}			

			if (mUsingFastScroll) {
				int lengthOfScrollBarTrack = getHeight() - mScrollBarHeight;
				int numPixelsScrollRange = getChildAt(0).getHeight() - getHeight();
				
				// Finger travel on the track is mapped to content travel. With the numbers above,
				// the track is 760 and the range is 3200, so dragging 190px adds 800 to the scroll
				// position saved at down.
				int scrollYPos = (int)((numPixelsScrollRange * ((double)(ev.getY() - mYPosOnDown) / (double)lengthOfScrollBarTrack)) + mYScrollOnDown);
				
				// Returning here keeps ScrollView from scrolling on the same move.
				this.scrollTo(getScrollX(), scrollYPos);
				
				return handled;
			}
		}
		
		handled = super.onTouchEvent(ev);
		
		return handled;
	}	

	
	public boolean clickedOnFastScrollThumb(float aViewXPos, float aViewYPos) {
		//must add the scroll offset, so that a touch on currently visible scrollbar will be detected even if the view is already scrolled down
		float convertedY = getScrollY() + aViewYPos;
		
		return mCurrentDrawingBounds.contains((int)aViewXPos, (int)convertedY);
	}
	
	
	public void drawFastScroller(Canvas aCanvas) { 
		// The thumb top is in content coordinates, because ScrollView has already shifted the
		// canvas by the scroll. With a 4000px child, an 800px view and a 40px thumb, scrollY 1600
		// gives top = 3960*1600/3200 = 1980. At scrollY 3200 the thumb ends at the child's bottom.
		int barLeft = this.getWidth() - mScrollBarWidth; 
		int lengthOfScrollBarTrack = getChildAt(0).getHeight() - getHeight();
		int numPixelsScrollRange = getChildAt(0).getHeight() - mScrollBarHeight;
		
		int top = (int)(numPixelsScrollRange * ((double)getScrollY() / (double)lengthOfScrollBarTrack)); 
		int right = barLeft + mScrollBarWidth; 
		int bottom = top + mScrollBarHeight; 

		
		// Kept for hit testing in clickedOnFastScrollThumb.
		mCurrentDrawingBounds.set(barLeft, top, right, bottom); 
		mScrollThumbDrawable.setBounds(mCurrentDrawingBounds); 
		mScrollThumbDrawable.draw(aCanvas); 
	}	
	
	/**
	 * Returns false only when the thumb is showing and the event lands on it.
	 */
	public boolean mayProcessThisEvent(MotionEvent ev) {
		if (!mFastScrollVisible || !clickedOnFastScrollThumb((int)ev.getX(), (int)ev.getY())) {
			return true;
		}

		return false;
	}
	
	
	public void onScrollStopped() { }
	
	public void onScrollStarted() { }	
}
