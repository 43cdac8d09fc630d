package com.melvidex.photo;

import android.database.Cursor;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Log;

import com.melvidex.database.DatabaseCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**This class finds all folders that have images and then makes a list of the images within them.
 * Folders can be excluded through the user's excluded folders list.
 * */
public class FolderFinder extends HandlerThread
{
	/**
	 * Current recursion depth of listFiles. Each call adds one on entry and takes it away on every
	 * return path, so it is back to 0 after each top-level call.
	 */
	private int 										mLevelCounter;
	/**
	 * listFiles returns nothing at depth 50 or more. A root is depth 1, so folders up to 49 levels
	 * deep are listed.
	 */
	private int 										MAX_LEVEL 			= 50;
	private volatile boolean 							mStopRequested 		= false;
	public ArrayList<ImageHolder>						mImageItems 		= new ArrayList<ImageHolder>(); 
	/**
	 * Folders whose images were already collected in this run. listFiles skips collecting them
	 * again but still recurses into them.
	 */
	private ArrayList<String>							mListOfCheckedFolders = new ArrayList<String>();
	private ArrayList<DatabaseCreator.TableExcludedFolder>	mExcludedFolders;
	private ArrayList<DatabaseCreator.TableIncludedFolder>	mIncludedFolders;
	/**
	 * Videos grouped by parent folder path. A folder's entry is removed once listFiles adds it, so
	 * its videos are added only once per run.
	 */
	private HashMap<String, ArrayList<ImageHolder>> 	mVideosByFolderPath;

	public FolderFinder(String aName) 
	{
		super(aName);
	}

	/** Processes all the required logic in retreiving image data. */
	public void processEverything()
	{
		ArrayList<String> 			processedFolders 	= new ArrayList<String> ();
		Map<String, DatabaseCreator.TableImage> 	mDBImageItemsMap; 	 
		boolean						processedAllFolders = false;

		mListOfCheckedFolders.clear();
		
		mExcludedFolders 	= Globals.mDatabaseWrapper.getExcludedFolders(); 
		mIncludedFolders 	= Globals.mDatabaseWrapper.getIncludedFolders(); 
		
		mDBImageItemsMap 	= new TreeMap<String, DatabaseCreator.TableImage>(); 
		
		if (Globals.mListOfFoldersActivity != null)
			Globals.mListOfFoldersActivity.enableDisableHourGlassIcon(true);

		// Built before any listing, because listFiles attaches these videos to each folder it
		// lists.
		mVideosByFolderPath	= processVideos();
		
		if (!Globals.mFolderManager.mInitialFolderProcessFinished)
		{
			processedAllFolders = true;
			//Process folders for the first time:
			Globals.mFolderManager.getFolderObserver().stopWatching();
			Globals.mFolderManager.removeAllFoldersAndRefreshUI();
			
			mListOfCheckedFolders.clear();
			
			// Known folders are listed without recursion and marked as checked. The recursive
			// included-folder pass that follows then does not add their images twice.
			ArrayList<String> listOfFolders = Globals.mDatabaseWrapper.getExistingFoldersWithImages();
			
			for (String folder : listOfFolders)
			{
				// Reset for each root, so a depth left over from an earlier root cannot cut the
				// next one short.
				mLevelCounter = 0;
				listFiles(new File(folder), false, true);
				mListOfCheckedFolders.add(folder);
			}
			
			//Process included folders:
			mLevelCounter = 0;
			for (DatabaseCreator.TableIncludedFolder includedFolder : mIncludedFolders)
			{
				mLevelCounter = 0;
				listFiles(new File(includedFolder.fullPath), true, true);
			}
		}
		else
		{
			//Scan only folders in rescan list (when processing is not called for the first time):
			mImageItems.clear();
			
			while (Globals.mListOfFoldersToRescan.size() > 0)
			{
				String folderPath;
				
				// Each path is read and removed under the list's lock, so paths added meanwhile
				// are kept.
				synchronized (Globals.mListOfFoldersToRescan) 
				{
					folderPath = Globals.mListOfFoldersToRescan.get(0);
					Globals.mListOfFoldersToRescan.remove(0);	
				}
				
				processedFolders.add(folderPath);
				mLevelCounter = 0;
				List<File> files = listFiles(new File(folderPath), false, false);
				
				// listFiles returns the folder's image and video files. With none found, the
				// folder's row is removed.
				if (files == null || files.size() == 0)
				{
					Globals.mFolderManager.removeItemByPathAndRefreshUI(folderPath);
				}
			}
		}
		
		// The full first-time scan is marked done only when it was not stopped and the database is
		// reachable. Otherwise the next call scans everything again.
		if (!mStopRequested)
		{
			if (Globals.mDatabaseWrapper.isDatabaseConnectionOK())
			{
				//If execution reached here without requesting a stop, the initial folder processing is finished:
				Globals.mFolderManager.mInitialFolderProcessFinished = true;
			}
		}
		
		if (Globals.mDatabaseWrapper.isDatabaseConnectionOK()) 
		{
			mDBImageItemsMap 	= Globals.mDatabaseWrapper.getImagesFromDB(null); 
			
			//Add images from image list to database:
			Globals.mDatabaseWrapper.addImagesToDatabase(mImageItems, mDBImageItemsMap);
			
			//Delete missing images from database
			mDBImageItemsMap 	= Globals.mDatabaseWrapper.getImagesFromDB(getFoldersList(processedFolders)); 
			deleteMissingImagesFromDb(mDBImageItemsMap, mImageItems, processedAllFolders, processedFolders);
		}
		
		if (Globals.mListOfFoldersActivity != null)
		{
			Globals.mListOfFoldersActivity.enableDisableHourGlassIcon(false);
			Globals.mListOfFoldersActivity.refreshUI();
		}
		
		// Emptied so the next run starts without this run's items.
		mDBImageItemsMap.clear();
		mImageItems.clear();
	}
	
	/** Makes a file list from source.
	 * @param aRootDir - folder whose contents are retreived. 
	 * @param aRecursive - if true, the subFolder contents are also retrieved.*/
	public synchronized List<File> listFiles(File aRootDir, boolean aRecursive, boolean aAddToFolderObserver) 
	{
		mLevelCounter +=1;
		
		List<File> result = new ArrayList<File>();
		
		// Depth limit, which also stops endless descent through looping folder links.
		if (mLevelCounter >= MAX_LEVEL) {
			mLevelCounter -= 1;
			return result;
		}

		try
		{
			if (aRootDir == null)
			{
				mLevelCounter -= 1;
				return result;
			}
			
			if (mStopRequested)
			{
				mLevelCounter -= 1;
				return result;				
			}
			
			if (!aRootDir.exists() || !aRootDir.isDirectory())
			{
				mLevelCounter -= 1;
				return result;
			}

			//Check for file watcher:
			if (aAddToFolderObserver)
			{
				Globals.mFolderManager.getFolderObserver().addSingleFileObserverByPath( aRootDir.getAbsolutePath() , true);
			}
			
			// Get list of files in folder and filter the list to only images.
			// Add each file to list and contine for subfolders:
			ImageHolder 			newImageItem = null;
			int 					numImages 	= 0, numVideos = 0;

			//Process image files:
			if (CommonFunctions.mayProcessFolder(aRootDir, mExcludedFolders, mIncludedFolders))
			{
				File[] files = aRootDir.listFiles();

				if (files == null)
				{
					mLevelCounter -= 1;
					return result;
				}

				// Images are collected only once per folder. Recursion below still runs.
				if (!mListOfCheckedFolders.contains(aRootDir.getAbsolutePath()))
				{
					ArrayList<ImageHolder> thisFolderImages = new ArrayList<ImageHolder>(); 
					
					for (File f : files) 
					{
						if (!f.isDirectory() && CommonFunctions.fileIsOK(f)) 
						{
							numImages += 1;
							newImageItem = new ImageHolder(f.getAbsolutePath(), f.getName(), f.getParent(), f.length(), f.lastModified(), false, false );
							
							mImageItems.add(newImageItem);
							thisFolderImages.add(newImageItem);
							result.add(f);
						}
					}

					//Process video files:
					if ( Globals.showVideos && mVideosByFolderPath.containsKey(aRootDir.getAbsolutePath()) )
					{
						ArrayList<ImageHolder> videos = mVideosByFolderPath.get(aRootDir.getAbsolutePath());
						for (ImageHolder video : videos)
						{
							mImageItems.add(video);
							thisFolderImages.add(video);
							result.add(new File(video.fullPath));
							numVideos += 1;
						}
						
						//Remove the elements, so it won't be processed twice:
						mVideosByFolderPath.remove(aRootDir.getAbsolutePath());
					}
					
					// Mark the newest image item in folder as candidate for loading priorly:
					int 		 counter 		= 0;
					ImageHolder newestImage 	= null;
					
					for (ImageHolder imageHolder : thisFolderImages)
					{
						if (counter == 0)
							newestImage = imageHolder;
						
						if (imageHolder.lastModifiedDate > newestImage.lastModifiedDate)
							newestImage = imageHolder;
						
						counter += 1;
					}
					if (newestImage != null)
						newestImage.processWithPriority = true;

					// No row is made for a folder with no images or videos. newestImage is
					// non-null inside this block.
					if (thisFolderImages.size() != 0)
					{
						//Create a folders tab row in ui:
						CommonListAdapterItem item = new CommonListAdapterItem();
						
						item.numImages 				= numImages;
						item.numVideos				= numVideos;
						item.title 					= aRootDir.getName();
						item.folderFullPath 		= aRootDir.getAbsolutePath();
						item.thumbnailFullPath 		= newestImage.fullPath;
						item.lastModifiedDate		= new Date(newestImage.lastModifiedDate);
						item.isVideo 				= newestImage.isVideo;
						
						Globals.mFolderManager.addItemAndRefreshUI(item, true);
					}
					
				}

				//Relursively go through subFolders:
				if (aRecursive) 
				{
					for (File f : files) 
					{
						if (f.isDirectory() && f.canRead() && (!f.getAbsolutePath().equals(".")) && (!f.getAbsolutePath().equals("..")))
						{
							result.addAll(listFiles(f, aRecursive, aAddToFolderObserver));
						}
					}
				}
			
			}
			else
			{
				// The folder is excluded, so its row is removed from the list.
				Globals.mFolderManager.removeItemByPathAndRefreshUI(aRootDir.getAbsolutePath());
			}
		}
		catch (Exception ex)
		{
			// The error is logged and the method goes on to restore the depth counter and return
			// what was gathered so far.
			Log.e("BI", "Exception in list files, message = " + ex.getMessage());
		}
		
		mLevelCounter -= 1;
		
		return result;
	}	
	
	
	//TODO: Not very functional, needs work / re-thinking
	/**Removes records from db for unprotected images whose files no longer exist:
	 * @param aProcessedFolders - folder full paths that are under processing
	 * @param aProcessedAllFolders - all folders were processed
	 * @param aImageItems - array of all found image items!
	 * @param aDbImageItems - array of all db image items!.*/
	public void deleteMissingImagesFromDb(Map<String, DatabaseCreator.TableImage> aDbImageItems, ArrayList<ImageHolder> aImageItems, 
			boolean aProcessedAllFolders, ArrayList<String> aProcessedFolders)
	{
		//Check for each document in database:
		File newFile;
		
		for (DatabaseCreator.TableImage item : aDbImageItems.values())
		{
			// Only records not marked protected (isProtected != 1) can be removed, and only when
			// their file is gone.
			if (item.isProtected != 1)
			{
				newFile = new File(item.fullPath);
	
				if (!newFile.exists())
				{
					Globals.mDatabaseWrapper.removeImage(item.fullPath);
				}
			}
		}
	}		
	
	/**Lets the working thread know it's time to stop.*/
	public void requestStop()
	{
		mStopRequested = true;
	}

	/** Converts a list of folder strings to a comma-separated text. */
	public String getFoldersList(ArrayList<String> aFolders)
	{
		// Example: ["a", "b's"] gives 'a','b''s'. Embedded quotes are doubled and the trailing
		// comma is dropped. An empty list gives "".
		StringBuilder 			result 			= new StringBuilder(); 
		String 					finalResult 	= "";
		
		for (String folder : aFolders)
		{
			result.append("'");
			result.append(folder.replace("'", "''"));
			result.append("'");
			result.append(",");
		}
		
		if (result.length() > 0)
		{
			finalResult = result.substring(0, result.length() - 1);
		}	
			
		return finalResult;
	}	
	
	/** Queries the media store for videos and groups the existing ones by their folder path. */
	public HashMap<String, ArrayList<ImageHolder>> processVideos()
	{
		HashMap<String, ArrayList<ImageHolder>> 	videoItemsByFolderPath 	= new HashMap<String, ArrayList<ImageHolder>>();
		int 										fullPathIndex; 
		String 										fullPath; 
	    
	    // Only the DATA column (file path) is read below.
	    String[] proj = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.VideoColumns.SIZE };
	    ImageHolder imageHolder;
	   
	    Cursor videoCursor = Globals.mApplicationContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, null, null, null);   
	    
	    if (videoCursor != null)
	    {
	    	// On an empty cursor moveToFirst leaves it after the last row, so the loop does not
	    	// run.
	    	videoCursor.moveToFirst();
	    
	    	try
	    	{
		    	while (!videoCursor.isAfterLast()) 
		    	{
					fullPathIndex = videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
		    		fullPath = videoCursor.getString(fullPathIndex);
	    		
		    		// Media store rows without a path, or whose file no longer exists, are skipped.
		    		if(fullPath != null && new File(fullPath).exists())
		    		{
		    			File f = new File(fullPath);
	                    String folderPath = f.getParent();

	                    imageHolder = new ImageHolder(f.getAbsolutePath(), f.getName(), folderPath, f.length(), f.lastModified(), false, true );
                    
	                    if (videoItemsByFolderPath.containsKey(folderPath))
	                    {
	                        ArrayList<ImageHolder> arrayList = videoItemsByFolderPath.get(folderPath);
	                        arrayList.add(imageHolder);
	                    }
	                    else
	                    {
	                    	ArrayList<ImageHolder> arrayList = new ArrayList<ImageHolder>();
	                    	arrayList.add(imageHolder);
	                    	videoItemsByFolderPath.put(folderPath, arrayList);
	                    }
		    		}
	    		
		    		videoCursor.moveToNext();
		    	}
	    	}
	    	finally
	    	{
		    	videoCursor.close(); //!!!Do not forget!!
	    	}
	    }
	    
		return videoItemsByFolderPath;
	}
	
}
