/*
 * Album grid built on CommonList that turns touches into album actions: a tap opens the album's
 * images through ListOfAlbumsActivity, a long press opens a delete/edit context menu, and a scroll
 * clears the highlight. Touch events go first to CommonList, then, when mayProcessThisEvent
 * allows, to a GestureDetector whose listener tracks the touched cell in mSelectedIndex.
 * mContextMenuType, set by the activity for sorting and by a long press for album actions, decides
 * which menu onCreateContextMenu builds. Cell indexes are one-based and -1 means none.
 */
package com.melvidex.photo;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MenuInflater;
import android.view.MotionEvent;

public class ListOfAlbumsList extends CommonList {

    /**
     * Item ids of the album context menu; ListOfAlbumsActivity.onContextItemSelected compares
     * against these same values.
     */
    public static final int ALBUMS_MENU_INDEX_DELETE_ALBUM = 1;
    public static final int ALBUMS_MENU_INDEX_EDIT_ALBUM = 2;

    private GestureDetector mGestureDetector;
    /**
     * Copy of the long-pressed cell kept for the menu handler, because mSelectedIndex is reset to
     * -1 before the menu opens.
     */
    public int mSelectedForMenuIndex = -1;

    public Globals.ContextMenuType mContextMenuType = Globals.ContextMenuType.NORMAL;

    public ListOfAlbumsList(Context aContext) {
        super(aContext);
        init(aContext);
    }

    public ListOfAlbumsList(Context aContext, AttributeSet attrs) {
        super(aContext, attrs);
        init(aContext);
    }

    public ListOfAlbumsList(Context aContext, AttributeSet attrs, int defStyle) {
        super(aContext, attrs, defStyle);
        init(aContext);
    }

    public void init(Context aContext) {
        mDefaultNoBitmapImage = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.default_album);
        mGestureDetector = new GestureDetector(new MyGestureListener());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);

        if (this.mContextMenuType == Globals.ContextMenuType.NORMAL) {
            menu.setHeaderTitle("Album");
            menu.add(0, ALBUMS_MENU_INDEX_DELETE_ALBUM, 0, R.string.deleteAlbum);
            menu.add(0, ALBUMS_MENU_INDEX_EDIT_ALBUM, 0, R.string.editAlbum);
        } else if (this.mContextMenuType == Globals.ContextMenuType.SORT_TYPES) {
            // Requires the view's context to be an Activity, whose inflater supplies the sort
            // items; the current sort order is then marked in the menu.
            final android.app.Activity activity = (android.app.Activity) this.mContext;
            MenuInflater inflater = activity.getMenuInflater();
            inflater.inflate(R.menu.albums_sort_options_menu, menu);

            menu.setHeaderTitle("Sort albums by");
            CommonFunctions.selectSortingItem(Globals.albumsSortBy, menu);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // CommonList's handling always runs first; the result is true if either it or the gesture
        // detector consumed the event.
        boolean retVal = super.onTouchEvent(event);

        if (mayProcessThisEvent(event)) {
            if (mGestureDetector.onTouchEvent(event)) {
                retVal = true;
            }
        }
        return retVal;
    }

    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent ev) {
            // Records the touched cell, -1 when the touch misses every cell, and redraws only when
            // a cell was hit so it can be highlighted.
            mSelectedIndex = getSelectedIndex(ev.getX(), ev.getY());

            if (mSelectedIndex != -1)
                invalidate();

            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent ev) {
            if (mSelectedIndex != -1) {
                ListOfAlbumsActivity lListOfAlbumsActivity = (ListOfAlbumsActivity) (ListOfAlbumsList.this).mContext;

                // One-based cell index, so cell 1 opens mItems.get(0); the selection is then
                // cleared so the highlight goes away.
                CommonListAdapterItem lCommonListAdapterItem = mItems.get(mSelectedIndex - 1);
                lListOfAlbumsActivity.openImagesActivity(lCommonListAdapterItem.id, lCommonListAdapterItem.title);
                mSelectedIndex = -1;
                invalidate();
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent ev) {
            if (mSelectedIndex != -1) {
                // Saved before mSelectedIndex is cleared below, so the menu handler still knows
                // which album was pressed.
                ListOfAlbumsList.this.mSelectedForMenuIndex = mSelectedIndex;
                // A long press always shows the album menu, even after a sort menu was dismissed.
                ListOfAlbumsList.this.mContextMenuType = Globals.ContextMenuType.NORMAL;

                ListOfAlbumsList.this.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                mSelectedIndex = -1;
                invalidate();
                ListOfAlbumsList.this.showContextMenu();
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {

            // Moving the list cancels the selection so the highlight does not stay on a cell the
            // finger has left.
            if (mSelectedIndex != -1) {
                mSelectedIndex = -1;
                invalidate();
            }
            return false;
        }

    }

}
