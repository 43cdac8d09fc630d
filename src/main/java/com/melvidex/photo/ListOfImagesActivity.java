/*
 * Shows the images of one source (a folder, album, protected folder, tag or rating, picked from
 * the intent extras) in a scrollable grid or list, and runs user actions such as tagging, rating,
 * rotating, sharing, copying, moving, renaming and deleting on them. onCreate reads the extras and
 * fixes mOpenType, which getSqlQuery turns into SQL. createImageFinder runs on each resume and
 * after most edits, and starts an ImageFinder with that SQL; addItemsAndRefreshUI then posts the
 * loaded items into mGridView on the UI thread. Context menus work in steps: a first choice sets
 * mGridView.mContextMenuType and reopens the menu, and onContextItemSelected handles the next
 * choice by that type and resets it to NORMAL. Selection is kept in each item's checked flag plus
 * the shared Globals.isCheckMode, and getAffectedImages turns that state into the list every
 * action works on.
 */
package com.melvidex.photo;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TiffTagConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

/**
 * This class is responsible to handle grid view of images
 */

public class ListOfImagesActivity extends Activity 
{
    /**
     * Folder whose images are shown; a non-empty value takes priority over every other source when
     * onCreate picks mOpenType, and it is also passed to ImageFinder.
     */
    private String mFolderPath;
    /**
     * Source ids from the intent extras, where 0 means that source is not in use; mRating is the
     * exception, since it is used as it stands whenever no other source is set.
     */
    private int mAlbumId = 0;
	private int mProtectedFolderId = 0;
	private int mRating = 0;
	private int mTag = 0;
	/**
	 * Set once in onCreate and copied to the grid; selects the WHERE clause built by getSqlQuery.
	 */
	private Globals.TabType mOpenType;
	
	/**
	 * Ids passed to showDialog, which hands them back to onCreateDialog and onPrepareDialog.
	 */
	private final int DIALOG_EDIT_TAGS = 1;
	private final int DIALOG_COPY_IMAGES = 2;
	private final int DIALOG_MOVE_IMAGES = 3;
	private final int DIALOG_RENAME_IMAGE = 4;
	/**
	 * View id given to the rename EditText so that onPrepareDialog can find the box again inside
	 * the cached dialog.
	 */
	private static int INPUT_BOX_ID = 100000;
	
	/**
	 * Id string of the items being tagged, built by mDatabaseWrapper.getIdsString; it is handed to
	 * EditTagsDialog in onPrepareDialog and kept across configuration changes through
	 * onRetainNonConfigurationInstance.
	 */
	private String mSelectedIds;
	/**
	 * Items whose tags reloadTagsAndRefreshUI reloads; only the edit-tags menu branch assigns it.
	 */
	private ArrayList<ImageAdapterItem> mSelectedItems;	
	/**
	 * Created in onCreate; the posting methods do nothing while it is still null.
	 */
	private Handler mHandler = null;

	public ListOfImagesList mGridView = null;
	/**
	 * Holds the running action mode; onDestroyActionMode in the callback sets it back to null, and
	 * the methods here check it before touching its title or menu.
	 */
	public ActionMode mActionMode = null;
	/**
	 * Built in prepareActionBar, so it exists only on Honeycomb and later.
	 */
	public ActionMode.Callback mActionModeCallback;

	/**
	 * Created in prepareActionBar, which onCreate must call before it registers this listener with
	 * setListNavigationCallbacks; otherwise a null listener would be registered.
	 */
	ActionBar.OnNavigationListener mOnNavigationListener;
	
	public ListOfImagesActivity()
	{
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onStop()
	{
		super.onStop();		
		
		// Clears the shared reference while the activity is stopped; onResume sets it again.
		Globals.mListOfImagesActivity = null;
	}
		
	@Override
	public void onResume() 
	{
		super.onResume();
		
		Globals.mListOfImagesActivity = this;
		// Reloads the images on every resume, keeping the ids of checked items so the checks can
		// be restored.
		createImageFinder();
	}	
	
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
	  
  	// The theme must be set before super.onCreate and setContentView, or it has no effect on the
  	// inflated layout.
  	if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
  	{
  		this.setTheme(android.R.style.Theme_Black_NoTitleBar);
  	}
  	else
  	{
  		this.setTheme(android.R.style.Theme_Holo);
  	}
  		
    super.onCreate(savedInstanceState);

    // The flag is shared and outlives other screens, so each new list starts out of check mode.
    Globals.isCheckMode = false;
    
    setContentView(R.layout.list_of_images_activity);

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
    {
    	// Must come before the list navigation setup further down, because it creates
    	// mOnNavigationListener.
    	prepareActionBar();
    }       
    
    //restore state after the activity had died
    Object data = getLastNonConfigurationInstance();
    // After a configuration change this is the tag id string returned by
    // onRetainNonConfigurationInstance.
    if (data != null)
    {
    	mSelectedIds = (String)data;
    }
    
    ListOfImagesList myGrid = (ListOfImagesList)findViewById(R.id.thumbnailsGridView);
    mGridView = myGrid;
    
    updateNumberOfSelectedImages();

    // Placeholder child that gives the grid its scrollable height; it is created before any layout
    // pass, and addItemsAndRefreshUI replaces it with one sized to the loaded items.
    MyViewForGrid myview = new MyViewForGrid(this, myGrid.getMeasuredHeight());
    myGrid.addView(myview);      
        
  	Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
  	
  	mHandler = new Handler();
    
  	setBottomBarIcons();
  	
  	Bundle bundle = getIntent().getExtras();
  	mFolderPath = bundle.getString("FolderPath");
	mAlbumId = bundle.getInt("AlbumId");
	mProtectedFolderId = bundle.getInt("ProtectedFolderId");
	mRating = bundle.getInt("Rating");
	mTag = bundle.getInt("Tag");
	String title = bundle.getString("Title");
	
	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)	
	{
		//For Honeycomb and above
		ActionBar actionBar = getActionBar();
		if (actionBar != null && title != null)
		{
			View customView = actionBar.getCustomView();
			if (customView != null)
			{
				TextView titleTextView = (TextView)customView.findViewById(R.id.titleTextView);
				titleTextView.setText(title);
			}
		}
		
		//Set action bar background
		if (actionBar != null)
		{
			BitmapDrawable backgroundDrawable = 
					new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.actionbar_background));
			backgroundDrawable.setTileModeX(Shader.TileMode.REPEAT);
			actionBar.setBackgroundDrawable(backgroundDrawable);
		}
	}
	else
	{
	  	TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
		titleTextView.setText(title);
	}
	
  	// The first source that is set wins: with an empty FolderPath and AlbumId 5 the type is
  	// ALBUMS, and with every id at 0 it falls through to RATINGS using mRating, which may itself
  	// be 0.
  	if (mFolderPath != null && mFolderPath.equals("") == false)
  	{
  		mOpenType = Globals.TabType.FOLDERS;
  	}
  	else if (mAlbumId != 0)
  	{
  		mOpenType = Globals.TabType.ALBUMS;
  	}
  	else if (mProtectedFolderId != 0)
  	{
  		mOpenType = Globals.TabType.PROTECTED_FOLDERS;
  	}
  	else if (mTag != 0)
  	{
  		mOpenType = Globals.TabType.TAGS;
  	}
  	else
  	{
  		mOpenType = Globals.TabType.RATINGS;
  	}
  	
  	mGridView.mOpenType = mOpenType;
  	
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
    {
		ActionBar actionBar = getActionBar();	
		if (actionBar != null)	
		{			
			//For Honeycomb and above
			actionBar.setDisplayShowTitleEnabled(false);
			
			//Hide bottom bar
			 View bottomBar = findViewById(R.id.bottombarLayout);
			 // On Honeycomb and later, the list navigation spinner and the action mode take over
			 // the bottom bar's jobs.
			 bottomBar.setVisibility(View.GONE);
					
			// Spinner entries: the navigation listener maps position 0 to grid view and position 1
			// to list view.
			SpinnerAdapter mSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.imagesDisplayTypeArray,
	        		android.R.layout.simple_spinner_dropdown_item);
			
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			actionBar.setListNavigationCallbacks(mSpinnerAdapter, mOnNavigationListener);
			        
			// Keeps the spinner in step with the stored view type, which is global and carries
			// over from earlier screens.
			if (Globals.listOfImagesViewType == Globals.ListOfImagesViewType.vtListView)
			{
				actionBar.setSelectedNavigationItem(1);
			}
		} 
    }
  } 
    
 //This function will return only those images that are affected
 //If current mode is Normal, it will return only one item from the list of thumbnails
 //However if mode is in checkbox, then it will return all the image that are checked
  public ArrayList<ImageAdapterItem> getAffectedImages()
  {
	  // In check mode this returns every checked item, which may be none. Otherwise it returns the
	  // one item the menu was opened on. mSelectedForMenuIndex is 1-based, so a value of 3 gives
	  // mImageItems.get(2).
	  ArrayList<ImageAdapterItem> result = new ArrayList<ImageAdapterItem>();
	  
	  if (Globals.isCheckMode)
	  {
		  result = mGridView.getSelectedImages();
	  }
	  else
	  {
		  ImageAdapterItem selectedItem = mGridView.mImageItems.get(mGridView.mSelectedForMenuIndex - 1);
		  result.add(selectedItem);
	  }
	  
	  return result;
  }
  
  
	@Override
	public boolean onContextItemSelected(MenuItem aMenuItem)
	{		
		// A NORMAL menu either acts directly or switches to a sub-menu type; the later branches
		// handle the choice made in that sub-menu.
		if (mGridView.mContextMenuType == Globals.ContextMenuType.NORMAL)
		{
			//Select all
			if (aMenuItem.getItemId() == ListOfImagesList.IMAGES_MENU_INDEX_SELECT_ALL)
			{
				// Check mode is turned on first so the grid draws checkboxes. Then the action mode
				// menu, the count and the action mode are brought in line with the new selection.
				Globals.isCheckMode = true;
				selectOrDeselectAllImages(true);	
				fixMenuItemsFromActionMode();
				updateNumberOfSelectedImages();
				checkIfNeedToCancelActionMode();
				mGridView.invalidate();
			}
			//Deselect all
			else if (aMenuItem.getItemId() == ListOfImagesList.IMAGES_MENU_INDEX_DESELECT_ALL)
			{
				Globals.isCheckMode = true;
				
				// Deselecting leaves zero checked items, so checkIfNeedToCancelActionMode finishes
				// any action mode; its onDestroyActionMode then turns check mode off again.
				selectOrDeselectAllImages(false);
				fixMenuItemsFromActionMode();
				updateNumberOfSelectedImages();
				checkIfNeedToCancelActionMode();
				mGridView.invalidate();
			}
			//Invert selection
			else if (aMenuItem.getItemId() == ListOfImagesList.IMAGES_MENU_INDEX_INVERT_SELECTION)
			{
				Globals.isCheckMode = true;
				
				invertSelection();
				fixMenuItemsFromActionMode();
				updateNumberOfSelectedImages();
				checkIfNeedToCancelActionMode();
				mGridView.invalidate();
			}
			//Delete
			else if (aMenuItem.getItemId() == ListOfImagesList.IMAGES_MENU_INDEX_DELETE_IMAGES)
			{
				deleteImages();
			}
			//Rename
			else if (aMenuItem.getItemId() == ListOfImagesList.IMAGES_MENU_INDEX_RENAME_IMAGE)
			{
				renameImage();
			}
			//Copy to
			else if (aMenuItem.getItemId() == ListOfImagesList.IMAGES_MENU_INDEX_COPY_IMAGES)
			{
				showDialog(DIALOG_COPY_IMAGES);
			}
			//Move to
			else if (aMenuItem.getItemId() == ListOfImagesList.IMAGES_MENU_INDEX_MOVE_IMAGES)
			{
				showDialog(DIALOG_MOVE_IMAGES);
			}			
			//Assign tags
			else if (aMenuItem.getItemId() == ListOfImagesList.IMAGES_MENU_INDEX_EDIT_TAGS)
			{			
				// The items and their id string are captured now, because the dialog and
				// reloadTagsAndRefreshUI use them later. removeDialog drops the cached dialog so
				// that onCreateDialog builds a fresh EditTagsDialog.
				mSelectedItems = getAffectedImages();
				mSelectedIds = Globals.mDatabaseWrapper.getIdsString(mSelectedItems);
				
				Globals.tagItems = null;
				
				removeDialog(DIALOG_EDIT_TAGS);
				showDialog(DIALOG_EDIT_TAGS);
			}
			//Rate images
			else if (aMenuItem.getItemId() == ListOfImagesList.IMAGES_MENU_INDEX_RATE_IMAGES)
			{
				// Sub-menu step: the type is switched and the menu reopened, so the next choice
				// comes back through this method under RATE_IMAGES.
				mGridView.mContextMenuType = Globals.ContextMenuType.RATE_IMAGES;			
				closeContextMenu();
				mGridView.showContextMenu();
			}
			//Add to album
			else if (aMenuItem.getItemId() == ListOfImagesList.IMAGES_MENU_INDEX_ADD_TO_ALBUM)
			{
				mGridView.mContextMenuType = Globals.ContextMenuType.ALBUMS;			
				closeContextMenu();
				mGridView.showContextMenu();			
			}
			//Remove from album
			else if (aMenuItem.getItemId() == ListOfImagesList.IMAGES_MENU_INDEX_REMOVE_FROM_THIS_ALBUM)
			{
				ArrayList<ImageAdapterItem> affectedImages = getAffectedImages();
				// The image now drops out of this album's query, so the list is reloaded.
				Globals.mDatabaseWrapper.removeImagesFromAlbum(affectedImages, mAlbumId);
				createImageFinder();
				mGridView.invalidate();
			}
			//Protect images
			else if (aMenuItem.getItemId() == ListOfImagesList.IMAGES_MENU_INDEX_PROTECT_IMAGES)
			{
				mGridView.mContextMenuType = Globals.ContextMenuType.PROTECTED_IMAGES;
				closeContextMenu();
				mGridView.showContextMenu();
			}
			//Unprotect images
			else if (aMenuItem.getItemId() == ListOfImagesList.IMAGES_MENU_INDEX_UNPROTECT_IMAGES)
			{
				ArrayList<ImageAdapterItem> affectedImages = getAffectedImages();
				Globals.mDatabaseWrapper.unprotectImages(affectedImages, this);
				createImageFinder();
				mGridView.invalidate();
			}
			//Mark as unprocessed
			else if (aMenuItem.getItemId() == ListOfImagesList.IMAGES_MENU_INDEX_REFRESH_THUMBS)
			{
				ArrayList<ImageAdapterItem> affectedImages = getAffectedImages();
				// Marks the images unprocessed and drops their cached thumbnails, then reloads so
				// the cached copies are not shown again.
				Globals.mDatabaseWrapper.setAsUnprocessed(affectedImages);
				removeCahchedThumbsForImages(affectedImages);
				createImageFinder();
				mGridView.invalidate();			
			}
			//Rotate
			if (aMenuItem.getItemId() == ListOfImagesList.IMAGES_MENU_INDEX_ROTATE)
			{
				mGridView.mContextMenuType = Globals.ContextMenuType.ROTATE;
				closeContextMenu();
				mGridView.showContextMenu();
			}		
			
			//Share
			if (aMenuItem.getItemId() == ListOfImagesList.IMAGES_MENU_INDEX_SHARE)
			{
				try
				{
					ArrayList<ImageAdapterItem> affectedImages = getAffectedImages();
					// A single image goes through shareOneImage. Any other count, including zero
					// in check mode, builds one ACTION_SEND_MULTIPLE intent with a file Uri for
					// each image.
					if (affectedImages.size() == 1)
					{
						ImageAdapterItem item = affectedImages.get(0);
						CommonFunctions.shareOneImage(item.imagePath, this);
					}
					else
					{	
						Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
						shareIntent.setType("image/png");
	                    ArrayList<Uri> files = new ArrayList<Uri>();
	 
	                    for (ImageAdapterItem item : affectedImages) 
	                    {
	                        File file = new File(item.imagePath);
	                        Uri uri = Uri.fromFile(file);
	                        files.add(uri);
	                    }
	 
	                    shareIntent.putExtra(Intent.EXTRA_STREAM, files);
	                    startActivity(Intent.createChooser(shareIntent, "Share using"));
					}
				}
				catch (Exception ex)
				{
					// Any failure while building or starting the share intent is reported as one
					// toast.
					Toast.makeText(this, "Error while trying to share images", Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (mGridView.mContextMenuType == Globals.ContextMenuType.ALBUMS)
		{
			// Reset first so the next menu opens in normal mode whatever happens below.
			mGridView.mContextMenuType = Globals.ContextMenuType.NORMAL;
			
			ArrayList<ImageAdapterItem> images = getAffectedImages();
			int albumId = aMenuItem.getItemId();
			
			//If the selected album id is -1, then it means that create new album
			if (albumId == -1)
			{
				NewAlbumDialog newAlbumDialog = new NewAlbumDialog(this);
				newAlbumDialog.mOpenType = NewAlbumDialog.OPEN_TYPE_NEW;
				newAlbumDialog.mListOfImagesToInsert = images;
				newAlbumDialog.show();
			}
			else
			{
				Globals.mDatabaseWrapper.insertImagesIntoAlbum(images, albumId);
			}
		}
		else if (mGridView.mContextMenuType == Globals.ContextMenuType.PROTECTED_IMAGES)
		{
			mGridView.mContextMenuType = Globals.ContextMenuType.NORMAL;
			
			ArrayList<ImageAdapterItem> images = getAffectedImages();
			int folderId = aMenuItem.getItemId();
			
			//If the selected folder id is -1, then it means that create new protected folder
			if (folderId == -1)
			{
				NewProtectedFolderDialog newFolderDialog = new NewProtectedFolderDialog(this);
				newFolderDialog.mOpenType = NewAlbumDialog.OPEN_TYPE_NEW;
				newFolderDialog.mListOfImagesToInsert = images;
				newFolderDialog.setOwnerActivity(this);
				newFolderDialog.show();
			}
			else
			{
				Globals.mDatabaseWrapper.protectImages(images, this, folderId);
			}
			// Reloads because the non-protected queries filter on IsProtected=0, so protected
			// images leave the list; the new-folder case reloads too, before that dialog has done
			// anything.
			createImageFinder();
		}	
		else if (mGridView.mContextMenuType == Globals.ContextMenuType.SORT_TYPES)
		{
			mGridView.mContextMenuType = Globals.ContextMenuType.NORMAL;
			// Unknown ids fall back to sbNameDescending; the view scrolls to the top because the
			// item order has changed.
			Globals.imagesSortBy = getSortBy(aMenuItem.getItemId());
			sortItems();
			mGridView.scrollTo(0, 0);
			mGridView.invalidate();
		}
		else if (mGridView.mContextMenuType == Globals.ContextMenuType.RATE_IMAGES)
		{
			mGridView.mContextMenuType = Globals.ContextMenuType.NORMAL;
			
			ArrayList<ImageAdapterItem> images = getAffectedImages();			
			// The chosen menu item's id is used directly as the rating value.
			Globals.mDatabaseWrapper.rateImages(images, aMenuItem.getItemId());
			createImageFinder();
			mGridView.invalidate();
		}
		else if (mGridView.mContextMenuType == Globals.ContextMenuType.ROTATE)
		{
			mGridView.mContextMenuType = Globals.ContextMenuType.NORMAL;
			// Ids other than the three rotate items map to NO_ROTATE.
			Globals.RotateType rotateType = getRotation(aMenuItem.getItemId());
			rotateItems(rotateType);
		}
		
		return true;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.list_of_images_menu, menu);
        return true;
	}

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) 
	 {
		 boolean result = true;
		 switch (item.getItemId()) 
		 {
	        case R.id.sortMenuItem:
	        	// Sorting reuses the context menu in SORT_TYPES mode; the choice is handled in
	        	// onContextItemSelected.
	        	mGridView.mContextMenuType = Globals.ContextMenuType.SORT_TYPES;
	      	  	mGridView.showContextMenu();
	            break;
	        case R.id.slideshowMenuItem:
	            if (mGridView.mImageItems.size() > 0)
	            {
	            	// The viewer index is 1-based, so 1 starts the slideshow at the first item.
	            	openImageOrVideoViewer(1, true);
	            }
	            break;
	        default:
	            result = super.onOptionsItemSelected(item);
	            break;
		 }
		 
		 return result;
	 }


	  public void createImageFinder()
	  {
			// Ids of checked items go to the finder so a reload can keep them checked.
			ArrayList<Integer> selectedIds = getIdsOfSelectedImages();
			createImageFinder(selectedIds);
	  }
	  
	  public void createImageFinder(ArrayList<Integer> aIdsOfSelectedImages)
	  {			
			// Two queries over the same rows: one with all metadata columns, one with _ID,
			// FullPath and MicroThumbnail.
			String noThumbnailSqlQuery = getSqlQuery(getNoThumbnailColumns());
			String thumbnailSqlQuery = getSqlQuery(getThumbnailColumns());
			ImageFinder imageFinder = new ImageFinder(mOpenType, this, this.mFolderPath, noThumbnailSqlQuery, thumbnailSqlQuery);
			imageFinder.mListOfSelectedImages = aIdsOfSelectedImages;
			imageFinder.start();		  
	  }
	  
	  public String getSqlQuery(String aColumns)
	  {
		  // Single quotes in the folder path are doubled for SQL, so a folder named it's gives
		  // Folder='it''s'. For ALBUMS with mAlbumId 7 and videos hidden, the result is: select
		  // <cols> from Image where _ID in (select ImageId from ImageAlbum where AlbumId = 7) and
		  // IsProtected=0 and IsVideo=0.
		  String sql = "";		  
		  
		  if (mOpenType == Globals.TabType.FOLDERS)
		  {
			  sql = "select " + aColumns + " from Image where " + 
			  	"Folder='" + mFolderPath.replace("'", "''") + "' and (IsProtected=0)";
		  }
		  else if (mOpenType == Globals.TabType.ALBUMS)
		  {
			  sql = "select " + aColumns + " from Image where " + 
			  "_ID in (select ImageId from " + 
			  	"ImageAlbum where AlbumId = " + mAlbumId + ")" + 
			  	" and IsProtected=0";
		  }
		  else if (mOpenType == Globals.TabType.PROTECTED_FOLDERS)
		  {
			  // Unlike the other sources, this query has no IsProtected filter, so protected
			  // images are listed here.
			  sql = "select " + aColumns + " from Image where " + 
			  "_ID in (select ImageId from " + 
			  	"ProtectedFolderImage where " + 
			  	"ProtectedFolderId = " + mProtectedFolderId + ")";
		  }		  
		  else if (mOpenType == Globals.TabType.TAGS)
		  {
			  sql = "select " + aColumns + " from Image where " + 
			  "_ID in (select ImageId from " + 
			  	"ImageTag where TagId = " + mTag + ")" + 
			  	" and IsProtected=0";
		  }		  
		  else if (mOpenType == Globals.TabType.RATINGS)
		  {
			  sql = "select " + aColumns + " from Image where Rating=" + mRating + 
			  	" and IsProtected=0";
		  }
		  
		  // Appended after any source clause, so it relies on that clause already having a WHERE.
		  if (Globals.showVideos == false)
		  {
			  sql = sql + " and IsVideo=0";
		  }
		  
		  return sql;
	  }
	  
	  private String getNoThumbnailColumns()
	  {
		  String columns = 
				  	"_ID," + 
					"FullPath," + 
					"ImageName," +
					"Folder," +
					"DatePhotoTaken," +
					"LastModifiedDate," +
					"Width," +
					"Height," +
					"Size," +
					"Rating," +
					"CameraModel," +
					"CameraMake," +
					"IsProtected," +
					"ProtectedUniqueId," +
					"Orientation," + 
					"IsVideo";
		  return columns;
	  }
	  
	  private String getThumbnailColumns()
	  {
		  String columns = 					
					"_ID," +
				  	"FullPath," + 
				  	"MicroThumbnail";
		  return columns;
	  }
	  
			  
	private void setImageGridHeight()
	{				
		// Called after the view type changes; the grid's sizes are recomputed, and then the
		// placeholder child is resized so the scroll range matches the new layout.
		ListOfImagesList gridView = (ListOfImagesList)findViewById(R.id.thumbnailsGridView);
				
		//First calculate sizes
        gridView.calculateSizes();
        
        //Initialize the height
        gridView.init(this);
			
		// Child 0 is the placeholder MyViewForGrid; addItemsAndRefreshUI removes all views before
		// it adds one, so it is the only child.
		MyViewForGrid myView = (MyViewForGrid)gridView.getChildAt(0);
		
		myView.setHeight(gridView.getNeededHeight());
		myView.measure(gridView.getWidth(), gridView.getNeededHeight());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(gridView.getMeasuredWidth(), gridView.getNeededHeight());
		myView.setLayoutParams(params);
		gridView.scrollTo(0, 0);
		gridView.invalidate();
	}

	public void onClickListViewImage(View aView)
	{
		//Get imageOnTop
		int indexImageOnTop = mGridView.getImageOnTopIndex();
		
		Globals.listOfImagesViewType = Globals.ListOfImagesViewType.vtListView;
		setImageGridHeight();
		setBottomBarIcons();
		
		mGridView.mScrollToIndex = indexImageOnTop;
	}
	
	public void onClickGridViewImage(View aView)
	{
		//Get imageOnTop
		int indexImageOnTop = mGridView.getImageOnTopIndex();
		
		Globals.listOfImagesViewType = Globals.ListOfImagesViewType.vtGridView;
		setImageGridHeight();
		setBottomBarIcons();
		
		mGridView.mScrollToIndex = indexImageOnTop;
	}
	
	public void onClickSelectDeselectAllImageView(View aView)
	{
		// If every item is checked, all are cleared; otherwise all are checked. An empty list
		// counts as all checked (0 == 0) and stays empty.
		if (mGridView.mImageItems.size() == getNumberOfSelectedImages())
		{
			selectOrDeselectAllImages(false);
		}
		else
		{
			selectOrDeselectAllImages(true);
		}
		
		mGridView.invalidate();
		updateNumberOfSelectedImages();
	}
	
	public void onClickCheckBoxImageView(View aView)
	{		
		// Toggles check mode; leaving it clears every checkbox so no stale selection remains.
		Globals.isCheckMode = !Globals.isCheckMode;
		setBottomBarIcons();
			
		if (Globals.isCheckMode == false)
		{
			mGridView.setCheckedState(false);
		}
	
		mGridView.invalidate();	
		updateNumberOfSelectedImages();
	}


	public void setBottomBarIcons()
	{
		ImageView gridViewImageView = (ImageView)findViewById(R.id.gridViewImageView);
		ImageView listViewImageView = (ImageView)findViewById(R.id.listViewImageView);

		// The active view type shows the coloured icon and the other shows the grayscale one; the
		// checkbox icon follows check mode the same way.
		if (Globals.listOfImagesViewType == Globals.ListOfImagesViewType.vtGridView)
		{
			gridViewImageView.setImageResource(R.drawable.grid);
			listViewImageView.setImageResource(R.drawable.list_grayscale);
		}
		else
		{
			gridViewImageView.setImageResource(R.drawable.grid_grayscale);
			listViewImageView.setImageResource(R.drawable.list);
		}
		
		ImageView imageCheckbox =  (ImageView)findViewById(R.id.checkBoxImageView);
		if (Globals.isCheckMode)
		{
			imageCheckbox.setImageResource(R.drawable.checkbox);
		}
		else
		{			
			imageCheckbox.setImageResource(R.drawable.checkbox_grayscale);
		}		
	}
	
	public void addItemsAndRefreshUI(final ArrayList<ImageAdapterItem> aImageItems)
	{
		if (mHandler != null)
		{
		  // The item list is rebuilt inside a Runnable posted to the handler made on the UI thread
		  // in onCreate, so the grid is only changed on that thread whatever thread calls this.
		  mHandler.post(new Runnable()
		  {
			  public void run()
			  {
			    	final ListOfImagesList gridView = (ListOfImagesList)findViewById(R.id.thumbnailsGridView);
			    	gridView.mImageItems.clear();
			    	
			    	for (ImageAdapterItem item : aImageItems)
			    	{
			    		gridView.mImageItems.add(item);
			    	}
			    	
			    	// Sorting must come before the needed height is measured and drawing starts,
			    	// so the items appear in Globals.imagesSortBy order.
			    	sortItems();
			    	gridView.removeAllViews();
			    	
			  		if (Globals.listOfImagesViewType == Globals.ListOfImagesViewType.vtGridView)
			  		{
			  			int neededHeight = gridView.getNeededHeight();
			  			MyViewForGrid myview = new MyViewForGrid(ListOfImagesActivity.this, neededHeight);
			  			gridView.addView(myview);		    
			  		    gridView.invalidate();
			  		}
			  		else
			  		{
			  			MyViewForGrid myview = new MyViewForGrid(ListOfImagesActivity.this, gridView.getNeededHeight());
			  			gridView.addView(myview);	
			  			gridView.invalidate();
			  		}
			  		
			  		// The reload may have left nothing checked, in which case the action mode is
			  		// finished.
			  		checkIfNeedToCancelActionMode();
			  }
		  }
		  );
		}		
	}
	
	public void updateOnBitmapAvailable()
	{
		if (mHandler != null)
		{
		  // Posted for the same thread reason as addItemsAndRefreshUI; only a redraw is needed
		  // when a thumbnail arrives.
		  mHandler.post(new Runnable()
		  {
			  public void run()
			  {
			    	final ListOfImagesList gridView = (ListOfImagesList)findViewById(R.id.thumbnailsGridView);
				  gridView.invalidate();
			  }
		  }
		  );
		}
	}
	
	public void openImageOrVideoViewer(int aIndex, boolean aIsSlideshow)
	{
		// aIndex is 1-based: index 1 opens mImageItems.get(0).
		ImageAdapterItem item = mGridView.mImageItems.get(aIndex - 1);
		if (item != null)
		{
			if (item.isVideo == 0)
			{			
				Bundle bundle = new Bundle();
				bundle.putString("ImagePath", item.imagePath);
				bundle.putBoolean("Slideshow", aIsSlideshow);
				// The viewer gets the same no-thumbnail query, so it can step through the same set
				// of images.
				bundle.putString("NoThumbsSqlQuery", getSqlQuery(getNoThumbnailColumns()));
						
                Intent intent = new Intent(this, com.melvidex.photo.ViewImageActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);	 
			}
			else
			{
				if (item.isVideo == 0)
				{			
					CommonFunctions.openVideo(this, item.imagePath);
				}
				else
				{
					// Protected videos are opened from the path that
					// CommonFunctions.getProtectedFilePath builds from their unique id, not from
					// imagePath.
					if (item.isProtected == 1)
					{
						String unprotectedPath = CommonFunctions.getProtectedFilePath(item.protectedUniqueId);
						CommonFunctions.openVideo(this, unprotectedPath);
					}
					else
					{
						CommonFunctions.openVideo(this, item.imagePath);
					}
				}						
			}
		}		
	}
		
	public boolean processSingleTapUp(MotionEvent e)
	{
		if (Globals.isCheckMode == false)
		{
			// getImageOnPosition returns -1 when the tap hits no image, and a 1-based index
			// otherwise.
			int index = mGridView.getImageOnPosition((int)e.getX(), (int)e.getY());
			if (index != -1)
			{
				openImageOrVideoViewer(index, false);
			}
		}		
		else
		{				
			int index = mGridView.getImageOnPosition((int)e.getX(), (int)e.getY());
			if (index != -1)
			{
				ImageAdapterItem item = mGridView.mImageItems.get(index - 1);
				// In check mode a tap toggles that item's check; the count, the action mode and
				// the menu are then updated to match.
				item.checked = !item.checked;
				mGridView.invalidate();
			}
			updateNumberOfSelectedImages();
			checkIfNeedToCancelActionMode();
			fixMenuItemsFromActionMode();
		}
		
		// Clears the grid's selected index after every tap.
		mGridView.mSelectedIndex = -1;
		mGridView.invalidate();
		
		return false;	
	}
	
	private void checkIfNeedToCancelActionMode()
	{
		if (mActionMode != null)
		{
			int numSelectedImages = getNumberOfSelectedImages();
			
			if (numSelectedImages == 0)
			{
				// Finishing runs onDestroyActionMode, which also leaves check mode and clears all
				// checks.
				mActionMode.finish();
			}
		}		
	}
	
	private int getNumberOfSelectedImages()
	{
		int numSelectedImages = 0;
		for (ImageAdapterItem item : mGridView.mImageItems)
		{
			if (item.checked)
			{
				numSelectedImages++;
			}
		}
		return numSelectedImages;
	}
	
	private ArrayList<Integer> getIdsOfSelectedImages()
	{
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (ImageAdapterItem item : mGridView.mImageItems)
		{
			if (item.checked)
			{
				ids.add(item.id);
			}
		}
		return ids;
	}
	
	
	private void updateNumberOfSelectedImages()
	{
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			//For Lesser Honeycomb, update title text view and number of selected images
			TextView numSelectedTextView = (TextView)findViewById(R.id.numSelectedTextView);
			TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
			ImageView imageViewSelectAll = (ImageView)findViewById(R.id.selectDeselectAll);
			
			if (Globals.isCheckMode)
			{
				numSelectedTextView.setVisibility(View.VISIBLE);
				imageViewSelectAll.setVisibility(View.VISIBLE);
				
				titleTextView.setVisibility(View.GONE);			
			}
			else
			{
				numSelectedTextView.setVisibility(View.GONE);
				imageViewSelectAll.setVisibility(View.GONE);
				
				titleTextView.setVisibility(View.VISIBLE);
			}
			
			// Shown as checked/total, e.g. 3/10 with three of ten images checked.
			numSelectedTextView.setText(getNumberOfSelectedImages() + "/" + mGridView.mImageItems.size());
		}
		else
		{
			//For honeycomb and above update action mode
			if (mActionMode != null)
			{
				// On Honeycomb and later the same checked/total text becomes the action mode
				// title, replacing its initial text.
				mActionMode.setTitle(getNumberOfSelectedImages() + "/" + mGridView.mImageItems.size());
			}
		}
	}	
	
	private void sortItems()
	{
		if (mGridView != null)
		{
			ImageAdapterItemSorts.sortItems(Globals.imagesSortBy, mGridView.mImageItems);
		}		
	}
	
	private Globals.SortByType getSortBy(int aMenuItemId)
	{
		return CommonFunctions.getSortBy(aMenuItemId, Globals.SortByType.sbNameDescending);
	}
	
	
	protected void selectOrDeselectAllImages(boolean aValue)
	{
		for (ImageAdapterItem item : mGridView.mImageItems)
		{
			item.checked = aValue;
		}
	}
	
	protected void invertSelection()
	{
		for (ImageAdapterItem item : mGridView.mImageItems)
		{
			item.checked = !item.checked;
		}
	}
	
	protected void deleteImages()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The list to delete is read only when Yes is pressed; setCancelable(false) means only the
		// two buttons close the dialog.
		builder.setMessage("Are you sure you want to delete selected images? Your images will be delete permanently!")
		       .setIcon(android.R.drawable.ic_dialog_alert)
		       .setTitle("Confirm delete")
		       .setCancelable(false)
		       .setPositiveButton("Yes", 
		    		   			  new DialogInterface.OnClickListener() 
		    		   			  {		           
		    		   				public void onClick(DialogInterface dialog, int id) 
		    		   				{
						            ArrayList<ImageAdapterItem> selectedItems = getAffectedImages();
						            CommonFunctions.deleteImages(selectedItems);
						            createImageFinder();
						            mGridView.invalidate();
		    		   				}
		    		   			   }
		    		   )
		       .setNegativeButton("No", 
		    		   			  new DialogInterface.OnClickListener() 
		    		   			  {
		    		   				public void onClick(DialogInterface dialog, int id) 
		    		   				{
		    		   					dialog.cancel();
		    		   				}
		    		   			  }
		    		  );
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	protected Dialog onCreateDialog(int aId) 
	{
	    Dialog dialog = null;
	    	    
	    // The activity caches each dialog by id after creation, so per-showing setup belongs in
	    // onPrepareDialog.
	    switch (aId) 
	    {
	    case DIALOG_COPY_IMAGES:
	    	{
		         SelectFolderDialog folderDialog = new SelectFolderDialog(this);
		         dialog = folderDialog;		         
		         folderDialog.setOnFolderSelected(
		        		 							new SelectFolderDialog.FolderSelectedProcessor()
		        		 							{
		        		 								@Override
		        		 								public void onFolderSelected(String aFullPath)
		        		 								{
		        		 									// Copy and move share SelectFolderDialog and differ
		        		 									// only in the delete flag passed to copyImages.
		        		 									copyImages(aFullPath, false);
		        		 								}
		        		 							}
		        		 						);
		         folderDialog.setOwnerActivity(this);	         
	         }
	         break;
	    case DIALOG_MOVE_IMAGES:
    	{
	         SelectFolderDialog folderDialog = new SelectFolderDialog(this);
	         dialog = folderDialog;		         
	         
	         folderDialog.setOnFolderSelected(
	 							new SelectFolderDialog.FolderSelectedProcessor()
	 							{
	 								@Override
	 								public void onFolderSelected(String aFullPath)
	 								{
	 									copyImages(aFullPath, true);
	 								}
	 							}
	 						);
	         
	         folderDialog.setOwnerActivity(this);
         }
         break;
	    case DIALOG_EDIT_TAGS:
      		{
	      		EditTagsDialog tagsDialog = new EditTagsDialog(this);
	      		dialog = tagsDialog;
	      		tagsDialog.setOwnerActivity(this);
      		}
    		break;
	    case DIALOG_RENAME_IMAGE:
	    	{
	    		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    		alert.setTitle("Rename file");
	    		alert.setMessage("Please input new name for the file.");

	    		// Set an EditText view to get user input 
	    		final EditText input = new EditText(this);
	    		         
	    		// The rename dialog is built only when exactly one image is affected; otherwise
	    		// dialog stays null.
	    		ArrayList<ImageAdapterItem> selectedItems = getAffectedImages();
	    		if (selectedItems.size() == 1)
	    		{
	    			final ImageAdapterItem oldItem = selectedItems.get(0);
	    		            
	    			input.setText(oldItem.imageName);
	    			input.selectAll();		    			
	    			input.setId(INPUT_BOX_ID);
	    			
	    			alert.setView(input);

	    			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() 
	    			{
	    				public void onClick(DialogInterface dialog, int whichButton) 
	    				{		    			  
	    					// The affected image is read again when OK is pressed. The new name is
	    					// placed in the same folder and gets no extension added:
	    					// /sdcard/DCIM/a.jpg renamed to b gives /sdcard/DCIM/b. The database
	    					// is updated and the list reloaded only if renameTo succeeds.
	    					Editable value = input.getText(); 
	    					
	    					ArrayList<ImageAdapterItem> selectedItems = getAffectedImages();
	    					if (selectedItems.size() == 1)
	    					{
	    						ImageAdapterItem oldItem = selectedItems.get(0);
		    					File oldFile = new File(oldItem.imagePath);
		    					File newFile = new File(oldFile.getParent() + "/" + value);
		    					boolean success = oldFile.renameTo(newFile);
		    					if (success == true)
		    					{
		    						Globals.mDatabaseWrapper.renameFile(oldFile, newFile);
		    						createImageFinder();
		    					}
		    					else
		    					{
		    						Toast.makeText(ListOfImagesActivity.this, "Rename file failed!", Toast.LENGTH_LONG).show();
		    					}
	    					}		    			  
	    				}
	    			});

	    			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
	    			{
	    				public void onClick(DialogInterface dialog, int whichButton) 
	    				{	    		
	    					// Canceled.
	    				}
	    			});

	    			dialog = alert.create();
	    		}		            
	    	}
	    }
	    
	    return dialog;
	}  
	
	@Override
	protected void onPrepareDialog(int aId, Dialog aDialog) 
	{	
		switch (aId)
		{
		case DIALOG_EDIT_TAGS:
			// The tags dialog gets the id string captured when the menu was chosen and is
			// initialised again on each showing.
			EditTagsDialog tagsDialog = (EditTagsDialog)aDialog;
			tagsDialog.mSelectedIds = mSelectedIds;
			tagsDialog.init();
			
			break;
		case DIALOG_RENAME_IMAGE:
			// The dialog is built once, so each showing starts from the name of the image it renames.
			ArrayList<ImageAdapterItem> selectedItems = getAffectedImages();
			if (selectedItems.size() == 1)
			{
				EditText input = (EditText)aDialog.findViewById(INPUT_BOX_ID);
				input.setText(selectedItems.get(0).imageName);
				input.selectAll();
			}
			break;
		}
		
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the tag id string to the next instance, which reads it back in onCreate.
		return mSelectedIds;
	}
	
	public void reloadTagsAndRefreshUI()
	{
		if (mHandler != null)
		{
		  mHandler.post(new Runnable()
		  {
			  public void run()
			  {
				    // Relies on the edit-tags menu branch having set mSelectedItems. Tags are
				    // cleared and refilled from the database, and then the list is reloaded.
				    for (ImageAdapterItem item : mSelectedItems)
				    {
				    	item.tags.clear();
				    }
				    
					Globals.mDatabaseWrapper.fillImageItemsWithTags(mSelectedItems);
					
			        createImageFinder();
			        
			        mGridView.invalidate();
			  }
		  }
		  );
		}
	}		

	protected void removeCahchedThumbsForImages(ArrayList<ImageAdapterItem> aSelectedItems)
	{
		for (ImageAdapterItem item : aSelectedItems)
		{
			// Cached thumbnails are keyed by image path.
			Globals.mThumbnailManager.removeFromCache(item.imagePath);
		}
	}
	
	protected Globals.RotateType getRotation(int aMenuId)
	{
		Globals.RotateType result = Globals.RotateType.NO_ROTATE;
		switch (aMenuId)
		{
		case R.id.rotateLeft:
			result = Globals.RotateType.ROTATE_LEFT;
			break;
		case R.id.rotateRight:
			result = Globals.RotateType.ROTATE_RIGHT;
			break;
		case R.id.rotate180:
			result = Globals.RotateType.ROTATE_180;
			break;
		}
		
		return result;
	}
	
	
	private void rotateItems(Globals.RotateType aRotateType)
	{				
		// For each image the new orientation is worked out in the app's form and converted to an
		// EXIF value. Sanselan's lossless rewrite is tried first, with ExifInterface as the
		// fallback. The item, its database row and its cache entry are updated only when one of
		// them succeeds.
		ArrayList<ImageAdapterItem> selectedItems = getAffectedImages();
		
		for (ImageAdapterItem item : selectedItems)
		{
			int newOrientation = CommonFunctions.getNewOrientation(item.orientation, aRotateType);
			int newOrientationInt = CommonFunctions.getExifInterfaceOrientation(newOrientation);
			
			boolean result = rotateItemWithSanselan(item, newOrientationInt);
			if (result == false)
			{
				result = rotateWithExifInterface(item, newOrientationInt);						
			}
			
			if (result == true)
			{
				item.orientation = newOrientation;
				Globals.mDatabaseWrapper.setOrientation(item.id, newOrientation);
				Globals.mThumbnailManager.removeFromCache(item.imagePath);
			}
		}
		
		// Runs for every affected image, whether or not its rotation succeeded.
		Globals.mDatabaseWrapper.setAsUnprocessed(selectedItems);
		removeCahchedThumbsForImages(selectedItems);
	
		mGridView.invalidate();
	}
	
	private boolean rotateWithExifInterface(ImageAdapterItem aItem, int aOrientation)
	{
		boolean result = false;
		
		try
		{
		   ExifInterface exif = new ExifInterface(aItem.imagePath);			   
		   if (exif == null)
		   {
			   result = false;
		   }
		   else
		   {			   
			   exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(aOrientation));
			   
			   // Before saving, any missing DateTime, Make and Model tags are filled from the
			   // item; the date uses the EXIF layout yyyy:MM:dd HH:mm:ss.
			   if (exif.getAttribute(ExifInterface.TAG_DATETIME) == null)
			   {
				   SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");			   				   
				   String dateAsString = formatter.format(new Date(aItem.datePhotoTaken));
				   exif.setAttribute(ExifInterface.TAG_DATETIME, dateAsString);
			   }
			   if (exif.getAttribute(ExifInterface.TAG_MAKE) == null)
			   {
				   exif.setAttribute(ExifInterface.TAG_MAKE, aItem.cameraMake);
			   }
		   
			   if (exif.getAttribute(ExifInterface.TAG_MODEL) == null)
			   {
				   exif.setAttribute(ExifInterface.TAG_MODEL, aItem.cameraModel);
			   }
			   
			   exif.saveAttributes();
			   
			   result = true;
		   }
		}
		catch (Exception ex)
		{
			// Any failure, including a file ExifInterface cannot read or write, returns false.
			result = false;
		}
		
		return result;
	}
	
	private boolean rotateItemWithSanselan(ImageAdapterItem aItem, int aOrientation)
	{		
		boolean result = false;
		File file = new File(aItem.imagePath);
				
		try
		{
			// Get the Exif Metadata
			IImageMetadata metadata = Sanselan.getMetadata(file);
						
			if (metadata == null)
			{
				result = false;
			}
			else
			{		
				// A non-JPEG file fails this cast; the exception is caught below and the method
				// returns false, which sends the image to the ExifInterface fallback.
				JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;
				TiffImageMetadata exif = jpegMetadata.getExif();
						
				if (exif == null)
				{
					result = false;
				}
				else
				{					
					// Obtain a writable clone of the Exif metadata.
					TiffOutputSet outputSet = exif.getOutputSet();
			    		    		
					if (outputSet == null)
					{
						result = false;
					}
					else
					{
						TiffOutputField orientationTag = TiffOutputField.create(
							    ExifTagConstants.EXIF_TAG_ORIENTATION, outputSet.byteOrder, new Integer(aOrientation)
							);
			
						TiffOutputDirectory directoryRoot = outputSet.getOrCreateRootDirectory();
						// Any existing orientation field is removed before the new one is added,
						// so the root directory holds only one.
						directoryRoot.removeField(TiffTagConstants.TIFF_TAG_ORIENTATION);
						directoryRoot.add(orientationTag);
						
						//temp file
						String tempFileName = Globals.getTempFolder(this) + "rotate.JPG";
						File bitmapSource = new File(tempFileName); 
			
						//Save the new image on the disk
						OutputStream os = new FileOutputStream(bitmapSource);
						os = new BufferedOutputStream(os);
						try {
							new ExifRewriter().updateExifMetadataLossless(file, os, outputSet);
						} finally {
							os.close();
						}
						
						//Copy the temp file and delete the temp file						
						File oldFile = new File(tempFileName);
    	    			File newFile = new File(aItem.imagePath);
    	    			CommonFunctions.copyFile(oldFile, newFile);
    	    			oldFile.delete();
						
						result = true;
					}									
				}
			}				
		}
		catch (Exception uEx)
		{
			result = false;
		}		
					
		return result;			
	}

	private void prepareActionBar()
	{
		LayoutInflater inflator = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		// The custom view supplies the titleTextView that onCreate fills with the title on
		// Honeycomb and later.
		View view = inflator.inflate(R.layout.list_of_images_action_bar_custom_view, null);
		
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
			actionBar.setCustomView(view);
		}
		
		mOnNavigationListener = 
				new ActionBar.OnNavigationListener()
		        {
					@Override
					public boolean onNavigationItemSelected(int itemPosition, long itemId) 
					{
						// Position 0 switches to grid view and position 1 to list view; other
						// positions are ignored.
						switch (itemPosition)
						{
						case 0:
							onClickGridViewImage(null);
							break;
						case 1:
							onClickListViewImage(null);
							break;
						}
						return true;	
						
					}
		        };	        
		        
		mActionModeCallback = new ActionMode.Callback() 
    	{			
    		@Override
    		public boolean onCreateActionMode(ActionMode mode, Menu menu) 
    		{
    			// The action mode reuses the grid's normal context menu, so its item ids match the
    			// NORMAL branch of onContextItemSelected.
    			mGridView.createNormalMenu(menu);
    		    
    			// Starting title; updateNumberOfSelectedImages replaces it with checked/total.
    			mode.setTitle("1 items selected");
    			return true;
    		}

    		@Override
    		public boolean onPrepareActionMode(ActionMode mode, Menu menu) 
    		{
    		    return false;
    		}

    		@Override
    		public boolean onActionItemClicked(ActionMode mode, MenuItem item) 
    		{
    			// Clicks go through onContextItemSelected, so the grid's current mContextMenuType
    			// decides how each one is handled.
    			onContextItemSelected(item);
				return false;
    		}

    		@Override
    		public void onDestroyActionMode(ActionMode mode) 
    		{
    			// Leaving action mode by any route ends check mode and unchecks every item.
    			Globals.isCheckMode = false;
    			
    			mGridView.setCheckedState(false);
    			mGridView.invalidate();
    			
    			mActionMode = null;
    		}
    	};	
	}
	
	private void fixMenuItemsFromActionMode()
	{
		if (mActionMode != null)
		{
			Menu menu = mActionMode.getMenu();
			if (menu != null)
			{
				fixMenuItemsMenuItem(menu);
			}
		}		
	}
	
	public void fixMenuItemsMenuItem(final Menu aMenu)
	{
		//Select all, deselect all and rename items of the normal menu
		MenuItem selectAllMenuItem = aMenu.findItem(ListOfImagesList.IMAGES_MENU_INDEX_SELECT_ALL);	
		MenuItem deselectAllMenuItem = aMenu.findItem(ListOfImagesList.IMAGES_MENU_INDEX_DESELECT_ALL);	
		MenuItem renameImageItem = aMenu.findItem(ListOfImagesList.IMAGES_MENU_INDEX_RENAME_IMAGE);	
				
		// Exactly one of select all and deselect all stays visible: with 10 of 10 checked,
		// deselect all is shown. Rename is hidden once more than one image is checked. The menu
		// must contain all three items.
		selectAllMenuItem.setVisible(false);
		deselectAllMenuItem.setVisible(false);
		
		int selectedImages = getNumberOfSelectedImages();
		if (selectedImages == mGridView.mImageItems.size())
		{
			deselectAllMenuItem.setVisible(true);
		}
		else
		{
			selectAllMenuItem.setVisible(true);
		}
		
		renameImageItem.setVisible(selectedImages > 1 ? false : true);
	}

	public void copyImages(String aDestDir, boolean aDeleteAfterCopy)
	{
        ArrayList<ImageAdapterItem> affectedItems = getAffectedImages();
        
	    for (ImageAdapterItem item : affectedItems)
	    {
	        File fSrc = new File(item.imagePath);
	        String justFileName = fSrc.getName();
	        
	        //Split the file name into name and extension, so that a suffix can be used in copy
	        // A name without a dot has no extension.
	        int dotposition = justFileName.lastIndexOf(".");
	        if (dotposition == -1) dotposition = justFileName.length();
	        String filenameWithoutExt = justFileName.substring(0, dotposition);
	        String extension = justFileName.substring(dotposition, justFileName.length());
	        
	        File fDst = new File(aDestDir + "/" + justFileName);
	        int counter = 0;
	        // Existing names get a counter: if photo.jpg exists in the target, photo - Copy
	        // (1).jpg is tried, then photo - Copy (2).jpg, and so on.
	        while (fDst.exists())
	        {
	        	counter++;
	        	fDst = new File(aDestDir + "/" + filenameWithoutExt + " - Copy (" + counter + ")" + extension);
	        }
	        
	        Log.i("BI", fSrc + ", " + fDst);
	        
	        try
	        {
	        	CommonFunctions.copyFile(fSrc, fDst);
	        	
				//If move flag is true, then delete the file
				if (aDeleteAfterCopy == true)
				{
					// For a move, the source file is deleted only after the copy succeeds and the
					// database records the new path.
					if (Globals.mDatabaseWrapper.moveFile(fSrc, fDst) == true)
					{
						fSrc.delete();
					}
				}			        	   
	        }
	        catch (IOException ex)
	        {
	        	// A failed copy is reported and the loop goes on with the next image.
	        	Toast toast = Toast.makeText(this, "Error occured while copying/moving file: " + ex.getMessage(), Toast.LENGTH_LONG);
	        	toast.show();
	        }        
	    } 
	    
	    // Only a move changes this list's contents, so only a move reloads it.
	    if (aDeleteAfterCopy == true)
	    {
	    	createImageFinder();
	    }
		mGridView.invalidate();	    
	}

	public void renameImage()
	{
		final ArrayList<ImageAdapterItem> selectedItems = getAffectedImages();
		// Allows zero or one affected image; onCreateDialog builds the rename dialog only when
		// there is exactly one.
		if (selectedItems.size() <= 1)
		{
			showDialog(DIALOG_RENAME_IMAGE);
		}
	}


}
