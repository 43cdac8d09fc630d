/*
 * Draws the folder list from the shared mFoldersWithImages list and turns touches into actions for
 * ListOfFoldersActivity. A down gesture highlights a row and a scroll clears the highlight. A tap
 * opens the folder's images, and a long press stores the row and opens the folder context menu.
 * The same context menu also shows the sort options when mContextMenuType is SORT_TYPES. In that
 * case the activity sets the type before calling showContextMenu, and it handles the chosen item
 * in onContextItemSelected.
 */
package com.melvidex.photo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;

import java.text.DateFormat;
import java.util.ArrayList;

public class ListOfFoldersList extends CommonList {
	
	
	/**
	 * The activity's onContextItemSelected matches on these ids, so they must stay distinct.
	 */
	public static final int FOLDERS_MENU_INDEX_EXCLUDE = 1;
	public static final int FOLDERS_MENU_INDEX_DELETE = 2;
	/**
	 * Copied from mSelectedIndex at long press, because mSelectedIndex is reset to -1 before the
	 * menu shows. Like mSelectedIndex, it counts rows from 1.
	 */
	public int mSelectedForMenuIndex;
	public Globals.ContextMenuType mContextMenuType = Globals.ContextMenuType.NORMAL;
	private GestureDetector mGestureDetector;
	DateFormat mDateFormatter, mTimeFormatter;
	private DateFormat mFormatter;
	
	

	public ListOfFoldersList(Context aContext) {
		super(aContext);
		init(aContext);
	}
	
	public ListOfFoldersList(Context aContext, AttributeSet attrs ) {
		super( aContext, attrs );
		init(aContext);
	}

	public ListOfFoldersList(Context aContext, AttributeSet attrs, int defStyle ) {
		super( aContext, attrs, defStyle );
		init(aContext);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu) {
		super.onCreateContextMenu(menu);
		
		// The folder menu gets items only when a row was long-pressed. The sort menu is inflated
		// and marks the sort that is active now.
		if ( mContextMenuType == Globals.ContextMenuType.NORMAL ) {
			if ( mSelectedForMenuIndex != -1 ) {			
				menu.setHeaderTitle("Folder");       
				menu.add(Menu.NONE, FOLDERS_MENU_INDEX_EXCLUDE, Menu.NONE, "Exclude");
				menu.add(Menu.NONE, FOLDERS_MENU_INDEX_DELETE, Menu.NONE, "Delete");
			}
		} else if ( mContextMenuType == Globals.ContextMenuType.SORT_TYPES ) {
			
			MenuInflater inflater = ((Activity)mContext).getMenuInflater();
			inflater.inflate(R.menu.folders_sort_options_menu, menu);
			
			menu.setHeaderTitle("Sort folders by");
			CommonFunctions.selectSortingItem(Globals.foldersSortBy, menu);
		}

	}


	public void init(Context aContext) {
    	
    	mGestureDetector = new GestureDetector(new MyGestureListener());
    	mFormatter = DateFormat.getDateTimeInstance( 
                DateFormat.SHORT, 
                DateFormat.SHORT);       	    	
    	
    	// These formatters come from the application context and follow the device's date format
    	// and 12/24-hour setting. Together they build the cached date text drawn for each row.
    	mDateFormatter = android.text.format.DateFormat.getDateFormat(Globals.mApplicationContext);
    	mTimeFormatter = android.text.format.DateFormat.getTimeFormat(Globals.mApplicationContext);
    }

	public boolean onTouchEvent(MotionEvent event) {
    	
    	// The base class always sees the event first. The gesture detector gets it only when
    	// mayProcessThisEvent allows, and returning true then marks it consumed.
    	boolean result = super.onTouchEvent(event);
    	    	
    	if ( !mayProcessThisEvent(event))
    		return result;

    	if ( mGestureDetector.onTouchEvent(event) )
    		return true;
    	
    	return result;
    }
	
	protected void additionalDrawing(Canvas aCanvas, CommonListAdapterItem aItem, int aCounter, Rect aNormalBitmapRect ) {
		// dip sizes are turned into pixels by the screen density; 10 dip at density 2.0, for
		// example, becomes 20 px.
		final float scale = getResources().getDisplayMetrics().density;
		int thumnailSpace = (int)(Globals.LIST_LEFT_PADDING_TEXT_DIP*scale);
		int fontSize = (int)(Globals.LIST_FONT_SIZE_SMALL_DIP*scale);
		
		if ( mSelectedIndex != aCounter )
			mPaint.setColor( Color.GRAY );
		else {
			mPaint.setColor(mContext.getResources().getColor(R.color.selected_text));
		}
		
		mPaint.setTextSize(fontSize);		
		// The path sits on the row's bottom line, with its baseline one descent above the bitmap's
		// bottom edge.
		aCanvas.drawText(aItem.folderFullPath,  (aNormalBitmapRect.right+thumnailSpace) ,
						aNormalBitmapRect.bottom - mPaint.descent(), mPaint );

		// The formatted date is cached on the item the first time it is drawn, so later draws skip
		// formatting.
		if ( aItem.lastModifiedDateString == null ) {
			String dateFormatted = mDateFormatter.format(aItem.lastModifiedDate) + " " + mTimeFormatter.format(aItem.lastModifiedDate);
			aItem.lastModifiedDateString = dateFormatted;
		}
		// -ascent + descent is one text line's height, so the date is drawn one line above the
		// path.
		aCanvas.drawText(aItem.lastModifiedDateString , (aNormalBitmapRect.right+thumnailSpace) ,
						aNormalBitmapRect.bottom - mPaint.descent() - (-mPaint.ascent() + mPaint.descent()), mPaint );

		
	}
	
	
	@Override	
	public ArrayList<CommonListAdapterItem> getArrayWithItems() {
		// This is the same list object the activity sorts and the finder fills, so drawing and
		// taps see its current order.
		return Globals.mFolderManager.mFoldersWithImages;
	}

	class MyGestureListener extends SimpleOnGestureListener {

	    @Override
	    public boolean onSingleTapUp(MotionEvent ev){
	    	if ( mSelectedIndex != -1 ) {
	    		ListOfFoldersActivity folderActivity = (ListOfFoldersActivity) mContext;
	    		// mSelectedIndex counts rows from 1, so the item is index-1. Clearing it
	    		// afterwards removes the highlight before the images screen opens.
	    		CommonListAdapterItem ci = Globals.mFolderManager.mFoldersWithImages.get(mSelectedIndex-1);		    		
	    		folderActivity.openImagesActivity(ci.folderFullPath);		    	
	    		
	    		mSelectedIndex = -1;
    			invalidate();			    				
	    	}
	        return true;
	    }
	    
	    @Override
	    public void onLongPress(MotionEvent ev){
	    	if ( mSelectedIndex != -1 ) {
	    			    		
	    		mSelectedForMenuIndex = mSelectedIndex;
	    		// A long press always shows the folder menu, even after a sort menu was dismissed.
	    		mContextMenuType = Globals.ContextMenuType.NORMAL;
	    		
	    		performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);	    		
	    		
	    		mSelectedIndex = -1;
	    		invalidate();			    				

	    		showContextMenu(); 
	    	}
	    }
	    
	    @Override
	    public boolean onDown(MotionEvent ev) {
	    	
	    	// Hit-tests the touch point. -1 means no row was touched, and then no redraw is
	    	// needed.
	    	mSelectedIndex = getSelectedIndex( ev.getX(), ev.getY());    	
	    	if ( mSelectedIndex != -1 )
	    		invalidate();

	        // we did not processed the event
	        return false;
	    }

	    @Override
	    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
	            float distanceY) {

	    	// Once the touch turns into a scroll, the highlight is cleared. onSingleTapUp and
	    	// onLongPress then find -1 and do nothing.
	    	if ( mSelectedIndex != -1 ) {
	    		mSelectedIndex = -1;
	    		invalidate();			    				
	    	}
	    	
	        return false;
	    }

	}
	
	
	
}
