/*
 * Displays a CommonList of rating entries, draws a star strip beside each item's image, and turns
 * touches into open or menu actions. Each constructor calls init, which loads the five star images
 * and creates the GestureDetector that onTouchEvent feeds. The nested listener keeps
 * mSelectedIndex in step with the touch: onDown sets it from the touch point and onScroll clears
 * it. A single tap passes the item's rating and title to the hosting ListOfRatingsActivity, and a
 * long press copies the index into mSelectedForMenuIndex and shows the context menu.
 * onCreateContextMenu adds the sort options only while mContextMenuType is SORT_TYPES.
 */
package com.melvidex.photo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MenuInflater;
import android.view.MotionEvent;

public class ListOfRatingsList 
		extends CommonList
{

	//--------------------------------------------------------------------------
	// Member Variables
	//--------------------------------------------------------------------------

	//----- Miscellaneous -----
	
	// This is used to draw the stars
	private BitmapDrawable[] mStarBitmapDrawable = new BitmapDrawable[5];

	// This is the gesture detector that detects taps, long touch, etc.
	private GestureDetector mGestureDetector;
	
	// This is the index of the item that is selected for the context menu
	public int mSelectedForMenuIndex = -1;		

	/**
	 * Decides what onCreateContextMenu adds: SORT_TYPES adds the ratings sort options, and NORMAL
	 * adds nothing beyond what the superclass adds.
	 */
	public Globals.ContextMenuType mContextMenuType = Globals.ContextMenuType.NORMAL;



	//--------------------------------------------------------------------------
	// Constructors
	//--------------------------------------------------------------------------

	public ListOfRatingsList(Context aContext)
	{
		super(aContext);
		// Every constructor ends with init, so the star images and the gesture detector exist
		// whichever constructor the layout inflater picks.
		init(aContext);
	}

	public ListOfRatingsList(Context aContext, AttributeSet attrs)
	{  
	   super(aContext, attrs);  
	   init(aContext);
	}  

	public ListOfRatingsList(Context aContext, AttributeSet attrs, int defStyle) 
	{  
	   super(aContext, attrs, defStyle);  
	   init(aContext);
	} 


	//--------------------------------------------------------------------------
	// Public Methods
	//--------------------------------------------------------------------------

	public void init(Context aContext)
	{
		// Get the star images
		mStarBitmapDrawable[0] = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.star1);
		// Slot rating-1 holds the image for that rating, because additionalDrawing indexes the
		// array that way; each cast requires the resource to load as a bitmap.
		mStarBitmapDrawable[1] = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.star2);
		mStarBitmapDrawable[2] = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.star3);
		mStarBitmapDrawable[3] = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.star4);
		mStarBitmapDrawable[4] = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.star5);

		// Create the gesture detector
		mGestureDetector = new GestureDetector(new MyGestureListener());
		
	}
	
	//--------------------------------------------------------------------------
	// Overridden Protected/Private Methods
	//--------------------------------------------------------------------------

	@Override
	protected void additionalDrawing(Canvas aCanvas, CommonListAdapterItem aItem, int aCounter, Rect aNormalBitmapRect)
	{
		CommonListRatingAdapterItem ratingItem = (CommonListRatingAdapterItem)aItem;
		// Horizontal gap between the image and the stars, converted from dip to pixels with the
		// screen density.
		int marginH = (int) (Globals.LIST_LEFT_PADDING_TEXT_DIP * getResources().getDisplayMetrics().density);
		// Star height is one sixth of the image height; for example, a 120-pixel image gives
		// 20-pixel stars.
		int starSize = (aNormalBitmapRect.bottom - aNormalBitmapRect.top) / 6;
		
		// Draw the stars on the right of the image
		if ( (ratingItem.rating >= 1) && (ratingItem.rating <= 5) )
		{
			int rating = ratingItem.rating;
			// The strip is rating*starSize wide and starSize tall, sits on the image's bottom
			// edge, and starts marginH to its right; for example, rating 3 with starSize 20 gives
			// a 60 by 20 strip. Ratings outside 1 to 5, such as 0, draw nothing.
			mStarBitmapDrawable[rating-1].setBounds(
				aNormalBitmapRect.right + marginH, 
				aNormalBitmapRect.bottom-starSize, 
				aNormalBitmapRect.right + starSize + (rating-1)*starSize + marginH, 
				aNormalBitmapRect.bottom);
			mStarBitmapDrawable[ratingItem.rating-1].draw(aCanvas);
		}
	}

	/**
	 * Runs the superclass handling first and passes the event to the gesture detector only when
	 * mayProcessThisEvent allows it, because the && skips the detector otherwise. The result is
	 * true if either one consumed the event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Let the parent have its thing
		boolean result = super.onTouchEvent(event);

		// If we are to do our thing and the gesture detector did something
		if ( (mayProcessThisEvent(event)) && (mGestureDetector.onTouchEvent(event)) ) 
		{
			result = true;
		}
		return result;
		
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu)
	{
		super.onCreateContextMenu(menu);
		// Sort entries appear only if mContextMenuType was set to SORT_TYPES before
		// showContextMenu; the inflater cast requires mContext to be an Activity.
		if (this.mContextMenuType == Globals.ContextMenuType.SORT_TYPES)
		{
			MenuInflater inflater = ((Activity)mContext).getMenuInflater();
			inflater.inflate(R.menu.ratings_sort_options_menu, menu);
			menu.setHeaderTitle("Sort by");
			
			// Select the item that corresponds to the current sort type
			CommonFunctions.selectSortingItem(Globals.ratingsSortBy, menu);
		}
	}
	
	//--------------------------------------------------------------------------
	// Subclasses
	//--------------------------------------------------------------------------

	class MyGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		/**
		 * mSelectedIndex is one greater than the item's position in mItems, and -1 means no item;
		 * the hosting context must be a ListOfRatingsActivity. Clearing the index and redrawing
		 * removes the highlight after the item is opened, and the method returns true even when
		 * nothing was hit.
		 */
		@Override
	    public boolean onSingleTapUp(MotionEvent ev) 
		{
			if (mSelectedIndex != -1)
			{
				ListOfRatingsActivity mListOfRatingsActivity = (ListOfRatingsActivity) mContext;
				CommonListRatingAdapterItem ratingItem = (CommonListRatingAdapterItem) mItems.get(mSelectedIndex-1);
				String title = ratingItem.title;
				mListOfRatingsActivity.openImagesActivity(ratingItem.rating, title);
				mSelectedIndex = -1;
				invalidate();
			}
			return true;
		}

	    /**
	     * Copies the index into mSelectedForMenuIndex before clearing it, so the context menu can
	     * still tell which item was pressed.
	     */
	    @Override
	    public void onLongPress(MotionEvent ev) 
	    {
			if (mSelectedIndex != -1)
			{
				mSelectedForMenuIndex = mSelectedIndex;
				performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				mSelectedIndex = -1;
				invalidate();
				showContextMenu();
			}
	    }

	    /**
	     * Sets the highlighted item from the touch point and redraws only when an item was hit;
	     * returning false leaves the result of the down event to the superclass.
	     */
	    @Override
	    public boolean onDown(MotionEvent ev) 
	    {
	    	// Remember the current item
			mSelectedIndex = getSelectedIndex(ev.getX(), ev.getY());
			if (mSelectedIndex != -1)
				invalidate();

	    	return false;
	    }

	    /**
	     * Clears the highlight once the touch turns into a scroll, so the tap and long-press
	     * handlers find no item.
	     */
	    @Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
		{
			if (mSelectedIndex != -1)
			{
				mSelectedIndex = -1;
				invalidate();
			}

	    	return false;
		}
	}
	
}
