/*
 * Draws a scrolling list or grid of items. Each cell shows a thumbnail, either cropped to a square
 * or scaled to fit, plus an optional border and play icon, and a title with image and video
 * counts. Items live in mItems, and onDraw walks them in order, placing item n at a row and column
 * derived from mNumberOfColumns. getSelectedIndex maps a touch point back to the same 1-based
 * numbering, which mSelectedIndex also uses. onSizeChanged calls resetSize, which recomputes the
 * column count and then sizes the first child so the scroll range covers every row.
 */
package com.melvidex.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;

import com.melvidex.database.DatabaseWrapper;

import java.util.ArrayList;

public class CommonList extends FastScrollView
{
	protected NinePatchDrawable mNinePatchBorder;
	protected Paint mPaint;
	protected int mRowHeight = 0;
	protected int mWidth, mHeight;
	protected int mThumbSize = 0;
	/**
	 * 1-based position of the highlighted item, matching the counter in onDraw and the result of
	 * getSelectedIndex; -1 highlights nothing.
	 */
	protected int mSelectedIndex = -1;
	/**
	 * When null, items without a thumbnail path are drawn with no image at all.
	 */
	protected BitmapDrawable mDefaultNoBitmapImage = null;
	/**
	 * Every cell, row and index calculation divides by this, so it must stay at least 1.
	 */
	protected int mNumberOfColumns = 1;
	private BitmapDrawable mPlayButtonBitmapDrawable;
	
	public CommonList(Context aContext, AttributeSet attrs, int defStyle)
	{
		super(aContext, attrs, defStyle);
		initCommonList();
	}

	public CommonList(Context aContext, AttributeSet attrs)
	{
		super(aContext, attrs);
		initCommonList();
	}

	public CommonList(Context aContext)
	{
		super(aContext);
		initCommonList();
	}
	
	/**
	 * Runs from every constructor and turns the dip sizes from Globals into pixels for this
	 * display.
	 */
	public final void initCommonList()
	{
		mPaint = new Paint();
		mPaint.setFilterBitmap(true);
		// Example: 60 dip at density 1.5 gives 90 px, plus 1, so 91 px.
		mRowHeight = (int) (Globals.getListRowHeightInDip() * getResources().getDisplayMetrics().density) + 1;
		mThumbSize = (int) (Globals.getListThumbsSizeInDip() * getResources().getDisplayMetrics().density);
		mNinePatchBorder = (NinePatchDrawable) mContext.getResources().getDrawable(R.drawable.thumbnail_border);
		mPlayButtonBitmapDrawable = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.media_play_blue);
	}
	
	@Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld)
	{
        super.onSizeChanged(xNew, yNew, xOld, yOld);
        mWidth = xNew;
        mHeight = yNew;
        // Recomputes columns and the child's height so the layout follows the new size.
        resetSize();
    }

	public void readNumColumns(int aWidth, int aHeight)
	{
		mNumberOfColumns = Globals.getNumListsColumns(aWidth, aHeight);
	}
	
	/**
	 * Grows the rect in place by 2 px on each side, so a selected thumbnail and its stroke sit
	 * slightly larger than the others.
	 */
	public void updateRectForSelected(Rect aRect)
	{
		aRect.left = aRect.left - 2;
		aRect.top = aRect.top - 2;
		aRect.right = aRect.right + 2;
		aRect.bottom = aRect.bottom  + 2;
	}
	
	@Override
	public void onDraw(Canvas aCanvas)
	{
		ArrayList<CommonListAdapterItem> arrayOfItems = getArrayWithItems();
		int counter = 1;
		int row = 1;
		int column = 1;
		// Holding the list's monitor keeps code that changes mItems under the same lock from
		// altering it mid-draw.
		synchronized (arrayOfItems)
		{
			for (CommonListAdapterItem item : arrayOfItems)
			{
				// Reset for each item, because the selection stroke of the previous item leaves
				// STROKE style and a lowered alpha on the shared paint.
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setAlpha(255);
				mPaint.setStrokeWidth(1);
				mPaint.setAntiAlias(true);

				int verticalMargin = (mRowHeight - mThumbSize) / 2;
				int leftPadding = (int) (Globals.LIST_LEFT_PADDING_DIP * getResources().getDisplayMetrics().density);
				// Example: width 1000 with 3 columns gives a left edge of round(333.33) = 333 for
				// column 2. The right edge uses integer division, 1000 / 3 = 333, so it is 666.
				int left = Math.round((column - 1) * ((float) mWidth / mNumberOfColumns));
				int top = (row - 1) * mRowHeight;
				int right = left + Math.round(mWidth / mNumberOfColumns);
				int bottom = top + mRowHeight;

				Rect thumbSquareRect = new Rect(left + leftPadding, top + verticalMargin,
						mThumbSize + left + leftPadding, top + verticalMargin + mThumbSize);
				
				Rect thumbRealRect = new Rect(thumbSquareRect.left, thumbSquareRect.top, thumbSquareRect.right, thumbSquareRect.bottom);
				// This first expansion serves the square-crop and default-image paths; the fit
				// path rebuilds the rect and expands it again.
				if (mSelectedIndex == counter)
					updateRectForSelected(thumbRealRect);

				//draw thumbnail and border
				aCanvas.save(Canvas.CLIP_SAVE_FLAG);
				
				// The two divider lines are drawn before the clip, so they span the full view
				// width at the cell's bottom edge.
				mPaint.setColor(mContext.getResources().getColor(R.color.list_divider));
				aCanvas.drawLine(0, bottom - 1, getWidth(), bottom - 1, mPaint);
				aCanvas.drawLine(0, bottom, getWidth(), bottom, mPaint);
				// Clips drawing to this cell, less 5 px on the right so content stops short of the
				// next column; the matching restore is at the end of the loop.
				aCanvas.clipRect(left, top, right - 5, bottom, Region.Op.INTERSECT);

				if (item.thumbnailFullPath != null)
				{
					Bitmap bitmap = Globals.mThumbnailManager.getThumbnailForPath(item.thumbnailFullPath, null);
					// If the manager returns no bitmap, the cell gets no image, not even the
					// default one.
					if (bitmap != null)
					{
						if (Globals.drawSquareThumbs)
						{
							int offsetLeft = 0;
							int offsetTop = 0;
							// Takes the centered THUMB_SAVED_SIZE square. Example: with a saved
							// size of 100, a 160x100 bitmap gets offsetLeft 30 and source x
							// 30..130.
							if (bitmap.getWidth() > bitmap.getHeight())
							{
								offsetLeft = (bitmap.getWidth() - DatabaseWrapper.THUMB_SAVED_SIZE) / 2;
								int shiftedLeft = thumbRealRect.left - offsetLeft;
							}
							else
							{
								offsetTop = (bitmap.getHeight() - DatabaseWrapper.THUMB_SAVED_SIZE) / 2;
								int shiftedTop = thumbRealRect.top - offsetTop;
							}
							
							aCanvas.save(Canvas.CLIP_SAVE_FLAG);
							// The inner clip keeps the scaled crop inside the thumbnail rect.
							aCanvas.clipRect(thumbRealRect.left, thumbRealRect.top, thumbRealRect.right, thumbRealRect.bottom, Region.Op.INTERSECT);
							aCanvas.drawBitmap(bitmap, new Rect(offsetLeft, offsetTop, DatabaseWrapper.THUMB_SAVED_SIZE
									+ offsetLeft, DatabaseWrapper.THUMB_SAVED_SIZE + offsetTop), thumbRealRect, mPaint);
							aCanvas.restore();
						}
						else
						{
							int top1, left1;
							float scale;
							// Scales the longer side to mThumbSize and centers the shorter one.
							// Example: a 200x100 bitmap with mThumbSize 80 gives scale 2.5 and
							// height 40, so top1 = top + (80 - 40) / 2 = top + 20.
							if (bitmap.getWidth() > bitmap.getHeight())
							{
								scale = (float) bitmap.getWidth() / mThumbSize;
								top1 = (int) (thumbSquareRect.top + ((mThumbSize - bitmap.getHeight() / scale) / 2.f));
								left1 = thumbSquareRect.left;
							}
							else
							{
								scale = (float) bitmap.getHeight() / mThumbSize;
								left1 = (int) (thumbSquareRect.left + ((mThumbSize - bitmap.getWidth() / scale) / 2.f));
								top1 = thumbSquareRect.top;
							}
							thumbRealRect.left = left1;
							thumbRealRect.top = top1;
							thumbRealRect.right = (int) (bitmap.getWidth() / scale) + left1;
							thumbRealRect.bottom = (int) (bitmap.getHeight() / scale) + top1;
							// The rect was just rebuilt, so the selection growth is applied again
							// here.
							if (mSelectedIndex == counter)
								updateRectForSelected(thumbRealRect);
							aCanvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), thumbRealRect,
									mPaint);
						}
					}
				}
				else if (mDefaultNoBitmapImage != null)
				{
					Bitmap bmp = mDefaultNoBitmapImage.getBitmap();
					aCanvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), thumbRealRect, mPaint);
				}

				if (mNinePatchBorder != null && Globals.drawThumbnailsBorder)
				{
					 // The border takes the final thumbnail rect, so it follows the fitted image
					 // rather than the full square.
					 mNinePatchBorder.setBounds(thumbRealRect);
					 mNinePatchBorder.draw(aCanvas);
				}
				
				if (item.isVideo)
				{
					Rect playButtonRect = new Rect(thumbSquareRect);
					// Insetting by a quarter of each side leaves a centered icon half the
					// thumbnail's size; an 80 px thumbnail gets a 40 px icon offset 20 px.
					playButtonRect.inset((thumbSquareRect.right - thumbSquareRect.left) / 4, (thumbSquareRect.bottom - thumbSquareRect.top) / 4);
					
					mPlayButtonBitmapDrawable.setBounds(playButtonRect);
					mPlayButtonBitmapDrawable.setAlpha(Globals.PLAY_BUTTON_ALPHA);
					mPlayButtonBitmapDrawable.draw(aCanvas);
				}

				int leftTextPadding = (int) (Globals.LIST_LEFT_PADDING_TEXT_DIP * getResources().getDisplayMetrics().density);
				int fontSize = (int) (Globals.LIST_FONT_SIZE_LARGE_DIP * getResources().getDisplayMetrics().density);
				
				if (mSelectedIndex != counter) mPaint.setColor(Color.WHITE);
				else mPaint.setColor(mContext.getResources().getColor(R.color.selected_text));
				mPaint.setTextSize(fontSize);
				// The text reads "title (N)", or "title (N, M)" when there are videos and
				// Globals.showVideos is set.
				String numImagesAndVideos = "" + item.numImages;
				if (item.numVideos > 0 && Globals.showVideos)
					numImagesAndVideos = numImagesAndVideos + ", " + item.numVideos;
				// ascent() is negative, so subtracting it puts the baseline low enough that the
				// text's top lines up with the thumbnail's top.
				aCanvas.drawText(item.title + " (" + numImagesAndVideos + ")", thumbSquareRect.right + leftTextPadding, thumbSquareRect.top - mPaint.ascent(), mPaint);
				
				// Receives the 1-based item counter, not a row number.
				additionalDrawing(aCanvas, item, counter, thumbSquareRect);
				
				//draw selection rect
				if (mSelectedIndex == counter)
				{
					 mPaint.setColor(mContext.getResources().getColor(R.color.selected_image_border));
					 mPaint.setAlpha(Globals.ALPHA_SELECTED);
					 mPaint.setStyle(Paint.Style.STROKE); 
					 mPaint.setStrokeWidth(CommonFunctions.getPixelsFromDip(Globals.SELECTED_STROKE_WIDTH_DIP));
					 aCanvas.drawRect(thumbRealRect, mPaint);
				}
				counter++;
				column++;
				// Wraps to the next row after the last column, so with 3 columns item 4 lands in
				// row 2, column 1.
				if (column > mNumberOfColumns)
				{
					column = 1;
					row++;
				}

				aCanvas.restore();
			}
		}
		
		// Whatever the superclass draws lands on top of the items.
		super.onDraw(aCanvas);
	}
	
	/**
	 * Hook for subclasses to draw extra content per item; here it draws nothing.
	 */
	protected void additionalDrawing(Canvas aCanvas, CommonListAdapterItem aItem, int aRow, Rect aNormalBitmapRect)
	{
		
	}
	
	public int getRowHeight()
	{
		return mRowHeight;
	}
	
	/**
	 * Returns a 1-based index, or -1. Example: scrollY 100, y 50 and row height 91 give (150 / 91)
	 * + 1 = 2. With 3 columns over width 720, x 500 gives column 3, so the index is (2 - 1) * 3 +
	 * 3 = 6, or -1 if the list holds fewer than 6 items.
	 */
	public int getSelectedIndex(float aValueX, float aValueY)
	{
		if (getArrayWithItems().size() == 0)
			return -1;
		float scroll = this.getScrollY();
		int index = (int) ((scroll + aValueY) / mRowHeight + 1);
		if (mNumberOfColumns > 1)
		{
			float mColumnWidth = (float) mWidth / mNumberOfColumns;
			int column = (int) (aValueX / mColumnWidth + 1);
			index = (index - 1) * mNumberOfColumns + column;
		}
		if (index > getArrayWithItems().size())
			return -1;
		return index;
	}
	
	public ArrayList<CommonListAdapterItem> getArrayWithItems()
	{
		return mItems;
	}
	
	/**
	 * Rounds up: 7 items in 3 columns give 2 rows plus 1 for the remainder, so 3.
	 */
	public int getNumRows()
	{
		ArrayList<CommonListAdapterItem> arrayOfItems = getArrayWithItems();
		if (arrayOfItems.size() == 0)
			return 0;
		int rows = (arrayOfItems.size() / mNumberOfColumns);
		if (arrayOfItems.size() % mNumberOfColumns != 0)
			rows++;
		return rows;
	}
	
	/**
	 * The list that onDraw synchronizes on; editors should lock the same object.
	 */
	public ArrayList<CommonListAdapterItem> mItems = new ArrayList<CommonListAdapterItem>();
	
	public void resetSize()
	{
		// The column count must be read first, because getNumRows divides by it. The first child
		// must be a MyViewForGrid or the cast throws.
		readNumColumns(getWidth(), getHeight());
		
		MyViewForGrid vg = (MyViewForGrid)getChildAt(0);
		android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(this.getMeasuredWidth(), getNumRows() * getRowHeight());
		vg.setLayoutParams(lp);
	}
}
