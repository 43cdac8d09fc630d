/*
 * Holds app-wide shared state as static fields and constants: the stored setting keys with their
 * in-memory values, sort orders, enum types, the shared managers, one reference per list or viewer
 * screen, and helpers that derive layout sizes and storage paths. The layout helpers read display
 * metrics through mApplicationContext, so it must be assigned before any of them runs. They also
 * pick values by bands of mScreenDiagonalInInches: below 7, below 9, or larger. Grid column counts
 * start from getAutoNumColumnsForGrid and grow as smaller thumbnail sizes are chosen, and
 * thumbnail widths are then split from the column count and spacing. Every path is built on the
 * external storage root, and createAllFolders makes the directories those paths point into.
 */
package com.melvidex.photo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.melvidex.database.DatabaseCreator;
import com.melvidex.database.DatabaseWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

public class Globals
{
    // Bitmap configuration used for thumbnails
    public static final Bitmap.Config THUMBS_BITMAP_CONFIG = Bitmap.Config.RGB_565;
    
	public static final float 	HI_RES_IMAGE_COEFICIENT 	 = 1;
	public static final float 	LOW_RES_IMAGE_COEFICIENT 	 = 2.5f;
	public static final int 	DEFAULT_THUMBS_TO_PRELOAD 	 = 100;
	public static final int 	NO_RATING 					 = 0;
	public static final int 	OFFSCREEN_PAGE_LIMIT 	     = 2;

	/**
	 * 255 is fully opaque on Android's 0–255 alpha scale.
	 */
	public static final int 	ALPHA_SELECTED = 255;
	public static final int 	RESIZE_SELECTED = 2;
	
	//Shared Preferences keys
    public static final String 	PREFERENCES_FIRST_TIME_START = "firstTimeStart";
    public static final String 	PREFERENCES_PREVIOUS_RUN_WAS_WITH_VERSION = "previousRunWasWithVersion";
    public static final String 	PREFERENCES_SHUFFLE_SLIDESHOW = "shuffleSlideshow";
    public static final String 	PREFERENCES_THUMBNAILS_SIDEBAR_VISIBLE = "thumbnailsSidebarVisible";
    public static final String 	PREFERENCES_IS_SLIDESHOW_ENDLESS = "isSlideshowEndless";
    public static final String 	PREFERENCES_IS_IMAGE_VIEWER_ENDLESS = "isImageViewerEndless";
    public static final String 	PREFERENCES_SLIDESHOW_INTERVAL = "slideshowInterval";
    public static final String 	PREFERENCES_SORT_IMAGES = "sortImages";
    public static final String 	PREFERENCES_SORT_FOLDERS = "sortFolders";
    public static final String 	PREFERENCES_SORT_PROTECTED_FOLDERS = "sortProtectedFolders";
    public static final String 	PREFERENCES_SORT_ALBUMS = "sortAlbums";
    /**
     * These strings are the keys themselves, so the saved value is found by the text, not by the
     * constant name; altering a string such as this one would leave settings already saved under
     * the old text unread.
     */
    public static final String 	PREFERENCES_SORT_TAGS = "sortTagss";		
    public static final String 	PREFERENCES_SORT_RATINGS = "sortRatings";
    public static final String 	PREFERENCES_HAS_PROCESSED_INCLUDED_FOLDERS = "hasProcessesIncludedFolders";
    public static final String 	PREFERENCES_DRAW_THUMBS_BORDER = "drawThumbsBorder";
    public static final String 	PREFERENCES_SHOW_RATINGS = "showRatings";
    public static final String 	PREFERENCES_LANDSCAPE_NUM_COLUMNS = "landscapeNumColumns";
    public static final String 	PREFERENCES_PORTRAIT_NUM_COLUMNS = "portraitNumColumns";
    public static final String 	PREFERENCES_OPTIMIZE_FOR_SMOOTHNESS = "optimizeForSmoothness";
    public static final String	PREFERENCES_DRAW_SQUARE_THUMBS = "drawSquareThumbs";
    public static final String	PREFERENCES_ENLARGE_SMALL_IMAGES = "enlargeSmallImages";
    public static final String	PREFERENCES_THUMBS_SIDEBAR_THUMBS_SIZE = "thumbnailsSidebarSizeOfThumbs";
    public static final String	PREFERENCES_THUMBS_SIDEBAR_NUM_COLUMNS = "thumbnailsSidebarNumColumns";
    public static final String  PREFERENCES_THUMBS_SIDEBAR_PORTRAIT  = "thumbnailsSidebarPositionPortrait";
    public static final String  PREFERENCES_THUMBS_SIDEBAR_LANDSCAPE = "thumbnailsSidebarPositionLandscape";
    public static final String  PREFERENCES_SHOWED_BETA_DIALOG = "showedBetaDialog";
    public static final String  PREFERENCES_IMAGE_VIEWER_SWIPE_LENGTH = "imageViewerSwipeLength";
    public static final String  PREFERENCES_SHOW_VIDEOS = "showVideos";
    public static final String  PREFERENCES_THUMBS_SIZE_BROWSER_PORTRAIT  = "gridThumbnailsSizePortrait";
    public static final String  PREFERENCES_THUMBS_SIZE_BROWSER_LANDSCAPE = "gridThumbnailsSizeLandscape";
    public static final String  PREFERENCES_PASSWORD_HASH = "passwordHash";
    
    /**
     * Name of the shared-preferences store that the keys above belong to.
     */
    public static final String 	PREFS_NAME = "preferences";
    
	public static final String  	PROTECTED_IMAGE_EXTENSION 		= ".ipi";
	
	/**
	 * Fits as many columns of the optimal thumbnail size as the width allows: one spacing is set
	 * aside for the left edge, and each column then costs one thumbnail plus one spacing. If the
	 * spacing converts to 10 px and the optimal size to 180 px on a 720 px wide screen, that gives
	 * (720 − 10) / (180 + 10) = 3.7, truncated to 3 columns.
	 */
	public static int getAutoNumColumnsForGrid()
    {
    	int metricsWidth = mApplicationContext.getResources().getDisplayMetrics().widthPixels;

    	// Automatically determine how many thumbnails of optimal size fit in the grid
    	return (int) ((metricsWidth - CommonFunctions.getPixelsFromDip(GetAutoThumbsSpacingDip()))
    			/ (CommonFunctions.getPixelsFromDip(GetOptimalGridThumbsSize())
    			+ CommonFunctions.getPixelsFromDip(GetAutoThumbsSpacingDip())));
    }
    
	/**
	 * Starts from the automatic column count and adds columns as smaller thumbnails are chosen for
	 * the current orientation. Medium adds 1 below 9 inches and 2 otherwise; small adds 2 below 7
	 * inches, 3 below 9, and 4 otherwise. On an 8-inch screen in landscape with 3 automatic
	 * columns, small thumbnails give 3 + 3 = 6 columns.
	 */
	public static int getNumColumnsForGrid()
    {
    	int metricsWidth  = mApplicationContext.getResources().getDisplayMetrics().widthPixels;
    	int metricsHeight = mApplicationContext.getResources().getDisplayMetrics().heightPixels;

    	// A screen counts as landscape only when strictly wider than tall; a square display takes
    	// the portrait setting.
    	if (metricsWidth > metricsHeight )
    	{
    		switch (imageBrowserThumbsSizeLandscape)
    		{
    			case THUMBS_SIZE_LARGE : return getAutoNumColumnsForGrid();
    			case THUMBS_SIZE_MEDIUM : if (mScreenDiagonalInInches < 7) return getAutoNumColumnsForGrid() + 1;
    									  if (mScreenDiagonalInInches < 9) return getAutoNumColumnsForGrid() + 1;
    									  return getAutoNumColumnsForGrid() + 2;
    			case THUMBS_SIZE_SMALL  : if (mScreenDiagonalInInches < 7) return getAutoNumColumnsForGrid() + 2;
    									  if (mScreenDiagonalInInches < 9) return getAutoNumColumnsForGrid() + 3;
    									  return getAutoNumColumnsForGrid() + 4;				
    		}					
    	}
    	else
    	{    		
    		switch (imageBrowserThumbsSizePortrait)
    		{
    			case THUMBS_SIZE_LARGE  : return getAutoNumColumnsForGrid();
    			case THUMBS_SIZE_MEDIUM : if (mScreenDiagonalInInches < 7) return getAutoNumColumnsForGrid() + 1;
	    								  if (mScreenDiagonalInInches < 9) return getAutoNumColumnsForGrid() + 1;
	    								  return getAutoNumColumnsForGrid() + 2;
    			case THUMBS_SIZE_SMALL  : if (mScreenDiagonalInInches < 7) return getAutoNumColumnsForGrid() + 2;
    									  if (mScreenDiagonalInInches < 9) return getAutoNumColumnsForGrid() + 3;
    									  return getAutoNumColumnsForGrid() + 4;
    		}    		
    	}

    	// Reached only when the stored size matches none of the THUMBS_SIZE_ values, which then
    	// behaves like large.
    	return getAutoNumColumnsForGrid();
    }
    
    public static int getGridThumbsSize()
    {
    	int metricsWidth = mApplicationContext.getResources().getDisplayMetrics().widthPixels; 
    	int numColumns = getNumColumnsForGrid();
    	    	
    	// Splits the width left after n + 1 gaps evenly across n columns: one gap before each
    	// column and one after the last. With 720 px, 4 columns and a gap converting to 18 px,
    	// that is (720 − 5 × 18) / 4 = 157 px. The column count must be at least 1 for this
    	// division.
    	return (int) ((metricsWidth - (numColumns + 1) * CommonFunctions.getPixelsFromDip(GetThumbsSpacingDip())) / numColumns);	   	
    }
    
    /**
     * Same split as getGridThumbsSize, but with the automatic column count and automatic spacing,
     * so the chosen large, medium or small setting does not enter into it.
     */
    public static int getAutoGridThumbsSize()
    {
    	int metricsWidth = mApplicationContext.getResources().getDisplayMetrics().widthPixels;
    	int numColumns = getAutoNumColumnsForGrid();
    	    	
    	return (int) ((metricsWidth - (numColumns + 1) * CommonFunctions.getPixelsFromDip(GetAutoThumbsSpacingDip())) / numColumns);	   	
    }
    
    public static int getSavedThumbsSize()
    {
    	// Builds on the automatic size, so it stays the same when the thumbnail size setting
    	// changes; a computed 86 px, for instance, is raised to 100.
    	int result = getAutoGridThumbsSize();
    	
    	// Never go below a minimum of 100 pixels
    	if ( result < 100)
    		result = 100;
    	
    	return result;
    }
    
    /**
     * Resolves to <storage root>/Android/data/<package name>/files/ followed by the database name
     * from DatabaseCreator; createAllFolders makes each directory on this path.
     */
    public static String getFullDBPath(Context aContext)
    {
    	return getStorageRootDirectory().getAbsolutePath() + "/Android/data/" + aContext.getPackageName() + "/files/" + DatabaseCreator.DB_NAME;
    }
    
    /**
     * The protected directory inside the package's files directory, as opposed to
     * getProtectedFolder; the trailing slash lets a file name be appended directly.
     */
    public static String getOldProtectedFolder(Context aContext)
    {
    	return getStorageRootDirectory().getAbsolutePath() + "/Android/data/" + aContext.getPackageName() + "/files/protected/";
    }
    
    /**
     * The external storage root. Every path in this class, the database's too, is built on it.
     */
    public static File getStorageRootDirectory ()
    {
    	// returns File object for the external storage root
    	return Environment.getExternalStorageDirectory();
    }
    
    /**
     * Points to a directory directly under the storage root rather than under Android/data, and
     * also ends in a slash.
     */
    public static String getProtectedFolder()
    {
    	return getStorageRootDirectory().getAbsolutePath() + "/InfinityPhotoAlbum/protected/";    	
    }

    /**
     * Temporary directory inside the package files directory; createAllFolders creates it, and the
     * path ends in a slash.
     */
    public static String getTempFolder(Context aContext)
    {
    	return getStorageRootDirectory().getAbsolutePath() + "/Android/data/" + aContext.getPackageName() + "/files/temp/";
    }    
    
    /**
     * File.mkdir makes only the last directory of the path and returns false, without throwing,
     * when it already exists or cannot be made. Its result is discarded here, so an existing
     * directory is not treated as an error.
     */
    private static void CreateFolder (String aFolder)
    {
    	File folder = new File(aFolder);
		folder.mkdir();    	
    }
    
    public static void createAllFolders(Context aContext)
    {      	        	   
    	String baseFolderName	 = getStorageRootDirectory().getAbsolutePath();    	    	
    	String androidFolderName = baseFolderName    + "/Android";
    	String dataFolderName	 = androidFolderName + "/data";
    	String packageFolderName = dataFolderName    + "/" + aContext.getPackageName();
    	String filesFolderName   = packageFolderName + "/files";
    	
		// Parents are created before their children because mkdir does not create missing parents.
		// Reordering these calls would leave the deeper directories uncreated when they don't
		// exist yet; the storage root itself is expected to exist.
		CreateFolder (androidFolderName);
    	CreateFolder (dataFolderName);
    	CreateFolder (packageFolderName);
    	CreateFolder (filesFolderName);
    	CreateFolder (filesFolderName  + "/protected");
    	CreateFolder (filesFolderName  + "/temp");
    	
    	CreateFolder (baseFolderName  + "/InfinityPhotoAlbum");
    	CreateFolder (baseFolderName  + "/InfinityPhotoAlbum/protected");
    }
        
    /**
     * Gap between grid thumbnails in dip, picked by the current orientation's thumbnail size and
     * the diagonal band. Large thumbnails take the automatic spacing, while medium and small take
     * fixed gaps, e.g. 9 and 5 dip on a screen from 7 up to 9 inches.
     */
    public static int GetThumbsSpacingDip()
    {
    	int metricsWidth  = mApplicationContext.getResources().getDisplayMetrics().widthPixels;
    	int metricsHeight = mApplicationContext.getResources().getDisplayMetrics().heightPixels;
    	
    	int thumbsSize;
    	
    	// Landscape and portrait modes may use different thumbnail sizes
    	if (metricsWidth > metricsHeight)    		
    		thumbsSize = imageBrowserThumbsSizeLandscape;
    	else
    		thumbsSize = imageBrowserThumbsSizePortrait;

		// A size value that matches no case leaves the band's switch, then falls past the general
		// switch below as well and ends at the return of 5.
		if (mScreenDiagonalInInches < 7)
		{    	    	
			switch (thumbsSize)
	    	{
				case THUMBS_SIZE_LARGE  : return Globals.GetAutoThumbsSpacingDip(); 
				case THUMBS_SIZE_MEDIUM : return 3; 
				case THUMBS_SIZE_SMALL  : return 1; 
	    	}			
		}
		else if (mScreenDiagonalInInches < 9)
		{			
			switch (thumbsSize)
	    	{
				case THUMBS_SIZE_LARGE  : return Globals.GetAutoThumbsSpacingDip(); 
				case THUMBS_SIZE_MEDIUM : return 9; 
				case THUMBS_SIZE_SMALL  : return 5; 
	    	}			
		}
		
		switch (thumbsSize)
    	{
			case THUMBS_SIZE_LARGE  : return Globals.GetAutoThumbsSpacingDip(); 
			case THUMBS_SIZE_MEDIUM : return 10; 
			case THUMBS_SIZE_SMALL  : return 5; 
    	}	
				
		return 5;		
    }
    
    /**
     * Depends only on the diagonal band: 5 dip below 7 inches, 15 below 9, and 20 otherwise.
     */
    public static int GetAutoThumbsSpacingDip()
    {
    	int metricsWidth  = mApplicationContext.getResources().getDisplayMetrics().widthPixels;
    	int metricsHeight = mApplicationContext.getResources().getDisplayMetrics().heightPixels;
    	
    	int thumbsSize;
    	
    	// Landscape and portrait modes may use different thumbnail sizes
    	if (metricsWidth > metricsHeight)    		
    		thumbsSize = imageBrowserThumbsSizeLandscape;
    	else
    		thumbsSize = imageBrowserThumbsSizePortrait;

		if (mScreenDiagonalInInches < 7)
		{    	    	
			return 5;
		}
		else if (mScreenDiagonalInInches < 9)
		{			
			return 15;		
		}
		
		return 20;
    }
    
    /**
     * Target thumbnail width in dip that getAutoNumColumnsForGrid fits into the screen width; it
     * grows with the diagonal band: 90, 110 or 130.
     */
    public static int GetOptimalGridThumbsSize()
    {
    	if (mScreenDiagonalInInches < 7)    	
			return 90;		
		    
		if (mScreenDiagonalInInches < 9)
			return 110;
		
		return 130;		
    }
    
    public static int getListThumbsSizeInDip()
    {
    	if (mScreenDiagonalInInches < 7)    	
			return 90;
		
    	if (mScreenDiagonalInInches < 9)
    		return 100;
    	
    	return 110;				
    }
    
    /**
     * Row height is the list thumbnail plus 9 dip, e.g. 90 + 9 = 99 dip below 7 inches.
     */
    public static int getListRowHeightInDip()
    {
    	return getListThumbsSizeInDip() + 9;
    }
    
    /**
     * Default list column counts by band (below 7, below 9, larger): portrait gives 1, 1, 2, and
     * the landscape variant below gives 1, 2, 3.
     */
    public static int getPortraitDefaultNumListColumns()
    {    			
		if (mScreenDiagonalInInches < 7)		
			return 1;
		
		if (mScreenDiagonalInInches < 9)
			return 1;			
		
		return 2;
    }
    
    public static int getLandscapeDefaultNumListColumns()
    {    			
		if (mScreenDiagonalInInches < 7)		
			return 1;
		
		if (mScreenDiagonalInInches < 9)
			return 2;			
		
		return 3;
    }
    
    /**
     * Decides by the passed dimensions rather than the display metrics; equal width and height
     * count as portrait.
     */
    public static int getDefaultNumListsColumns(int aWidth, int aHeight)
    {    
    	if (aWidth > aHeight)
    	{
    		return getLandscapeDefaultNumListColumns();
    	}
    	
    	return getPortraitDefaultNumListColumns();
    }
    
    /**
     * Returns the saved per-orientation value rather than the computed default; the initial 1 is
     * always overwritten by one of the two branches.
     */
    public static int getNumListsColumns(int aWidth, int aHeight)
    {    
    	int result = 1;
    	
    	if (aWidth > aHeight)
    	{
    		result = listsNumColumnsLandscape;    		
    	}
    	else
    	{
    		result = listsNumColumnsPortrait;    		
    	}
        
    	return result;
    }
    
    /**
     * Checks the screen references in a fixed order and returns the first non-null one. When
     * several are set, folders wins over images, albums, tags, ratings, protected folders and the
     * viewer, in that order; with none set it returns null.
     */
    public static Activity getActiveActivity()
    {
    	if (mListOfFoldersActivity != null)
    	{
    		return mListOfFoldersActivity;
    	}
    	if (mListOfImagesActivity != null)
    	{
    		return mListOfImagesActivity;
    	}
    	if (mListOfAlbumsActivity != null)
    	{
    		return mListOfAlbumsActivity;
    	}
    	if (mListOfTagsActivity != null)
    	{
    		return mListOfTagsActivity;
    	}
    	if (mListOfRatingsActivity != null)
    	{
    		return mListOfRatingsActivity;
    	}
    	if (mListOfProtectedFoldersActivity != null)
    	{
    		return mListOfProtectedFoldersActivity;
    	}
    	if (mViewImageActivity != null)
    	{
    		return mViewImageActivity;
    	}
    	
    	return null;
    }
       
    /**
     * Values kept in imageBrowserThumbsSizePortrait/Landscape and thumbnailsSidebarThumbsSize and
     * matched by the switches above; getNumColumnsForGrid treats any other value like large.
     */
    public static final int 	THUMBS_SIZE_LARGE = 1;
    public static final int 	THUMBS_SIZE_MEDIUM = 2;
    public static final int 	THUMBS_SIZE_SMALL = 3;
    
    public static final int 	THUMBS_SIDEBAR_NONE = 1;
    public static final int 	THUMBS_SIDEBAR_LEFT = 2;
    public static final int 	THUMBS_SIDEBAR_RIGHT = 3;
    public static final int 	THUMBS_SIDEBAR_TOP = 4;
    public static final int 	THUMBS_SIDEBAR_BOTTOM = 5;
    
    public static final int 	THUMBS_SIDEBAR_DEFAULT_NUM_COLUMNS  = 2;
    public static final int 	THUMBS_SIDEBAR_DEFAULT_THUMBS_SIZE  = THUMBS_SIZE_SMALL;
    
    public static final int 	ORIENTATION_NORMAL = 1;
    public static final int 	ORIENTATION_MIRROR_HORIZONTAL = 2;
    public static final int 	ORIENTATION_ROTATE_180 = 3;
    public static final int 	ORIENTATION_MIRROR_VERTICAL = 4;
    public static final int 	ORIENTATION_MIRROR_HORIZONTAL_AND_ROTATE_270 = 5;
    public static final int 	ORIENTATION_ROTATE_90_CW = 6;
    public static final int 	ORIENTATION_MIRROR_HORIZONTAL_AND_ROTATE_90_CW = 7;
    public static final int 	ORIENTATION_ROTATE_270_CW = 8;
    
    // Image viewer swipe length
    public static final int     SWIPE_LENGTH_LONG = 1;
    public static final int     SWIPE_LENGTH_MEDIUM = 2;
    public static final int     SWIPE_LENGTH_SHORT = 3;
    public static final int     SWIPE_LENGTH_VERY_SHORT = 4;
    
	public static boolean 			preferencesLoaded = false;	
	public static int 				currentVersion = 0;
		
	public static long 				mMaxMemory;

	
	/**
	 * A thumbnail of w × h pixels thus takes w × h × 2 bytes, e.g. 100 × 100 = 20,000 bytes.
	 */
	public static final int			THUMBS_BYTES_PER_PIXEL = 2; // 2 because we use Bitmap.Config.RGB_565
	
	/**
	 * 200 on the 0–255 alpha scale is about 78% opacity.
	 */
	public static final int			PLAY_BUTTON_ALPHA = 200;
	public static final int			SELECTED_STROKE_WIDTH_DIP = 2;
	
	public static final int			LIST_FONT_SIZE_LARGE_DIP = 15;
	public static final int			LIST_FONT_SIZE_SMALL_DIP = 11;
	public static final int			LIST_LEFT_PADDING_TEXT_DIP = 7;
	public static final int			LIST_LEFT_PADDING_DIP = 3;
    
    
	/**
	 * Integer sort codes in descending/ascending pairs; 3 and 4 are not used, so the codes are not
	 * contiguous.
	 */
	public static final int 		SORT_EXIF_PHOTO_TAKEN_DATE_DESC = 1;
    public static final int 		SORT_EXIF_PHOTO_TAKEN_DATE_ASC  = 2;
	public static final int 		SORT_LAST_MODIFIED_DATE_DESC = 5;
    public static final int 		SORT_LAST_MODIFIED_DATE_ASC  = 6;
    public static final int 		SORT_NUM_IMAGES_DESC = 7;
    public static final int 		SORT_NUM_IMAGES_ASC  = 8;
    public static final int 		SORT_NAME_DESC = 9;
    public static final int 		SORT_NAME_ASC  = 10;
    public static final int 		SORT_RATINGS_DESC = 11;
    public static final int 		SORT_RATINGS_ASC  = 12;
    
    public enum TabType
    {
    	FOLDERS,
    	ALBUMS,
    	PROTECTED_FOLDERS,
    	RATINGS,
    	TAGS,
    }	
	
	public static final int 		OPEN_TYPE_NEW = 1;
    public static final int 		OPEN_TYPE_EDIT = 2;
    
    public enum ListOfImagesViewType
    {
    	vtGridView,
    	vtListView,    	
    }
    
    /**
     * Ordinals differ from the SORT_ codes: sbNameDescending is ordinal 6 while SORT_NAME_DESC is
     * 9. The rating pair also lists ascending before descending, unlike the others, so any
     * conversion between the two must map each constant explicitly.
     */
    public enum SortByType
    {
    	sbExifPhotoTakenDateDescending,    	
    	sbExifPhotoTakenDateAscending,
    	sbLastModifiedDateDescending,    	
    	sbLastModifiedDateAscending,
    	sbNumImagesDescending,    	
    	sbNumImagesAscending,
    	sbNameDescending,    	
    	sbNameAscending,
    	sbRatingAscending,
    	sbRatingDescending
    }
    
    public enum RotateType
    {
    	NO_ROTATE,
    	ROTATE_LEFT,
    	ROTATE_RIGHT,
    	ROTATE_180,
    }
    
    public enum ContextMenuType
    {
    	NORMAL,
    	SORT_TYPES,
    	ALBUMS,
    	RATE_IMAGES,
    	PROTECTED_IMAGES,
    	ROTATE,
    }
    
    /**
     * Shared instances reached through these static fields; each starts null and must be assigned
     * before use.
     */
    public static DatabaseUpdaterThread 	mDatabaseUpdateThread = null;    
    public static DatabaseWrapper  			mDatabaseWrapper = null;
    public static FolderManager  			mFolderManager = null;
    public static ThumbnailManager 			mThumbnailManager = null;
        
    // Application context, accessible from everywhere
    public static Context 							mApplicationContext = null;
    public static ArrayList<String> 				mListOfFoldersToRescan = new 		ArrayList<String>();
    public static ArrayList<DatabaseCreator.TableIncludedFolder>	mListOfIncludedFolders = new 		ArrayList<DatabaseCreator.TableIncludedFolder>();
    public static ListOfFoldersActivity 			mListOfFoldersActivity = null;
    public static ListOfImagesActivity 				mListOfImagesActivity = null;
    public static ListOfAlbumsActivity 				mListOfAlbumsActivity = null;
    public static ListOfProtectedFoldersActivity 	mListOfProtectedFoldersActivity = null;
    public static ListOfRatingsActivity 			mListOfRatingsActivity = null;
    public static ListOfTagsActivity 				mListOfTagsActivity = null;
    public static ViewImageActivity 				mViewImageActivity = null;    
    public static ListOfImagesViewType 				listOfImagesViewType = ListOfImagesViewType.vtGridView;
    
    /**
     * Map from string key to raw bytes; TreeMap keeps the keys in sorted string order.
     */
    public static TreeMap<String, byte[]>			arrayOfThumbs = new TreeMap<String, byte[]>();
    
    public static ArrayList<TagAdapterItem> 		tagItems = null;
    public static TreeMap<String, DatabaseCreator.TableTag> 		tagsMap  = new 	TreeMap<String, DatabaseCreator.TableTag>();
    
    public static boolean 							isCheckMode = false;    
    public static boolean 							linkToFStopDisplayed = false;
    
    /**
     * Default sort order per list, each held in its own field.
     */
    public static SortByType 		 				imagesSortBy = SortByType.sbNameDescending;
    public static SortByType 		 				albumsSortBy = SortByType.sbNameAscending;
    public static SortByType 		 				foldersSortBy = SortByType.sbLastModifiedDateDescending;
    public static SortByType 		 				protectedFoldersSortBy = SortByType.sbNameAscending;
    public static SortByType 		 				tagsSortBy = SortByType.sbNameAscending;
    public static SortByType 		 				ratingsSortBy = SortByType.sbRatingDescending;
    
    public static boolean							isFirstTimeStart = true;
    public static int								previousRunWasWithVersion = 0;
    public static boolean							hasProcessedIncludedFolders = false;    
    public static boolean							thumbnailsSidebarVisible = true;
    
    public static int								slideshowSpeed = 5;
    public static boolean							isSlideshowEndless = true;
    public static boolean							isImageViewerEndless = true;
    public static boolean							shuffleSlideshow = false;        
    public static boolean							drawThumbnailsBorder = true;
    public static boolean							showRatings = true;
    public static boolean							showedBetaDialog = false;    
    
    /**
     * Both start at one column; getNumListsColumns returns whichever one matches the width/height
     * comparison it is given.
     */
    public static int 								listsNumColumnsPortrait = 1;
    public static int 								listsNumColumnsLandscape = 1;

    public static boolean 							optimizeForSmoothness = false;    
    public static boolean 							drawSquareThumbs = true;
    public static boolean 							enlargeSmallImagesToFitScreen = true;
    	    
    public static int 								thumbnailsSidebarPositionInLandscapeMode = THUMBS_SIDEBAR_RIGHT;
    public static int 								thumbnailsSidebarPositionInPortraitMode  = THUMBS_SIDEBAR_BOTTOM;
    public static int 								thumbnailsSidebarNumColumns = Globals.THUMBS_SIDEBAR_DEFAULT_NUM_COLUMNS;
    public static int 								thumbnailsSidebarThumbsSize = Globals.THUMBS_SIDEBAR_DEFAULT_THUMBS_SIZE;
    public static int 								imageViewerSwipeLength = SWIPE_LENGTH_SHORT;
    public static boolean   						showVideos = true;
    
    /**
     * Read by the grid column and spacing methods according to whether the display is wider than
     * tall.
     */
    public static int								imageBrowserThumbsSizePortrait  = THUMBS_SIZE_LARGE;
    public static int								imageBrowserThumbsSizeLandscape = THUMBS_SIZE_LARGE;
    
    public static String 							passwordHash = "";
    
	/**
	 * Every band check compares this with 7 and 9; while it still holds -1, all of them take the
	 * under-7-inch branch.
	 */
	public static double 							mScreenDiagonalInInches = -1;
    
	
	public static int            					mMaxNumImagesToUpdate;
	public static int            					mCurrentNumImagesToUpdate;
    
	public static boolean  						refreshThumbs = false;
	public static boolean  						mUseLowResImages = true;
	public static boolean  						isMultiCore = false;
	public static int  							maxCacheThumbs = ThumbnailManager.DEFAULT_MAX_CACHED_THUMBNAILS;
	public static String  						rootFolder = "/mnt/sdcard";
}
