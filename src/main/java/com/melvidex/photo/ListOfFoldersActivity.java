/*
 * Shows the folders that hold images, keeps that list current through a background finder thread,
 * and handles the menus for sorting, excluding, deleting and creating folders. The finder thread
 * is started in onCreate and is sent processEverything on every onResume and after each exclude,
 * delete or refresh. Any thread can call refreshUI and enableDisableHourGlassIcon, which move
 * their view work onto the UI thread. The list view and this activity share
 * Globals.mFolderManager.mFoldersWithImages. Sorting reorders that list in place, and the view
 * draws it.
 */
package com.melvidex.photo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.util.Collections;

public class ListOfFoldersActivity extends BaseActivity {
	
	public ListOfFoldersList mListOfFoldersList;
	private FolderFinder mFolderFinder = null;
	private Handler       mFolderFinderHandler;	
	private static int INPUT_BOX_ID = 100000;
	public String mFullPathForFolderCreation;
	
	private Handler mHandler;
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Assigned before super.onCreate, so it already holds SHOW_FOLDERS while the base onCreate
    	// runs.
    	mShowType = SHOW_FOLDERS;
        super.onCreate(savedInstanceState);              
                
        Globals.createAllFolders(this);
        setContentView(R.layout.list_of_folders_activity);
         
        
        mHandler = new Handler();
        ListOfFoldersList listView = (ListOfFoldersList) findViewById(R.id.foldersListView);
        mListOfFoldersList = listView;
        // The child view is sized to the full content height so the list can scroll. For example,
        // 12 rows of 80 px give a 960 px child; refreshUI recomputes this as rows change.
        MyViewForGrid scl = new MyViewForGrid(this, listView.getNumRows()*listView.getRowHeight() );
        listView.addView(scl);
        
        createFolderFinder();
                
        setBottomBarIcons();       
        
        // The flag lives in Globals and is set right after this block, so the notice shows once
        // per process even when the activity is recreated. Yes opens the link through an
        // ACTION_VIEW intent; No only closes the dialog.
        if (!Globals.linkToFStopDisplayed ) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setMessage("This app has been discontinued. I am now instead working on new app called F-Stop Media Gallery. That new application uses same source code as this app, and I will be maintainting it in the future. Please note that new app will have ads (there will also be paid version). I will be working on F-Stop Media Gallery full time, and I too need to pay my bills. I hope you understand. Do you want to open F-Stop Media Gallery in the Google Play now?")
		    	       .setIcon(android.R.drawable.ic_dialog_alert)
		    	       .setTitle("IMPORTANT NOTICE!!!")
		    	       .setCancelable(false)
		    	       .setPositiveButton("Yes",
		    	           new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int id) {
		    	        	   Intent intent = new Intent(Intent.ACTION_VIEW);
		    	        	   intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.fstop.photo"));
		    	        	   startActivity(intent);
		    	           }
		    	       })
		    	       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int id) {
		    	           }
		    	       });
		    	AlertDialog alert = builder.create();
		    	alert.show();
        }
        Globals.linkToFStopDisplayed = true;
    }
    
    public void onResume() {
    	super.onResume();
    	
    	// Publishes this activity in Globals only while it is between onResume and onStop; onStop
    	// clears it again.
    	Globals.mListOfFoldersActivity = this;
    	// Queues a full scan on the finder thread each time the screen returns to the foreground.
    	restartFolderFinderThread();
    }
    
    public void onStop() {
    	super.onStop();
    	
    	Globals.mListOfFoldersActivity = null;
    }
         
    public void onDestroy() {
    	super.onDestroy();

    	stopFolderFinderThread();
    }
    
    // gets list view of activity
    public FastScrollView getListView() {
    	return (ListOfFoldersList) findViewById(R.id.foldersListView);
    }    
    
    /**
     * Asks the finder to stop and then quits its looper, so nothing still queued on the finder
     * thread runs. mFolderFinder keeps its reference afterwards.
     */
    public void stopFolderFinderThread() {
    	if ( mFolderFinder != null) {   
    		mFolderFinder.requestStop();    	
    		mFolderFinder.getLooper().quit();
    		
    	}
    }
    
    /**
     * Work posted here runs on the finder thread in queue order, after anything already waiting
     * there. It does nothing until createFolderFinder has set the handler.
     */
    public void restartFolderFinderThread() {
    	if ( mFolderFinderHandler != null )
    		mFolderFinderHandler.post(new Runnable() { public void run() { mFolderFinder.processEverything(); }});
    }
    
    /**
     * Any thread may call this; the visibility change is moved to the UI thread. INVISIBLE keeps
     * the space the bar takes up in the layout.
     */
    public void enableDisableHourGlassIcon(final boolean aValue) {
		runOnUiThread(new Runnable() { public void run() {
			ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar);
			if ( aValue )
				pb.setVisibility(ProgressBar.VISIBLE );
			else
				pb.setVisibility(ProgressBar.INVISIBLE );				
		}});	    			
    }
    
    /**
     * mHandler was created on the UI thread in onCreate, so the block runs there. Before onCreate
     * the call is ignored. The block resizes the scroll child to rows times row height, re-sorts
     * the shared list with the current sort, and redraws.
     */
    public void refreshUI() { 
    	if ( mHandler != null )
    		mHandler.post(new Runnable() { public void run() {

    			ListOfFoldersList gridView = (ListOfFoldersList) findViewById(R.id.foldersListView);
    			MyViewForGrid viewForGrid = (MyViewForGrid) gridView.getChildAt( 0 );
    			
    			viewForGrid.setHeight(gridView.getNumRows()*gridView.getRowHeight() );    			
    			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(gridView.getMeasuredWidth(), gridView.getNumRows()*gridView.getRowHeight() );
    			viewForGrid.setLayoutParams(lp);
    			
				sortItems();
				gridView.invalidate();
    		}});    		
    }
        
    public void createFolderFinder() {    	
        // start runs before getLooper, so the thread is already running when its looper is
        // requested. The handler is bound to that looper, so everything posted through
        // mFolderFinderHandler runs on the finder thread.
        mFolderFinder = new FolderFinder("FolderFinderHandlerThread");
        mFolderFinder.start();
        mFolderFinderHandler = new Handler( mFolderFinder.getLooper() );        
    }
    
    /**
     * ListOfImagesActivity gets the folder path under "FolderPath" and a display title under
     * "Title".
     */
    public void openImagesActivity(String aFullPath) {
        Bundle bundle = new Bundle();
        
        bundle.putString("FolderPath", aFullPath);
        bundle.putString("Title", "Folder: " + aFullPath);
        
        Intent intent = new Intent(this, ListOfImagesActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);            	
    }
    
    @Override
	public boolean onContextItemSelected(MenuItem aMenuItem) {

		// -1 means no row was chosen. Row indexes begin at 1, so the list item is index-1; row 3,
		// for example, maps to mFoldersWithImages.get(2).
		if ( mListOfFoldersList.mSelectedForMenuIndex != -1 ) {
			
			if ( mListOfFoldersList.mContextMenuType == Globals.ContextMenuType.NORMAL ) {			
		
				if (aMenuItem.getItemId() == ListOfFoldersList.FOLDERS_MENU_INDEX_EXCLUDE ) {
					// The lookup and the exclude call are guarded together.
					CommonListAdapterItem ci;
					synchronized (Globals.mFolderManager.mFoldersWithImages) {
						ci = Globals.mFolderManager.mFoldersWithImages.get(mListOfFoldersList.mSelectedForMenuIndex-1);
						Globals.mDatabaseWrapper.excludeFolder(ci.folderFullPath);
					}
					// Clearing the finished flag and queuing the path makes the next
					// processEverything run rescan that folder, so the excluded folder leaves the
					// list.
					Globals.mFolderManager.mInitialFolderProcessFinished = false;
					Globals.mListOfFoldersToRescan.add(ci.folderFullPath);
					if ( mFolderFinder != null )    	        
        	        {
        		
						restartFolderFinderThread();
	    	        }
				}
				if (aMenuItem.getItemId() == ListOfFoldersList.FOLDERS_MENU_INDEX_DELETE ) {
					deleteFolder();					
				}
			} else
			if ( mListOfFoldersList.mContextMenuType == Globals.ContextMenuType.SORT_TYPES) {
				// The type is set back to NORMAL first, so the next context menu is the folder
				// menu and not the sort menu.
				mListOfFoldersList.mContextMenuType = Globals.ContextMenuType.NORMAL;
				
				Globals.foldersSortBy = getSortBy( aMenuItem.getItemId() );				
				
				sortItems();
				// After a re-sort the old scroll offset no longer points at the same folders, so
				// the view returns to the top.
				mListOfFoldersList.scrollTo(0, 0);
				mListOfFoldersList.invalidate();		
			}
		}

		// Returns true for every item, including when no row is selected.
		return true;
	}
    
    
  
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.list_of_folders_menu, menu);
		return true;

    }
    
    public boolean onOptionsItemSelected(MenuItem item) {

    	boolean recognized = true;
		switch (item.getItemId()) {
			case R.id.sortMenuItem:
				// The sort choices are shown through the list's context menu.
				// onContextItemSelected tells them apart by mContextMenuType.
				mListOfFoldersList.mContextMenuType = Globals.ContextMenuType.SORT_TYPES;
				mListOfFoldersList.showContextMenu();
				break;        	
			case R.id.settingsMenuItem:
				openPreferences();
				break;
			case R.id.refreshMenuItem:
				// Resets the scan state and empties the folder list before a new finder thread
				// scans everything again.
				Globals.mFolderManager.mInitialFolderProcessFinished = false;						
								
				Globals.mFolderManager.removeAllFoldersAndRefreshUI();
				
				// The old finder is stopped first, so its thread ends instead of living on.
				stopFolderFinderThread();
				createFolderFinder();
				restartFolderFinderThread();
				break;
			case R.id.newFolderMenuItem:
				// DIALOG_CREATE_NEW_FOLDER is built in onCreateDialog as the folder picker with a create button.
				showDialog( DIALOG_CREATE_NEW_FOLDER );
				break;			
			default: 
				recognized = super.onOptionsItemSelected(item);
				break;
		}
		
		return recognized;

    }
    
    /**
     * Sorts the shared list in place, so the list view shows the new order on its next draw. A
     * sort type with no case here leaves the order as it is.
     */
    private void sortItems() {
    	if ( mListOfFoldersList != null ) {		    		
    		switch( Globals.foldersSortBy ) {
    		case sbLastModifiedDateDescending:
    			Collections.sort(Globals.mFolderManager.mFoldersWithImages, new CommonListAdapterItemSorts.ComparableByDateDescending());
    			break;
    		case sbLastModifiedDateAscending:
    			Collections.sort(Globals.mFolderManager.mFoldersWithImages, new CommonListAdapterItemSorts.ComparableByDateAscending());
    			break;
    		case sbNumImagesDescending:
    			Collections.sort(Globals.mFolderManager.mFoldersWithImages, new CommonListAdapterItemSorts.ComparableByNumImagesDescending());
    			break;
    		case sbNumImagesAscending:
    			Collections.sort(Globals.mFolderManager.mFoldersWithImages, new CommonListAdapterItemSorts.ComparableByNumImagesAscending());
    			break;
    		case sbNameDescending:
    			Collections.sort(Globals.mFolderManager.mFoldersWithImages, new CommonListAdapterItemSorts.ComparableByNameDescending());
    			break;
    		case sbNameAscending:
    			Collections.sort(Globals.mFolderManager.mFoldersWithImages, new CommonListAdapterItemSorts.ComparableByNameAscending());
    			break;    			
    		default:
    			break;
    		}    		    					
    	}
    }
        
    private Globals.SortByType getSortBy( int aMenuItemId ) {		
		// Maps a sort menu item id to a sort type, passing sbLastModifiedDateDescending as the
		// fallback argument.
		return CommonFunctions.getSortBy(aMenuItemId, Globals.SortByType.sbLastModifiedDateDescending);
    }

	public CommonList getCommonList() {
		return mListOfFoldersList;
	}
	
		
	/**
	 * Deletes depth first, because File.delete cannot remove a non-empty directory. For a/b/c.jpg
	 * it deletes c.jpg, then b, then a. When listFiles returns null, delete is still tried on the
	 * directory itself. Each delete result is ignored.
	 */
	void deleteFolderRecursively(File f) {		
	    if (f.isDirectory()){
	       File[] children = f.listFiles();
	       if (children != null) {
	          for (File c : children) {
	             deleteFolderRecursively(c);
	          }
	       }
	    }
	    f.delete();	    
	}
	
	// Displays dialog to delete item in context menu
	protected void deleteFolder() {
		// The folder is taken when the dialog opens, so a list change before Yes can't change it.
		final CommonListAdapterItem ci;
		synchronized (Globals.mFolderManager.mFoldersWithImages) {
			ci = Globals.mFolderManager.mFoldersWithImages.get(mListOfFoldersList.mSelectedForMenuIndex-1);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to delete this folder? You will permanently delete all subfolders and files in this folder!!!")
		       .setIcon(android.R.drawable.ic_dialog_alert)
		       .setTitle("Confirm delete")
		       .setCancelable(false)
		       .setPositiveButton("Yes",
		           new DialogInterface.OnClickListener() {
		           // Deletion happens under the list's lock and is followed by a rescan of that
		           // path, so the finder can drop the deleted folder from the list.
		           public void onClick(DialogInterface dialog, int id) {

						synchronized (Globals.mFolderManager.mFoldersWithImages) {
							deleteFolderRecursively( new File( ci.folderFullPath ));
						}						
		           
						Globals.mListOfFoldersToRescan.add(ci.folderFullPath);
						if ( mFolderFinder != null )    	        
		        		{		        		
			           		restartFolderFinderThread();
		    	        }
		           
		           }
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	 protected Dialog onCreateDialog(int aId) {
	 Dialog dialog = null;
	 switch (aId) {
	     case DIALOG_CREATE_NEW_FOLDER:
	    	 
	    	 SelectFolderDialog selectFolderDialog = new SelectFolderDialog(this);
	    	 dialog = selectFolderDialog;
	    	 selectFolderDialog.mShowCreateFolderButton = true;
	    	 selectFolderDialog.mShowOKButton = false;
	    	 selectFolderDialog.setOnCreateFolder( new SelectFolderDialog.CreateFolderProcessor() {
				
				public void onCreateFolder(String aFullPath) {
					// Stored in a field because DIALOG_GET_FOLDER_NAME is created once and reused. Its OK
					// handler reads the field at click time.
					mFullPathForFolderCreation = aFullPath;
					showDialog( DIALOG_GET_FOLDER_NAME );
				}
			});
	    	 selectFolderDialog.setOwnerActivity(this);
		     break;
	     case DIALOG_GET_FOLDER_NAME:	    	 
	    	 AlertDialog.Builder alert = new AlertDialog.Builder(this);

	    	 alert.setTitle("New folder");
	    	 alert.setMessage("Please input name of new folder.");

	    	 // Set an EditText view to get user input 
	    	 final EditText input = new EditText(this);
	    	 // The input box gets a fixed view id, INPUT_BOX_ID.
	    	 input.setId(INPUT_BOX_ID);
	    	 alert.setView(input);
	    	 
	    	 alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    		 public void onClick(DialogInterface dialog, int whichButton) {
	    			 Editable value = input.getText(); 

	    			 // The new folder is a direct child of the chosen path. mkdir creates only one
	    			 // level and returns false if the folder already exists or the parent is
	    			 // missing; either case shows the failure toast.
	    			 File f = new File(mFullPathForFolderCreation + "/" + value);
	    			 if ( !f.mkdir() ) {	    				 
		    	    	   Toast toast = Toast.makeText(ListOfFoldersActivity.this, "New folder creation failed!", Toast.LENGTH_LONG);
		    	    	   toast.show();
	    			 }
	    		 }
	    	});

	    	 alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    		 public void onClick(DialogInterface dialog, int whichButton) {
	    			 // Canceled.
	    		 }
	    	});

	    	 dialog = alert.create();
	    	 break;
		 default:
		     return super.onCreateDialog(aId);
	 }
	 return dialog;
	}
	

}
