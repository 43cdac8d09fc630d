/*
 * Shows the albums screen, a ListOfAlbumsList grid sorted by Globals.albumsSortBy. Each onResume
 * and each dismissed album dialog calls reloadData, which clears the list and starts an
 * AlbumFinder with this activity. addItemsAndRefreshUI later replaces the items on the main
 * thread, sorts them and resizes the grid. The options menu creates albums or puts the list into
 * sort mode, and onContextItemSelected acts either on the long-pressed album or on the chosen sort
 * order, depending on mContextMenuType.
 */
package com.melvidex.photo;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

public class ListOfAlbumsActivity extends BaseActivity
        implements DialogInterface.OnDismissListener {

    public ListOfAlbumsList mListOfAlbumsList;
    /**
     * Created in onCreate on the main thread, so Runnables posted by addItemsAndRefreshUI run
     * there; while it is null, results passed in are dropped.
     */
    private Handler mHandler = null;

    @Override
    public void onStop() {
        super.onStop();
        Globals.mListOfAlbumsActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Globals.mListOfAlbumsActivity = this;
        // Runs on every return to the screen, so album changes made in other screens show up.
        reloadData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the base class already sees SHOW_ALBUMS during its
        // own onCreate.
        mShowType = SHOW_ALBUMS;

        super.onCreate(savedInstanceState);
        mHandler = new Handler();

        setContentView(R.layout.list_of_albums_activity);
        setBottomBarIcons();
        mListOfAlbumsList = (ListOfAlbumsList) findViewById(R.id.albumsListView);
        // The grid's only child is a view sized rows times row height; addItemsAndRefreshUI
        // resizes this same child, index 0, after the items change.
        MyViewForGrid myViewForGrid = new MyViewForGrid(this, mListOfAlbumsList.getNumRows() * mListOfAlbumsList.getRowHeight());
        mListOfAlbumsList.addView(myViewForGrid);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.list_of_albums_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.newAlbumMenuItem:
                // Returning false reports the item as not handled, and no dialog opens.
                if (!Globals.mDatabaseWrapper.isDatabaseConnectionOK()) {
                    Toast.makeText(this, "Can not create album, when there is no database connection.", Toast.LENGTH_LONG).show();
                    return false;
                } else {
                    NewAlbumDialog customizeDialog = new NewAlbumDialog(this);
                    customizeDialog.setOnDismissListener(this);
                    customizeDialog.mOpenType = NewAlbumDialog.OPEN_TYPE_NEW;
                    customizeDialog.show();
                }
                // show() does not block, so this reload runs before the user has entered anything;
                // the reload that picks up the new album comes from onDismiss.
                reloadData();
                break;

            case R.id.sortMenuItem:
                // Must be set before showContextMenu, because ListOfAlbumsList builds its menu
                // from this flag; onContextItemSelected resets it to NORMAL after a sort is
                // chosen.
                mListOfAlbumsList.mContextMenuType = Globals.ContextMenuType.SORT_TYPES;
                mListOfAlbumsList.showContextMenu();
                break;

            case R.id.settingsMenuItem:
                openPreferences();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem aMenuItem) {
        if (mListOfAlbumsList.mContextMenuType == Globals.ContextMenuType.NORMAL) {

            // These ids are the constants ListOfAlbumsList uses when it adds the album menu items.
            if (aMenuItem.getItemId() == ListOfAlbumsList.ALBUMS_MENU_INDEX_DELETE_ALBUM) {
                deleteAlbum();
            }

            if (aMenuItem.getItemId() == ListOfAlbumsList.ALBUMS_MENU_INDEX_EDIT_ALBUM) {
                // mSelectedForMenuIndex is one-based and set by the last long press, so index 3
                // reads mItems.get(2).
                CommonListAdapterItem lItem = mListOfAlbumsList.mItems.get(mListOfAlbumsList.mSelectedForMenuIndex - 1);
                NewAlbumDialog customizeDialog = new NewAlbumDialog(this);
                customizeDialog.setOnDismissListener(this);
                customizeDialog.mOpenType = NewAlbumDialog.OPEN_TYPE_EDIT;

                customizeDialog.mAlbum = lItem;
                customizeDialog.show();

                // As with a new album, this reload runs before editing ends, and onDismiss reloads
                // again afterwards.
                reloadData();
            }
        } else if (mListOfAlbumsList.mContextMenuType == Globals.ContextMenuType.SORT_TYPES) {
            mListOfAlbumsList.mContextMenuType = Globals.ContextMenuType.NORMAL;

            // The chosen order is stored globally, so later reloads sort the same way.
            Globals.albumsSortBy = getSortBy(aMenuItem.getItemId());
            sortItems();
            // Returns to the top so the reordered list is seen from its first album.
            mListOfAlbumsList.scrollTo(0, 0);
            mListOfAlbumsList.invalidate();
        }

        return true;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        reloadData();
    }

    private void reloadData() {
        // Clearing first leaves the grid empty until new results are applied.
        mListOfAlbumsList.mItems.clear();
        AlbumFinder albumFinder = new AlbumFinder(this);
        albumFinder.start();
    }

    public void openImagesActivity(int aAlbumId, String aTitle) {
        Bundle dataBundle = new Bundle();
        dataBundle.putInt("AlbumId", aAlbumId);
        dataBundle.putString("Title", "Album: " + aTitle);

        Intent intent = new Intent(this, ListOfImagesActivity.class);
        intent.putExtras(dataBundle);
        startActivity(intent);
    }

    public void addItemsAndRefreshUI(final ArrayList<CommonListAdapterItem> aAlbumItems) {
        if (mHandler != null)
            mHandler.post(new Runnable() {
                public void run() {
                    // Looked up by the same id as mListOfAlbumsList, so the clear and the adds
                    // below act on one list.
                    ListOfAlbumsList aListOfAlbumsList = (ListOfAlbumsList) findViewById(R.id.albumsListView);
                    aListOfAlbumsList.mItems.clear();
                    for (CommonListAdapterItem aAlbumItem : aAlbumItems) {
                        mListOfAlbumsList.mItems.add(aAlbumItem);
                    }

                    sortItems();
                    MyViewForGrid myViewForGrid = (MyViewForGrid) mListOfAlbumsList.getChildAt(0);
                    // Height is rows times row height, so 7 rows of 200 px give 1400 px; the
                    // layout params below apply the same size with the list's measured width.
                    myViewForGrid.setHeight(mListOfAlbumsList.getNumRows() * mListOfAlbumsList.getRowHeight());

                    FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(mListOfAlbumsList.getMeasuredWidth(), mListOfAlbumsList.getNumRows() * mListOfAlbumsList.getRowHeight());
                    myViewForGrid.setLayoutParams(layoutparams);
                    mListOfAlbumsList.invalidate();

                    TextView lDescriptionTextView = (TextView) findViewById(R.id.descriptionTextView);

                    // The description text is visible only when no albums were found.
                    if (mListOfAlbumsList.mItems.size() > 0) {
                        lDescriptionTextView.setVisibility(View.INVISIBLE);
                    } else {
                        lDescriptionTextView.setVisibility(View.VISIBLE);
                    }
                }
            });
    }

    private void sortItems() {
        if (mListOfAlbumsList != null) {
            // Sort types without a case here leave the current order unchanged.
            switch (Globals.albumsSortBy) {
                case sbNameAscending:
                    Collections.sort(mListOfAlbumsList.mItems, new CommonListAdapterItemSorts.ComparableByNameAscending());
                    break;
                case sbNameDescending:
                    Collections.sort(mListOfAlbumsList.mItems, new CommonListAdapterItemSorts.ComparableByNameDescending());
                    break;
                case sbNumImagesAscending:
                    Collections.sort(mListOfAlbumsList.mItems, new CommonListAdapterItemSorts.ComparableByNumImagesAscending());
                    break;
                case sbNumImagesDescending:
                    Collections.sort(mListOfAlbumsList.mItems, new CommonListAdapterItemSorts.ComparableByNumImagesDescending());
                    break;
            }
        }
    }

    private Globals.SortByType getSortBy(int aMenuItemId) {
        return CommonFunctions.getSortBy(aMenuItemId, Globals.SortByType.sbNameAscending);
    }

    private void deleteAlbum() {
        // Uses the one-based index stored by the last long press, as in the edit branch.
        CommonListAdapterItem lItem = mListOfAlbumsList.mItems.get(mListOfAlbumsList.mSelectedForMenuIndex - 1);

        Globals.mDatabaseWrapper.deleteAlbum(lItem.id);

        reloadData();
        mListOfAlbumsList.invalidate();
    }

    @Override
    public CommonList getCommonList() {
        return mListOfAlbumsList;
    }
}
