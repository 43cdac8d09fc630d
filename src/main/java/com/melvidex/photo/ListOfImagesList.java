/*
 * Draws a scrollable grid or list of image thumbnails and turns touches into selection, check-mode
 * and context-menu actions for the hosting ListOfImagesActivity. onLayout calls calculateSizes to
 * set the row height and thumbnail size from Globals, works out the column count, and applies any
 * pending scroll. onDraw then picks drawGrid or drawList from Globals.listOfImagesViewType, and
 * hit tests use the same row and column arithmetic to map a touch back to a 1-based item index.
 * The selected index is shared by the gesture listener, the drawing code and the menus, while
 * checked flags live on the ImageAdapterItem objects in mImageItems. Reader-thread priority of the
 * thumbnail manager is changed as scrolling starts and stops.
 */
package com.melvidex.photo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Display;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;

public class ListOfImagesList extends FastScrollView {
	/**
	 * Menu item ids; onCreateContextMenu and createNormalMenu add items under these ids, so a
	 * handler can tell the chosen action by its id.
	 */
	public static final int IMAGES_MENU_INDEX_ADD_TO_ALBUM = 1;
	public static final int IMAGES_MENU_INDEX_CREATE_IN_NEW_ALBUM = 2;
	public static final int IMAGES_MENU_INDEX_REMOVE_FROM_THIS_ALBUM = 3;
	public static final int IMAGES_MENU_INDEX_RATE_IMAGES = 4;
	public static final int IMAGES_MENU_INDEX_EDIT_TAGS = 5;
	public static final int IMAGES_MENU_INDEX_PROTECT_IMAGES = 6;
	public static final int IMAGES_MENU_INDEX_UNPROTECT_IMAGES = 7;
	public static final int IMAGES_MENU_INDEX_DELETE_IMAGES= 8;
	public static final int IMAGES_MENU_INDEX_REFRESH_THUMBS = 9;
	public static final int IMAGES_MENU_INDEX_ROTATE = 10;
	public static final int IMAGES_MENU_INDEX_SHARE = 11;
	public static final int IMAGES_MENU_INDEX_SELECT_ALL = 12;
	public static final int IMAGES_MENU_INDEX_DESELECT_ALL = 13;
	public static final int IMAGES_MENU_INDEX_INVERT_SELECTION = 14;
	public static final int IMAGES_MENU_INDEX_COPY_IMAGES = 15;
	public static final int IMAGES_MENU_INDEX_MOVE_IMAGES = 16;
	public static final int IMAGES_MENU_INDEX_RENAME_IMAGE = 17;

	/**
	 * Pixel height of one row: thumbnail size plus spacing in grid mode, or the list row height
	 * plus 1 in list mode, set by calculateSizes.
	 */
	private int mRowHeight = 0;
	public int mThumbSize = 0;
	private int mPreviousScrollY= -1;
	/**
	 * 1-based position of the item under the finger for highlighting, or -1 for none; drawGrid
	 * compares it with i + 1 and drawList with counter - 1.
	 */
	public int mSelectedIndex;
	/**
	 * Pending 1-based index to scroll to; onLayout applies it once sizes are known and then resets
	 * it to -1.
	 */
	public int mScrollToIndex = -1;
    private GestureDetector mGestureDetector;
	public int mSelectedForMenuIndex; // Remember Selected for menu even if mSelectedIndex is set to -1
	/**
	 * Border and icon drawables are loaded once in init and re-bounded for each item while
	 * drawing.
	 */
	private NinePatchDrawable mNinePatchBorder;
	/**
	 * Slot i holds the star strip for a rating of i + 1, so drawing indexes it with rating - 1.
	 */
	private BitmapDrawable[] mStarBitmapDrawable = new BitmapDrawable[5];
	private BitmapDrawable mCheckedBitmapDrawable;
	private BitmapDrawable mUncheckedBitmapDrawable;
	private BitmapDrawable mPlayButtonBitmapDrawable;
	public Globals.ContextMenuType mContextMenuType = Globals.ContextMenuType.NORMAL;
	private Paint mPaint = null;
	private Paint mSelectionPaint = null;
	protected int mWidth;
	protected int mHeight;
	/**
	 * Square cell a thumbnail is placed in, as opposed to mThumbRealRect, the area the bitmap
	 * actually covers after fitting or the selection enlargement.
	 */
	Rect mThumbSquareRect = new Rect();
	Rect mThumbRealRect = new Rect();    
	Rect mDrawingRect = new Rect();
	Rect mTempRect = new Rect();
	/**
	 * Saved copy of the selected thumbnail's rect so drawGrid can stroke it again after every
	 * other item.
	 */
	Rect mSelectedItemRect = new Rect();  // Needed to draw last (over others)
	/**
	 * Reused across items in drawList to build the size line and the tag line without a new
	 * builder per item.
	 */
	StringBuilder stringBuilder = new StringBuilder(1000);
	public Globals.TabType mOpenType;
	
	/**
	 * Column count for list mode, set in onLayout and never below 1; grid mode uses
	 * mNumGridColumns instead.
	 */
	private int mNumberOfColumns;
	public int mNumGridColumns;
	/**
	 * Thumbnail spacing converted from dip to pixels once in init; drawGrid uses it as the gap
	 * between cells and the margin before the first one.
	 */
	private float mThumbSpacing;

	public ArrayList<ImageAdapterItem> mImageItems = new ArrayList<ImageAdapterItem>();
	
	/**
	 * Turns raw gestures into highlight changes and actions; mGestureDetector feeds it only the
	 * events that onTouchEvent passes on.
	 */
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener{

		@Override
		public boolean onDown(MotionEvent e) {
			// Highlights whatever item is under the finger as soon as it touches; -1 from the hit
			// test leaves nothing to repaint.
			mSelectedIndex=getImageOnPosition(e.getX(),e.getY());
			if (mSelectedIndex != -1) {
					invalidate();				
			}
			return false;
		}
		
		@Override
		public boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// A scroll means the touch was not a tap, so the highlight from onDown is dropped.
			if (mSelectedIndex != -1) {
				mSelectedIndex = -1;		  								  
				invalidate();				
			}
			return false;
		}
		
	    @Override
	    public boolean onSingleTapUp(MotionEvent e) {

	        ListOfImagesActivity anActivity = (ListOfImagesActivity)mContext;    	
	        return (anActivity.processSingleTapUp(e));
	    }
	

	    @Override
	    public void onLongPress(MotionEvent e) {
			// Before Honeycomb a floating context menu is shown for the pressed item; on later
			// versions an action mode is started instead and check mode is switched on.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {	    	
				mContextMenuType = Globals.ContextMenuType.NORMAL;
		        if (mSelectedIndex != -1) {
			        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		            // The index is copied because mSelectedIndex is cleared next to remove the
		            // highlight, while the menu actions still need to know which item was pressed.
		            mSelectedForMenuIndex = mSelectedIndex; // Remember selected index		            	
		        	mSelectedIndex = -1;
		        	invalidate();  // Disable selection highlight
		            showContextMenu();
		        }			
			}
			else{
				
				// The action mode is started first and check mode set before the press is
				// forwarded, so processSingleTapUp handles it as a tap in check mode.
				mContextMenuType = Globals.ContextMenuType.NORMAL;
				((ListOfImagesActivity)mContext).mActionMode = ((ListOfImagesActivity)mContext).startActionMode(((ListOfImagesActivity)mContext).mActionModeCallback);
	            Globals.isCheckMode=true;	
	            ListOfImagesActivity anActivity = (ListOfImagesActivity)mContext;
	            anActivity.processSingleTapUp(e);					
			}
	    }		
	}

	/**
	 * Counts items whose checked flag is set; 0 for an empty list.
	 */
	private int getNumSelectedImages() {
		int numSelectedImages = 0;
		
		for(ImageAdapterItem imageItem : mImageItems) {
			if (imageItem.checked)
				numSelectedImages++;
		}
		
		return numSelectedImages;
	}
	
	/**
	 * Fills the per-image menu; which items appear depends on the tab the images were opened from.
	 */
	public void createNormalMenu(Menu aMenu) {
		aMenu.add(0, IMAGES_MENU_INDEX_EDIT_TAGS, 0, R.string.editTags);		
		aMenu.add(0, IMAGES_MENU_INDEX_RATE_IMAGES, 0, R.string.rating);
		aMenu.add(0, IMAGES_MENU_INDEX_ROTATE, 0, R.string.rotate);
		aMenu.add(0, IMAGES_MENU_INDEX_SHARE, 0, R.string.share);
		
		// Protected-folder images get unprotect instead of add-to-album and protect, and only
		// album views can remove from the current album.
		if (mOpenType == Globals.TabType.ALBUMS) 
			aMenu.add(0, IMAGES_MENU_INDEX_REMOVE_FROM_THIS_ALBUM, 0, R.string.removeFromThisAlbum);
		
		if (mOpenType != Globals.TabType.PROTECTED_FOLDERS)
			aMenu.add(0, IMAGES_MENU_INDEX_ADD_TO_ALBUM, 0, R.string.addToExistingAlbum);

		if (mOpenType != Globals.TabType.PROTECTED_FOLDERS)
			aMenu.add(0, IMAGES_MENU_INDEX_PROTECT_IMAGES, 0, R.string.protectImages);
		
		if (mOpenType == Globals.TabType.PROTECTED_FOLDERS)
			aMenu.add(0, IMAGES_MENU_INDEX_UNPROTECT_IMAGES, 0, R.string.unprotectImages);

		aMenu.add(0, IMAGES_MENU_INDEX_REFRESH_THUMBS, 0, R.string.refreshThumbs);
		
		aMenu.add(0, IMAGES_MENU_INDEX_COPY_IMAGES, 0, R.string.copyImages);
		aMenu.add(0, IMAGES_MENU_INDEX_MOVE_IMAGES, 0, R.string.moveImages);
		
		int numImagesSelected = getNumSelectedImages();

		// Rename acts on a single image, so it stays in the menu but is hidden once more than one
		// image is checked.
		MenuItem tempItem = aMenu.add(0, IMAGES_MENU_INDEX_RENAME_IMAGE, 0, R.string.renameImage);
		if (numImagesSelected > 1)
			tempItem.setVisible(false);
		
		aMenu.add(0, IMAGES_MENU_INDEX_DELETE_IMAGES, 0, R.string.deleteImages);

		aMenu.add(0, IMAGES_MENU_INDEX_DESELECT_ALL, 0, R.string.deselectAll);
		aMenu.add(0, IMAGES_MENU_INDEX_SELECT_ALL, 0, R.string.selectAll);

		((ListOfImagesActivity)mContext).fixMenuItemsMenuItem(aMenu);
		aMenu.add(0, IMAGES_MENU_INDEX_INVERT_SELECTION, 0, R.string.invertSelection);
		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu) {
		super.onCreateContextMenu(menu);
		
		// In check mode the header shows how many images are checked, e.g. "Image (3)".
		String suffix = "";
		if (Globals.isCheckMode) {
			ArrayList<ImageAdapterItem> selectedItems = getSelectedImages();
			suffix = " (" + selectedItems.size() + ")";
		}
		
		// mContextMenuType, set before the menu is shown, decides which of the menus is built.
		if (mContextMenuType == Globals.ContextMenuType.NORMAL) {
			menu.setHeaderTitle("Image" + suffix);
			createNormalMenu(menu);
		}
		else if (mContextMenuType == Globals.ContextMenuType.SORT_TYPES) {
			((Activity)mContext).getMenuInflater().inflate(R.menu.images_sort_options_menu, menu);
			menu.setHeaderTitle("Sort images by");         
			CommonFunctions.selectSortingItem(Globals.imagesSortBy, menu);
		}
		else if (mContextMenuType == Globals.ContextMenuType.ALBUMS) {
			menu.setHeaderTitle("Select album");         			    			
			ArrayList<CommonListAdapterItem> dbAlbums = new ArrayList<CommonListAdapterItem>();
			
			Globals.mDatabaseWrapper.loadAlbums(dbAlbums);
			
			// Id -1 marks the new-album entry; every other entry carries the album's database id.
			menu.add(Menu.NONE, -1, Menu.NONE, "Add to new album");
			
	        for (CommonListAdapterItem anAlbum : dbAlbums) {
		        menu.add(Menu.NONE, anAlbum.id, Menu.NONE, anAlbum.title);	        	  
	        }
		}
		else if (mContextMenuType == Globals.ContextMenuType.PROTECTED_IMAGES) {
			menu.setHeaderTitle("Select folder");         	
		    		ArrayList<CommonListAdapterItem> protectedFolders;
		    		protectedFolders = new ArrayList<CommonListAdapterItem>();
		    		protectedFolders = Globals.mDatabaseWrapper.getProtectedFolders();		           
		    		
		    		// As with albums, -1 is the new-folder entry and the rest use folder ids.
		    		menu.add(Menu.NONE, -1, Menu.NONE, "Add to new folder");
		    		
		            for (CommonListAdapterItem aFolder : protectedFolders) {
			        		menu.add(Menu.NONE, aFolder.id, Menu.NONE, aFolder.title);	        	  
		            }
		}
		else if (mContextMenuType == Globals.ContextMenuType.RATE_IMAGES) {
			
			menu.setHeaderTitle("Rate image(s)");         			    			
			// Item ids equal the rating chosen: 0 removes the rating and 1 to 5 set that many
			// stars.
			int id = 0;
			
			menu.add(Menu.NONE, id, Menu.NONE, "Remove rating");
			
			id = 1;
	        menu.add(Menu.NONE, id++, Menu.NONE, "1");
	        menu.add(Menu.NONE, id++, Menu.NONE, "2");
	        menu.add(Menu.NONE, id++, Menu.NONE, "3");
	        menu.add(Menu.NONE, id++, Menu.NONE, "4");
	        menu.add(Menu.NONE, id++, Menu.NONE, "5");
		}
		else if (mContextMenuType == Globals.ContextMenuType.ROTATE) {
			((Activity)mContext).getMenuInflater().inflate(R.menu.rotate_images_menu, menu);
			menu.setHeaderTitle("Rotate images");
		}
	}
	
	// Gestures events
	@Override
    public boolean onTouchEvent(MotionEvent e) {
		boolean eventProcessed = false;

    	// The base view handles the event first; the gesture detector sees it only when
    	// mayProcessThisEvent allows, and false is returned whenever the detector reports the
    	// event handled.
    	eventProcessed = super.onTouchEvent(e);

    	if ((mayProcessThisEvent(e)) && mGestureDetector.onTouchEvent(e)) {
            eventProcessed = false;
    	}

    	return (eventProcessed);            
    }
    
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	    super.onLayout(changed, l, t, r, b);
	    
	    // Sizes are refreshed before the pending scroll, because getScrollPositionForIndex
	    // multiplies by mRowHeight.
	    calculateSizes();
	    
	    if (mScrollToIndex != -1) {
	    	scrollToIndex(mScrollToIndex);
	    	mScrollToIndex = -1;
	    }
	    
	    int imageViewWidth = r - l;
	    int imageViewHeight = b - t;	    

	    // The list column count comes from the laid-out view size, not from the display width.
	    mNumberOfColumns=Globals.getNumListsColumns(imageViewWidth, imageViewHeight);
	    // Make sure there is at least 1 columns
	    if (mNumberOfColumns == 0)
	    	mNumberOfColumns=1;
	}    

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	   super.onSizeChanged(w, h, oldw, oldh);
	   mWidth = w;
	   mHeight = h;
	}
		
	
	public ListOfImagesList(Context aContext) {
		super(aContext);
		init(aContext);
	}
	
	public ListOfImagesList(Context aContext, AttributeSet attrs) {
		super(aContext, attrs);
		init(aContext);		
	}

	public ListOfImagesList(Context aContext, AttributeSet attrs, int defStyle) {
		super(aContext, attrs, defStyle);
		init(aContext);
	}

	/**
	 * Sets up drawing flags, loads every drawable, builds the gesture detector and prepares the
	 * two paints; the constructors call it once after the base view is built.
	 */
	public void init(Context aContext) {
		Rect imageRect = new Rect();
		Rect mImageDrawingRect = new Rect();
		Rect mThumbnailDrawingRect = new Rect();
		
		// Drawing cache is turned off and onDraw enabled so thumbnails arriving from the thumbnail
		// manager appear on the next invalidate.
		setDrawingCacheEnabled(false);
		setWillNotCacheDrawing(true);
		// This is needed, otherwise onDraw is not called
		setWillNotDraw(false);
		
		mStarBitmapDrawable[0] = (BitmapDrawable)mContext.getResources().getDrawable(R.drawable.star1);
		mStarBitmapDrawable[1] = (BitmapDrawable)mContext.getResources().getDrawable(R.drawable.star2);
		mStarBitmapDrawable[2] = (BitmapDrawable)mContext.getResources().getDrawable(R.drawable.star3);
		mStarBitmapDrawable[3] = (BitmapDrawable)mContext.getResources().getDrawable(R.drawable.star4);
		mStarBitmapDrawable[4] = (BitmapDrawable)mContext.getResources().getDrawable(R.drawable.star5);

		mNinePatchBorder = (NinePatchDrawable)mContext.getResources().getDrawable(R.drawable.thumbnail_border);
		mCheckedBitmapDrawable = (BitmapDrawable)mContext.getResources().getDrawable(R.drawable.checked);
		mUncheckedBitmapDrawable = (BitmapDrawable)mContext.getResources().getDrawable(R.drawable.unchecked);
		mPlayButtonBitmapDrawable = (BitmapDrawable)mContext.getResources().getDrawable(R.drawable.media_play_blue);

		
        mGestureDetector = new GestureDetector(new MyGestureListener());

		mPaint = new Paint();		
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setAlpha(255);
		
		// Stroke paint for the selection and check border in grid mode; drawList sets the same
		// colour, alpha and width on mPaint instead.
		mSelectionPaint = new Paint();
		mSelectionPaint.setColor(mContext.getResources().getColor(R.color.selected_image_border));
		mSelectionPaint.setAlpha(Globals.ALPHA_SELECTED);
		mSelectionPaint.setStyle(Paint.Style.STROKE);
		mSelectionPaint.setStrokeWidth(CommonFunctions.getPixelsFromDip(Globals.SELECTED_STROKE_WIDTH_DIP));		

		mThumbSpacing = CommonFunctions.getPixelsFromDip(Globals.GetThumbsSpacingDip());		
	}
	
	/**
	 * Grid mode takes its column count and thumbnail size from Globals; list mode converts the
	 * configured dip sizes to pixels. Neither branch runs for any other view type, leaving the
	 * previous values.
	 */
	public void calculateSizes() {
		Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay();
		@SuppressWarnings("deprecation")
		int displayWidth = display.getWidth();
		
		if (Globals.listOfImagesViewType == Globals.ListOfImagesViewType.vtGridView) {
			mNumGridColumns =  Globals.getNumColumnsForGrid();				
			mThumbSize = Globals.getGridThumbsSize(); 
			mRowHeight = (int) (mThumbSize + CommonFunctions.getPixelsFromDip(Globals.GetThumbsSpacingDip()));
		}
		else if (Globals.listOfImagesViewType == Globals.ListOfImagesViewType.vtListView) {
		    mRowHeight=1 + (int)CommonFunctions.getPixelsFromDip(Globals.getListRowHeightInDip());
		    mThumbSize=(int)CommonFunctions.getPixelsFromDip(Globals.getListThumbsSizeInDip());
		}
	}
	
	
	/**
	 * aRow is the item counter already advanced past the current item, so aRow - 1 is the current
	 * 1-based position; the highlighted item uses the selected text colour, others white.
	 */
	public void setItemColor(int aRow) {
	
		// If selected - show in selection color, otherwise in white
		if (mSelectedIndex != aRow - 1) {
			mPaint.setColor(Color.WHITE);
		}
		else {
			mPaint.setColor(mContext.getResources().getColor(R.color.selected_text));
		}	
	}

    @Override
	public void onDraw(Canvas canvas){
    	// Bitmap filtering smooths thumbnails scaled from their source size to the target rect.
    	mPaint.setFilterBitmap(true);
    	
		if (Globals.listOfImagesViewType == Globals.ListOfImagesViewType.vtGridView) {
			drawGrid(canvas);
		}
		else if (Globals.listOfImagesViewType == Globals.ListOfImagesViewType.vtListView) {
			drawList(canvas);
		}
		
		// The base class draws after the items, so anything it paints appears on top of them.
		super.onDraw(canvas);
    }

    
    /**
     * Lays items out in rows of mNumberOfColumns columns, each with a thumbnail at the left and
     * text lines to its right, drawing only rows that overlap the visible scroll window.
     */
    public void drawList(Canvas canvas) {
	    int row=1;
		int col=1;
		int counter=1;
		
		// Date and time formats follow the device's locale and 12/24-hour settings.
		DateFormat anDateFormatter = android.text.format.DateFormat.getDateFormat(Globals.mApplicationContext);
		DateFormat anTimeFormatter = android.text.format.DateFormat.getTimeFormat(Globals.mApplicationContext);

		for (ImageAdapterItem anItem : mImageItems) {
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setAlpha(255);
			mPaint.setStrokeWidth(1);
			
			// Centres the thumbnail vertically in its row, e.g. row 61 and thumb 51 give a 5-pixel
			// top margin.
			int thumbYMargin = (mRowHeight - mThumbSize) / 2;
			int thumbXMargin = (int) CommonFunctions.getPixelsFromDip(Globals.LIST_LEFT_PADDING_DIP);
			
			int drawAreaTop = getScrollY();
			int drawAreaBottom = getScrollY() + getHeight();
					
			// Column boundaries are rounded from a float width so rounding errors do not add up
			// across columns.
			int left	= Math.round((col - 1) * ((float)mWidth / mNumberOfColumns));
			int top	= Math.round((row - 1) * mRowHeight);
			int right	= left + Math.round(mWidth / mNumberOfColumns);
			int bottom	= top + mRowHeight;
			
			mThumbSquareRect.left = left + thumbXMargin;
			mThumbSquareRect.top= top + thumbYMargin;
			mThumbSquareRect.right = left + mThumbSize + thumbXMargin;
			mThumbSquareRect.bottom = top + thumbYMargin + mThumbSize;
			
			mThumbRealRect.left = mThumbSquareRect.left; 
			mThumbRealRect.top = mThumbSquareRect.top;
			mThumbRealRect.right = mThumbSquareRect.right;
			mThumbRealRect.bottom = mThumbSquareRect.bottom;			

			// Advance to next position
			{
				    // The counter is advanced before the item is drawn, so from here on counter -
				    // 1 is this item's 1-based position.
				    counter++;
				    col=col+1;
					
					if (col>mNumberOfColumns) {
						col=1;
						row+=1;
					}
			}

			if (mSelectedIndex == counter - 1) {
				updateRectForSelected(mThumbRealRect);
			}

			// Draw only items that are visible
			boolean itemNeedsToBeDrawn = ((top >= drawAreaTop) && (top <= drawAreaBottom)) || ((bottom >= drawAreaTop) && (bottom <= drawAreaBottom));
			
			if (itemNeedsToBeDrawn) {
				// Clip changes for this row are undone by the restore at the end of the block.
				canvas.save(Canvas.CLIP_SAVE_FLAG);
				
				mPaint.setColor(mContext.getResources().getColor(R.color.list_divider));

				// Draw divider under thumbnail
				canvas.drawLine(0, bottom - 1, getWidth(), bottom - 1, mPaint);
				canvas.drawLine(0, bottom    , getWidth() , bottom    , mPaint);

				// Set clipping area so we don't draw over next image 
				// Also - we leave space for divider below
				canvas.clipRect(left, top, right - 5, bottom, Region.Op.INTERSECT);
				
				// Draw bitmap
				Bitmap theBitmap;

				// The thumbnail manager may return null; the row then gets its border, icons and
				// text without an image.
				theBitmap = Globals.mThumbnailManager.getThumbnailForPath(anItem.imagePath, anItem);

				if (theBitmap != null) {
					
					if (Globals.drawSquareThumbs) {
						int sourceTranslateX = 0;
						int sourceTranslateY = 0;

						// The centred square of the bitmap is drawn.
						if (theBitmap.getWidth() > theBitmap.getHeight()) {
							// Crops the centre square of the bitmap, e.g. 300x200 gives offset 50
							// and a source rect of 50..250 by 0..200.
							sourceTranslateX = (theBitmap.getWidth() - theBitmap.getHeight()) / 2;
						}
						else {
							sourceTranslateY = (theBitmap.getHeight() - theBitmap.getWidth()) / 2;
						}

						// Draw into the thumbnail square
						canvas.save(Canvas.CLIP_SAVE_FLAG);
						
						// Set clipping area e.g. not to draw thumbnail again
						canvas.clipRect(mThumbRealRect.left, mThumbRealRect.top, mThumbRealRect.right, mThumbRealRect.bottom, Region.Op.INTERSECT);
						canvas.drawBitmap(theBitmap, new Rect(sourceTranslateX, sourceTranslateY, theBitmap.getWidth() - sourceTranslateX, theBitmap.getHeight() - sourceTranslateY), mThumbRealRect, mPaint);

						canvas.restore();
					}
					else {
						float theRatio;
						
						// Draw whole image (resized to fit rectangle - that has square dimensions)
						if (theBitmap.getWidth() > theBitmap.getHeight()) {
							// Landscape image
							theRatio = (float)theBitmap.getWidth() / mThumbSize;
							// Top shift
							top= (int) (mThumbSquareRect.top + (mThumbSize - (theBitmap.getHeight() / theRatio)) / 2);
							left=mThumbSquareRect.left;
						}
						else {
							// Portrait image
							theRatio = (float)theBitmap.getHeight() / (float)mThumbSize;
							// Left shift
							left = (int) (mThumbSquareRect.left + (mThumbSize - (theBitmap.getWidth()/ theRatio)) / 2);    
							top=mThumbSquareRect.top;
						}
						
						// Update real thumbnail size, since resizing was done
						mThumbRealRect.left = left;
						mThumbRealRect.top = top;
						mThumbRealRect.right = left + (int) (theBitmap.getWidth() / theRatio);
						mThumbRealRect.bottom = top + (int) (theBitmap.getHeight() / theRatio);
						
						// The fitted rect replaced the enlarged one set earlier, so the selection
						// enlargement is applied again.
						if (mSelectedIndex == counter - 1) {
							updateRectForSelected(mThumbRealRect);
						}

						canvas.drawBitmap(theBitmap, new Rect(0, 0, theBitmap.getWidth(), theBitmap.getHeight()), mThumbRealRect, mPaint);
					}				
				}

				if (mNinePatchBorder != null) {
					if (Globals.drawThumbnailsBorder) {
						
						mNinePatchBorder.setBounds(mThumbRealRect);
						mNinePatchBorder.draw(canvas);
						
					}
				}

				// Draw 'play' icon for video
				if (anItem.isVideo == 1) {
					Rect iconBounds; 
					iconBounds = new Rect(mThumbSquareRect);
					// The play icon covers the middle half of the thumbnail cell, an inset of a
					// quarter of its size on each side.
					iconBounds.inset((mThumbSquareRect.right - mThumbSquareRect.left) / 4, (mThumbSquareRect.bottom - mThumbSquareRect.top) / 4);

					mPlayButtonBitmapDrawable.setBounds(iconBounds);
					mPlayButtonBitmapDrawable.setAlpha(Globals.PLAY_BUTTON_ALPHA);
					mPlayButtonBitmapDrawable.draw(canvas);	
				}				
									
				// Draw rating
				if (theBitmap != null)
				if (Globals.showRatings) {
					// Star strip height is an eighth of the thumbnail; its width is one height per
					// star, centred horizontally on the bottom edge.
					int ratingHeight = (mThumbSquareRect.bottom - mThumbSquareRect.top) / 8;
					
					if ((anItem.rating >= 1) && (anItem.rating <= 5)) {
					
						int ratingWidth = ratingHeight * (int) anItem.rating;

						int xPos =(mThumbSize - ratingWidth) / 2;
						mStarBitmapDrawable[(int)anItem.rating - 1].setBounds(
								mThumbSquareRect.left + xPos, 
								mThumbSquareRect.bottom - ratingHeight, 
								mThumbSquareRect.left + xPos + ratingWidth, 
								mThumbSquareRect.bottom);
						mStarBitmapDrawable[(int)anItem.rating - 1].draw(canvas);							
					}
				}
				
				// Draw checkboxes (check / uncheck)
				if (Globals.isCheckMode) {
					BitmapDrawable backgroundBitmap = anItem.checked ? mCheckedBitmapDrawable : mUncheckedBitmapDrawable;
					
					// The check icon is a quarter of the drawn thumbnail's height, placed in its
					// top-right corner.
					int iconSize = (mThumbRealRect.bottom - mThumbRealRect.top) / 4;
					
					backgroundBitmap.setBounds(
							mThumbRealRect.right - iconSize, 
							mThumbRealRect.top, 
							mThumbRealRect.right, 
							mThumbRealRect.top + iconSize);
					backgroundBitmap.draw(canvas);					
				}

				int textSizeMargin;  
				int textHeight;
				float yPos;

				textSizeMargin = (int) CommonFunctions.getPixelsFromDip(Globals.LIST_LEFT_PADDING_TEXT_DIP);
				textHeight = (int) CommonFunctions.getPixelsFromDip(Globals.LIST_FONT_SIZE_LARGE_DIP);
				
				mPaint.setTextSize(textHeight);
				Paint.FontMetrics fontInfo = mPaint.getFontMetrics(); 
				
				setItemColor(counter);
				
				// fontInfo.top is negative, so subtracting it puts the top of the name text level
				// with the thumbnail's top.
				yPos = mThumbSquareRect.top - fontInfo.top;

				canvas.drawText(anItem.imageName, mThumbSquareRect.right + textSizeMargin, yPos, mPaint);

				textHeight = (int) (Globals.LIST_FONT_SIZE_SMALL_DIP * getResources().getDisplayMetrics().density);
				mPaint.setTextSize(textHeight);
				fontInfo = mPaint.getFontMetrics(); 
				
				setItemColor(counter);
				
				if (mSelectedIndex != counter - 1)
					mPaint.setColor(Color.GRAY);
				else
					mPaint.setColor(mContext.getResources().getColor(R.color.selected_text));
								
				// Grouping uses '.' as separator, e.g. 1234567 bytes shows as "1.234.567 bytes".
				DecimalFormat sizeFormatter = new DecimalFormat();

				sizeFormatter.setGroupingUsed(true);
				DecimalFormatSymbols dfs = sizeFormatter.getDecimalFormatSymbols();
				dfs.setGroupingSeparator('.');
				sizeFormatter.setDecimalFormatSymbols(dfs);
				

				stringBuilder.setLength(0);
				stringBuilder.append(sizeFormatter.format(anItem.size));
				stringBuilder.append(" bytes");
				
				// Dimensions are prepended in reverse order, so with 4000x3000 the line reads
				// "4000 x 3000, 1.234.567 bytes"; videos and images without known dimensions get
				// the size only.
				if ((anItem.isVideo == 0) && (anItem.width != 0) && (anItem.height != 0)) {
					stringBuilder.insert(0, ", ");
					stringBuilder.insert(0, Integer.toString(anItem.height));
					stringBuilder.insert(0, " x ");
					stringBuilder.insert(0, Integer.toString(anItem.width));
				}

				// The size line sits on the thumbnail's bottom edge; each later line moves up by
				// one line height (bottom minus top of the font), giving camera model, then tags,
				// then date going upward.
				yPos = mThumbSquareRect.bottom - mPaint.descent();
				
				canvas.drawText(stringBuilder.toString(), mThumbSquareRect.right + textSizeMargin, yPos, mPaint);
				String cameraModel="";
				cameraModel = "" + CommonFunctions.emptyIfNull(anItem.cameraModel);
				
				yPos -= fontInfo.bottom;
				yPos += fontInfo.top;

				canvas.drawText(cameraModel, mThumbSquareRect.right + textSizeMargin, yPos, mPaint);

				stringBuilder.setLength(0);
				
				boolean flagIsFirstTime=true;

				// Tags are joined as "a, b, c"; an empty tag list draws an empty line.
				for (int iTags = 0; iTags <= anItem.tags.size() - 1; iTags++) {
					String aTag=anItem.tags.get(iTags);

					if (flagIsFirstTime == false)
						stringBuilder.append(", ");

					stringBuilder.append(aTag);
					flagIsFirstTime=false;
				}
				
				yPos -= fontInfo.bottom;
				yPos += fontInfo.top;

				canvas.drawText(stringBuilder.toString(), mThumbSquareRect.right + textSizeMargin, yPos, mPaint);

				Date creationDate;
				int creationTime;
				
				// The capture date is used when set, otherwise the file's last-modified time.
				if (anItem.datePhotoTaken > 0) {
					creationDate = new Date(anItem.datePhotoTaken);
					creationTime = (int) (anItem.datePhotoTaken);
				}
				else {
					creationDate = new Date(anItem.lastModifiedDate);
					creationTime = (int) (anItem.lastModifiedDate);
				}
					
				String strSelectedTime = anDateFormatter.format(creationDate) + " " + anTimeFormatter.format(creationDate);
				float textWidth = mPaint.measureText(strSelectedTime);
				
				mPaint.setColor(Color.BLACK);
				setItemColor(counter);
				
				yPos -= fontInfo.bottom;
				yPos += fontInfo.top;
				canvas.drawText(strSelectedTime, mThumbSquareRect.right + textSizeMargin, yPos, mPaint);
							
				// Draw boxes around selected and checked images
				
				if ((mSelectedIndex == counter - 1) || (Globals.isCheckMode && anItem.checked)) {
					mPaint.setColor(mContext.getResources().getColor(R.color.selected_image_border));
					mPaint.setAlpha(Globals.ALPHA_SELECTED);
					mPaint.setStyle(Paint.Style.STROKE);
					mPaint.setStrokeWidth(CommonFunctions.getPixelsFromDip(Globals.SELECTED_STROKE_WIDTH_DIP));
					canvas.drawRect(mThumbRealRect, mPaint);
				}
								
				canvas.restore();
			}
		}		
	}
	
	/**
	 * Returns a grid cell rect in content coordinates, e.g. col 3 with thumb 100 and spacing 8
	 * gives left 2*100 + 2*8 + 8 = 224; the same mTempRect object is returned every call, so its
	 * values must be read before the next call.
	 */
	public Rect getGridItemRect(int row, int col) {
		
		Rect theRect;
		
		theRect = mTempRect;
		theRect.left = (int)((col - 1) * mThumbSize + (col - 1) * CommonFunctions.getPixelsFromDip(Globals.GetThumbsSpacingDip()) + CommonFunctions.getPixelsFromDip(Globals.GetThumbsSpacingDip()));
		theRect.top = (int)((row - 1) * mThumbSize + (row - 1) * CommonFunctions.getPixelsFromDip(Globals.GetThumbsSpacingDip()) + CommonFunctions.getPixelsFromDip(Globals.GetThumbsSpacingDip()));
		theRect.right = theRect.left + mThumbSize;
		theRect.bottom = theRect.top + mThumbSize;

		return theRect;
	}

	/**
	 * Grows the rect by Globals.RESIZE_SELECTED on every side so the highlighted thumbnail looks
	 * enlarged.
	 */
	public void updateRectForSelected(Rect aRect) {
		int borderWidth = Globals.RESIZE_SELECTED;  
		
		aRect.left -= borderWidth;
		aRect.top -= borderWidth;
		aRect.right += borderWidth;
		aRect.bottom += borderWidth;		
	}

	/**
	 * Draws the visible grid cells with thumbnail, border, rating, play icon, selection border and
	 * check icon, then repeats the highlighted item's border on top of everything.
	 */
	public void drawGrid(Canvas aCanvas) {
		
		if (mImageItems == null || mImageItems.size() == 0 || mPaint == null)
			return;

		int row = 1;
		int col = 1;

		int drawAreaTop = getScrollY();
		int drawAreaBottom = getScrollY() + getHeight();
		boolean atLeastOneImageDrawn = false;
		int numImages = mImageItems.size();
		boolean selectedItemExists = false;
		BitmapDrawable checkBitmap;
		
		for (int i = 0; i < numImages; i++) {
			// Cell geometry must match getGridItemRect so taps land on the cell that was drawn.
			mThumbSquareRect.left    = (int)((col - 1) * mThumbSize + (col - 1) * mThumbSpacing + mThumbSpacing);
			mThumbSquareRect.top	   = (int)((row - 1) * mThumbSize + (row - 1) * mThumbSpacing + mThumbSpacing);
			mThumbSquareRect.right   = mThumbSquareRect.left + mThumbSize;
			mThumbSquareRect.bottom  = mThumbSquareRect.top  + mThumbSize;

			mThumbRealRect.left  = mThumbSquareRect.left; 
			mThumbRealRect.top	 = mThumbSquareRect.top;
			mThumbRealRect.right = mThumbSquareRect.right;
			mThumbRealRect.bottom= mThumbSquareRect.bottom;			
			
			if (mSelectedIndex == i + 1) {
				updateRectForSelected(mThumbRealRect);
			}

			col=col+1;
			
			if (col>mNumGridColumns) {
				col=1;
				row=row+1;
			}
			
			ImageAdapterItem anItem = mImageItems.get(i);
			boolean needToDrawItem;

			if ((mThumbSquareRect.top >= drawAreaTop) && (mThumbSquareRect.top <= drawAreaBottom) || (mThumbSquareRect.bottom >= drawAreaTop) && (mThumbSquareRect.bottom <= drawAreaBottom)) 
				needToDrawItem 		= true;
			else {
				needToDrawItem 		= false;
				
				// Cells come in increasing row order, so the first invisible cell after a drawn
				// one means all later cells are below the visible window and the loop can stop.
				if (atLeastOneImageDrawn)
					break;
			}
			
			if (needToDrawItem) {
	
				atLeastOneImageDrawn = true;

				Bitmap theBitmap;
				theBitmap = Globals.mThumbnailManager.getThumbnailForPath(anItem.imagePath, anItem);
				
				// Start from the cell origin; only the non-square fitting path moves one of these
				// to centre a letterboxed bitmap.
				int realThumbLeft = mThumbRealRect.left;
				int realThumbTop = mThumbRealRect.top;
						

				if (theBitmap != null) {
					float theRatio;

					if (Globals.drawSquareThumbs) {
						int bitmapOffsetX = 0;
						int bitmapOffsetY = 0;

						// The centred square of the bitmap is drawn.
						if (theBitmap.getWidth() > theBitmap.getHeight()) {
							bitmapOffsetX = (theBitmap.getWidth() - theBitmap.getHeight()) / 2;
						}
						else {
							bitmapOffsetY = (theBitmap.getHeight() - theBitmap.getWidth()) / 2;
						}

						// Draw into the thumbnail square
						aCanvas.save(Canvas.CLIP_SAVE_FLAG);
						// Set clipping area e.g. not to draw thumbnail again
						aCanvas.clipRect(mThumbRealRect.left, mThumbRealRect.top, mThumbRealRect.right, mThumbRealRect.bottom, Region.Op.INTERSECT);
						mDrawingRect.left	= bitmapOffsetX;
						mDrawingRect.top	= bitmapOffsetY;
						mDrawingRect.right	= theBitmap.getWidth() - bitmapOffsetX;
						mDrawingRect.bottom = theBitmap.getHeight() - bitmapOffsetY;
						aCanvas.drawBitmap(theBitmap, mDrawingRect, mThumbRealRect, mPaint);
						aCanvas.restore();
					}
					else {
						// Draw whole image (resized to fit rectangle - that has square dimensions)
						if (theBitmap.getWidth() > theBitmap.getHeight()) {
							// Landscape image
							theRatio = (float)theBitmap.getWidth() / (float)mThumbSize;
							// Landscape bitmaps keep the cell's left edge and are centred
							// vertically; portrait ones keep the top and are centred horizontally.
							realThumbTop= (int)(mThumbSquareRect.top + (mThumbSize - (theBitmap.getHeight() / theRatio)) / 2);
						}
						else {
							// Portrait image
							theRatio = (float)theBitmap.getHeight() / (float)mThumbSize;
							realThumbLeft = (int)(mThumbSquareRect.left + (mThumbSize - (theBitmap.getWidth()/ theRatio)) / 2);	
						}

						// Update real thumbnail size, since resizing was done
						mThumbRealRect.left = realThumbLeft;
						mThumbRealRect.top= realThumbTop;
						mThumbRealRect.right = realThumbLeft + (int) (theBitmap.getWidth() / theRatio);
						mThumbRealRect.bottom = realThumbTop + (int) (theBitmap.getHeight() / theRatio);
						
						if (mSelectedIndex == i + 1) {
							updateRectForSelected(mThumbRealRect);
						}

						mDrawingRect.left	= 0;
						mDrawingRect.top	= 0;
						mDrawingRect.right	= theBitmap.getWidth();
						mDrawingRect.bottom	= theBitmap.getHeight();					

						aCanvas.drawBitmap(theBitmap, mDrawingRect, mThumbRealRect, mPaint);
					}					
				}

				if (mNinePatchBorder != null) {
					if (Globals.drawThumbnailsBorder) {
						
						// Without a bitmap in fit mode the border uses the full square cell, as
						// there is no fitted rect.
						if (Globals.drawSquareThumbs) {
							mNinePatchBorder.setBounds(mThumbRealRect);
						}
						else {
							if (theBitmap != null)
								mNinePatchBorder.setBounds(mThumbRealRect.left, mThumbRealRect.top, mThumbRealRect.right, mThumbRealRect.bottom);
							else
								mNinePatchBorder.setBounds(mThumbSquareRect);
						}						
						
						mNinePatchBorder.draw(aCanvas);
					}
				}

				int ratingHeight = (mThumbSquareRect.bottom - mThumbSquareRect.top) / 8;

				if ((theBitmap != null) && (Globals.showRatings) && (anItem.rating >= 1) && (anItem.rating <= 5)) {
					// Number of stars
					int ratingWidth = ratingHeight + ((int) anItem.rating - 1) * ratingHeight; 
					
					// Start drawing from the middle
					int xPos =(mThumbSquareRect.right - mThumbSquareRect.left - ratingWidth) / 2;
					mStarBitmapDrawable[(int)anItem.rating - 1].setBounds(
							mThumbSquareRect.left + xPos, 
							mThumbSquareRect.bottom - ratingHeight, 
							mThumbSquareRect.left + xPos + ratingWidth, 
							mThumbSquareRect.bottom);
					mStarBitmapDrawable[(int)anItem.rating - 1].draw(aCanvas);	
			    }
				
				// Draw 'play' icon for video
				if (anItem.isVideo == 1) {
					mDrawingRect.set(mThumbSquareRect);
					mDrawingRect.inset((mThumbSquareRect.right - mThumbSquareRect.left) / 4, (mThumbSquareRect.bottom - mThumbSquareRect.top) / 4);

					mPlayButtonBitmapDrawable.setBounds(mDrawingRect);
					mPlayButtonBitmapDrawable.setAlpha(Globals.PLAY_BUTTON_ALPHA);
					mPlayButtonBitmapDrawable.draw(aCanvas);	
				}				
									
				if ((mSelectedIndex == i + 1) || (Globals.isCheckMode && anItem.checked)) {
					aCanvas.drawRect(mThumbRealRect, mSelectionPaint);
					
					if (mSelectedIndex == i + 1) {
						// The highlighted border is saved so it can be drawn once more after all
						// cells, above neighbours drawn later.
						mSelectedItemRect.set(mThumbRealRect);
						selectedItemExists = true;
					}
				} 
				
				if (Globals.isCheckMode) {
					checkBitmap = anItem.checked ? mCheckedBitmapDrawable : mUncheckedBitmapDrawable;
					int iconSize = (mThumbSquareRect.bottom - mThumbSquareRect.top) / 4;
					
					checkBitmap.setBounds(
							mThumbSquareRect.right - iconSize, 
							mThumbSquareRect.top, 
							mThumbSquareRect.right, 
							mThumbSquareRect.top + iconSize);
					checkBitmap.draw(aCanvas);					
				}
			} 
		}
		
		// Draw last the selected item, so nothing can draw over it
		if (selectedItemExists) {
			aCanvas.drawRect(mSelectedItemRect, mSelectionPaint);					
		}
	}
	
	/**
	 * Rounds up to whole rows, e.g. 10 items in 3 columns give 4; relies on onLayout having set a
	 * column count of at least 1.
	 */
	public int getNumRows() {
			if (mImageItems.size() == 0)
				return 0;
			else
			{
			    int tempRows = mImageItems.size() / mNumberOfColumns;
				if (mImageItems.size() % mNumberOfColumns != 0)
					tempRows = tempRows + 1;    
			
				return tempRows;
			}
	}
	
	/**
	 * Total content height used for scrolling; grid mode counts one spacing more than rows, e.g.
	 * 10 items, 3 columns, spacing 8 and thumb 100 give 8*5 + 400 = 440.
	 */
	public int getNeededHeight() {
		
		int neededHeight = 0;

		if (Globals.listOfImagesViewType == Globals.ListOfImagesViewType.vtGridView) {
			int neededRows = (int) Math.ceil((double)mImageItems.size() / getNumGridColumns());
			// Add 1 more row, for bottom spacing
			neededHeight = (int) (CommonFunctions.getPixelsFromDip(Globals.GetThumbsSpacingDip()) * (neededRows + 1) + (mThumbSize * neededRows));			
		}
		else if (Globals.listOfImagesViewType == Globals.ListOfImagesViewType.vtListView) {
		    neededHeight=getNumRows()*getRowHeight();
		}
		
		return neededHeight;
	}

	
	public int getRowHeight() {
		
		return mRowHeight;
	}
	
	public int getNumGridColumns() {
		
		return mNumGridColumns;
	}
	
	/**
	 * Returns the 1-based index of the first item in the top visible row, e.g. grid scrollY 250,
	 * row height 108 and 3 columns give (2 + 1)*3 - 2 = 7.
	 */
	public int getImageOnTopIndex() {
		int indexOnTop=0;
		
		if (Globals.listOfImagesViewType == Globals.ListOfImagesViewType.vtGridView) {
			indexOnTop = (getScrollY() / mRowHeight + 1) * mNumGridColumns - (mNumGridColumns - 1);
		}
		else if (Globals.listOfImagesViewType == Globals.ListOfImagesViewType.vtListView) {
			indexOnTop = (getScrollY() / mRowHeight) * mNumberOfColumns + 1;
		}
		
		return indexOnTop;
	}

	/**
	 * Scroll offset of the row holding a 1-based index, e.g. index 7 with 3 columns and row height
	 * 108 gives 2*108 = 216.
	 */
	public int getScrollPositionForIndex(int anImageIndex) {
		int position = 0;
		
		if (Globals.listOfImagesViewType == Globals.ListOfImagesViewType.vtGridView) {
			position = ((anImageIndex - 1) / mNumGridColumns) * mRowHeight;
		}
		else if (Globals.listOfImagesViewType == Globals.ListOfImagesViewType.vtListView) {
			position = ((anImageIndex - 1) / mNumberOfColumns) * mRowHeight;
		}
		
		return position;
		
	}
	
	public void scrollToIndex(int anImageIndex) {
		scrollTo(0, getScrollPositionForIndex(anImageIndex));
	}
	
	/**
	 * Maps a touch to a 1-based index from row and column, e.g. y 150 with row height 61 is row 3,
	 * and with 2 columns of 400 pixels x 500 is column 2, giving index 6; -1 if the list is empty
	 * or the index is past the end.
	 */
	public int getSelectedIndexInListMode(float aValueX, float aValueY) {
		int currentRow;					
		int selectedIndex;

		if (mImageItems.size() == 0)
			selectedIndex=-1;
		else {
		    currentRow = (int)((getScrollY() + aValueY) / mRowHeight + 1);
			
			selectedIndex= currentRow;

			if (mNumberOfColumns>1) {
				int mColumnWidth=mWidth/mNumberOfColumns;
				int currentColumn = (int)(aValueX / mColumnWidth + 1);			
				selectedIndex=(selectedIndex-1)*mNumberOfColumns+currentColumn;
			}

			if (selectedIndex>mImageItems.size())
				selectedIndex=-1;

			return selectedIndex;
		}

		return selectedIndex;
	}

	// Get image index that is at aXPos and aYPos
	public int getImageOnPosition(float aXPos, float aYPos){

		// Grid hits are found by testing each cell's rect in turn, with the touch's y shifted by
		// the scroll offset into content coordinates.
		if (Globals.listOfImagesViewType == Globals.ListOfImagesViewType.vtGridView) {
			float yPos = getScrollY() + aYPos;
			
			int row, col;
			int counter;
			
			row=1;
			col=1;
			counter=1;
			
			for(int i=0; i <= mImageItems.size() - 1; i++){
				Rect imageRect=getGridItemRect(row,col);
	
				if ((aXPos >= imageRect.left) && (aXPos <= imageRect.right) & (yPos >= imageRect.top) && (yPos <= imageRect.bottom)) {
					return counter;
				}
	
				col=col+1;
				
				if (col>getNumGridColumns()) {
					col=1;
					row=row+1;					
				}

				counter++;
			}	
		}
		else if (Globals.listOfImagesViewType == Globals.ListOfImagesViewType.vtListView) {
			return getSelectedIndexInListMode(aXPos, aYPos);			
		}
		
		// -1 means no item: the touch fell between or below the grid cells, or the view type is
		// neither grid nor list.
		return -1;
	}

	/**
	 * Sets or clears the checked flag on every item; callers must invalidate to repaint the
	 * checkboxes.
	 */
	public void setCheckedState(boolean aCheckState) {
		for(ImageAdapterItem imageItem : mImageItems) {
			imageItem.checked = aCheckState;
		}
	}
	
	/**
	 * Returns a new list of the checked items in display order; empty if none are checked.
	 */
	public ArrayList<ImageAdapterItem> getSelectedImages() {
		
		ArrayList<ImageAdapterItem> selectedItems = new ArrayList<ImageAdapterItem>();
				
		for(ImageAdapterItem imageItem : mImageItems) {
			if (imageItem.checked)
				selectedItems.add(imageItem);
		}
		
		return selectedItems;
	}

    @Override
    public void onScrollStopped() {
    		// When scrolling stops the thumbnail reader thread goes back to background priority.
    		if (Globals.mThumbnailManager != null)
    			Globals.mThumbnailManager.mThumbnailReader.setPriorityOfReader(android.os.Process.THREAD_PRIORITY_BACKGROUND);
    }

    @Override
    public void onScrollStarted() {
		// While scrolling the reader priority is set to one of two fixed values, chosen by
		// Globals.isMultiCore.
		if (Globals.mThumbnailManager != null) {
			if (Globals.isMultiCore == false)
				Globals.mThumbnailManager.mThumbnailReader.setPriorityOfReader(4);
			else
				Globals.mThumbnailManager.mThumbnailReader.setPriorityOfReader(7);
		}
    }
}
