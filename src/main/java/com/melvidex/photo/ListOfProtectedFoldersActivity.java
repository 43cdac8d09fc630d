/*
 * Shows the protected folders as a scrollable grid and lets the user open, create, edit, delete
 * and re-sort them. Each resume registers the activity in Globals and calls reloadData, which
 * empties the list and starts a ProtectedFolderFinder given this activity; addItemsAndRefreshUI
 * fills the list on the UI thread through mHandler. Options-menu choices and long presses both end
 * in onContextItemSelected, which reads the list's mContextMenuType to tell a folder action from a
 * sort choice. Creating, editing and deleting all go through the database and are followed by a
 * reload.
 */
package com.melvidex.photo;

import android.app.AlertDialog;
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

import com.melvidex.photo.Globals.ContextMenuType;
import com.melvidex.photo.Globals.SortByType;

import java.util.ArrayList;
import java.util.Collections;

public class ListOfProtectedFoldersActivity extends BaseActivity implements DialogInterface.OnDismissListener
{
	/**
	 * The grid view from the layout; its mItems holds the folders and its mSelectedForMenuIndex
	 * the long-pressed one, counted one higher than its position in mItems.
	 */
	private ListOfProtectedFoldersList mListOfProtectedFoldersList = null;

	/**
	 * Created in onCreate, so posted work runs on the thread that ran onCreate; until then it is
	 * null and addItemsAndRefreshUI drops any results.
	 */
	private Handler mHandler;
	
	@Override
	public void onStop() 
	{
		super.onStop();
		
		// Globals holds this activity only between onResume and onStop.
		Globals.mListOfProtectedFoldersActivity = null;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		Globals.mListOfProtectedFoldersActivity = this;
		
		reloadData();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Set before super.onCreate, so it already holds SHOW_PROTECTED_FOLDERS while the base
		// class's onCreate runs.
		mShowType = SHOW_PROTECTED_FOLDERS;
		
		super.onCreate(savedInstanceState);
		
		mHandler = new Handler();
		
		setContentView(R.layout.list_of_protected_folders_activity);
		
		this.setBottomBarIcons();

		mListOfProtectedFoldersList = (ListOfProtectedFoldersList) findViewById(R.id.foldersListView);	
		
		// The grid's first child is sized to all rows, for example 4 rows of 150 pixels give 600;
		// addItemsAndRefreshUI later finds it as child 0 and resizes it.
		MyViewForGrid aView = new MyViewForGrid(this, mListOfProtectedFoldersList.getNumRows() * mListOfProtectedFoldersList.getRowHeight());
		
		mListOfProtectedFoldersList.addView(aView);
	}
	
	@Override
	public CommonList getCommonList() 
	{
		return mListOfProtectedFoldersList;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.list_of_protected_folders_menu, menu);

	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) 
	{
	    switch (aItem.getItemId()) 
	    {
	    	case R.id.newProtectedFolderMenuItem:
			{
				// Without a working database connection no dialog opens; the toast says why and
				// false is returned.
				if (!Globals.mDatabaseWrapper.isDatabaseConnectionOK())
				{
					Toast.makeText(this, "Can not create protected folder, when there is no database connection.", Toast.LENGTH_LONG).show();
					
					return false;
				}
				else
				{
					NewProtectedFolderDialog aDialog = new NewProtectedFolderDialog(this);
					// show() does not wait for the user, so the reloadData below runs at once and
					// this dismiss listener reloads again after the dialog closes.
					aDialog.setOnDismissListener(this);
					
					aDialog.mOpenType = NewAlbumDialog.OPEN_TYPE_NEW;
					
					aDialog.show();
					
					reloadData();

					return true;
				}
			}
	    	case R.id.sortMenuItem:
			{
				// The type must be set before showContextMenu, because the list builds its menu
				// items from it; onContextItemSelected sets it back to NORMAL once a sort is
				// picked.
				mListOfProtectedFoldersList.mContextMenuType = ContextMenuType.SORT_TYPES; 
				
				mListOfProtectedFoldersList.showContextMenu();
				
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
	public void onDismiss(DialogInterface dialog) 
	{
		reloadData();
	}
	
	@Override
	public boolean onContextItemSelected( android.view.MenuItem aMenuItem )
	{
		if (mListOfProtectedFoldersList.mContextMenuType == ContextMenuType.NORMAL)
		{
			if (aMenuItem.getItemId() == ListOfProtectedFoldersList.PROTECTED_FOLDERS_MENU_INDEX_DELETE_FOLDER)
			{
				deleteProtectedFolder();
			}
			
			if (aMenuItem.getItemId() == ListOfProtectedFoldersList.PROTECTED_FOLDERS_MENU_INDEX_EDIT_FOLDER)
			{
				// The menu index is one higher than the position in mItems, so a long press on the
				// first folder (index 1) edits mItems.get(0).
				CommonListAdapterItem aItem = mListOfProtectedFoldersList.mItems.get(mListOfProtectedFoldersList.mSelectedForMenuIndex - 1);
				
				NewProtectedFolderDialog aDialog = new NewProtectedFolderDialog(this);
				aDialog.setOnDismissListener(this);
				
				aDialog.mOpenType = NewAlbumDialog.OPEN_TYPE_EDIT;
				aDialog.mProtectedFolder = aItem;
				
				aDialog.show();

				reloadData();
			}
		}
		else if (mListOfProtectedFoldersList.mContextMenuType == ContextMenuType.SORT_TYPES)
		{
			mListOfProtectedFoldersList.mContextMenuType = ContextMenuType.NORMAL;
			
			// The chosen menu id becomes the sort order kept in Globals, and the current items are
			// re-sorted by it at once.
			Globals.protectedFoldersSortBy = getSortBy(aMenuItem.getItemId());
			
			sortItems();
			
			// Scrolls back to the top so the re-sorted list is seen from its first item.
			mListOfProtectedFoldersList.scrollTo(0, 0);
			
			mListOfProtectedFoldersList.invalidate();
		}

		// Every context choice is reported as handled, even an id matching neither branch.
		return true;
	}
	
	private void reloadData()
	{
		// Empties the list at once; the finder started next is given this activity so it can
		// deliver the new items.
		mListOfProtectedFoldersList.mItems.clear();
		
		ProtectedFolderFinder aProtectedFolderFinder = new ProtectedFolderFinder(this);
		aProtectedFolderFinder.start();
	}
	
	public void openImagesActivity(int aProtectedFolderId, String aTitle)
	{
		Bundle aBundle = new Bundle();

		aBundle.putInt("ProtectedFolderId", aProtectedFolderId);
		// A folder titled "Trips" opens with the title "Protected folder: Trips".
		aBundle.putString("Title", "Protected folder: " + aTitle);
		
		Intent aIntent = new Intent(ListOfProtectedFoldersActivity.this, ListOfImagesActivity.class);

		aIntent.putExtras(aBundle);
			
		startActivity(aIntent); 			
	}
	
	/**
	 * Called with the finder's results. The work is posted to mHandler, which was created in
	 * onCreate on the UI thread, so the views are only touched there. The list is replaced by the
	 * given items, in their order, and not re-sorted here.
	 */
	public void addItemsAndRefreshUI(final ArrayList<CommonListAdapterItem> aProtectedFolderItems)
	{
		if (mHandler != null)
		{
			Runnable r = new Runnable() 
			{
				@Override
				public void run() 
				{					
					mListOfProtectedFoldersList.mItems.clear();
					for (CommonListAdapterItem aItem : aProtectedFolderItems)
					{
						mListOfProtectedFoldersList.mItems.add(aItem);
					}
					
					// Child 0 is the view added in onCreate; its height and layout params become
					// rows times row height, so the scrollable area follows the new item count.
					MyViewForGrid aView = (MyViewForGrid) mListOfProtectedFoldersList.getChildAt(0);				
					aView.setHeight(mListOfProtectedFoldersList.getNumRows() * mListOfProtectedFoldersList.getRowHeight());
					
					FrameLayout.LayoutParams aLayout = new FrameLayout.LayoutParams(mListOfProtectedFoldersList.getMeasuredWidth(), mListOfProtectedFoldersList.getNumRows() * mListOfProtectedFoldersList.getRowHeight());
					aView.setLayoutParams(aLayout);

			
					mListOfProtectedFoldersList.invalidate();
					
					TextView aDescriptionTextView = (TextView) findViewById(R.id.descriptionTextView);

					// The description text shows only when no folders were loaded.
					if (mListOfProtectedFoldersList.mItems.size() > 0)
					{
						aDescriptionTextView.setVisibility(View.INVISIBLE);
					}
					else
					{
						aDescriptionTextView.setVisibility(View.VISIBLE); 					
					}
				}
			};
			
			mHandler.post(r);		
		}
	}
	
	private void sortItems()
	{
		if (mListOfProtectedFoldersList != null)
		{	
			// Only the two image-count and two name orders are handled; any other SortByType, such
			// as a rating order, leaves the items as they are.
			switch (Globals.protectedFoldersSortBy)
			{
				case sbNumImagesDescending:
				{
					// by image number descending
					Collections.sort(mListOfProtectedFoldersList.mItems, new CommonListAdapterItemSorts.ComparableByNumImagesDescending());
					
					break;
				}
				case sbNumImagesAscending:
				{
					// by image number ascending
					Collections.sort(mListOfProtectedFoldersList.mItems, new CommonListAdapterItemSorts.ComparableByNumImagesAscending());
					
					break;
				}
				case sbNameDescending:
				{
					// by title descending
					Collections.sort(mListOfProtectedFoldersList.mItems, new CommonListAdapterItemSorts.ComparableByNameDescending());
					
					break;
				}
				case sbNameAscending:
				{
					// by title ascending
					Collections.sort(mListOfProtectedFoldersList.mItems, new CommonListAdapterItemSorts.ComparableByNameAscending());
					
					break;
				}
			}
		}
	}	
	
	private SortByType getSortBy(int aMenuItemId)
	{
		// Maps the menu id through CommonFunctions, passing sbNameAscending, where the ratings
		// screen passes sbRatingDescending.
		return CommonFunctions.getSortBy(aMenuItemId, SortByType.sbNameAscending);
	}
	
	private void deleteProtectedFolder() 
	{
		CommonListAdapterItem aProtectedFolder = mListOfProtectedFoldersList.mItems.get(mListOfProtectedFoldersList.mSelectedForMenuIndex - 1);
		
		// A folder that still holds images is never deleted; the user gets a non-cancelable alert
		// whose OK button only closes it.
		if (Globals.mDatabaseWrapper.getNumImagesForProtectedFolder(aProtectedFolder.id) > 0)
		{
			AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
			aBuilder.setMessage("You can not delete non empty protected folder. First either delete images from this folder or unprotect them.")
			       .setIcon(android.R.drawable.ic_dialog_alert)
			       .setTitle("Can not delete non empty folder")
		           .setCancelable(false)
				   .setPositiveButton("OK", new DialogInterface.OnClickListener() 
				   {
				       public void onClick(DialogInterface dialog, int id) 
				       {
				       
				       }
			});
			
			AlertDialog alert = aBuilder.create();
			
			alert.show();
		}
		else
		{
			// An empty folder is removed from the database, then the list is cleared and reloaded.
			Globals.mDatabaseWrapper.deleteProtectedFolder(aProtectedFolder.id);
			
			reloadData();
			
			mListOfProtectedFoldersList.invalidate();
		}
	} 	
}
