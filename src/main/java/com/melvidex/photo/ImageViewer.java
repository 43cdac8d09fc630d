/*
 * Shows a list of images full screen, one page at a time, with drag, swipe, pinch zoom, button
 * zoom and double-tap zoom. Each image item becomes a page definition holding one image;
 * centerOnIndex fills a five-slot window around the selected index and asks the image reader to
 * load each uncached bitmap, and onImageLoaded stores results in a path-keyed map that drawing
 * reads through getBitmap. Touch moves go through calculateXOffsets and processMove into the
 * current image's matrix, which onDraw paints beside the neighbour page on the dragged side. On
 * release, handler-posted runnables animate the page onward or back, and onAnimationStop picks the
 * new index, rebuilds the window, frees bitmaps outside it and notifies the activity.
 */
package com.melvidex.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ImageViewer extends View
{
	public enum GestureType { NONE, MOVE, ZOOM }
	public enum DoubleTapZoomType { FitToScreen, FillScreen, FullSize }
	
	
	ViewImageActivity mActivity;
	PageDefinition mPrevPage = null;
	PageDefinition mCurrentPage = null;
	PageDefinition mNextPage = null;
	/**
	 * Horizontal gap in pixels between adjacent pages, converted once from 50 dip; a neighbour
	 * page is drawn one view width plus this gap away from the current one.
	 */
	public static int SPACE_BETWEEN_IMAGES = (int)CommonFunctions.getPixelsFromDip(50);
	
	public static int SLIDESHOW_IMAGE_CHANGE_LENGTH = 3;
	
	/**
	 * Side length, in dip, of the square lock icon; onDraw uses it to draw the icon in the
	 * top-right corner and onSingleTapUp uses it to hit-test a tap on that same square.
	 */
	public static int LOCKED_POSITION_ICON_SIZE_DIP = 50;


	public ArrayList<ImageAdapterItem> mImageItems = null;
	
	/**
	 * One page per image item, in the same order, so a page index equals an item index once
	 * generatePageDefinitionsFromImageItems has run.
	 */
	public ArrayList<PageDefinition> mPageDefinitions = new ArrayList<PageDefinition>();
	/**
	 * Five-slot window of pages at offsets -2 to +2 from the selected index; slot 2 is the current
	 * page, 1 and 3 its neighbours, and any slot may be null at the ends of a non-endless list.
	 */
	public ArrayList<PageDefinition> mCachedPageDefinitions = new ArrayList<PageDefinition>();
	/**
	 * Bitmaps keyed by full image path; filled by onImageLoaded, read by every getBitmap call, and
	 * trimmed by releaseNotUsedBitmaps to the paths in the five-slot window.
	 */
	public HashMap<String, Bitmap> mCachedBitmaps = new HashMap<String, Bitmap>(); 

	Handler mHandler;
	private GestureDetector mGestureDetector;
	int mTouchSlop;

	/**
	 * Drag origin and latest pointer position; the sign of their x difference decides which
	 * neighbour page onDraw shows and the direction of the swipe animation.
	 */
	PointF mStartDownPos = new PointF();
	PointF mCurrentPos = new PointF();
	Paint mPaint;
	PointF mMidPoint = new PointF();

	/**
	 * Part of a horizontal drag used to pan inside an image wider than the view, as opposed to
	 * mMovementOffset, which moves the whole page and drives the page switch.
	 */
	PointF mBigImageOffset = new PointF();
	PointF mMovementOffset = new PointF();
	

	GestureType mGestureType = GestureType.NONE;
	
	float mStartDist;

	/**
	 * 1 after a rightward drag and -1 after a leftward one; it is subtracted from the selected
	 * index when a slide finishes, so a leftward drag moves to the next image.
	 */
	int mAnimationDirectionCoeficient = 1;	
	boolean mIsMovingToNextImage = false;
	boolean mIsMovingToBackToCurrentImage = false;
	int mSelectedIndex;
	/**
	 * Time of the previous animation frame; each frame moves 3 pixels per elapsed millisecond
	 * measured from it.
	 */
	long mLastAnimationRun;
	/**
	 * True while the current image is shown at the fit scale; it blocks vertical panning in
	 * processMove and lets small images be enlarged when they are fitted again.
	 */
	boolean mIsFitToScreen = true;
	private DoubleTapZoomType mCurrentDoubleTapZoomType = DoubleTapZoomType.FitToScreen;

	
	public static int TEXT_SIZE = 15;
	public static String STR_LOADING = "Loading...";

	public ImageReader mImageReader;
	int mWidth;
	int mHeight;
	
    private BitmapDrawable mLockedPositionBitmapDrawable;
    private BitmapDrawable mPlayButtonBitmapDrawable;

	
	public ImageViewer(Context context)
	{
		super(context);
		init(context);
	}

	public ImageViewer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public ImageViewer(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}
	
    /**
     * The context is cast to ViewImageActivity, so this view can only be created inside that
     * activity; any other context throws a ClassCastException here.
     */
    private void init(Context context)
    {
    	mActivity = (ViewImageActivity)context;
        mGestureDetector = new GestureDetector(new MyGestureListener());
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mHandler = new Handler();
        
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        // Distance a finger must travel before a press becomes a drag, and the minimum two-finger
        // spacing that starts or updates a pinch.
        mTouchSlop = configuration.getScaledTouchSlop();
        
        mLockedPositionBitmapDrawable = ((BitmapDrawable) mActivity.getResources().getDrawable(R.drawable.position_locked));
        mPlayButtonBitmapDrawable = ((BitmapDrawable) mActivity.getResources().getDrawable(R.drawable.media_play_blue));


    }

	
    @Override  
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)   
    {  
       super.onMeasure(widthMeasureSpec, heightMeasureSpec);  
    }  
    
	@Override
	public void onDraw(Canvas aCanvas)
	{
		// Drawing waits until fillCachedItemsArray has filled the window, since slots 1 to 3 are
		// read below.
		if (mCachedPageDefinitions.size() > 2)
		{
			mPaint.setFilterBitmap(true);
			// Alpha 170 of 255 draws the lock icon partly see-through over the image.
			mLockedPositionBitmapDrawable.setAlpha(170);
			
			mPaint.setColor(Color.WHITE);
	    	int fontPixels = (int)CommonFunctions.getPixelsFromDip(TEXT_SIZE);
			mPaint.setTextSize(fontPixels);	    	
	    	Paint.FontMetrics fm = mPaint.getFontMetrics();
	    	float xSize = mPaint.measureText(STR_LOADING);
	    	// Vertical text position uses the font metrics so the loading text sits roughly
	    	// centred on the page.
	    	float ySize = fm.bottom + fm.top;    	
			if (mCurrentPage != null)
			{
				for (ImageOnPageDefinition imageDefinition : mCurrentPage.ListOfItems)
				{
					if (imageDefinition.getBitmap(mCachedBitmaps) != null)
					{
						aCanvas.save(Canvas.CLIP_SAVE_FLAG);
						// Clipping to a view-sized strip that moves with the page offset keeps a
						// zoomed image from spilling into the gap or the neighbour page.
						aCanvas.clipRect(mMovementOffset.x, 0, mMovementOffset.x + mWidth, mHeight, Region.Op.INTERSECT);
						aCanvas.drawBitmap(imageDefinition.getBitmap(mCachedBitmaps), imageDefinition.matrix, mPaint);
						aCanvas.restore();
						
						if (imageDefinition.isScaleLocked() && mLockedPositionBitmapDrawable != null)
						{
							// The lock icon is placed in the top-right corner of the current page
							// and slides with it during a drag.
							mLockedPositionBitmapDrawable.setBounds(Math.round(mWidth + mMovementOffset.x - CommonFunctions.getPixelsFromDip(LOCKED_POSITION_ICON_SIZE_DIP)), 0, 
									Math.round(mWidth + mMovementOffset.x), 
									Math.round(CommonFunctions.getPixelsFromDip(LOCKED_POSITION_ICON_SIZE_DIP)));
							mLockedPositionBitmapDrawable.draw(aCanvas);
						}
						
						if (imageDefinition.imageAdapterItem != null && imageDefinition.imageAdapterItem.isVideo == 1)
						{
			    			int halfSize = (int)CommonFunctions.getPixelsFromDip(50);
			            	Rect buttonRect = new Rect((int) (mWidth/2 + mMovementOffset.x - halfSize), mHeight/2 - halfSize, (int) (mWidth/2 + mMovementOffset.x + halfSize), mHeight/2 + halfSize);
			            	mPlayButtonBitmapDrawable.setBounds(buttonRect);
			            	mPlayButtonBitmapDrawable.setAlpha(Globals.PLAY_BUTTON_ALPHA);
			            	mPlayButtonBitmapDrawable.draw(aCanvas);
						}

						
					}
					else
					{
						aCanvas.drawText("Loading...", mMovementOffset.x + (mWidth - xSize) / 2, (mHeight - ySize) / 2, mPaint);
					}
				}
			}

			// Neighbour pages are only drawn while dragging or idle, not during a pinch, and only
			// on the side the finger has moved toward.
			if (mGestureType == GestureType.MOVE || mGestureType == GestureType.NONE)
			{
				if ((mCurrentPos.x - mStartDownPos.x) < 0)
				{
					if (mNextPage != null)
					{
						for (ImageOnPageDefinition imageDefinition : mNextPage.ListOfItems)
						{
							if (imageDefinition.getBitmap(mCachedBitmaps) != null)
							{
					    		// The neighbour's matrix is rebuilt from its saved matrix each
					    		// frame, so the offsets added here never accumulate between draws.
					    		imageDefinition.matrix.set(imageDefinition.savedMatrix);
								// Dragging left reveals the next page one view width plus the gap
								// to the right, then shifted by the same page offset as the
								// current page.
								imageDefinition.matrix.postTranslate(mWidth + SPACE_BETWEEN_IMAGES,0);
								imageDefinition.matrix.postTranslate(mMovementOffset.x,0);
								aCanvas.save(Canvas.CLIP_SAVE_FLAG);
								aCanvas.clipRect(mMovementOffset.x + mWidth + SPACE_BETWEEN_IMAGES, 0, mMovementOffset.x + mWidth + mWidth + SPACE_BETWEEN_IMAGES, mHeight, Region.Op.INTERSECT);
								aCanvas.drawBitmap(imageDefinition.getBitmap(mCachedBitmaps), imageDefinition.matrix, mPaint);
								aCanvas.restore();
							}
							else
							{
								aCanvas.drawText("Loading...", mWidth + SPACE_BETWEEN_IMAGES + mMovementOffset.x + (mWidth - xSize) / 2, (mHeight - ySize) / 2, mPaint);
							}
							
							if (imageDefinition.isScaleLocked() && mLockedPositionBitmapDrawable != null)
							{
								mLockedPositionBitmapDrawable.setBounds(Math.round(mWidth + mMovementOffset.x + mWidth + SPACE_BETWEEN_IMAGES - CommonFunctions.getPixelsFromDip(LOCKED_POSITION_ICON_SIZE_DIP)), 0, 
										Math.round(mWidth + mMovementOffset.x + mWidth + SPACE_BETWEEN_IMAGES), 
										Math.round(CommonFunctions.getPixelsFromDip(LOCKED_POSITION_ICON_SIZE_DIP)));
								mLockedPositionBitmapDrawable.draw(aCanvas);
							}
							
							if (imageDefinition.imageAdapterItem != null && imageDefinition.imageAdapterItem.isVideo == 1)
							{
				    			int halfSize = (int)CommonFunctions.getPixelsFromDip(50);
				            	Rect buttonRect = new Rect((int) (mWidth/2 + mMovementOffset.x + mWidth + SPACE_BETWEEN_IMAGES - halfSize), mHeight/2 - halfSize, (int) (mWidth/2 + mMovementOffset.x + mWidth + SPACE_BETWEEN_IMAGES + halfSize), mHeight/2 + halfSize);
				            	mPlayButtonBitmapDrawable.setBounds(buttonRect);
				            	mPlayButtonBitmapDrawable.setAlpha(Globals.PLAY_BUTTON_ALPHA);
				            	mPlayButtonBitmapDrawable.draw(aCanvas);
							}
							
						}
					}
				}
				if ((mCurrentPos.x - mStartDownPos.x) > 0)
				{
					if (mPrevPage != null)
					{
						for (ImageOnPageDefinition imageDefinition : mPrevPage.ListOfItems)
						{
							if (imageDefinition.getBitmap(mCachedBitmaps) != null)
							{
								// Mirror of the next-page case: dragging right places the previous
								// page one view width plus the gap to the left.
								imageDefinition.matrix.set(imageDefinition.savedMatrix);
								imageDefinition.matrix.postTranslate(-(mWidth + SPACE_BETWEEN_IMAGES),0);
								imageDefinition.matrix.postTranslate(mMovementOffset.x,0);
								aCanvas.save(Canvas.CLIP_SAVE_FLAG);
								aCanvas.clipRect(mMovementOffset.x - (mWidth + SPACE_BETWEEN_IMAGES), 0,
										mWidth + mMovementOffset.x - (mWidth + SPACE_BETWEEN_IMAGES), mHeight, Region.Op.INTERSECT);
								aCanvas.drawBitmap(imageDefinition.getBitmap(mCachedBitmaps), imageDefinition.matrix, mPaint);
								aCanvas.restore();
							}
							else
							{
								aCanvas.drawText("Loading...", -(mWidth + SPACE_BETWEEN_IMAGES) + mMovementOffset.x + (mWidth - xSize) / 2, (mHeight - ySize) / 2, mPaint);
							}

							if (imageDefinition.isScaleLocked() && mLockedPositionBitmapDrawable != null)
							{
								mLockedPositionBitmapDrawable.setBounds(Math.round(mWidth + mMovementOffset.x - (mWidth + SPACE_BETWEEN_IMAGES) - CommonFunctions.getPixelsFromDip(LOCKED_POSITION_ICON_SIZE_DIP)), 0, 
										Math.round(mWidth + mMovementOffset.x - (mWidth + SPACE_BETWEEN_IMAGES)), 
										Math.round(CommonFunctions.getPixelsFromDip(LOCKED_POSITION_ICON_SIZE_DIP)));
								mLockedPositionBitmapDrawable.draw(aCanvas);
							}

							if (imageDefinition.imageAdapterItem != null && imageDefinition.imageAdapterItem.isVideo == 1)
							{
				    			int halfSize = (int)CommonFunctions.getPixelsFromDip(50);
				            	Rect buttonRect = new Rect((int) (mWidth/2 + mMovementOffset.x - (mWidth + SPACE_BETWEEN_IMAGES) - halfSize), mHeight/2 - halfSize, (int) (mWidth/2 + mMovementOffset.x - (mWidth + SPACE_BETWEEN_IMAGES) + halfSize), mHeight/2 + halfSize);
				            	mPlayButtonBitmapDrawable.setBounds(buttonRect);
				            	mPlayButtonBitmapDrawable.setAlpha(Globals.PLAY_BUTTON_ALPHA);
				            	mPlayButtonBitmapDrawable.draw(aCanvas);
							}

							
						}
					}
				}
			}
		}
	}
	
	/**
	 * Makes aSelectedIndex current: fills the five-slot window, takes slots 1 to 3 as previous,
	 * current and next, optionally re-fits them, and frees bitmaps no longer in the window.
	 */
	public void centerOnIndex(int aSelectedIndex, boolean aResetZoomAndPosition)
	{
		mSelectedIndex = aSelectedIndex;
		fillCachedItemsArray(aSelectedIndex);
		mCurrentPage = mCachedPageDefinitions.get(2);
		mPrevPage = mCachedPageDefinitions.get(1);
		mNextPage = mCachedPageDefinitions.get(3);
		
		if (aResetZoomAndPosition)
		{
			// Only the current page keeps the user's fit-to-screen state; neighbours are fitted
			// with the plain enlarge setting.
			if (mCurrentPage != null) setImageSizeAndPosition(mCurrentPage.activeImage, Globals.enlargeSmallImagesToFitScreen && mIsFitToScreen);
			if (mPrevPage != null) setImageSizeAndPosition(mPrevPage.activeImage, Globals.enlargeSmallImagesToFitScreen);
			if (mNextPage != null) setImageSizeAndPosition(mNextPage.activeImage, Globals.enlargeSmallImagesToFitScreen);
		}
		
		releaseNotUsedBitmaps();

	}
	
	/**
	 * Called with a decoded bitmap for a path; it is stored only if some page in the five-slot
	 * window shows that path, so bitmaps for pages that left the window are not kept.
	 */
	public void onImageLoaded(Bitmap aBitmap, String aFullPath, Point aBitmapRealSize)
	{
		if (aBitmap != null)
		{
			for (PageDefinition itemDefinition : mCachedPageDefinitions)
			{
				if (itemDefinition != null)
				{
					for (ImageOnPageDefinition imageDefinition : itemDefinition.ListOfItems)
					{
						if (imageDefinition.fullImagePath.equals(aFullPath))
						{
							// The map is written under its own lock, together with the real size
							// that the scale helpers compare against.
							synchronized (mCachedBitmaps) 
							{
								mCachedBitmaps.put(aFullPath, aBitmap);
								imageDefinition.bitmapRealSize.set(aBitmapRealSize.x, aBitmapRealSize.y);		
							}
							
							setImageSizeAndPosition(imageDefinition, Globals.enlargeSmallImagesToFitScreen);
							float yTrans = this.getYTrans(imageDefinition.matrix);
							yTrans = yTrans + 1;
							// Re-applies the current drag so an image that finishes loading
							// mid-drag appears under the finger rather than at rest.
							if (mGestureType == GestureType.MOVE) processMove(true);
							invalidate();
						}
					}					
				}
			}
		}		
	}
	
	/**
	 * Slides the five-slot window by one page without reloading the middle slots; mSelectedIndex
	 * must already be the new index. Direction 1 drops slot 0 and appends the page at offset +2,
	 * direction -1 prepends offset -2 and drops slot 4, and any other value leaves the window
	 * empty.
	 */
	private void shiftCachedArrayItem(int aDirection)
	{
		ArrayList<PageDefinition> mTempCachedImageItems = new ArrayList<PageDefinition>();
		if (aDirection == 1)
		{
			int counter = 0;
			for (int i = -1; i<=2; i++)
			{
				mTempCachedImageItems.add(mCachedPageDefinitions.get(counter+1));				
				counter++;			
			}
			
			mTempCachedImageItems.add(getCachedPageDefinitionByOffset(2,mSelectedIndex));
		}
		else if (aDirection == -1)
		{
			mTempCachedImageItems.add(getCachedPageDefinitionByOffset(-2,mSelectedIndex));
			int counter = 0;
			for (int i = -2; i<=1; i++)
			{
				mTempCachedImageItems.add(mCachedPageDefinitions.get(counter));				
				counter++;			
			}			
		}

		mCachedPageDefinitions.clear();
		for(PageDefinition item: mTempCachedImageItems) mCachedPageDefinitions.add(item); 
		mTempCachedImageItems.clear();							
		
	}
	
	/**
	 * Returns the page at aSelectedIndex + aOffset, wrapping around in endless mode, or null;
	 * offset 0 is marked as a priority load.
	 */
	private PageDefinition getCachedPageDefinitionByOffset(int aOffset, int aSelectedIndex)
	{
		PageDefinition page = null;

		boolean isPriority = false;
		if (aOffset == 0) isPriority = true;
		int index = aSelectedIndex + aOffset;
		
		if (index >= 0 && index <= (mPageDefinitions.size() - 1))
		{
			page = getPageDefinition(index, isPriority);
		}
		else if (index < 0 && Globals.isImageViewerEndless)
		{
			// Negative index wraps to the end: with 10 items, selected 0 and offset -2, index -2
			// gives 10 - 1 - 2 + 1 = 8. Requiring the result to be above the selected index keeps
			// short lists from wrapping onto or past it; with 2 items, selected 0 and offset -2
			// gives 0, so null.
			int finalIndex = mImageItems.size() - 1 + index + 1;
			if (aSelectedIndex < finalIndex)
				page = getPageDefinition(finalIndex, isPriority);
		}
		else if (index >= mImageItems.size() && Globals.isImageViewerEndless)
		{
			// Index past the end wraps to the start: with 10 items, selected 9 and offset +2,
			// index 11 gives 1, which is below 9 and so is used.
			int finalIndex = index - mImageItems.size();
			if (aSelectedIndex > finalIndex)
				page = getPageDefinition(finalIndex, isPriority);
		}

		return page;		
	}
	
	// Caches the pages from two before to two after the selected index; index 2 is the current page
	private void fillCachedItemsArray(int aSelectedIndex)
	{
		mCachedPageDefinitions.clear();
		for (int i = -2; i<=2; i++)
		{
			PageDefinition page = getCachedPageDefinitionByOffset(i,aSelectedIndex);
			mCachedPageDefinitions.add(page);
		}
	}
	
	/**
	 * Returns the page at aIndex and queues a load for each of its images whose bitmap is not
	 * cached yet. Only the selected page is requested at high resolution when low-resolution mode
	 * is on; otherwise every request is high resolution.
	 */
	private PageDefinition getPageDefinition(int aIndex, boolean aIsPriority)
	{
		PageDefinition page = null;
		if (aIndex < mPageDefinitions.size())
		{
			page = mPageDefinitions.get(aIndex);
			
			for (ImageOnPageDefinition imageDefinition : page.ListOfItems)
			{			
				if (!mCachedBitmaps.containsKey(imageDefinition.fullImagePath))
				{
					if (mImageReader != null) 
					{
						boolean flagHiRes = false;
						if (aIndex == mSelectedIndex || Globals.mUseLowResImages == false) flagHiRes = true; 
						mImageReader.AddItemToGet(imageDefinition.fullImagePath, 
								imageDefinition.imageAdapterItem.isProtected, imageDefinition.imageAdapterItem.protectedUniqueId, 
								null, aIsPriority, flagHiRes, 0, imageDefinition.imageAdapterItem.isVideo);
					}
				}
			}			
		}
		
		return page;
	}
	
	/**
	 * Wraps one image item in a page whose only image is also its active image; null in gives null
	 * out.
	 */
	private PageDefinition createPageDefinition(ImageAdapterItem aItem)
	{
		if (aItem == null)
		{
			return null;
		}
		else
		{
			PageDefinition page = new PageDefinition();					
			ImageOnPageDefinition imageDefinition = new ImageOnPageDefinition();
			page.ListOfItems.add(imageDefinition);
			page.activeImage = imageDefinition;
			imageDefinition.fullImagePath = aItem.imagePath;
			imageDefinition.imageAdapterItem = aItem;
						
			return page;
		}
	}	

	private PageDefinition createPageDefinition(int aIndex)
	{
		PageDefinition definition = null;
		if (aIndex >= 0 && aIndex < mImageItems.size())
		{
			ImageAdapterItem item = mImageItems.get(aIndex);
			definition = createPageDefinition(item);
		}
		return definition;
	}	
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The gesture detector sees each event first; when it reports the event as consumed (a
		// handled double tap), the manual drag and zoom handling below is skipped.
		boolean flgEventHasBeenHandled = true;
		if (!mGestureDetector.onTouchEvent(event))
		{
			switch (event.getAction() & MotionEvent.ACTION_MASK)
			{
				case MotionEvent.ACTION_DOWN:
					// A new press interrupts a running animation: a slide toward the next image
					// completes the page switch at once, and a slide back simply settles on the
					// current image.
					if (mIsMovingToNextImage)
					{
						mHandler.removeCallbacks(mSlideToNextImageRunnable);
						onAnimationStop(true, true);
						invalidate();
					}					
					else if (mIsMovingToBackToCurrentImage)
					{
						mHandler.removeCallbacks(mReturnBackToCurrentImageRunnable);
						onAnimationStop(false,false);
						invalidate();
					}

					mStartDownPos.x = event.getX();
					mStartDownPos.y = event.getY();
					mCurrentPos.x = event.getX();
					mCurrentPos.y = event.getY();				
					mGestureType = GestureType.NONE;
					break;

				case MotionEvent.ACTION_MOVE:
					mCurrentPos.x = event.getX();
					mCurrentPos.y = event.getY();
					
					if (mGestureType == GestureType.NONE)
					{
						float moveDistance = getSpacing(mStartDownPos.x, mStartDownPos.y, event.getX(), event.getY());
						if (moveDistance > mTouchSlop)
						{
							// Re-basing the drag origin at the point where the slop is exceeded
							// keeps the image from jumping by the slop distance when the drag
							// starts.
							mStartDownPos.x = event.getX();
							mStartDownPos.y = event.getY();
							mGestureType = GestureType.MOVE;
						}						
					}
					else if (mGestureType == GestureType.MOVE)
					{
						processMove(true);
						invalidate();
					}
					else if (mGestureType == GestureType.ZOOM)
					{
						PageDefinition page = mCachedPageDefinitions.get(2);
						if (page != null && page.activeImage != null && page.activeImage.getBitmap(mCachedBitmaps) != null)
						{
							float newDist = getSpacing(event);
							// Pinch updates are ignored while the fingers are within touch slop of
							// each other; getSpacing also returns 0 when only one pointer is left,
							// so that case is skipped too.
							if (newDist > mTouchSlop)
							{
								page.activeImage.matrix.set(page.activeImage.savedMatrix);
								// Scale is relative to the spacing when the pinch began and is
								// applied to the saved matrix around the first midpoint; spacing
								// 200 at start and 300 now gives 1.5 times the saved scale.
								float scale = newDist / mStartDist;
			            		page.activeImage.matrix.postScale(scale, scale, mMidPoint.x, mMidPoint.y);
								invalidate();
							}
						}
					}

					
					break;
	
				case MotionEvent.ACTION_UP:
					if (mGestureType == GestureType.MOVE)
					{

						PageDefinition page = mCachedPageDefinitions.get(2);
						if (page != null && page.activeImage != null)
						{
							calculateXOffsets(page);
							// No page movement means the drag only panned the image, so the pan is
							// clamped and committed without any slide.
							if (Math.abs(mMovementOffset.x) == 0)
							{
								fixZoomAndPosition(page.activeImage);
								onAnimationStop(false,false);
							}
							else if (Math.abs(mMovementOffset.x) > getSwipeLength())
							{
								mIsFitToScreen = true;
								mLastAnimationRun = System.currentTimeMillis();

								mAnimationDirectionCoeficient = 1;
								if ((mCurrentPos.x - mStartDownPos.x) < 0) mAnimationDirectionCoeficient = -1;
								mIsMovingToNextImage = true;							
								// Both animations run as self-reposting handler runnables that
								// each move the page by elapsed time.
								mHandler.postDelayed(mSlideToNextImageRunnable, 1);
								
							}
							else
							{
								mLastAnimationRun = System.currentTimeMillis();
								
								mAnimationDirectionCoeficient = 1;
								if ((mCurrentPos.x - mStartDownPos.x) < 0) mAnimationDirectionCoeficient = -1;
								mIsMovingToBackToCurrentImage = true;							
								mHandler.postDelayed(mReturnBackToCurrentImageRunnable, 1);
							}
						}
						invalidate();						
					}
					else if (mGestureType == GestureType.ZOOM)
					{
						// Positions and the page offset are zeroed so the next draw shows no
						// neighbour pages.
						mStartDownPos.set(0, 0);
						mCurrentPos.set(0, 0);
						mMovementOffset.set(0, 0);

						PageDefinition page = mCachedPageDefinitions.get(2);
						if (page != null && page.activeImage != null)
						{
							if (page.activeImage.getBitmap(mCachedBitmaps) != null)
							{
								// Commits the pinch result as the new base matrix before clamping
								// it to the fit scale and the view edges.
								page.activeImage.savedMatrix.set(page.activeImage.matrix);
								fixZoomAndPosition(page.activeImage);
							}
						}
						invalidate();
					}
					
					break;
	
				case MotionEvent.ACTION_POINTER_DOWN:
					boolean zoomIsLocked = false;
					if (getActiveImage() != null && getActiveImage().isScaleLocked()) zoomIsLocked = true; 
					
					if (zoomIsLocked)
					{
						// A scale-locked image refuses to start a pinch and reports the event as
						// not handled.
						flgEventHasBeenHandled = false;
					}
					else
					{
						mStartDist = getSpacing(event);
						if (mStartDist > mTouchSlop)
						{
							PageDefinition page = mCachedPageDefinitions.get(2);
							if (page != null && page.activeImage != null)
							{
								if (page.activeImage.getBitmap(mCachedBitmaps) != null)
								{
									// The pinch starts from the committed matrix, and
									// fit-to-screen is cleared so the zoomed image can later be
									// panned vertically.
									page.activeImage.matrix.set(page.activeImage.savedMatrix);
									midPoint(mMidPoint, event);
									mGestureType = GestureType.ZOOM;
									mIsFitToScreen = false;									
								}
							}						
						}
					}
					
					break;
			}			
		}
		
		return flgEventHasBeenHandled;

	}
	
    /**
     * Straight-line distance between two points.
     */
    private float getSpacing(float x0, float y0, float x1, float y1) {
    	float x = x0 - x1;
        float y = y0 - y1;
		return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * Distance between the first two pointers, or 0 with fewer than two, which callers treat as
     * below the touch slop.
     */
    private float getSpacing(MotionEvent event) {
        if (event.getPointerCount() < 2)
        {
        	return 0;
        }
        
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }
    
    /**
     * Writes the average of the first two pointer positions into point; the event must hold at
     * least two pointers.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }
    
	public void generatePageDefinitionsFromImageItems()
	{
		mPageDefinitions.clear();
		for (ImageAdapterItem item : mImageItems)
		{
			mPageDefinitions.add(createPageDefinition(item));
		}
	}
	
	/**
	 * Scale that maps the loaded bitmap onto the screen. When the real image already fits the view
	 * and enlarging is off, it maps the bitmap back to its real size: real 800x600 decoded at
	 * 400x300 gives 2. Otherwise it fits the view: bitmap 4000x3000 in a 1000x1500 view gives
	 * min(0.25, 0.5) = 0.25.
	 */
	private float getScaleForFit(Bitmap aBitmap, Point aOriginalBitmapSize, boolean aEnlargeIfTooSmall)
	{
		float scale = 1;
		
		if (aBitmap == null)
		{
			return 1;
		}
		if (aOriginalBitmapSize.x <= mWidth && aOriginalBitmapSize.y <= mHeight && aEnlargeIfTooSmall == false)
		{
			float scaleX = (float)aOriginalBitmapSize.x / (float)aBitmap.getWidth();
			float scaleY = (float)aOriginalBitmapSize.y / (float)aBitmap.getHeight();
			scale = Math.min(scaleX, scaleY);
		}
		else
		{
			float scaleX = (float)mWidth / (float)aBitmap.getWidth();
			float scaleY = (float)mHeight / (float)aBitmap.getHeight();
			scale = Math.min(scaleX, scaleY);
		}

		return scale;
	}

	/**
	 * Same as getScaleForFit but takes the larger ratio so the image covers the view; the
	 * 4000x3000 bitmap in a 1000x1500 view gives max(0.25, 0.5) = 0.5, cropping the sides.
	 */
	private float getScaleForFill(Bitmap aBitmap, Point aOriginalBitmapSize, boolean aEnlargeIfTooSmall)
	{
		float scale = 1;
		
		if (aBitmap == null)
		{
			return 1;
		}
		if (aOriginalBitmapSize.x <= mWidth && aOriginalBitmapSize.y <= mHeight && aEnlargeIfTooSmall == false)
		{
			float scaleX = (float)aOriginalBitmapSize.x / (float)aBitmap.getWidth();
			float scaleY = (float)aOriginalBitmapSize.y / (float)aBitmap.getHeight();
			scale = Math.max(scaleX, scaleY);
		}
		else
		{
			float scaleX = (float)mWidth / (float)aBitmap.getWidth();
			float scaleY = (float)mHeight / (float)aBitmap.getHeight();
			scale = Math.max(scaleX, scaleY);
		}
		
		return scale;
	}

	/**
	 * Scale showing the image at its real pixel size, taken from the height ratio only: real
	 * height 3000 decoded at 750 gives 4.
	 */
	private float getOneToOneScale(Bitmap aBitmap, Point aOriginalBitmapSize)
	{
		if (aBitmap == null) return 1.0f;
		
		float scaleY = (float)aOriginalBitmapSize.y / (float)aBitmap.getHeight();
		return scaleY;
	}

	@Override 
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
		mWidth = w;
		mHeight = h;
		
		fixZoomAndPosition(getActiveImage());
		fixZoomAndPosition(getActiveImage(mPrevPage));
		fixZoomAndPosition(getActiveImage(mNextPage));

		invalidate();

    }
	
    @Override 
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        
		mWidth = right - left;
		mHeight = bottom - top;
    }
    
    /**
     * Adds a translation that centres a bitmap scaled by aScale, on the chosen axes, assuming the
     * matrix so far only scales so the image starts at the origin. Both branches move by half the
     * size difference: a 500-wide image in a 1000-wide view moves 250 right, a 1500-wide one moves
     * 250 left.
     */
    public void center(Bitmap aBitmap, boolean horizontal, boolean vertical, float aScale, Matrix aMatrix) {    	
    	if (aBitmap != null)
    	{
    		RectF rect = new RectF(0,0, aBitmap.getWidth() * aScale, aBitmap.getHeight() * aScale);
    		
    	    float height = rect.height();
    	    float width = rect.width();

    	    float deltaX = 0, deltaY = 0;

    	    if (vertical) {
    	        int screenHeight = getHeight();
    	        if (height < screenHeight) {
    	            deltaY = (screenHeight - height) / 2 - rect.top;
    	        } else {
    	            deltaY = -(height - screenHeight) / 2 ;
    	        }
    	    }

    	    if (horizontal) {
    	        int screenWidth = getWidth();
    	        if (width < screenWidth) {
    	            deltaX = (screenWidth - width) / 2 - rect.left;
    	        } else {
    	            deltaX = -(width - screenWidth) / 2 ;
    	        }
    	    }

    	    aMatrix.postTranslate(deltaX, deltaY);
    	}   
    } 


    /**
     * Clamps an image's matrix and commits it as both matrix and saved matrix. Below the fit scale
     * it resets to the fitted, centred image; otherwise each axis is centred if the image is
     * smaller than the view, or pulled back so no gap shows at either edge.
     */
    public void fixZoomAndPosition(ImageOnPageDefinition aImageItem)
    {
    	if (aImageItem != null)
    	{
    		if (aImageItem.getBitmap(mCachedBitmaps) != null)
    		{
    			Matrix aMatrix = aImageItem.matrix;
       			float currentScale = getScale(aMatrix);
    			float scaleForFit =  getScaleForFit(aImageItem.getBitmap(mCachedBitmaps), aImageItem.bitmapRealSize, Globals.enlargeSmallImagesToFitScreen && mIsFitToScreen);
    			if (currentScale < scaleForFit)
    			{
    				aMatrix.reset();
            		aMatrix.postScale(scaleForFit, scaleForFit);
                	center(aImageItem.getBitmap(mCachedBitmaps), true, true, scaleForFit, aMatrix);
                	aImageItem.matrix.set(aMatrix);
                	aImageItem.savedMatrix.set(aMatrix);
    			}
    			else
    			{
    				float realBitmapWidth = aImageItem.getBitmap(mCachedBitmaps).getWidth() * getScale(aMatrix);
    				float realBitmapHeight = aImageItem.getBitmap(mCachedBitmaps).getHeight() * getScale(aMatrix);
    				
    				if (realBitmapWidth < mWidth)
    				{
    					aMatrix.postTranslate(-getXTrans(aMatrix), 0);
    					center(aImageItem.getBitmap(mCachedBitmaps), true, false, getScale(aMatrix), aMatrix);
    				}
    				else
    				{
    					float t= getXTrans(aMatrix);
    					if (getXTrans(aMatrix) > 0)
    					{
        					aMatrix.postTranslate(-getXTrans(aMatrix), 0);
    					}
    					else if (realBitmapWidth < mWidth - getXTrans(aMatrix))
    					{
        					// Closes a gap at the right edge: view 1000, image 1500 at x -700 ends
        					// at 800, so it moves 200 right to x -500 and ends at 1000.
        					aMatrix.postTranslate(-(realBitmapWidth - (mWidth - getXTrans(aMatrix))), 0);
    					}
    				}
    				if (realBitmapHeight < mHeight)
    				{
    					aMatrix.postTranslate(0, -getYTrans(aMatrix));
    					center(aImageItem.getBitmap(mCachedBitmaps), false, true, getScale(aMatrix), aMatrix);
    				}
    				else
    				{
    					float t = getYTrans(aMatrix);
    					if (getYTrans(aMatrix) > 0)
    					{
        					aMatrix.postTranslate(0, -getYTrans(aMatrix));
    					}
    					else if (realBitmapHeight < mHeight - getYTrans(aMatrix))
    					{
    						aMatrix.postTranslate(0, -(realBitmapHeight - (mHeight - getYTrans(aMatrix))));
    					}
    				}
    			}
    			
    			aImageItem.matrix.set(aMatrix);
    			aImageItem.savedMatrix.set(aMatrix);
    		}
		}
    }	
   
    /**
     * Reads the x scale entry of the matrix, so it assumes the image is only scaled and
     * translated, never rotated or skewed.
     */
    public float getScale(Matrix aMatrix)
    {
    	float[] matrixValues = new float[9];
    	aMatrix.getValues(matrixValues);
    	return matrixValues[0];
    }

    public float getXTrans(Matrix aMatrix)
    {
    	float[] matrixValues = new float[9];
    	aMatrix.getValues(matrixValues);
    	return matrixValues[2];
    }

    public float getYTrans(Matrix aMatrix)
    {
    	float[] matrixValues = new float[9];
    	aMatrix.getValues(matrixValues);
    	return matrixValues[5];
    }

    
    // Splits the horizontal drag into panning of a wider-than-screen image and movement of the whole page
    private void calculateXOffsets(PageDefinition aPage)
    {
    	// Starts from zero so every branch below derives both offsets only from the current drag
    	// distance.
    	mBigImageOffset.set(0, 0);
    	mMovementOffset.set(0, 0);
    	if (aPage != null && aPage.activeImage != null)
    	{
    		if (aPage.activeImage.getBitmap(mCachedBitmaps) != null)
    		{
    			float realBitmapWidth = aPage.activeImage.getBitmap(mCachedBitmaps).getWidth() * getScale(aPage.activeImage.matrix);
				if (realBitmapWidth > mWidth && !aPage.activeImage.isScaleLocked())
				{
					// bitmapPos is the committed left edge, zero or negative for a clamped wide
					// image; its absolute value is how far the image can still pan right before
					// the page itself moves.
					float bitmapPos = getXTrans(aPage.activeImage.savedMatrix); 
					float difference = mCurrentPos.x - mStartDownPos.x;
					if (difference < 0)
					{
						// Room left to pan before the right edge reaches the view edge. With view
						// 1000, image 1500 and bitmapPos -200 it is 300, so a 400-pixel left drag
						// pans 300 and moves the page 100.
						float maxRightBorder = realBitmapWidth - mWidth - Math.abs(bitmapPos);
						if (Math.abs(difference) >= Math.abs(maxRightBorder))
						{
							mBigImageOffset.x = -maxRightBorder;
							mMovementOffset.x = -(Math.abs(difference) - Math.abs(maxRightBorder));
						}
						else
						{
							mBigImageOffset.x = difference;
							mMovementOffset.x = 0;
						}
					}
					else
					{
						// Rightward drag: with bitmapPos -200, a 150 drag only pans the image,
						// while a 250 drag pans 200 and moves the page 50.
						if (Math.abs(difference) <= Math.abs(bitmapPos))
						{
							mBigImageOffset.x = difference;
							mMovementOffset.x = 0;
						}
						else
						{
							mBigImageOffset.x = -bitmapPos;
							mMovementOffset.x = Math.abs(difference) - Math.abs(bitmapPos);
						}
					}
				}
				else
				{
					mBigImageOffset.x = 0;
	    			mMovementOffset.x = mCurrentPos.x - mStartDownPos.x;
				}
    		}
    		else
    		{
    			mBigImageOffset.x = 0;
    			mMovementOffset.x = mCurrentPos.x - mStartDownPos.x;    			
    		}
    	}
    	else
    	{
			mBigImageOffset.x = 0;
			mMovementOffset.x = mCurrentPos.x - mStartDownPos.x;
    	}
    	
    	// At the ends of a non-endless list there is no page to move to, so page movement toward
    	// the missing neighbour is cancelled and only panning remains.
    	if (mMovementOffset.x < 0 && mNextPage == null) mMovementOffset.x = 0;
    	if (mMovementOffset.x > 0 && mPrevPage == null) mMovementOffset.x = 0;
       	
    }
    
	/**
	 * Rebuilds the current image's drawn matrix from its committed saved matrix plus the drag:
	 * horizontal page and pan offsets, and vertical drag only when the image is taller than the
	 * view, not scale-locked and not in fit mode. Pass false to reuse offsets an animation has
	 * already set.
	 */
	private void processMove(boolean aCalculateOffsets)
	{
		PageDefinition page = mCurrentPage;

		if (aCalculateOffsets) calculateXOffsets(page);
		
		float YTrans = 0;
		if (page != null && page.activeImage != null)
		{
			if (page.activeImage.getBitmap(mCachedBitmaps) != null)
			{
				YTrans = mCurrentPos.y - mStartDownPos.y;		
				float realBitmapHeight = page.activeImage.getBitmap(mCachedBitmaps).getHeight() * getScale(page.activeImage.matrix);
				if (realBitmapHeight <= mHeight || page.activeImage.isScaleLocked() || mIsFitToScreen) YTrans = 0;
			}
			
			page.activeImage.matrix.set(page.activeImage.savedMatrix);
			page.activeImage.matrix.postTranslate(mMovementOffset.x + mBigImageOffset.x, YTrans);			
		}
	}
	
    /**
     * Fills the image's saved position from the database before choosing a layout. An unlocked
     * image is fitted and centred; a locked one is scaled so its width matches lockedWidth, moved
     * to the locked translation, then clamped, so lockedWidth 2000 on a 1000-wide bitmap gives
     * scale 2.
     */
    public void setImageSizeAndPosition(ImageOnPageDefinition aImageDefinition, boolean aEnlargeIfTooSmall)
    {
    	Globals.mDatabaseWrapper.getSavedPosition(aImageDefinition);
    	    	
    	if (!aImageDefinition.isScaleLocked())
    	{
    		fitToScreenAndCenter(aImageDefinition, aEnlargeIfTooSmall);
    	}
    	else
    	{
    		if (aImageDefinition.getBitmap(mCachedBitmaps) != null)
    		{
	    		float scale = (float)aImageDefinition.lockedWidth/(float)aImageDefinition.getBitmap(mCachedBitmaps).getWidth();
	    		aImageDefinition.savedMatrix.reset();
	    		aImageDefinition.savedMatrix.postScale(scale, scale);
	    		aImageDefinition.savedMatrix.postTranslate(aImageDefinition.lockedTransX, aImageDefinition.lockedTransY);
	    		aImageDefinition.matrix.set(aImageDefinition.savedMatrix);
	    		fixZoomAndPosition(aImageDefinition);
    		}
    	}
    }
    
    /**
     * The three layout helpers below rebuild the saved matrix from scratch at one scale, centre it
     * and copy it to the drawn matrix; they do nothing until the bitmap is loaded.
     */
    private void fullSizeAndCenter(ImageOnPageDefinition aImageDefinition)
    {
		if (aImageDefinition != null && aImageDefinition.getBitmap(mCachedBitmaps) != null)
		{
			aImageDefinition.savedMatrix.reset();
			float scale = getOneToOneScale(aImageDefinition.getBitmap(mCachedBitmaps), aImageDefinition.bitmapRealSize);
			aImageDefinition.savedMatrix.postScale(scale, scale);
	    	center(aImageDefinition.getBitmap(mCachedBitmaps), true, true, scale, aImageDefinition.savedMatrix);
	    	aImageDefinition.matrix.set(aImageDefinition.savedMatrix);
		}
    }

    private void fitToScreenAndCenter(ImageOnPageDefinition aImageDefinition, boolean aEnlargeIfTooSmall)
    {
		if (aImageDefinition != null && aImageDefinition.getBitmap(mCachedBitmaps) != null)
		{
			aImageDefinition.savedMatrix.reset();
			float scale = getScaleForFit(aImageDefinition.getBitmap(mCachedBitmaps), aImageDefinition.bitmapRealSize, aEnlargeIfTooSmall);
			aImageDefinition.savedMatrix.postScale(scale, scale);
	    	center(aImageDefinition.getBitmap(mCachedBitmaps), true, true, scale, aImageDefinition.savedMatrix);
	    	aImageDefinition.matrix.set(aImageDefinition.savedMatrix);
		}
    }

    private void fillScreenAndCenter(ImageOnPageDefinition aImageDefinition, boolean aEnlargeIfTooSmall)
    {
		if (aImageDefinition != null && aImageDefinition.getBitmap(mCachedBitmaps) != null)
		{
			aImageDefinition.savedMatrix.reset();
			float scale = getScaleForFill(aImageDefinition.getBitmap(mCachedBitmaps), aImageDefinition.bitmapRealSize,  aEnlargeIfTooSmall);
			aImageDefinition.savedMatrix.postScale(scale, scale);
	    	center(aImageDefinition.getBitmap(mCachedBitmaps), true, true, scale, aImageDefinition.savedMatrix);
	    	aImageDefinition.matrix.set(aImageDefinition.savedMatrix);
		}
    }
    
    
    /**
     * Ends any slide or drag: clears offsets and the double-tap cycle, applies the index change if
     * asked, keeps the index in range and rebuilds the page window. It then commits the current
     * matrix and notifies the activity when the index changed.
     */
    private void onAnimationStop(boolean aChangeIndex, boolean aResetZoomAndPosition)
    {
    	mCurrentDoubleTapZoomType = DoubleTapZoomType.FitToScreen;
    	
		mIsMovingToNextImage = false;
		mIsMovingToBackToCurrentImage = false;
		mMovementOffset.set(0, 0);
		mBigImageOffset.set(0, 0);

		if (aChangeIndex)
		{		
			// The coefficient is -1 after a leftward drag, so this step advances to the next
			// image; selected 4 becomes 5.
			mSelectedIndex -= mAnimationDirectionCoeficient;
		}
		// Out-of-range indexes wrap to the other end in endless mode and are clamped to the
		// nearest end otherwise.
		if (mSelectedIndex < 0)
		{
			if (Globals.isImageViewerEndless)
			{
				mSelectedIndex = mPageDefinitions.size() - 1;	
			}
			else
			{
				mSelectedIndex = 0;
			}
		}
		else if (mSelectedIndex >= mPageDefinitions.size())
		{
			if (Globals.isImageViewerEndless)
			{
				mSelectedIndex  = 0;			
			}
			else
			{
				mSelectedIndex  = mPageDefinitions.size() - 1;				
			}
		}

		centerOnIndex(mSelectedIndex, aResetZoomAndPosition);
		
		// In low-resolution mode the new current image is requested at high resolution, and the
		// page just left is queued again as a non-priority low-resolution load.
		if (Globals.mUseLowResImages)
		{
			if (aChangeIndex && getActiveImage() != null)
			{
				loadHiResImage();
			}
			
			if (aChangeIndex && mAnimationDirectionCoeficient == -1 && mPrevPage != null && mPrevPage.activeImage != null && mPrevPage.activeImage.imageAdapterItem != null)
			{
				mImageReader.AddItemToGet(mPrevPage.activeImage.fullImagePath, mPrevPage.activeImage.imageAdapterItem.isProtected, mPrevPage.activeImage.imageAdapterItem.protectedUniqueId, null, false, false, 0, 
						mPrevPage.activeImage.imageAdapterItem.isVideo);
			}
			
			if (aChangeIndex && mAnimationDirectionCoeficient == 1 && mNextPage != null && mNextPage.activeImage != null && mNextPage.activeImage.imageAdapterItem != null)
			{
				mImageReader.AddItemToGet(mNextPage.activeImage.fullImagePath, mNextPage.activeImage.imageAdapterItem.isProtected, mNextPage.activeImage.imageAdapterItem.protectedUniqueId, null, false, false, 0, 
						mNextPage.activeImage.imageAdapterItem.isVideo);
			}
		}
		
		// Zeroed positions make the x difference 0, so onDraw shows no neighbour page until the
		// next drag.
		mStartDownPos.set(0, 0);
		mCurrentPos.set(0, 0);
		
		PageDefinition page = mCurrentPage;
		if (page != null && page.activeImage != null)
		{
			page.activeImage.savedMatrix.set(page.activeImage.matrix);
			fixZoomAndPosition(page.activeImage);
		}
		
		if (aChangeIndex)
		{
			mActivity.onImageChanged(mSelectedIndex);
		}
    }
    
    /**
     * Evicts and recycles every cached bitmap whose path is not on any page in the five-slot
     * window. Keys are collected first and removed afterwards so the map is not changed while it
     * is being iterated.
     */
    private void releaseNotUsedBitmaps()
    {
       	ArrayList<String> usedBitmaps = new ArrayList<String>(); 
    	
		for (PageDefinition itemDefinition : mCachedPageDefinitions)
		{
			if (itemDefinition != null)
			{
				for (ImageOnPageDefinition imageDefinition : itemDefinition.ListOfItems)
				{
					usedBitmaps.add(imageDefinition.fullImagePath);
				}					
			}
		}
		
		ArrayList<String> notUsedBitmaps = new ArrayList<String>();
		
		Iterator<Map.Entry<String, Bitmap>> it=mCachedBitmaps.entrySet().iterator();
	    while (it.hasNext())
	    {
	        Map.Entry<String, Bitmap> entry=it.next();
	        String path = entry.getKey();
	        if (!usedBitmaps.contains(path)) notUsedBitmaps.add(path);
	    }
		
		for (String item : notUsedBitmaps)
		{
			if (mCachedBitmaps.containsKey(item))
			{
				Bitmap bitmap = mCachedBitmaps.get(item);
				mCachedBitmaps.remove(item);
				if (bitmap != null) bitmap.recycle();						
			}				    
		}
    }
    
    public ImageOnPageDefinition getActiveImage(PageDefinition aPageDefinition)
    {
    	if (aPageDefinition == null) return null;
    	
    	return aPageDefinition.activeImage;
    }
    
    public ImageOnPageDefinition getActiveImage()
    {
 	if (mCurrentPage == null || mCurrentPage.activeImage == null) return null;
    	
    	return mCurrentPage.activeImage;		
    }
    
    public Bitmap getActiveImageBitmap()
    {
 		if (mCurrentPage != null && mCurrentPage.activeImage != null && mCurrentPage.activeImage.getBitmap(mCachedBitmaps) != null)
 		{
 	    	return mCurrentPage.activeImage.getBitmap(mCachedBitmaps);
 		}
 	    else
 	    {
 	    	return null;
 	    }
    }
    
	/**
	 * Removes the page at aIndex, its cached bitmaps and its image items, then re-settles through
	 * onAnimationStop, which brings the selected index back in range: with 5 pages and index 4
	 * removed, the index becomes 3, or 0 in endless mode.
	 */
	public void removePageByIndex(int aIndex)
	{
		if (mPageDefinitions.size() > aIndex)
		{
			PageDefinition page = mPageDefinitions.get(aIndex);
			mPageDefinitions.remove(page);
			
			for (ImageOnPageDefinition item : page.ListOfItems)
			{
				mCachedBitmaps.remove(item.fullImagePath);
				mImageItems.remove(item.imageAdapterItem);
			}

			onAnimationStop(false, Globals.enlargeSmallImagesToFitScreen);

	        invalidate();
		}
	}

	
    /**
     * Queues a priority high-resolution load of the current image; it relies on the active image
     * having an adapter item.
     */
    public void loadHiResImage()
    {
    	if (getActiveImage() != null && mImageReader != null) mImageReader.AddItemToGet(getActiveImage().fullImagePath, getActiveImage().imageAdapterItem.isProtected, 
				getActiveImage().imageAdapterItem.protectedUniqueId, null, true, true, 0, getActiveImage().imageAdapterItem.isVideo);    	
    }
    
	public Runnable mSlideToNextImageRunnable = new Runnable()
	{
		public void run()
		{
			long currentMiliseconds = System.currentTimeMillis();
			// Speed is 3 pixels per millisecond since the previous frame, so a 16 ms gap moves the
			// page 48 pixels.
			long pixelsToMove = (currentMiliseconds - mLastAnimationRun) * 3;
			boolean flagAnimationIsOver = false;
			mCurrentPos.x += mAnimationDirectionCoeficient * pixelsToMove ;
			// Once the finger position is a full page width plus the gap from the origin, it is
			// snapped to exactly that distance and the switch completes with a new index and reset
			// zoom.
			if (Math.abs(mCurrentPos.x - mStartDownPos.x) >= Math.abs(mWidth + SPACE_BETWEEN_IMAGES))
			{
				flagAnimationIsOver = true;
				mCurrentPos.x = mStartDownPos.x + mAnimationDirectionCoeficient * (mWidth + SPACE_BETWEEN_IMAGES);
			}

			processMove(true);
			invalidate();
			if (!flagAnimationIsOver)
			{				
				mHandler.postDelayed(mSlideToNextImageRunnable, 1);
			}
			else
			{
				onAnimationStop(true, true);
			}
			
			mLastAnimationRun = currentMiliseconds;
		}
	};

	private Runnable mReturnBackToCurrentImageRunnable = new Runnable()
	{
		public void run()
		{
			long currentMiliseconds = System.currentTimeMillis();
			long pixelsToMove = (currentMiliseconds - mLastAnimationRun) * 3;
			boolean flagAnimationIsOver = false;
			
			// Moves the page offset toward zero; with a leftward drag (coefficient -1) the
			// negative offset grows until it crosses zero, where it is snapped to 0 and the
			// animation stops.
			mMovementOffset.x -= mAnimationDirectionCoeficient * pixelsToMove ;

			if ((mMovementOffset.x > 0  && mAnimationDirectionCoeficient == -1) || (mMovementOffset.x < 0  && mAnimationDirectionCoeficient == 1))
			{
				flagAnimationIsOver = true;
				mMovementOffset.x = 0;
			}

			// Offsets were set directly above, so they are not recomputed from the finger
			// positions.
			processMove(false);
			invalidate();
			if (!flagAnimationIsOver)
			{				
				mHandler.postDelayed(mReturnBackToCurrentImageRunnable, 1);
			}
			else
			{
				onAnimationStop(false, false);
			}
			
			mLastAnimationRun = currentMiliseconds;

		}
	};
	
    /**
     * Logs the path in each of the five window slots; a non-null slot must have an active image.
     */
    private void logCachedItems()
    {
    	Log.i("BI","start");
    	for (PageDefinition item: mCachedPageDefinitions)
    	{
    		if (item != null)
    		{
    			Log.i("BI","cached Path = " + item.activeImage.fullImagePath);
    		}
    		else
    		{
    			Log.i("BI","cached Path = page is null");
    		}    		
    	}
    	Log.i("BI","End");    	
    }

	/**
	 * Scales the current image by 1.5 around the view centre and commits it, leaving fit mode so
	 * it can be panned vertically; it is not clamped until the next fixZoomAndPosition.
	 */
	public void zoomInImage() 
	{
		PageDefinition page = mCurrentPage;
		if (page != null && page.activeImage != null)
		{
			float scale = 1.5F;
			mIsFitToScreen = false;
		    page.activeImage.matrix.postScale(scale, scale, mWidth/2, mHeight/2);
		    page.activeImage.savedMatrix.set(page.activeImage.matrix);
		    invalidate();			
		}	
	}

	/**
	 * Scales the current image by 0.7 around the view centre and commits it; one zoom in then one
	 * zoom out leaves 1.5 x 0.7 = 1.05 times the start scale.
	 */
	public void zoomOutImage()
	{
		PageDefinition page = mCurrentPage;
		if (page != null && page.activeImage != null)
		{
			float scale = 0.7F;
			mIsFitToScreen = false;
	    	Log.i("BI","Scale=" + scale);
		    page.activeImage.matrix.postScale(scale, scale, mWidth/2, mHeight/2);
		    page.activeImage.savedMatrix.set(page.activeImage.matrix);
		    invalidate();			
		}	
	}
	
	/**
	 * Drag distance that triggers a page switch: a fraction of the view width capped by a fixed
	 * dip length, the smaller of the two. With a 1080-pixel view the unknown-setting default is
	 * 1080 / 5 = 216.
	 */
	private float getSwipeLength()
	{
		float min;
		switch (Globals.imageViewerSwipeLength)
		{
			case Globals.SWIPE_LENGTH_LONG:
				min = Math.min(mWidth / 2, CommonFunctions.getPixelsFromDip(500.0F));
				break;
			case Globals.SWIPE_LENGTH_MEDIUM:
				min = Math.min(mWidth / 3, CommonFunctions.getPixelsFromDip(300.0F));
				break;
			case Globals.SWIPE_LENGTH_SHORT:
				min = Math.min(mWidth / 5, CommonFunctions.getPixelsFromDip(150.0F));
				break;
			case Globals.SWIPE_LENGTH_VERY_SHORT:
				min = Math.min(mWidth / 10, CommonFunctions.getPixelsFromDip(50.0F));
				break;
			default:
				min = mWidth / 5;
				break;
		}
		return min;
	}
	
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		
	    @Override
	    public boolean onDoubleTap(MotionEvent event)
	    {
	    	// A scale-locked image ignores double taps and reports them as not handled, so
	    	// onTouchEvent processes the event itself.
	    	boolean flgEventHasBeenHandled = true;
	    	
			boolean zoomIsLocked = false;
			if (getActiveImage() != null && getActiveImage().isScaleLocked()) zoomIsLocked = true; 
			
			if (zoomIsLocked)
			{
				flgEventHasBeenHandled = false;
			}
			else if (mCurrentPage != null && mCurrentPage.activeImage != null && mCurrentPage.activeImage.getBitmap(mCachedBitmaps) != null)
			{
				// Each double tap cycles fit -> fill -> full size -> fit
				switch (mCurrentDoubleTapZoomType)
				{					
					case FitToScreen: 
						mCurrentDoubleTapZoomType = DoubleTapZoomType.FillScreen;
						fillScreenAndCenter(mCurrentPage.activeImage, true);
						break;
					case FillScreen: 
						mCurrentDoubleTapZoomType = DoubleTapZoomType.FullSize;
						fullSizeAndCenter(mCurrentPage.activeImage);
						break;
					case FullSize: 
						mCurrentDoubleTapZoomType = DoubleTapZoomType.FitToScreen;
						fitToScreenAndCenter(mCurrentPage.activeImage, true);		    		
						break;
				}
				// Only the fitted image keeps vertical panning off.
				mIsFitToScreen = mCurrentDoubleTapZoomType == DoubleTapZoomType.FitToScreen;
		    	invalidate();
			}
	    	
	    	return flgEventHasBeenHandled;
	    }
	    

	    @Override
	    public boolean onSingleTapUp(MotionEvent event)
	    {
	    	// A tap inside the lock icon square drawn by onDraw in the top-right corner clears the
	    	// locked width and consumes the tap.
	    	if (getActiveImage() != null && getActiveImage().isScaleLocked())
	    	{
	    		int iconSize = Math.round(CommonFunctions.getPixelsFromDip(LOCKED_POSITION_ICON_SIZE_DIP));
	    		if (event.getX() > mWidth - iconSize && event.getX() < mWidth && event.getY() > 0 && event.getY() < iconSize)
	    		{
	    			getActiveImage().lockedWidth = -1;	    			
	    			invalidate();
	    			return true;
	    		}	    		
	    	}
	    	
			if (getActiveImage() != null)
			{
				ImageOnPageDefinition image = getActiveImage();
				if (image.imageAdapterItem != null && image.imageAdapterItem.isVideo == 1)
				{
					// Protected videos are opened through the path derived from their unique id
					// instead of the item's own path.
					if (image.imageAdapterItem.isProtected == 0)
					{
						CommonFunctions.openVideo(mActivity, image.imageAdapterItem.imagePath);
					}
					else
					{
						CommonFunctions.openVideo(mActivity, CommonFunctions.getProtectedFilePath(image.imageAdapterItem.protectedUniqueId));
					}
				}
			}
			
			
	    	// The activity is told about every tap not used by the lock icon, video taps included,
	    	// and returning false leaves the event to onTouchEvent.
	    	mActivity.onClickOnImage();
	    	return false;
	    }
	    
	}

	public class SavedPositionHolder
	{
		public int width;
		public float transX;
		public float transY;
	}

}
