/*
 * Shows the tag entries of ListOfTagsActivity as a CommonList and turns touches into open or menu
 * actions. Each constructor calls init, which creates the GestureDetector that onTouchEvent feeds.
 * The nested listener tracks mSelectedIndex: onDown sets it from the touch point and onScroll
 * clears it. A single tap passes the item's id and title to ListOfTagsActivity.openImagesActivity,
 * which starts ListOfImagesActivity, and a long press saves the index in mSelectedForMenuIndex and
 * shows the context menu.
 */
package com.melvidex.photo;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MenuInflater;
import android.view.MotionEvent;

public class ListOfTagsList 
		extends CommonList
{

	//--------------------------------------------------------------------------
	// Member Variables
	//--------------------------------------------------------------------------

	//----- Miscellaneous -----
	
	// This is the gesture detector that detects taps, long touch, etc.
	private GestureDetector mGestureDetector;
	
	// This is the index of the item that is selected for the context menu
	public int mSelectedForMenuIndex = -1;		

	/**
	 * ListOfTagsActivity sets this to SORT_TYPES from its sort menu item and resets it to NORMAL
	 * once a sort entry is chosen, so a later long press brings no sort options.
	 */
	public Globals.ContextMenuType mContextMenuType = Globals.ContextMenuType.NORMAL;




	//--------------------------------------------------------------------------
	// Constructors
	//--------------------------------------------------------------------------

	public ListOfTagsList(Context aContext)
	{
		super(aContext);
		// Every constructor ends with init, so the gesture detector exists whichever constructor
		// the layout inflater picks.
		init(aContext);
	}

	public ListOfTagsList(Context aContext, AttributeSet attrs)
	{  
	   super(aContext, attrs);  
	   init(aContext);
	}  

	public ListOfTagsList(Context aContext, AttributeSet attrs, int defStyle) 
	{  
	   super(aContext, attrs, defStyle);  
	   init(aContext);
	} 


	//--------------------------------------------------------------------------
	// Public Methods
	//--------------------------------------------------------------------------

	public void init(Context aContext)
	{
		// Create the gesture detector
		mGestureDetector = new GestureDetector(new MyGestureListener());
	}
	
	//--------------------------------------------------------------------------
	// Overridden Protected/Private Methods
	//--------------------------------------------------------------------------

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Let the parent have its thing
		boolean result = super.onTouchEvent(event);

		// If we are to do our thing and the gesture detector did something
		if ( (mayProcessThisEvent(event)) && (mGestureDetector.onTouchEvent(event)) ) 
		{
			// The result is true when the detector consumed the event, even if the superclass did
			// not; the detector only sees events that mayProcessThisEvent allows.
			result = true;
		}
		return result;
		
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu)
	{
		super.onCreateContextMenu(menu);
		// The chosen entry returns through ListOfTagsActivity.onContextItemSelected, which maps
		// its id to Globals.tagsSortBy and sorts again; the inflater cast requires mContext to be
		// an Activity.
		if (this.mContextMenuType == Globals.ContextMenuType.SORT_TYPES)
		{
			MenuInflater inflater = ((Activity)mContext).getMenuInflater();
			inflater.inflate(R.menu.tags_sort_options_menu, menu);
			menu.setHeaderTitle("Sort by");
			
			// Select the item that corresponds to the current sort type
			CommonFunctions.selectSortingItem(Globals.tagsSortBy, menu);
		}
	}
	
	//--------------------------------------------------------------------------
	// Subclasses
	//--------------------------------------------------------------------------

	class MyGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
	    public boolean onSingleTapUp(MotionEvent ev) 
		{
			if (mSelectedIndex != -1)
			{
				ListOfTagsActivity mListOfTagsActivity = (ListOfTagsActivity) mContext;
				// mSelectedIndex is one past the position in mItems. The tag id, not the position,
				// is passed on and becomes the "Tag" extra of the images screen.
				CommonListTagAdapterItem tagItem = (CommonListTagAdapterItem) mItems.get(mSelectedIndex-1);
				String title = tagItem.title;
				mListOfTagsActivity.openImagesActivity(tagItem.id, title);
				mSelectedIndex = -1;
				invalidate();
			}
			return true;
		}

	    @Override
	    public void onLongPress(MotionEvent ev) 
	    {
			if (mSelectedIndex != -1)
			{
				// Saved before the reset so the context menu code can still find the pressed item.
				mSelectedForMenuIndex = mSelectedIndex;
				performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				mSelectedIndex = -1;
				invalidate();
				showContextMenu();
			}
	    }

	    @Override
	    public boolean onDown(MotionEvent ev) 
	    {
	    	// Remember the current item
			mSelectedIndex = getSelectedIndex(ev.getX(), ev.getY());
			// Redraws only when the touch hit an item; returning false leaves the result of the
			// down event to the superclass.
			if (mSelectedIndex != -1)
				invalidate();

	    	return false;
	    }

	    @Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
		{
			// Clears the highlight once the touch turns into a scroll, so no item stays selected.
			if (mSelectedIndex != -1)
			{
				mSelectedIndex = -1;
				invalidate();
			}

	    	return false;
		}
	}
	
}
