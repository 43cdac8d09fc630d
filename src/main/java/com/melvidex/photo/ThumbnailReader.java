/*
 * Runs a background looper thread that turns queued thumbnail requests into batched database
 * lookups. AddItemToGet pushes a path to the front of the queue unless it is already pending.
 * checkForBitmaps, called periodically by ThumbnailManager, posts getBitmaps onto this thread.
 * getBitmaps drains the queue in batches, builds a quoted, comma-separated path list for the
 * database wrapper, and asks the update thread to fetch any path the lookup did not return.
 */
package com.melvidex.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.HashMap;

public class ThumbnailReader extends HandlerThread
{
	  ThumbnailManager mThumbnailManager;
	  Handler mHandler;
	  /**
	   * Pending requests: an ordered list, plus a path map used for duplicate checks. Each is
	   * guarded by its own monitor.
	   */
	  PhotosQueue photosQueue = new PhotosQueue();

	  ArrayList<PhotoToLoad> mTempListOfPhotos = new ArrayList<PhotoToLoad>();
	  /**
	   * Reused across batches and cleared before each one.
	   */
	  StringBuilder mStringBuilder = new StringBuilder(1000);
	 
	 public ThumbnailReader(ThumbnailManager aThumbnailManager)
	 {
			super("ThumbnailReader");
			mThumbnailManager = aThumbnailManager;
	 }
	  
    public void init() 
    {
    	// Binds to this thread's Looper. getLooper waits until the thread has started, so init
    	// must follow start.
    	mHandler = new Handler(this.getLooper()); //Executes on this thread's looper
    }

    // processes up to 11 batches of at most 5 queued paths per call
    public void getBitmaps()
    {
    	int loops = 0;
    	do
		 {		 	
    		loops++;
    		int numImages = 0;
    		mTempListOfPhotos.clear();
    		synchronized (photosQueue.listOfPhotos)
    		{
    			// Takes paths from the front of the list, which holds the most recently added
    			// ones, so the newest requests load first.
    			while (photosQueue.listOfPhotos.size() != 0)
    			{
    				mTempListOfPhotos.add(photosQueue.listOfPhotos.get(0));
    				photosQueue.listOfPhotos.remove(0);
    				numImages++;
    				if (numImages == 5)
    				{
    					break;
    				}
    			}
    		}	 
    	
    		if (mTempListOfPhotos.size() != 0)
    		{
    		    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
    			HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
    			HashMap<String, ImageAdapterItem> imageItems = new HashMap<String, ImageAdapterItem>();
    			mStringBuilder.setLength(0);
    			boolean noFirst = false;
    			for (PhotoToLoad photoToLoad : mTempListOfPhotos)
	    		{
    				if (noFirst == true)
    				{
    					mStringBuilder.append(",");
    				}
    				mStringBuilder.append("'");
        			// Each path is wrapped in single quotes, with any single quote inside doubled.
        			// For example, the paths a and it's b become 'a','it''s b'.
        			mStringBuilder.append(photoToLoad.fullPath.replace("'", "''"));
    				mStringBuilder.append("'");
    				noFirst = true;
	    		} 

    			Globals.mDatabaseWrapper.getBitmaps(mStringBuilder.toString(), bitmaps, imageItems);
	    		for (PhotoToLoad photoToLoad : mTempListOfPhotos)
	    		{
					// Removing the path from the map allows it to be requested again later.
					synchronized (photosQueue.pathIndexMap)			    	
					{
						photosQueue.pathIndexMap.remove(photoToLoad.fullPath);
						if (Globals.mDatabaseUpdateThread != null)
						{
							// Any path the lookup returned no bitmap for is handed to the update
							// thread to be fetched with priority.
							if (bitmaps.containsKey(photoToLoad.fullPath) == false)
							{
								Globals.mDatabaseUpdateThread.addPriorityPathToDownload(photoToLoad.fullPath);
							}			    		
						}
					}
	    		}
    	    bitmaps.clear();
    		} 
    	}
    	while (loops <= 10);
    }
          
    public void AddItemToGet(String aFullPath, ImageAdapterItem aImageItem)
    {
    	// Locks the list, then the map. Holding the list lock keeps a concurrent getBitmaps drain
    	// out while both are updated.
    	synchronized (photosQueue.listOfPhotos)
		{
			synchronized (photosQueue.pathIndexMap)
			{
				if (photosQueue.pathIndexMap.containsKey(aFullPath) == false)
				{
					PhotoToLoad photoToLoad = new PhotoToLoad(aFullPath, aImageItem);
					// Inserted at index 0, so requests are served newest first.
					photosQueue.listOfPhotos.add(0, photoToLoad);
					photosQueue.pathIndexMap.put(aFullPath, photoToLoad);
				}
			}
		}
    }

	  public void checkForBitmaps()
	  {
			// Runs getBitmaps on the reader thread rather than the caller's. It needs init to have
			// set mHandler first.
			mHandler.post(new Runnable()
			{
				public void run()
				{
					getBitmaps();
				}
			});
	  }
	  	  
	private class PhotoToLoad
	{
		public String fullPath;
		public ImageAdapterItem imageItem; 
		
		public PhotoToLoad(String aFullPath, ImageAdapterItem aImageItem)
		{
			fullPath = aFullPath;
			imageItem = aImageItem;
		}
	 }

	public void setPriorityOfReader(int aPriority)
	{
		// With optimizeForSmoothness set, the caller's priority is used. Otherwise a fixed
		// NORM_PRIORITY + 2, which is 7, is applied.
		if (Globals.optimizeForSmoothness  == true)
		{
			setPriority(aPriority);	
		}
		else
		{
			setPriority(Thread.NORM_PRIORITY + 2);	
		}
	 }


	class PhotosQueue 
	{
	    private ArrayList<PhotoToLoad> listOfPhotos=new ArrayList<PhotoToLoad>();
	    private HashMap<String, PhotoToLoad> pathIndexMap = new HashMap<String, PhotoToLoad>();
	   
	    /**
	     * Linear search by path, taken without any lock.
	     */
	    public PhotoToLoad getPhotoByPath(String aPath)
	    {
	      for (int j = 0;j < listOfPhotos.size(); j++)
	    		{
	        if (listOfPhotos.get(j).fullPath.equals(aPath))
	          {
	            return listOfPhotos.get(j);
	          }
	        }
	      return null;
	    }

	    public void clean(String aFullPath) 
	    {
			synchronized (photosQueue.listOfPhotos)			    	
			{
				// j advances only when nothing was removed, so adjacent duplicates are all
				// removed.
				for (int j = 0; j < listOfPhotos.size(); )
				{
					if (listOfPhotos.get(j).fullPath.equals(aFullPath))
					{
						listOfPhotos.remove(j);
					}
					else j++;
				}
			}
	    }
	  }
	}
