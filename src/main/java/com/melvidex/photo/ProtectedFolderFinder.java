/*
 * A background thread that loads every protected folder from the database, fills in each folder's
 * latest image, and then passes the finished list to the activity's addItemsAndRefreshUI. When
 * started, that call runs on this worker thread.
 */
package com.melvidex.photo;

import java.util.ArrayList;

public class ProtectedFolderFinder extends Thread {

	private ListOfProtectedFoldersActivity mActivity;
	
	public ProtectedFolderFinder(ListOfProtectedFoldersActivity aActivity) {
		mActivity = aActivity;
	}
	
	@Override
	public void run() {
		ArrayList<CommonListAdapterItem> listOfItems = Globals.mDatabaseWrapper.getProtectedFolders();
		for (CommonListAdapterItem listAdapterItem : listOfItems) {
			Globals.mDatabaseWrapper.getLatestImageForProtectedFolder(listAdapterItem);
		}
		mActivity.addItemsAndRefreshUI(listOfItems);
	}

}
