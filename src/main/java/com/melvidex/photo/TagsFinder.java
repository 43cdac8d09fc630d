/*
 * Background thread that loads every tag from the database and passes each one to
 * getLatestImageForTag. It then hands the whole list to the activity from this thread.
 */
package com.melvidex.photo;

import java.util.ArrayList;

public class TagsFinder extends Thread
{
	private ListOfTagsActivity mActivity;
	
	public TagsFinder(ListOfTagsActivity aActivity)
	{
		mActivity = aActivity;
	}
	
	public void run()
	{
		ArrayList<CommonListTagAdapterItem> tags = Globals.mDatabaseWrapper.getTagsData();
		for (CommonListTagAdapterItem tagItem: tags)
		{
			Globals.mDatabaseWrapper.getLatestImageForTag(tagItem);
		}
		mActivity.addItemsAndRefreshUI(tags);
	}
}
