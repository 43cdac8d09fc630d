package com.melvidex.photo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows the tags as a grid that can be sorted from the options menu.
 */
public class ListOfTagsActivity
	extends BaseActivity
{
	//--------------------------------------------------------------------------
	// Member Variables
	//--------------------------------------------------------------------------

	//----- the list view -----
	public ListOfTagsList mListOfTagsList;

	// This is the handler for posting UI updates from threads
	private Handler mHandler = null;

	//--------------------------------------------------------------------------
	// Activity Life Cycle Methods
	//--------------------------------------------------------------------------

    @Override
    public void onStop()
    {
        super.onStop();
		// Globals.mListOfTagsActivity is set only between onResume and onStop, so anything
		// reaching it through Globals must allow for null.
		Globals.mListOfTagsActivity = null;
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
		// Every resume clears the list and starts a new search, so coming back always reloads the
		// tags.
		Globals.mListOfTagsActivity = this;

		// Reload the data
		reloadData();
    }
    
	/**
	 * mShowType is set before super.onCreate so it is already in place while the base class
	 * creates the activity.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// Store the activity type (tags)
    	mShowType = SHOW_TAGS;
    	
		// Create the activity
    	super.onCreate(savedInstanceState);
    	
    	// Create the handler we'll be using to post to UI from threads
    	mHandler = new Handler();
		
    	// Set the view for this tab
    	setContentView(R.layout.list_of_tags_activity);

		// Set the icons of the bottom bar
		setBottomBarIcons();

    	// Set the view member
    	mListOfTagsList = (ListOfTagsList) findViewById(R.id.tagsListView);

		//----- Create the grid -----

		// Setup the grid size
		MyViewForGrid gridView = new MyViewForGrid(this, mListOfTagsList.getNumRows() * mListOfTagsList.getRowHeight());
		// The grid view must stay child 0 because addItemsAndRefreshUI fetches it with
		// getChildAt(0). Its height is rows times row height, e.g. 5 rows of 100 px give 500 px.
		mListOfTagsList.addView(gridView);

    }

    @Override
    public CommonList getCommonList()
    {
    	return mListOfTagsList;
    }

	// This adds tags from a thread, so the UI has to be updated
	public void addItemsAndRefreshUI(final ArrayList<CommonListTagAdapterItem> aTagItems)
	{
		// Items are dropped if this is called before onCreate has created the handler.
		if (mHandler != null)
		{
			// The handler was created on the UI thread in onCreate, so the posted code runs there
			// and may touch views.
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					ListOfTagsList gridView = (ListOfTagsList) findViewById(R.id.tagsListView);

					// The incoming list replaces the current items rather than adding to them.
					// gridView and mListOfTagsList are the same view, found by id.
					gridView.mItems.clear();
					for (CommonListAdapterItem lItem : aTagItems)
					{
						mListOfTagsList.mItems.add(lItem);
					}
					// Sorting happens before the resize and invalidate so the first redraw already
					// uses the current order.
					sortItems();
					// Resize the grid to fit all rows
					MyViewForGrid lGridView = (MyViewForGrid) mListOfTagsList.getChildAt(0);
					lGridView.setHeight(mListOfTagsList.getNumRows() * mListOfTagsList.getRowHeight());
					// Layout params are set as well as the height so the parent lays the grid out
					// at the new size.
					FrameLayout.LayoutParams lLayoutParams = new FrameLayout.LayoutParams(mListOfTagsList.getMeasuredWidth(), 
																  mListOfTagsList.getNumRows() * mListOfTagsList.getRowHeight());
					lGridView.setLayoutParams(lLayoutParams);
					mListOfTagsList.invalidate();
					
					// Toggle the description
					TextView descriptionTextView = (TextView) findViewById(R.id.descriptionTextView);
					// The description is visible only when no tags were found.
					if (mListOfTagsList.mItems.size() > 0)
					{
						descriptionTextView.setVisibility(View.INVISIBLE);
					}
					else
					{
						descriptionTextView.setVisibility(View.VISIBLE);
					}
				}
			});
		}		
	}

	private void reloadData()
	{
		// The list is emptied at once, before the finder thread starts.
		mListOfTagsList.mItems.clear();
		
		// Start the thread that finds the tags
		TagsFinder lTagsFinder = new TagsFinder(this);
		lTagsFinder.start();
	}

	private void sortItems()
	{
		if (mListOfTagsList != null)
		{
			switch (Globals.tagsSortBy)
			{
	            case sbNumImagesDescending:
	            	Collections.sort(mListOfTagsList.mItems, new CommonListAdapterItemSorts.ComparableByNumImagesDescending());
	            	break;
	            case sbNumImagesAscending:
	            	Collections.sort(mListOfTagsList.mItems, new CommonListAdapterItemSorts.ComparableByNumImagesAscending());
	            	break;
	            case sbNameDescending:
	            	Collections.sort(mListOfTagsList.mItems, new CommonListAdapterItemSorts.ComparableByNameDescending());
	            	break;
	            case sbNameAscending:
	            	Collections.sort(mListOfTagsList.mItems, new CommonListAdapterItemSorts.ComparableByNameAscending());
	            	break;
	            // An unknown sort type leaves the order unchanged.
	            default:
	            	break;
			}		
		}
	}

	public void openImagesActivity(int aTagId, String aTitle)
	{
		Bundle lParameters = new Bundle();
		lParameters.putInt("Tag", aTagId);								
		// The opened ListOfImagesActivity receives the keys "Tag" and "Title", and the title gets
		// a "Tag: " prefix.
		lParameters.putString("Title", "Tag: " + aTitle);				
		Intent lLaunchPreferencesIntent = new Intent(this, ListOfImagesActivity.class);
		lLaunchPreferencesIntent.putExtras(lParameters);
		startActivity(lLaunchPreferencesIntent);
	}
	
	//--------------------------------------------------------------------------
	// Overridden Methods
	//--------------------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{	
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.list_of_tags_menu, menu);
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean result = true; 

        switch (item.getItemId()) 
        {
	        case R.id.sortMenuItem:
	    		// The flag must be set before showContextMenu because onCreateContextMenu checks
	    		// it to add the sort options.
	    		mListOfTagsList.mContextMenuType = Globals.ContextMenuType.SORT_TYPES;
	    		mListOfTagsList.showContextMenu();
	        	break;
        	case R.id.settingsMenuItem:
    			openPreferences();
				break;
			default:
				result = super.onOptionsItemSelected(item);
        }

        return result;
    }

	@Override
	public boolean onContextItemSelected(MenuItem aMenuItem)
	{
		// If the context menu is for sort options
		if (mListOfTagsList.mContextMenuType == Globals.ContextMenuType.SORT_TYPES)
		{
			// Reset that flag
			mListOfTagsList.mContextMenuType = Globals.ContextMenuType.NORMAL;
		
			// Select the sorting item
			Globals.tagsSortBy = getSortBy(aMenuItem.getItemId());
			// The flag is reset first so the next context menu opens as a normal one. The list is
			// then re-sorted and scrolled back to the top.
			sortItems();
			
			// Move to the first item
			mListOfTagsList.scrollTo(0, 0);
			mListOfTagsList.invalidate();
	    }

	    // Every context item counts as handled, including those from a normal menu.
	    return true;
	}	


	//--------------------------------------------------------------------------
	// Private Helper Methods
	//--------------------------------------------------------------------------

	private Globals.SortByType getSortBy(int aMenuItemId)
	{
		return CommonFunctions.getSortBy(aMenuItemId, Globals.SortByType.sbNameAscending);
	}
	
}
