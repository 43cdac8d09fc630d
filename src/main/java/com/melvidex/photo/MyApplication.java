/*
 * Sets up process-wide state when the application starts. It measures the screen, loads saved
 * preferences, and creates the shared database, updater thread, folder manager and thumbnail
 * manager in Globals. It also registers any storage mounts it finds as included folders. From the
 * memory limit, the screen size and the thumbnail size it works out how many thumbnails to cache
 * and whether low-resolution images are needed. The steps in onCreate depend on their order,
 * because later ones read the Globals that earlier ones fill. Finally it moves files out of an
 * older protected folder and records the installed version code.
 */
package com.melvidex.photo;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.melvidex.database.DatabaseCreator;
import com.melvidex.database.DatabaseWrapper;

import java.io.File;
import java.util.ArrayList;

/**
 * @description Represents application context - used to create and and store global objects 
 * 
 */
public class MyApplication extends Application {

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		
		// Calculate screen diagonal in inches
	    WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	    DisplayMetrics dm = new DisplayMetrics();
	    windowManager.getDefaultDisplay().getMetrics(dm);
	    // Pixels divided by dots per inch give each side in inches, and the diagonal follows by
	    // Pythagoras. For example, 720/320 = 2.25 and 1280/320 = 4 give about 4.59 inches.
	    double x = Math.pow(dm.widthPixels/dm.xdpi,2);
	    double y = Math.pow(dm.heightPixels/dm.ydpi,2);
	    double screenInches = Math.sqrt(x+y);
	    Globals.mScreenDiagonalInInches = screenInches;
	    	    	
		// Must come before the later steps, which use the database wrapper, thumbnail manager and
		// application context it creates.
		createGlobalObjects();
		
		processIncludedFolders();
		
		// Get maximum memory allowed for current application
		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		// The memory class is in megabytes, so it is converted to bytes.
		Globals.mMaxMemory = activityManager.getMemoryClass() * 1024 * 1024;
		
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	// From Honeycomb on, the large memory class replaces the standard one.
	    	Globals.mMaxMemory = activityManager.getLargeMemoryClass() * 1024 * 1024;
	    } 
	    
		// Check if user changed thumbs size, and if so it needs to refresh the cache
		int sizeOfThumbsInDB = Globals.mDatabaseWrapper.getThumbnailSize();
		int shouldBeThumbsSize = Globals.getSavedThumbsSize();
		// A zero from the database is skipped, so a refresh is flagged only when a stored nonzero
		// size differs from the saved setting.
		if (sizeOfThumbsInDB != 0) {
			if (sizeOfThumbsInDB != shouldBeThumbsSize) {
				Globals.refreshThumbs = true;
			}
		}
		
		// Needs mMaxMemory, set above, and the thumbnail manager created in createGlobalObjects.
		calculateMemoryConstraints(shouldBeThumbsSize);
				
		if (Runtime.getRuntime().availableProcessors() > 1) {
			Globals.isMultiCore = true;
		}
		
		// Runs after createGlobalObjects, which sets the application context that this method
		// reads.
		copyProtectedImagesFix();
		
		processUpgrade();
	}

	private void processUpgrade() {
		try {
		    PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    // If the package cannot be found, the stack trace is printed and currentVersion keeps
		    // its earlier value.
		    Globals.currentVersion = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
	}

	@Override
	public void onLowMemory() {
		// The system is asking for memory to be freed, and dropping cached thumbnails is the
		// release done here.
		Globals.mThumbnailManager.clearCache();
	}

	public void loadPreferences() {		
		
		// The flag makes repeated calls do nothing, so Globals are read from storage at most once
		// per process.
		if(!Globals.preferencesLoaded) {
			// Load stored preferences
			SharedPreferences settings = getSharedPreferences(Globals.PREFS_NAME, MODE_PRIVATE); 
	
			// Sort choices are stored as ints and turned into sort types. Folders default to most
			// recently modified first and ratings to highest first, while the rest default to name
			// ascending.
			Globals.imagesSortBy = CommonFunctions.getSortByType(settings.getInt(Globals.PREFERENCES_SORT_IMAGES, Globals.SORT_NAME_ASC));
			Globals.albumsSortBy = CommonFunctions.getSortByType(settings.getInt(Globals.PREFERENCES_SORT_ALBUMS, Globals.SORT_NAME_ASC));
			Globals.protectedFoldersSortBy = CommonFunctions.getSortByType(settings.getInt(Globals.PREFERENCES_SORT_PROTECTED_FOLDERS, Globals.SORT_NAME_ASC));
			Globals.foldersSortBy = CommonFunctions.getSortByType(settings.getInt(Globals.PREFERENCES_SORT_FOLDERS, Globals.SORT_LAST_MODIFIED_DATE_DESC));
			Globals.tagsSortBy = CommonFunctions.getSortByType(settings.getInt(Globals.PREFERENCES_SORT_TAGS, Globals.SORT_NAME_ASC));
			Globals.ratingsSortBy = CommonFunctions.getSortByType(settings.getInt(Globals.PREFERENCES_SORT_RATINGS, Globals.SORT_RATINGS_DESC));
						
			Globals.isFirstTimeStart = settings.getBoolean(Globals.PREFERENCES_FIRST_TIME_START, true);
			Globals.showedBetaDialog = settings.getBoolean(Globals.PREFERENCES_SHOWED_BETA_DIALOG, false);
			Globals.hasProcessedIncludedFolders = settings.getBoolean(Globals.PREFERENCES_HAS_PROCESSED_INCLUDED_FOLDERS, false);
			Globals.previousRunWasWithVersion = settings.getInt(Globals.PREFERENCES_PREVIOUS_RUN_WAS_WITH_VERSION, 0);
			Globals.thumbnailsSidebarVisible = settings.getBoolean(Globals.PREFERENCES_THUMBNAILS_SIDEBAR_VISIBLE, true);
		
			SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
			// The remaining settings come from the default shared preferences, the same store the
			// settings screen edits.
			CommonFunctions.readDefaultSharedPreferences(customSharedPreference);
		}
		Globals.preferencesLoaded = true;
	}
	
	// Initiates all needed global objects
	public void createGlobalObjects() {
		
		loadPreferences();
		
		// Each global is created only while it is still null, so a second call reuses the existing
		// objects and never starts a second updater thread.
		if (Globals.mApplicationContext == null) {
			Globals.mApplicationContext = this.getApplicationContext();
		}

		if (Globals.mDatabaseWrapper == null) {
			Globals.mDatabaseWrapper = new DatabaseWrapper(this);
		}
		
		// Create and start database updater thread
		if (Globals.mDatabaseUpdateThread == null) {
			
			Globals.mDatabaseUpdateThread = new DatabaseUpdaterThread();

			Globals.mDatabaseUpdateThread.start();
		}

		// Create FolderManager object
		if (Globals.mFolderManager == null) {
			Globals.mFolderManager = new FolderManager();
		}
		
		// Create ThumbnailManager object
		if (Globals.mThumbnailManager == null) {
			Globals.mThumbnailManager = new ThumbnailManager();
		}
	}
	
	public void calculateMemoryConstraints(int aShouldBeThumbsSize) {
    	WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// Bytes for one square thumbnail: the side squared times the bytes per pixel.
		long sizeOfThumbInBytes = aShouldBeThumbsSize * aShouldBeThumbsSize * Globals.THUMBS_BYTES_PER_PIXEL;
		
		long availableMemory = Globals.mMaxMemory - 7 * 1024 * 1024; // reserve 7 MB
		
		// Subtract needed bytes for opening one image in high resolution
		float maxHighResImageSizeInBytes = (display.getWidth() * 2) / Globals.HI_RES_IMAGE_COEFICIENT *
				((display.getHeight() * 2) / Globals.HI_RES_IMAGE_COEFICIENT) * 4;
		// Subtract needed bytes for opening low-res images
		float maxLowResImagesSizeInBytes = (display.getWidth() * 2) / Globals.LOW_RES_IMAGE_COEFICIENT *
				((display.getHeight() * 2) / Globals.LOW_RES_IMAGE_COEFICIENT) * 4 * 2 * 2;
		
		// Both image budgets are taken off before thumbnails are counted, so the cache size is
		// fitted into what remains.
		availableMemory -= Math.round(maxHighResImageSizeInBytes);
		availableMemory -= Math.round(maxLowResImagesSizeInBytes);

		// If even the default size fails the test below, the default is still used.
		int maxCacheThumbs = ThumbnailManager.DEFAULT_MAX_CACHED_THUMBNAILS;

		// Tries cache sizes from the default up to 400 in steps of 10 and keeps the largest that
		// leaves at least half of the maximum memory. Suppose the default were 50, the maximum 64
		// MB, 40 MB were left after the reserves, and each thumbnail took 100,000 bytes. Then 80
		// thumbnails leave about 33.9 MB, which is at least half. At 90 about 32.9 MB is left,
		// below the 32 MB half-mark of 33,554,432 bytes, so 80 is kept.
		for(int i=ThumbnailManager.DEFAULT_MAX_CACHED_THUMBNAILS; i<=400; i+=10) {
			long tempAvailableMemory = availableMemory;

			tempAvailableMemory -= i * sizeOfThumbInBytes;
			float percentageLeft = (float)tempAvailableMemory / Globals.mMaxMemory;
			if (percentageLeft < 0.5 || tempAvailableMemory < 0) {
				break;
			}
			maxCacheThumbs = i;
		}
		Globals.mThumbnailManager.setCacheCapacity(maxCacheThumbs);
		Log.i("BI", "Max thumbs=" + maxCacheThumbs);
		Globals.maxCacheThumbs = maxCacheThumbs;

		availableMemory -= maxCacheThumbs * sizeOfThumbInBytes;
		// Additionally subtract memory for painting (dimensions for canvas of grid)
		availableMemory -= display.getWidth() * 4 *display.getHeight() * 4;
		float percentageLeft = (float)availableMemory / Globals.mMaxMemory;
		// Low-resolution images are switched off only when more than 40% of the maximum memory
		// remains after thumbnails and canvas. Otherwise the flag keeps whatever value it already
		// had.
		if (percentageLeft > 0.4 && availableMemory > 0) {
			Globals.mUseLowResImages = false;
		}                		
	}
	
	
	private void copyProtectedImagesFix() { // Moves files from the old protected folder to the current one
		
		File oldProtectedFolder = new File(Globals.getOldProtectedFolder(Globals.mApplicationContext));
		// Nothing is moved unless both the old and the new folder already exist.
		if (!oldProtectedFolder.exists()) {
			// There are no images to copy
			return;
		}
		File newProtectedFolder = new File(Globals.getProtectedFolder());
		if (!newProtectedFolder.exists()) {
			return;
		}

		// Old protected folder - get all files
        File[] files = oldProtectedFolder.listFiles();
        // listFiles gives null when the old path can't be listed; there is nothing to move then.
        if (files == null) {
        	return;
        }
        for (File fileToCopy : files) {
			// The file name is appended directly, so getProtectedFolder must return a path that
			// ends in a separator.
			File newFile = new File(Globals.getProtectedFolder() + fileToCopy.getName());
			// renameTo moves each file rather than copying it.
			fileToCopy.renameTo(newFile);        	
        }
     	
	}
	
	/**
	 * Used for automatic detection of external sdcard mounts
	 * @return List of all external mount paths
	 */
	private ArrayList<String> findMounts() {
		// Candidates are checked in order, with the primary external storage first. Each one that
		// exists is added once, compared by its absolute path string, so two different paths that
		// reach the same storage are both kept.
		ArrayList<String> foundPaths = new ArrayList<String>();
		
		{
			File winner = Environment.getExternalStorageDirectory();
		    if(winner.exists()) {
		    	if(!foundPaths.contains(winner.getAbsolutePath())) {
		    		foundPaths.add(winner.getAbsolutePath());
		    	}
		    }
		}
		{
			File winner = new File("/mnt/sdcard");
		    if(winner.exists()) {
		    	if(!foundPaths.contains(winner.getAbsolutePath())) {
		    		foundPaths.add(winner.getAbsolutePath());
		    	}
		    }
		}
		{
			File winner = new File("/mnt/external_SD");
		    if(winner.exists()) {
		    	if(!foundPaths.contains(winner.getAbsolutePath())) {
		    		foundPaths.add(winner.getAbsolutePath());
		    	}
		    }
		}
		{	
			File winner = new File("/sdcard/external_sd");
		    if(winner.exists()) {
		    	if(!foundPaths.contains(winner.getAbsolutePath())) {
		    		foundPaths.add(winner.getAbsolutePath());
		    	}
		    }
		}	
		{
			File winner = new File("/Removable/SD");
		    if(winner.exists()) {
		    	if(!foundPaths.contains(winner.getAbsolutePath())) {
		    		foundPaths.add(winner.getAbsolutePath());
		    	}
		    }
		}
		{
			File winner = new File("/Removable/MicroSD");
		    if(winner.exists()) {
		    	if(!foundPaths.contains(winner.getAbsolutePath())) {
		    		foundPaths.add(winner.getAbsolutePath());
		    	}
		    }
		}
		{
			File winner = new File("/mnt/Removable/MicroSD");
		    if(winner.exists()) {
		    	if(!foundPaths.contains(winner.getAbsolutePath())) {
		    		foundPaths.add(winner.getAbsolutePath());
		    	}
		    }
		}
		{	
			File winner = new File("/sdcard-ext");
		    if(winner.exists()) {
		    	if(!foundPaths.contains(winner.getAbsolutePath())) {
		    		foundPaths.add(winner.getAbsolutePath());
		    	}
		    }
		}
		{
			File winner = new File("/mnt/sdcard-ext");
		    if(winner.exists()) {
		    	if(!foundPaths.contains(winner.getAbsolutePath())) {
		    		foundPaths.add(winner.getAbsolutePath());
		    	}
		    }
		}
		{
			File winner = new File("/mnt/sdcard2");
		    if(winner.exists()) {
		    	if(!foundPaths.contains(winner.getAbsolutePath())) {
		    		foundPaths.add(winner.getAbsolutePath());
		    	}
		    }
		}
	    return foundPaths;
		
	}
	
	private void processIncludedFolders() {
		// Runs only while the flag is false, and sets it at the end so later calls skip the scan.
		if (Globals.hasProcessedIncludedFolders == false) {
			
			// Get all already included folders into ArrayList
			ArrayList<DatabaseCreator.TableIncludedFolder> includedFolders = Globals.mDatabaseWrapper.getIncludedFolders();

			ArrayList<String> mounts = findMounts();
			for (String mount:mounts) {
				// Mounts already in the included-folder table are skipped, so no duplicates are
				// added.
				if (CommonFunctions.includedFolderAlreadyInDb(includedFolders, mount) == false) {
					Globals.mDatabaseWrapper.addIncludedFolder(mount);
				}
			}

			// Mark included folders as processed
			Globals.hasProcessedIncludedFolders = true;
		}
	}
}
