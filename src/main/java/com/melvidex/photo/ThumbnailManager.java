/*
 * Keeps an LRU cache of thumbnail bitmaps keyed by file path, plus a pool of bitmaps evicted from
 * it for reuse. On a cache miss, getThumbnailForPath returns null and queues the path on the
 * ThumbnailReader thread. A Handler on the constructing thread prompts that reader every 200 ms.
 * Loaded results come back through onBitmapLoaded, which caches them and triggers a UI-thread
 * redraw of every open screen. Cache reads and writes synchronize on the cache map itself.
 */
package com.melvidex.photo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

public class ThumbnailManager
{
	public ThumbnailsLRUCache<String, ThumbnailHolder> mThumbnailHolder;
	private Handler mHandler;
	public static int DEFAULT_MAX_CACHED_THUMBNAILS = 50;
	ArrayList<Bitmap> mListOfAvailableBitmaps = new ArrayList<Bitmap>();
	
	public ThumbnailManager()
	{
		// The cache holds 50 entries by default; setCacheCapacity can change this.
		mThumbnailHolder = new ThumbnailsLRUCache<String, ThumbnailHolder>(DEFAULT_MAX_CACHED_THUMBNAILS);
		// start must come before init. init builds a Handler from the thread's Looper, which
		// exists only once the thread is running.
		mThumbnailReader.start();
		mThumbnailReader.init();
		// Handler() binds to the Looper of the calling thread, so the manager must be constructed
		// on a thread that has one, such as the main thread.
		mHandler = new Handler();
		mHandler.postDelayed(mTellThumbnailReaderToCheckForBitmaps, 200);
	}
	

	public Runnable mTellThumbnailReaderToCheckForBitmaps  = new Runnable() 
	{
		public void run() 
	    {
			mThumbnailReader.checkForBitmaps();
			// Reposts itself, so the prompt repeats every 200 ms for as long as the handler's
			// looper runs.
			mHandler.postDelayed(this, 200);   //run this task again in 200 ms
	    }
	 };
	 
	     
	class ThumbnailHolder
	{
		String FullPath;
		Bitmap ThumbnailBitmap;
	}
	
	public class ThumbnailsLRUCache<A, B> extends LRUCache <A, B>
	{
		public ThumbnailsLRUCache(int aCapacity)
		{
			super(aCapacity);
		}
		
		// evicted bitmaps are handed back to the manager for reuse
		protected boolean removeEldestEntry(Map.Entry<A,B> eldest) 
		{
	       // When an insert pushes size past mCapacity, the eldest entry's bitmap goes to the
	       // manager's reuse pool and the holder drops its reference. For example, with capacity
	       // 50, the 51st put hands over the oldest bitmap.
	       if (size() > mCapacity)
	       {
	    	   B b = eldest.getValue(); 
	    	   ThumbnailHolder th = (ThumbnailHolder) b;
	    	   if (th.ThumbnailBitmap != null)
	    	   {
	    		   Globals.mThumbnailManager.addAvailableBitmap(th.ThumbnailBitmap);
	       		   th.ThumbnailBitmap = null;
	    	   }
	       }
	       // The result tells the map whether to remove the eldest entry.
	       return size() > mCapacity; 
	    }
	}
	
	/**
	 * Field initializers run before the constructor body, so the reader already exists when the
	 * constructor starts it.
	 */
	public ThumbnailReader mThumbnailReader = new ThumbnailReader(this); 
	
	public Bitmap getThumbnailForPath(String aPath, ImageAdapterItem aImageItem)
	{
		 Bitmap bitmap = null;
		 if (aPath != null)
		 {
			 synchronized(mThumbnailHolder)
			 {
				 // A path already in the cache is not queued again, even if its bitmap is null. A
				 // failed load is therefore not retried until the entry is removed.
				 if (mThumbnailHolder.containsKey(aPath) == true)
				 {
					 ThumbnailHolder th = mThumbnailHolder.get(aPath);
					   	  if (th != null)
						  {
							  if (th.ThumbnailBitmap != null)
							  {
								  bitmap = th.ThumbnailBitmap;
							  }
						  }
				 }
				 else
				 {
					 // On a miss the path is queued for the reader thread and null is returned.
					 // The reader ignores paths that are already waiting.
					 mThumbnailReader.AddItemToGet(aPath, aImageItem);
				 }
			 }		 
		 }
		 return bitmap;
	}

	public void onBitmapLoaded(String aFullPath, Bitmap aBitmap)
	{
		 ThumbnailHolder th = null;
		 synchronized(mThumbnailHolder)
		 {
			 if (aFullPath != null)
			 {
				 th = new ThumbnailHolder();
				 th.FullPath = aFullPath;
				 th.ThumbnailBitmap = aBitmap;
				 // A null bitmap is cached too, which marks the path as handled.
				 mThumbnailHolder.put(th.FullPath, th);
			 }
			
			 if (mThumbnailHolder.containsKey(aFullPath) == true)
			 {
				 // The redraw is posted to whichever activity is active, and that activity's UI
				 // thread does the invalidation.
				 Activity curActivity = Globals.getActiveActivity();
				 if (curActivity != null)
				 {
					 BitmapDisplayer bd = new BitmapDisplayer(th.ThumbnailBitmap, aFullPath);
					 curActivity.runOnUiThread(bd);
				 }
			 }
		 }
	}
	
	/**
	 * Only requests a redraw; nothing is cached.
	 */
	public void onBitmapInserted(String aFullPath)
	{
			 Activity curActivity = Globals.getActiveActivity();
			 if (curActivity != null)
			 {
				 BitmapDisplayer bd = new BitmapDisplayer(null, aFullPath);
				 curActivity.runOnUiThread(bd);
			 }
		 }

	
		private class BitmapDisplayer implements Runnable
		{
			   Bitmap bitmap;
			   String path;
			   public BitmapDisplayer(Bitmap aBitmap, String aPath)
			   {
			   		bitmap = aBitmap;
			   		path = aPath;
			   }
			   /**
			    * Invalidates each screen held in Globals that is currently set, so its views
			    * redraw.
			    */
			   public void run()
			   {
							if (Globals.mListOfImagesActivity != null)
							{
								Globals.mListOfImagesActivity.mGridView.invalidate();
							}
							if (Globals.mListOfAlbumsActivity != null)
							{
								Globals.mListOfAlbumsActivity.mListOfAlbumsList.invalidate();
							}
							if (Globals.mListOfFoldersActivity != null)
							{
								Globals.mListOfFoldersActivity.mListOfFoldersList.invalidate();
							}
							if (Globals.mListOfTagsActivity != null)
							{
								Globals.mListOfTagsActivity.mListOfTagsList.invalidate();
							}			       
							if (Globals.mListOfRatingsActivity != null)
							{
								Globals.mListOfRatingsActivity.mListOfRatingsList.invalidate();
							}			       
			         		if (Globals.mViewImageActivity != null)
			         		{
			         			Globals.mViewImageActivity.mImageViewer.invalidate();
			         			FilmStrip filmStrip = Globals.mViewImageActivity.mFilmStrip;
			         			if (filmStrip != null)
			         			{
			         				filmStrip.invalidate();
			         			}
			         		}
			   }
		}
		
	public void removeFromCache(String aFullPath)
	{
		 synchronized(mThumbnailHolder)
		 {
			 mThumbnailHolder.remove(aFullPath);
		 }
	}

	public void addToCache(String aPath, Bitmap aBitmap)
	{
		 synchronized(mThumbnailHolder)
		 {				
			 ThumbnailHolder th = new ThumbnailHolder();
			 th.FullPath = aPath;
			 th.ThumbnailBitmap = aBitmap;
			 mThumbnailHolder.put(aPath, th);
		 }		 
	}
	
	public boolean isInCache(String aFullPath)
	{
		return mThumbnailHolder.containsKey(aFullPath);
	}
	
	public void clearCache()
	{
		 synchronized(mThumbnailHolder)
		 {
			 Log.i("BI", "Running out of memory, clearing cache...");
			 mThumbnailHolder.clear();
		 }
		 // The garbage-collection request is made after leaving the lock.
		 System.gc();
	}
	
	public void setCacheCapacity(int aCapacity)
	{
		 synchronized(mThumbnailHolder)
		 {
			 mThumbnailHolder.setCapacity(aCapacity);
		 }
	}
	
	public Bitmap getAvailableBitmap()
	{
		Bitmap bitmap = null;
		// Hands out the oldest pooled bitmap first. It returns null when the pool is empty, so
		// callers must allocate their own.
		if (mListOfAvailableBitmaps.size() > 0)
		{
			bitmap = mListOfAvailableBitmaps.get(0);
			mListOfAvailableBitmaps.remove(0);
		}
		return bitmap;
	}
	
	public void addAvailableBitmap(Bitmap aBitmap)
	{
		if (aBitmap != null)
		{
			// The pool is capped at the cache capacity. For example, with capacity 50 and 50
			// pooled bitmaps, the next bitmap is recycled instead of kept.
			if (mThumbnailHolder.getCapacity() > mListOfAvailableBitmaps.size())
			{
				mListOfAvailableBitmaps.add(aBitmap);
			}
			else
			{
				aBitmap.recycle();
			}
		}
	}

}
