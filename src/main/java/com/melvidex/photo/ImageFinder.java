/*
 * Loads the image list from the database on a background thread and marks as checked the items
 * whose ids are in mListOfSelectedImages. It then attaches their tags and passes the list to the
 * ListOfImagesActivity.
 */
package com.melvidex.photo;

import com.melvidex.database.DatabaseCreator;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class ImageFinder extends Thread {
	public ArrayList<ImageHolder> mImageItems = new ArrayList<ImageHolder>();
	public Map<String, DatabaseCreator.TableImage> mDBImageItemsMap =  new TreeMap<String, DatabaseCreator.TableImage>();
	private String mRootDir;
	private ListOfImagesActivity mActivity;
	private String mNoThumbsSqlQuery;
	private String mThumbsSqlQuery;	
	/**
	 * Must be set before start() for selections to be restored. If it is left null, no item is
	 * marked checked.
	 */
	public ArrayList<Integer> mListOfSelectedImages = null;

	public ImageFinder(Globals.TabType aTabType, ListOfImagesActivity aActivity, String aRootDir, String aNoThumbsSqlQuery, String aThumbsSqlQuery) {
		mRootDir = aRootDir;
		mActivity = aActivity;
		mNoThumbsSqlQuery = aNoThumbsSqlQuery;
		mThumbsSqlQuery = aThumbsSqlQuery;
	}

	public void run() {
		ArrayList<ImageAdapterItem> items = Globals.mDatabaseWrapper.loadImagesBySql(mNoThumbsSqlQuery, mThumbsSqlQuery, true);	
		// A null result means nothing is handed to the activity.
		if (items != null) {
			if (mListOfSelectedImages != null) {
				for (ImageAdapterItem item : items) {
					if (mListOfSelectedImages.contains(item.id)) item.checked = true;
				}
			}
			Globals.mDatabaseWrapper.fillImageItemsWithTags(items);			
						
			mActivity.addItemsAndRefreshUI(items);			
		}
	}
}
