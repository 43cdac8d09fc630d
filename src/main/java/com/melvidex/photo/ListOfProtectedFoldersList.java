/*
 * A grid of protected folders that turns touches into actions on ListOfProtectedFoldersActivity,
 * to which it casts its context. A tap opens the folder's images, a long press records the folder
 * and shows a delete-or-edit menu, and when the activity has set mContextMenuType to SORT_TYPES
 * the same menu call builds the sort choices instead. Touch events go to the base list first and
 * then to a GestureDetector driven by MyGestureListener.
 */
package com.melvidex.photo;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MenuInflater;
import android.view.MotionEvent;

import com.melvidex.photo.Globals.ContextMenuType;

public class ListOfProtectedFoldersList extends CommonList
{
	/**
	 * Holds the long-pressed index after mSelectedIndex is cleared; it is -1 until the first long
	 * press and keeps its value after the menu closes.
	 */
	public int mSelectedForMenuIndex = -1;
	
	/**
	 * These ids are matched in the activity's onContextItemSelected, so both sides must use these
	 * constants.
	 */
	public static final int PROTECTED_FOLDERS_MENU_INDEX_DELETE_FOLDER = 1;
	public static final int PROTECTED_FOLDERS_MENU_INDEX_EDIT_FOLDER = 2;
	
	private GestureDetector mGestureDetector;
	
	public ListOfProtectedFoldersList(Context aContext)
	{
		super(aContext);
		
		init (aContext);
	}
	
	public ListOfProtectedFoldersList(Context aContext, AttributeSet attrs)
	{
		super(aContext, attrs);			
		
		init (aContext);
	}
	
	public ListOfProtectedFoldersList(Context aContext, AttributeSet attrs, int defStyle)
	{
		super(aContext, attrs, defStyle);
		
		init (aContext);
	}
	
	public ContextMenuType mContextMenuType = ContextMenuType.NORMAL;
	
	public void init(Context aContext)
	{
		mDefaultNoBitmapImage = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.default_protected);	
		
		mGestureDetector = new GestureDetector(new MyGestureListener());
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu aMenu)
	{
		super.onCreateContextMenu(aMenu);

		// The same long-press menu serves two purposes; mContextMenuType, set by the activity's
		// sort item or back to NORMAL by a long press, picks which items are built.
		if (mContextMenuType == ContextMenuType.NORMAL)
		{
			aMenu.setHeaderTitle("Protected folder");
			
			aMenu.add(0, ListOfProtectedFoldersList.PROTECTED_FOLDERS_MENU_INDEX_DELETE_FOLDER, 0, R.string.deleteProtectedFolder);
			aMenu.add(0, ListOfProtectedFoldersList.PROTECTED_FOLDERS_MENU_INDEX_EDIT_FOLDER, 0, R.string.editProtectedFolder);
		}
		else if (mContextMenuType == ContextMenuType.SORT_TYPES)
		{
			MenuInflater inflater = ((Activity) mContext).getMenuInflater();
		    inflater.inflate(R.menu.protected_folders_sort_options_menu, aMenu);
		    aMenu.setHeaderTitle("Sort protected folders by");
			
		    CommonFunctions.selectSortingItem(Globals.protectedFoldersSortBy, aMenu);
		}
	}	

    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
        // The base list handles the event first; the gesture detector sees only events
        // mayProcessThisEvent accepts, and either one can mark the event handled.
        boolean Result = super.onTouchEvent( event );

        if (mayProcessThisEvent(event)) 
        {
            if ( mGestureDetector.onTouchEvent( event ) ) 
            {
                Result = true;
            } 
        }
        
        return Result;
    }

    class MyGestureListener extends GestureDetector.SimpleOnGestureListener 
    {
        @Override
        public boolean onDown(MotionEvent ev) 
        {
    		// Highlights the folder under the finger; -1 means the touch hit no folder.
    		mSelectedIndex = getSelectedIndex(ev.getX(), ev.getY());

    		if (mSelectedIndex != -1)
    		{
    			invalidate();
    		}    		

    		return false;			
        }
        
        @Override
        public void onLongPress(MotionEvent ev) 
        {
    		if (mSelectedIndex != -1)
    		{
    			// Copied before mSelectedIndex is cleared below, since the activity reads this
    			// field when a menu item is chosen.
    			mSelectedForMenuIndex = mSelectedIndex;
    			// A long press always shows the folder menu, even after a sort menu was dismissed.
    			mContextMenuType = ContextMenuType.NORMAL;

    			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    			
    			mSelectedIndex = -1;
    			
    			invalidate();
    			
    			showContextMenu();
    		}
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) 
        {
    		if (mSelectedIndex != -1)
    		{
    			ListOfProtectedFoldersActivity aActivity = (ListOfProtectedFoldersActivity) mContext;
    			
    			// Indexes are one higher than positions in mItems, so index 1 opens mItems.get(0).
    			CommonListAdapterItem aItem = mItems.get(mSelectedIndex - 1);
    			
    			aActivity.openImagesActivity(aItem.id, aItem.title);
    			
        		mSelectedIndex = -1;
            
        		invalidate();
    		}    		
    		
        	return true;
        }
        
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
    		if (mSelectedIndex != -1)
    		{
        		// A drag clears the highlight, so the folder touched at the start of a scroll does
        		// not stay selected.
        		mSelectedIndex = -1;
    		
        		invalidate();
    		}
    		
            return false;
        }

    }
}
