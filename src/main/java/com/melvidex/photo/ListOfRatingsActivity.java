/*
 * Shows the ratings as a grid whose entries open the images with that rating, and lets the user
 * re-sort them. Each resume registers the activity in Globals and calls reloadData, which empties
 * the list and starts a RatingsFinder given this activity; addItemsAndRefreshUI then copies
 * results in on the UI thread through mHandler, sorts them by Globals.ratingsSortBy and resizes
 * the grid. The options menu's sort item switches the list's context menu to sort choices, and
 * onContextItemSelected applies the one picked.
 */
package com.melvidex.photo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.melvidex.photo.Globals.ContextMenuType;
import com.melvidex.photo.Globals.SortByType;

import java.util.ArrayList;
import java.util.Collections;

public class ListOfRatingsActivity extends BaseActivity  
{
	/**
	 * The grid view from the layout; its mItems holds the rating entries.
	 */
	public ListOfRatingsList mListOfRatingsList;	
	/**
	 * Null until onCreate creates it on the UI thread; while null, addItemsAndRefreshUI drops
	 * results.
	 */
	private Handler mHandler = null;
	
	@Override
	public void onStop() 
	{
		super.onStop();
		
		// Globals holds this activity only between onResume and onStop.
		Globals.mListOfRatingsActivity = null;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		Globals.mListOfRatingsActivity = this;
		
		reloadData();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Set before super.onCreate, so it already holds SHOW_RATINGS while the base class's
		// onCreate runs.
		mShowType = SHOW_RATINGS;
		
		super.onCreate(savedInstanceState);
		
		mHandler = new Handler();		
		
		setContentView(R.layout.list_of_ratings_activity); 
		
		this.setBottomBarIcons();

		mListOfRatingsList = (ListOfRatingsList) findViewById(R.id.ratingsListView);	

		
		// The first child spans rows times row height, for example 3 rows of 200 pixels give 600;
		// addItemsAndRefreshUI resizes it as child 0.
		MyViewForGrid aView = new MyViewForGrid(this, mListOfRatingsList.getNumRows() * mListOfRatingsList.getRowHeight());
		
		mListOfRatingsList.addView(aView);
	}
	
	@Override
	public CommonList getCommonList() 
	{
		return mListOfRatingsList;
	}	
	
	public void addItemsAndRefreshUI(final ArrayList<CommonListRatingAdapterItem> aRatingItems)
	{
		if (mHandler != null)
		{
			Runnable r = new Runnable() 
			{
				@Override
				public void run() 
				{			
					// Found by the same id as mListOfRatingsList in onCreate, so both names refer
					// to the same list.
					ListOfRatingsList aRatingsList = (ListOfRatingsList) findViewById(R.id.ratingsListView);
			
					aRatingsList.mItems.clear();
					
					for (CommonListAdapterItem aItem : aRatingItems)
					{
						mListOfRatingsList.mItems.add(aItem);
					}
					
					// Unlike the protected folders screen, results are sorted as they arrive, so a
					// reload keeps the chosen order.
					sortItems();
					
					MyViewForGrid aView = (MyViewForGrid) mListOfRatingsList.getChildAt(0);				
					// The spacer view is resized to the new row count so the scrollable area
					// matches the items.
					aView.setHeight(mListOfRatingsList.getNumRows() * mListOfRatingsList.getRowHeight());
					
					FrameLayout.LayoutParams aLayout = new FrameLayout.LayoutParams(mListOfRatingsList.getMeasuredWidth(), mListOfRatingsList.getNumRows() * mListOfRatingsList.getRowHeight());
					aView.setLayoutParams(aLayout);
					
					mListOfRatingsList.invalidate();
				}
			};
			
			mHandler.post(r);		
		}
	}
	
	private void reloadData()
	{
		mListOfRatingsList.mItems.clear();
		
		RatingsFinder aRatingsFinder = new RatingsFinder(this);
		aRatingsFinder.start();
	}

	private void sortItems()
	{
		if (mListOfRatingsList != null)
		{	
			// Only image-count and rating orders are handled; a name order leaves the loaded order
			// unchanged.
			switch (Globals.ratingsSortBy)
			{
				case sbNumImagesDescending:
				{
					// by image number descending
					Collections.sort(mListOfRatingsList.mItems, new CommonListAdapterItemSorts.ComparableByNumImagesDescending());
					
					break;
				}
				case sbNumImagesAscending:
				{
					// by image number ascending
					Collections.sort(mListOfRatingsList.mItems, new CommonListAdapterItemSorts.ComparableByNumImagesAscending());
					
					break;
				}
				case sbRatingAscending:
				{
					// by rating ascending
					
					Collections.sort(mListOfRatingsList.mItems, new CommonListAdapterItemSorts.ComparableByRatingAscending());
					
					break;
				}
				case sbRatingDescending:
				{
					// by rating descending
					
					Collections.sort(mListOfRatingsList.mItems, new CommonListAdapterItemSorts.ComparableByRatingDescending());
					
					break;
				}
			}
		}
	}	
	
	public void openImagesActivity(int aRating, String aTitle)
	{
		Bundle aBundle = new Bundle();

		aBundle.putInt("Rating", aRating);
		// A title of "Five stars" opens with the title "Rating: Five stars".
		aBundle.putString("Title", "Rating: " + aTitle);
		
		Intent aIntent = new Intent(ListOfRatingsActivity.this, ListOfImagesActivity.class);

		aIntent.putExtras(aBundle);
			
		startActivity(aIntent); 			
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.list_of_ratings_menu, menu);
		
	    return true;
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) 
	{
	    switch (aItem.getItemId()) 
	    {
			case R.id.sortMenuItem:
			{
				mListOfRatingsList.mContextMenuType = ContextMenuType.SORT_TYPES; 
				
				mListOfRatingsList.showContextMenu();
				
				return true;
			}
			case R.id.settingsMenuItem:
			{
				openPreferences();
				
				return true;
			}
			default:
			{
				return super.onOptionsItemSelected(aItem);
			}
	    }
	}
	
	@Override
	public boolean onContextItemSelected( android.view.MenuItem aMenuItem )
	{
		// Only sort choices are acted on; in NORMAL mode a selection does nothing but is still
		// reported as handled.
		if (mListOfRatingsList.mContextMenuType == ContextMenuType.SORT_TYPES)
		{
			mListOfRatingsList.mContextMenuType = ContextMenuType.NORMAL;
			
			Globals.ratingsSortBy = getSortBy(aMenuItem.getItemId());
			
			sortItems();
			
			// Scrolls back to the top so the re-sorted list is seen from its first item.
			mListOfRatingsList.scrollTo(0, 0);
			
			mListOfRatingsList.invalidate();
		}

		return true;
	}
	
	private SortByType getSortBy(int aMenuItemId)
	{
		// Maps the menu id through CommonFunctions, passing sbRatingDescending, where the
		// protected folders screen passes sbNameAscending.
		return CommonFunctions.getSortBy(aMenuItemId, SortByType.sbRatingDescending);
	}
}
