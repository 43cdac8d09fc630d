/*
 * A background thread that loads the ratings data, attaches each entry's latest image, and then
 * hands the list to the activity's addItemsAndRefreshUI. When started, that call runs on this
 * worker thread.
 */
package com.melvidex.photo;

import java.util.ArrayList;

public class RatingsFinder extends Thread {

	private ListOfRatingsActivity mActivity;
	
	public RatingsFinder(ListOfRatingsActivity aActivity) {
		mActivity = aActivity;
	}
	
	@Override
	public void run() {
		ArrayList<CommonListRatingAdapterItem> listOfItems = Globals.mDatabaseWrapper.getRatingsData();
		for (CommonListRatingAdapterItem listAdapterItem : listOfItems) {
			Globals.mDatabaseWrapper.getLatestImageForRating(listAdapterItem);
		}
		mActivity.addItemsAndRefreshUI(listOfItems);
	}

}
