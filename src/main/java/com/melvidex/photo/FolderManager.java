/*
 * Keeps the shared list of folder rows for the folders screen, plus a file observer rooted at
 * external storage. Every change to the list synchronizes on the list itself, because the scanning
 * thread and the UI thread both touch it. The add methods post their list change and a refresh to
 * the activity's UI thread, while removals change the list on the caller's thread and post only
 * the refresh. Rows are keyed by folder path, so adding a path that is already listed updates that
 * row instead of duplicating it.
 */
package com.melvidex.photo;

import android.os.Environment;

import java.util.ArrayList;

/**Class that manages the list of images folders.*/
public class FolderManager 
{
	public ArrayList<CommonListAdapterItem>		mFoldersWithImages = new ArrayList<CommonListAdapterItem>();
	/**
	 * The scanner sets this after a first full pass ends with no stop request and a working
	 * database; until then each scan clears and rebuilds the whole list.
	 */
	public boolean								mInitialFolderProcessFinished = false; 
	private RecursiveFileObserver 				mFolderObserver;
	
	public FolderManager()
	{
		// The observer is only built here; nothing is reported until startFolderObserver is
		// called.
		mFolderObserver 			= new RecursiveFileObserver(Environment.getExternalStorageDirectory().getAbsolutePath(), RecursiveFileObserver.CHANGES_ONLY);
		
	}
	
	/**Starts the directory listener thread:*/
	public void startFolderObserver()
	{
		mFolderObserver.startWatching();
	}
	
	/** Getter function. */
	public RecursiveFileObserver getFolderObserver()
	{
		return mFolderObserver;
	}
	
	/**
	 * With no activity set, nothing is posted and the item is never stored; aAddItem false only
	 * triggers a refresh.
	 */
	public void addItemAndRefreshUI(final CommonListAdapterItem aItem, final boolean aAddItem)
	{
		if (Globals.mListOfFoldersActivity != null)
		{
			Globals.mListOfFoldersActivity.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					if (aAddItem)
						addFolderWithImages(aItem);
					
					// The activity is checked again because it may become null between posting and
					// running.
					if (Globals.mListOfFoldersActivity != null)
						Globals.mListOfFoldersActivity.refreshUI();
				}
			});	
		}
	}
	
	public void removeItemByPathAndRefreshUI(String aFullPath)
	{
		// This runs on the caller's thread, so the row is removed even when no activity exists.
		removeFolderItemByPath(aFullPath);
		
		if (Globals.mListOfFoldersActivity != null)
		{
			Globals.mListOfFoldersActivity.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					if (Globals.mListOfFoldersActivity != null)
						Globals.mListOfFoldersActivity.refreshUI();
				}
			});	
		}
	}
	
	/**Loops through an arrayList of items and adds them to folderManager, then refreshes the UI*/
	public void addItemsAndRefreshUI(final ArrayList<CommonListAdapterItem> aItems, final boolean aAddItem)
	{
		if (Globals.mListOfFoldersActivity != null)
		{
			Globals.mListOfFoldersActivity.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					if (aAddItem)
					{
						for (int i=0; i <= aItems.size() -1; i+=1) 
						{
							CommonListAdapterItem item = aItems.get(i);
							addFolderWithImages(item);
						}
					}
	
					if (Globals.mListOfFoldersActivity != null)
						Globals.mListOfFoldersActivity.refreshUI();
				}
			});	
		}
	}
	
	public void removeAllFoldersAndRefreshUI()
	{
		synchronized (mFoldersWithImages) 
		{
			mFoldersWithImages.clear();
		}

		if (Globals.mListOfFoldersActivity != null)
		{
			Globals.mListOfFoldersActivity.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					if (Globals.mListOfFoldersActivity != null)
						Globals.mListOfFoldersActivity.refreshUI();
				}
			});
		}
	}
	
	/** Adds an item, or updates the existing item with the same folder path. */
	public void addFolderWithImages(CommonListAdapterItem aItem)
	{
		CommonListAdapterItem existingItem;
		
		synchronized (mFoldersWithImages) 
		{
			existingItem = CommonFunctions.folderItemExists(mFoldersWithImages, aItem.folderFullPath);
			
			// A null result means no row has this path yet; otherwise assign copies the new values
			// into the row already in the list.
			if (existingItem == null)
				mFoldersWithImages.add(aItem);
			else
				existingItem.assign(aItem);
		}
	}
	
	/**Removes an item.*/
	public void removeFolderItem(CommonListAdapterItem aItem)
	{
		synchronized (mFoldersWithImages) 
		{
			mFoldersWithImages.remove(aItem);
		}
	}

	/**Removes an item by path of corresponding folder.*/
	public void removeFolderItemByPath(String aPath)
	{
		synchronized (mFoldersWithImages) 
		{
			for (int i=0; i <= mFoldersWithImages.size() -1; i+= 1) 
			{
				CommonListAdapterItem item = mFoldersWithImages.get(i);
				
				if (item.folderFullPath.equals(aPath))
				{
					mFoldersWithImages.remove(item);
					// Only the first row with the path is removed, and breaking out avoids
					// stepping through the shortened list.
					break;
				}
			}
		}
	}
}
