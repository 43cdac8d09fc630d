/*
 * Loads albums on a background thread, fills each with its latest image, then passes the list to
 * the activity.
 */
package com.melvidex.photo;

import java.util.ArrayList;

public class AlbumFinder extends Thread {

    private ListOfAlbumsActivity mActivity;

    public AlbumFinder(ListOfAlbumsActivity aActivity) {
        mActivity = aActivity;
    }

    @Override
    public void run() {

        ArrayList<CommonListAdapterItem> aItems = new ArrayList<CommonListAdapterItem>();
        // Get the details for the album thumbnails
        Globals.mDatabaseWrapper.loadAlbumsWithDetails(aItems);
        // Each album item is updated in place before handing off.
        for (CommonListAdapterItem pAlbum : aItems) {
            Globals.mDatabaseWrapper.getLatestImageForAlbum(pAlbum);
        }

        mActivity.addItemsAndRefreshUI(aItems);
    }
}
