/*
 * Draws page thumbnails as a grid inside a scroll container and maps taps back to page indices.
 * Grid positions are first computed for a vertical sidebar, with
 * `Globals.thumbnailsSidebarNumColumns` thumbnails per row. For strips that are not left or right
 * sidebars, `swapRect` exchanges x and y, so rows run along the horizontal axis of a
 * `HorizontalScrollView` parent. `onDraw` draws only the cells that fall inside the parent's
 * visible range, fitting each thumbnail into its cell. A tap resolves to a 1-based id through
 * `getImageOnPosition`, and the 0-based index is passed to the activity. `makeIndexVisible`
 * scrolls the parent so the selected cell is shown.
 */
package com.melvidex.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import java.util.ArrayList;

public class FilmStrip extends View {
	
	/**
	 * Gap in pixels between cells; integer halving gives a 5-pixel margin before the first row and
	 * column.
	 */
	private static int SPACE_BETWEEN_THUMBS = 10;
	ViewImageActivity mActivity;
	private Paint mPaint;
	/**
	 * Zero-based index of the highlighted page, or -1 when nothing is selected.
	 */
	int mSelectedIndex = -1;
	private BitmapDrawable mPlayButtonBitmapDrawable;
	private GestureDetector mGestureDetector;
	private int mHeight;
	private int mWidth;
	float mThumbsSizeInPixels;
	int mFilmStripType;
	/**
	 * Must be set before the view is measured, because `onMeasure` reads its size without a null
	 * check.
	 */
	public ArrayList<PageDefinition> mPageDefinitions;
	
	
	//constructors used when inflating from layout XML
	public FilmStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public FilmStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public FilmStrip(Context context, int aFilmStripType) {
		super(context);
		mFilmStripType = aFilmStripType;
		init(context);
	}


	public void init(Context aContext) {
		// The context must be a `ViewImageActivity`, or this cast throws; the size lookup below
		// needs `mActivity`, so this assignment has to come first.
		mActivity = (ViewImageActivity)aContext;
		mPaint = new Paint();
		mGestureDetector = new GestureDetector(new MyGestureListener());
		mThumbsSizeInPixels = getThumbnailsSizeInPixels();
		mPlayButtonBitmapDrawable = (BitmapDrawable)mActivity.getResources().getDrawable(R.drawable.media_play_blue);
	}
	
	
public boolean onTouchEvent(MotionEvent event) {
		
		// Every touch goes to the gesture detector, whose listener returns true from `onDown` so
		// that later events of the same gesture keep arriving.
		return mGestureDetector.onTouchEvent(event);
	}
	
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		mWidth = right - left;
		mHeight = bottom - top;

		Display display = mActivity.getWindowManager().getDefaultDisplay();
		int displayWidth = display.getWidth();
		int displayHeight = display.getHeight();
		
			// Re-scrolls after each layout so the current selection stays in view; an index of -1
			// makes `makeIndexVisible` return without change.
			makeIndexVisible(mSelectedIndex);
	}	
	

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		int displayWidth = display.getWidth();
		int displayHeight = display.getHeight();

		int desiredWidth;
		int desiredHeight;
		
		// Example: 10 pages in 3 columns give ceil(10/3) = 4 rows.
		int mNumRows = (int) Math.ceil(((float) mPageDefinitions.size() / Globals.thumbnailsSidebarNumColumns));
		
		desiredWidth = Math.round(mThumbsSizeInPixels * Globals.thumbnailsSidebarNumColumns + SPACE_BETWEEN_THUMBS * Globals.thumbnailsSidebarNumColumns + (SPACE_BETWEEN_THUMBS / 2));
		desiredHeight = Math.round((mThumbsSizeInPixels + SPACE_BETWEEN_THUMBS) * mNumRows + SPACE_BETWEEN_THUMBS);

		// With size 80 and 3 columns, the width is round(240 + 30 + 5) = 275 and the height for 4
		// rows is 90 * 4 + 10 = 370; the pair is exchanged when the display is taller than wide.
		if (displayWidth > displayHeight) {
			setMeasuredDimension(desiredWidth, desiredHeight);
		} else {
			setMeasuredDimension(desiredHeight, desiredWidth);
		}
	}		
	
	
	public void onDraw(Canvas aCanvas) {
		if (mPageDefinitions != null) {	

			mPaint.setFilterBitmap(true);
				
			int aRow = 1;
			int aColumn = 1;
			
			Rect aBitmapRectArea = new Rect();
			Rect aScaledBitmapRect;
			
			int aCurrentIndex = 0;				
			
			int scrollDeviceLimitStartY;
			int scrollDeviceLimitEndY;			
			
			for (PageDefinition aPageDefinition : mPageDefinitions) {
				if (isLeftOrRightFilmStrip()) {
					// The parent type must match the strip type, or the cast throws; the scroll
					// window is read along Y for sidebars and along X otherwise.
					ScrollView filmStripScrollV = (ScrollView)this.getParent();

					scrollDeviceLimitStartY = filmStripScrollV.getScrollY();
					scrollDeviceLimitEndY = filmStripScrollV.getScrollY() + filmStripScrollV.getHeight(); 
				} else {
					HorizontalScrollView filmStripScrollH = (HorizontalScrollView)this.getParent();

					scrollDeviceLimitStartY = filmStripScrollH.getScrollX();
					scrollDeviceLimitEndY = filmStripScrollH.getScrollX() + filmStripScrollH.getWidth(); 
				}				
				
				
				// Cells are filled left to right, then row by row, in unswapped sidebar
				// coordinates.
				getGridItemRect(aRow, aColumn, aBitmapRectArea);
				
				// Copies the cell so the scaled rectangle can be resized without changing the cell
				// bounds.
				aScaledBitmapRect = new Rect(aBitmapRectArea.left, aBitmapRectArea.top, aBitmapRectArea.right, aBitmapRectArea.bottom);
				
				aCurrentIndex++;
				
				aColumn += 1;
									
				if (aColumn > Globals.thumbnailsSidebarNumColumns) {
					aRow += 1;
					aColumn = 1;
				}
				

				// Grows the square cell by 2 pixels on each side for the selection border, before
				// any swap.
				if (mSelectedIndex == aCurrentIndex - 1){
					updateRectForSelected(aScaledBitmapRect);
				}
				
				// The unswapped top and bottom lie on the scroll axis in both orientations, so
				// they can be compared with the parent's scroll window; a cell is drawn when
				// either edge falls inside it.
				if (aPageDefinition.activeImage != null && 
					(aScaledBitmapRect.top >= scrollDeviceLimitStartY && aScaledBitmapRect.top <= scrollDeviceLimitEndY
					|| aScaledBitmapRect.bottom >= scrollDeviceLimitStartY && aScaledBitmapRect.bottom <= scrollDeviceLimitEndY)) {
					
					Bitmap thumbnail = Globals.mThumbnailManager.getThumbnailForPath(aPageDefinition.activeImage.imageAdapterItem.imagePath, aPageDefinition.activeImage.imageAdapterItem);
					
					if (thumbnail != null) {

						// Square mode stretches the whole bitmap into the cell, so both rectangles
						// are swapped into view coordinates.
						if (Globals.drawSquareThumbs) {
							swapRect(aScaledBitmapRect);
							swapRect(aBitmapRectArea);
	
							aCanvas.drawBitmap(thumbnail, new Rect(0, 0, thumbnail.getWidth(), thumbnail.getHeight()), aScaledBitmapRect, mPaint);
						} else {
							// Only the cell is swapped here; the scaled rectangle is rebuilt from
							// it below.
							swapRect(aBitmapRectArea);

							int top;
							int left;
							float factor;
							// Example: a 160x120 bitmap in an 80 cell gives factor 2, drawn height
							// 60, so it is offset down by (80 - 60) / 2 = 10 to centre it.
							if (thumbnail.getWidth() > (thumbnail.getHeight())) { //horizontal photo								
								factor = thumbnail.getWidth() / mThumbsSizeInPixels; 								
								
								float diferenceHeight = mThumbsSizeInPixels - (thumbnail.getHeight()/factor);
								float adjustHeightValue = diferenceHeight / 2;
								
								top = (int)(aBitmapRectArea.top + adjustHeightValue);
								left = aBitmapRectArea.left;
							} else { //Vertical photo								
								factor = thumbnail.getHeight() / mThumbsSizeInPixels;							
								
								float diferenceWidht = mThumbsSizeInPixels - (thumbnail.getWidth()/factor);
								float adjustWidhtValue = diferenceWidht / 2;

								top = aBitmapRectArea.top;
								left = (int)(aBitmapRectArea.left + adjustWidhtValue);								
							}
														
							aScaledBitmapRect.left = left;
							aScaledBitmapRect.top = top;
							aScaledBitmapRect.right = (int)(thumbnail.getWidth()/factor) + left;
							aScaledBitmapRect.bottom = (int)(thumbnail.getHeight()/factor) + top;
							
							if (mSelectedIndex == aCurrentIndex - 1){
								updateRectForSelected(aScaledBitmapRect);
							}
												
							aCanvas.drawBitmap(thumbnail, new Rect(0, 0, thumbnail.getWidth(), thumbnail.getHeight()), aScaledBitmapRect, mPaint);
						}
					} else {
						// Without a bitmap, both rectangles are still swapped so that the play
						// icon and the border land in view coordinates.
						swapRect(aScaledBitmapRect);
						swapRect(aBitmapRectArea);
					}
					
					if (aPageDefinition.activeImage.imageAdapterItem.isVideo == 1) {						
						Rect areaRectForPlayButton = new Rect(aBitmapRectArea);
						
						// Insets a quarter of the cell on each side, so the play icon covers the
						// middle half.
						areaRectForPlayButton.inset((aBitmapRectArea.right - aBitmapRectArea.left) / 4, (aBitmapRectArea.bottom - aBitmapRectArea.top) / 4);

						mPlayButtonBitmapDrawable.setBounds(areaRectForPlayButton);
						mPlayButtonBitmapDrawable.setAlpha(Globals.PLAY_BUTTON_ALPHA);
						mPlayButtonBitmapDrawable.draw(aCanvas);
					}

					// The border uses whichever rectangle was drawn last, which is the fitted
					// bitmap rectangle when aspect fitting is on.
					if (mSelectedIndex == aCurrentIndex - 1) {
						mPaint.setColor(mActivity.getResources().getColor(R.color.selected_image_border));
						mPaint.setAlpha(Globals.ALPHA_SELECTED);
						mPaint.setStyle(Paint.Style.STROKE);
						mPaint.setStrokeWidth(CommonFunctions.getPixelsFromDip(Globals.SELECTED_STROKE_WIDTH_DIP));
						
						aCanvas.drawRect(aScaledBitmapRect, mPaint);
					}
				}
			}
		}
	}
	/**
	 * Expands the rectangle in place by 2 pixels on every side.
	 */
	public void updateRectForSelected(Rect aBitmapRect) {
		aBitmapRect.left = aBitmapRect.left - 2;
		aBitmapRect.top = aBitmapRect.top - 2;
		aBitmapRect.right = aBitmapRect.right + 2;
		aBitmapRect.bottom = aBitmapRect.bottom + 2;
		
	}
	
	
	/**
	 * Example: size 80, row 2, column 3 gives left 5 + 90*2 = 185, top 90 + 5 = 95, right 265 and
	 * bottom 175.
	 */
	public void getGridItemRect(int aRow, int aColumn, Rect aRect) {
		aRect.left = (SPACE_BETWEEN_THUMBS / 2) + Math.round(mThumbsSizeInPixels + SPACE_BETWEEN_THUMBS) * (aColumn - 1);
		aRect.top = Math.round(((mThumbsSizeInPixels + SPACE_BETWEEN_THUMBS) * (aRow - 1)) + (SPACE_BETWEEN_THUMBS / 2));
		aRect.right = Math.round((aRect.left + mThumbsSizeInPixels));
		aRect.bottom = Math.round((aRect.top + mThumbsSizeInPixels));
	}
	
	public int getImageOnPosition(float aXPos, float aYPos) {
		Rect aBitmapRectArea;
		
		int aCurrentID = 1;
		int aNumRows = 1;
		int aNumColumns = 1;

		// Adds this view's own vertical scroll offset to the touch Y before testing it against the
		// cells.
		float finalYPos = getScrollY() + aYPos;
		
		for (int i = 0; i <= mPageDefinitions.size() - 1; i++) {
			aBitmapRectArea = new Rect();
			getGridItemRect(aNumRows, aNumColumns, aBitmapRectArea);
			
			swapRect(aBitmapRectArea);

			// Non-short-circuit `&` on booleans still gives a plain AND; the id returned is
			// 1-based.
			if (aXPos >= aBitmapRectArea.left & aXPos <= aBitmapRectArea.right &  finalYPos >= aBitmapRectArea.top & 
					finalYPos <= aBitmapRectArea.bottom) {					
				return aCurrentID;
			}
			
			aNumColumns++;
			
			if (aNumColumns > Globals.thumbnailsSidebarNumColumns) {
				aNumColumns = 1;				
				aNumRows++;				
			} 
			
			aCurrentID++;
		}
		
		return -1;
	}
	
	
	/**
	 * Takes a 0-based index and returns its unswapped cell, or null when the index is negative or
	 * at least the page count.
	 */
	public Rect getImagePositionByIndex(int aIndex) {
		Rect aBitmapRectArea;

		int aCurrentID = 0;
		int aNumRows = 1;
		int aNumColumns = 1;
		
		for (int i = 0; i <= mPageDefinitions.size() - 1; i++) {
			
			if (aCurrentID == aIndex) {			
				aBitmapRectArea = new Rect();
								
				getGridItemRect(aNumRows, aNumColumns, aBitmapRectArea);
				
				return aBitmapRectArea;				
			}

			aNumColumns += 1;
			
			if (aNumColumns > Globals.thumbnailsSidebarNumColumns) {
				aNumColumns = 1;				
				aNumRows += 1;	
			}
			
			aCurrentID += 1;
		}

		return null;
	}

	
	public void makeIndexVisible(int aIndex) {
		Rect aBitmapRectArea = getImagePositionByIndex(aIndex);
		
		if (aBitmapRectArea == null) return;
		
		// The window starts at the half gap above the cell and spans one thumbnail, still measured
		// along the unswapped row axis.
		int scrollYStart = aBitmapRectArea.top - SPACE_BETWEEN_THUMBS / 2;
		int scrollYEnd = (int) (scrollYStart + mThumbsSizeInPixels);
		
		mSelectedIndex = aIndex;
				
		
		//the horizontal strip uses swapped coordinates, so its scroll axis is X
		View filmStripScroll;
		if (isLeftOrRightFilmStrip()) {
			filmStripScroll = (ScrollView)this.getParent();
		} else {
			filmStripScroll = (HorizontalScrollView)this.getParent();
		}
		
		// Scrolls only when the cell starts before the visible window or ends past it.
		if (isLeftOrRightFilmStrip()) {
			
			if (filmStripScroll.getScrollY() > scrollYStart 
					|| filmStripScroll.getScrollY() + filmStripScroll.getHeight() < scrollYEnd) {
					//scroll into scrollYStart						
					((ScrollView) filmStripScroll).smoothScrollTo(aBitmapRectArea.left, scrollYStart);
				}
			} else {
				// For horizontal strips the row axis maps to X, so the cell's row start becomes
				// the X target.
				if (filmStripScroll.getScrollX() > scrollYStart 
						|| filmStripScroll.getScrollX() + filmStripScroll.getWidth() < scrollYEnd) {
						//scroll into scrollYStart						
						((HorizontalScrollView) filmStripScroll).smoothScrollTo(scrollYStart, aBitmapRectArea.left);
				}
			}		
			
			invalidate();			
	}
	
	/**
	 * Exchanges left with top and right with bottom for horizontal strips, turning grid rows into
	 * columns on screen; sidebars are left unchanged.
	 */
	private void swapRect(Rect aRect) {
		
		if (!isLeftOrRightFilmStrip()) {
			int aLeft = aRect.left;
			aRect.left = aRect.top;
			aRect.top = aLeft;

			int aRight= aRect.right;
			aRect.right = aRect.bottom;
			aRect.bottom = aRight;
		}
	}	
	
	
	private int getThumbnailsSizeInPixels() {
		
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		
			int maximumSize = Math.max(width, height);
			int thumbnailMinSizeInPixels = (int)CommonFunctions.getPixelsFromDip(40.0F); //Minimum 40dp in every device, no matter size
			// The largest size lets the columns fill half of the longer display side, then it is
			// capped by the main grid thumbnail size.
			int thumbnailMaxSizeInPixels = maximumSize / 2 / Globals.thumbnailsSidebarNumColumns;
			
			int thumbnailMaxSizeLimit = Globals.getGridThumbsSize();
			
			//Limit growth at MAXIMUM posible size at grid
			thumbnailMaxSizeInPixels	= Math.min(thumbnailMaxSizeInPixels,  thumbnailMaxSizeLimit);
			
			int differenceSizeInPixels = thumbnailMaxSizeInPixels - thumbnailMinSizeInPixels;
			
			int desiredSize;
			
			// Steps 1 to 5 interpolate from min to max; for example, with min 60 and max 200, step
			// 3 gives 60 + 140 * 0.5 = 130. Unknown values fall through to the minimum.
			switch (Globals.thumbnailsSidebarThumbsSize) {
			default:
			case 1:
				desiredSize = thumbnailMinSizeInPixels;
				break;
			case 2: 
				desiredSize = (int) (thumbnailMinSizeInPixels + (differenceSizeInPixels * .25));
				break;
			case 3: 
				desiredSize = (int) (thumbnailMinSizeInPixels + (differenceSizeInPixels * .5));
				break;
			case 4: 
				desiredSize = (int) (thumbnailMinSizeInPixels + (differenceSizeInPixels * .75));
				break;
			case 5:
				desiredSize = thumbnailMaxSizeInPixels;
				break;
			}	
			
			return desiredSize;
	}
	
	private boolean isLeftOrRightFilmStrip() {
		
		return mFilmStripType == Globals.THUMBS_SIDEBAR_RIGHT || mFilmStripType == Globals.THUMBS_SIDEBAR_LEFT;
	}

	
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override 
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			
			int aIndex = getImageOnPosition(e.getX(), e.getY());
			
			if (aIndex != -1) {
				// Converts the 1-based hit id to the 0-based index that the activity and
				// `mSelectedIndex` use.
				mActivity.onThumbnailSelected(aIndex - 1);
				mSelectedIndex = aIndex - 1;
				
				FilmStrip.this.invalidate();	
			}
			return true;
		}
	}	
}
