/*
 * Background worker that fills in database rows for images and videos not yet processed. It reads
 * each file's EXIF and XMP metadata, builds a thumbnail, and writes both back through the global
 * database wrapper. On each pass the run loop takes one path from the priority map if another
 * thread queued one with addPriorityPathToDownload; otherwise it asks the wrapper for unprocessed
 * rows. It copies those rows into holders, passes each to processItem and then tells the thumbnail
 * manager about it. The priority map is shared with callers and guarded by synchronizing on it,
 * and requestStop sets a volatile flag that the loop checks between passes and rows.
 */
package com.melvidex.photo;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.melvidex.database.DatabaseWrapper;
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.xmp.XmpDirectory;

import java.io.File;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import org.w3c.dom.DOMException;

public class DatabaseUpdaterThread extends Thread
{
	/**
	 * Written by requestStop on another thread and read by the loop; volatile makes the write
	 * visible without locking.
	 */
	public volatile boolean mStopRequested = false;	
	/**
	 * Holds only the rows of the current pass: filled from the cursor, processed, then cleared
	 * before the next pass.
	 */
	private ArrayList <HelperDBHolder> itemsToProcess = new ArrayList <HelperDBHolder>();
	/**
	 * Paths to process ahead of the normal order; key and value are the same path, so an entry can
	 * be removed by its value. Every access here is synchronized on this object.
	 */
	public LRUCache<String, String> mPriorityItemsToProcess = new LRUCache<String, String>(30); 
	/**
	 * One Paint reused for every scaling call in processItem.
	 */
	Paint mPaint = new Paint();;
	
    @Override
	public void run()
	{    		      	
		// When the database connection is not usable nothing is done and the thread ends at once.
		if(Globals.mDatabaseWrapper.isDatabaseConnectionOK())
		{
			Globals.mDatabaseWrapper.loadAllTagsIntoGlobalTagsHolder();
			int counter = 0;
			boolean imagesAvailableOnPreviousCheck = false;
			Globals.mDatabaseWrapper.updateNumbersOfImagesToUpdate(true); 
			
			try
			{
				while(!mStopRequested)		
				{
						counter ++;
						Globals.mDatabaseWrapper.updateNumbersOfImagesToUpdate(false); 
							
						String preffEntry = null;
						synchronized (mPriorityItemsToProcess) 
						{
							// Takes the last entry in the map's iteration order, copied into an
							// array so it can be indexed.
							if(mPriorityItemsToProcess.size() != 0)
							{						
								Set<java.util.Map.Entry<String, String>> mapValues = mPriorityItemsToProcess.entrySet();
								int maplength = mPriorityItemsToProcess.size();
								java.util.Map.Entry[] arrayOfValues = new java.util.Map.Entry[maplength];
								mapValues.toArray(arrayOfValues);
								
								// Key equals value, so removing by the value drops exactly this
								// entry.
								preffEntry = arrayOfValues[maplength-1].getValue().toString();
								mPriorityItemsToProcess.remove(preffEntry);																
							}
						}				
						
						Cursor cur = null ;
						boolean imagesAvailableOnThisCheck = false;
						//First we need to add preffered items
						if(preffEntry == null)
						{
							cur = Globals.mDatabaseWrapper.getNotUpdatedImagesCursor(1);							
						}
						else
						{
							cur = Globals.mDatabaseWrapper.getNotUpdatedImagesCursorByPath(preffEntry);
							// A priority pass counts as work found even if the cursor comes back
							// empty, so the loop does not sleep before checking the map again.
							imagesAvailableOnThisCheck = true;
						}
						
				  		if (cur.moveToFirst()) 
						{
				  			imagesAvailableOnThisCheck = true;		
				  			// When rows appear after a pass that found none, counter is reset and
				  			// the pending counts are refreshed.
				  			if(!imagesAvailableOnPreviousCheck)
				  			{
				  				counter = 0;
				  				Globals.mDatabaseWrapper.updateNumbersOfImagesToUpdate(false); 				  			
				  			}
				  			
				  			// Column indexes are looked up once per cursor rather than once per
				  			// row.
				  			int id_col = cur.getColumnIndex("_ID");
				  			int fullPath_col = cur.getColumnIndex("FullPath");
				  			int isProcessed_col = cur.getColumnIndex("IsProcessed");
				  			int isProtected_col = cur.getColumnIndex("IsProtected");
				  			int protectedUniqueId_col = cur.getColumnIndex("ProtectedUniqueId");	
				  			int isVideo_col = cur.getColumnIndex("IsVideo");				  			
				  			do 	
							{
				  				// Stopping mid-cursor ends the copy, but rows already collected
				  				// are still processed below before run returns.
				  				if(mStopRequested) 
				  				{
				  					break;
				  				}	
				  					
				  				int id = cur.getInt(id_col);
			  					String fullPath = cur.getString(fullPath_col);
			  					int isProcessed = cur.getInt(isProcessed_col);
			  					int isProtected = cur.getInt(isProtected_col);
			  					String protectedUniqueId = cur.getString(protectedUniqueId_col);
			  					int isVideo = cur.getInt(isVideo_col);
			  					// Rows already marked processed are skipped.
			  					if(isProcessed == 0)
			  					{
			  						//This item has to processed
			  						HelperDBHolder helperHolder = new HelperDBHolder(id, fullPath, isProcessed, isProtected, protectedUniqueId, isVideo);
			  						itemsToProcess.add(helperHolder);			  									
			  					}
				  			}
				  			while (cur.moveToNext());
						}
				  		cur.close();
				  		imagesAvailableOnPreviousCheck = imagesAvailableOnThisCheck;
				  		
				  		int i =0;	  		
				  		while(i<=itemsToProcess.size()-1)
				  		{			  		
				  			HelperDBHolder currentItem = itemsToProcess.get(i);
				  			//Process current item and bring data from file		
				  			try
				  			{			  				
				  				// An OutOfMemoryError in one item is absorbed by emptying the
				  				// thumbnail cache, and the loop moves on. processItem stops where
				  				// the error hit, so that item's data may not be written in this
				  				// pass.
				  				processItem(currentItem);
				  			}
				  			catch(OutOfMemoryError err)
							{							
								Globals.mThumbnailManager.clearCache();								
							}				  								  					  			
				  			// Called for every item, whether or not processItem completed.
				  			Globals.mThumbnailManager.onBitmapInserted(currentItem.fullPath);	    				  					 		  			
				  			i++;
				  		}
				  		
				  		itemsToProcess.clear();
				  		
				  		if(!mStopRequested)
				  		{
				  			// Sleeps one second only after a pass that found nothing, so a backlog
				  			// is drained without pauses.
				  			if(!imagesAvailableOnThisCheck)
					  		{
					  			//wait 1 second
					  			Thread.sleep(1000);
					  		}
				  		}
				  		else
				  		{
				  			return;
				  		}
				}
			}
			catch(InterruptedException err)
			{	
				err.printStackTrace();
			}
		}
	}
    
    /**
     * Gathers the date taken, orientation, rating, tags, camera make and model, pixel size, file
     * size and modification time for one item. It also builds a thumbnail and writes everything in
     * a single updateImageData call. A failing metadata source leaves its defaults in place
     * instead of stopping the item.
     */
    public void processItem(HelperDBHolder aItem)
    {    	
    	Date dateTaken = null;
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		int rating = Globals.NO_RATING;
		ArrayList <String> tags = new ArrayList<>();
		int imageWidth = 0;
		int imageHeight = 0;
		String cameraModel = null;
		String cameraMaker = null;
		
		String fullPath = aItem.fullPath;
		
		if(aItem.isProtected == 0)
		{
			fullPath = aItem.fullPath;
		}
		else
		{	
			// Protected items are read from the path derived from their unique id, not from the
			// stored FullPath.
			fullPath = CommonFunctions.getProtectedFilePath(aItem.protectedUniqueId); 
		}
		
		try 
		{   		    				
				//First try to get data from the metadata extractor
				Metadata metadata = ImageMetadataReader.readMetadata(new File(fullPath));
				
				Directory directory = metadata.getDirectory(ExifIFD0Directory.class);
				if(directory != null)
				{
					// The IFD0 DateTime is tried first; the sub-IFD original and digitized dates
					// are read only when it is missing.
					dateTaken = directory.getDate(ExifIFD0Directory.TAG_DATETIME);
					// Orientation stays ORIENTATION_NORMAL when the tag is absent.
					if(directory.getInteger(ExifIFD0Directory.TAG_ORIENTATION) != null)
					{
						orientation = directory.getInteger(ExifIFD0Directory.TAG_ORIENTATION);
					}
					cameraModel = directory.getString(ExifIFD0Directory.TAG_MODEL);
					cameraMaker = directory.getString(ExifIFD0Directory.TAG_MAKE);
				}
				
				if(dateTaken == null)
				{
					directory = metadata.getDirectory(ExifSubIFDDirectory.class);
					if(directory != null)
					{
						dateTaken = directory.getDate(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
						if(dateTaken == null)
						{
							dateTaken = directory.getDate(ExifSubIFDDirectory.TAG_DATETIME_DIGITIZED);
						}
					}
				}
				
				//Rating and tags are read from XMP
				XmpDirectory xmpDirectory = metadata.getDirectory(XmpDirectory.class);
				if(xmpDirectory != null)
				{
					try
					{
						// getInt throws when the tag is absent, which leaves NO_RATING.
						rating = xmpDirectory.getInt(XmpDirectory.TAG_RATING);
					}
					catch(MetadataException e)
					{
						//No rating available
					}
					
					XMPMeta xmpMeta = xmpDirectory.getXMPMeta();
					if(xmpMeta != null)
					{
						try
						{
							// Tags are the entries of the Dublin Core subject array in the XMP
							// packet.
							int numTags = xmpMeta.countArrayItems("http://purl.org/dc/elements/1.1/", "dc:subject");
							//XMP array items are 1-based
							for(int i = 1; i <= numTags; i++)
							{
								String tag = xmpMeta.getArrayItem("http://purl.org/dc/elements/1.1/", "dc:subject", i).toString();
								tags.add(tag);
							}
						}
						catch(XMPException e)
						{
							//No tags available
						}
					}
				}
		}
		catch (ImageProcessingException e) 
		{				
			// Read errors are printed and ignored; values found before the failure are kept.
			e.printStackTrace();
		} 
		catch (IOException e) 
		{					
			e.printStackTrace();
		}
		catch (DOMException e) 
		{					
			e.printStackTrace();
		}
		catch (RuntimeException e) 
		{					
			e.printStackTrace();
		}
    	
		// Second chance for the date through the platform ExifInterface when the metadata reader
		// gave none.
		if(dateTaken == null)
		{
			//This will fill gaps in
	    	try 
	    	{   
	    		// The tag is text such as "2020:05:17 10:20:30", read in the local time zone like
	    		// the reader above.
	    		String imageDateTime = new ExifInterface(fullPath).getAttribute(ExifInterface.TAG_DATETIME);
	    		if(imageDateTime != null)
	    		{
	    			// Parsing with a ParsePosition returns null instead of throwing on bad text,
	    			// so dateTaken stays null for a malformed value.
	    			dateTaken = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(imageDateTime, new ParsePosition(0));
	    		}
	    	}
	    	catch (IOException e)
	    	{
	    		e.printStackTrace();	    		
	    	}
		}
		
		File file = new File(fullPath);
		long dateModifiedLong = file.lastModified();
		
		Object[] result = null;
		// The result of decodeFile is read as bitmap, width and height in slots 0 to 2.
		if(aItem.isVideo == 0)
		{
			result = CommonFunctions.decodeFile(file, DatabaseWrapper.THUMB_SAVED_SIZE, null);			
		}
		else
		{
			Bitmap bmp = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
			result = new Object[3];
			result[0] = bmp;
			// Videos get a size of 1 by 1; the autoboxed Integers match the casts below.
			result[1] = result[2] = 1;
		}
		
		Bitmap bmp = (Bitmap)result[0];			
		if(bmp != null)
		{
			//Scale the original bitmap			
			bmp = CommonFunctions.scaleBitmap(bmp, DatabaseWrapper.THUMB_SAVED_SIZE, DatabaseWrapper.THUMB_SAVED_SIZE, mPaint);
			if(Globals.drawSquareThumbs)
			{						
				bmp = CommonFunctions.cropBitmap(bmp, DatabaseWrapper.THUMB_SAVED_SIZE, DatabaseWrapper.THUMB_SAVED_SIZE);
			}	
			bmp = CommonFunctions.rotateBitmap(bmp, orientation);	
		}
		
		// A null size slot leaves that dimension at 0.
		if(result[1] != null)
		{
			imageWidth = (Integer)result[1];
		}
		
		if(result[2] != null)
		{
			imageHeight = (Integer)result[2];
		}
	
		Globals.mDatabaseWrapper.updateImageData(aItem.id, bmp, dateTaken, orientation, imageWidth, imageHeight, rating, file.length(), tags, cameraMaker, cameraModel, dateModifiedLong);
		// The bitmap is recycled only after the database call, its last use here.
		if(bmp != null) bmp.recycle();    	
    }    
    
    /**
     * Snapshot of one cursor row, so the cursor can be closed before the slow per-file work.
     */
    class HelperDBHolder
	{
		int id;
		String fullPath;
		int isProcessed;
		int isProtected;
		String protectedUniqueId;
		int isVideo;
		public HelperDBHolder(int aId, String aFullPath, int aIsProcessed, int aIsProtected, String aProtectedUniqueId, int aIsVideo)
		{
			id = aId;
			fullPath = aFullPath;
			isProcessed = aIsProcessed;
			isProtected = aIsProtected;
			protectedUniqueId = aProtectedUniqueId;
			isVideo = aIsVideo;
		}
	}
	    
    /**
     * Takes effect at the loop's next check; a sleep in progress is not interrupted.
     */
    public void requestStop()
    {
    	mStopRequested = true;
    }
    
    /**
     * Queues a path once; a path already in the map is not added again.
     */
    public void addPriorityPathToDownload(String aPath)
    {
    	synchronized (mPriorityItemsToProcess) 
		{
	    	if(mPriorityItemsToProcess.containsKey(aPath))
	    	{	
	    		String item = mPriorityItemsToProcess.get(aPath);
	    	}
	    	else
	    	{
	    		mPriorityItemsToProcess.put(aPath, aPath);
	    	}
		}
    }
    
    private Bitmap loadByPath(String aPath)
    {    	
    	String []proj = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};   
		// Single quotes are doubled so the path fits inside the SQL string literal.
		String fullPath = MediaStore.Images.Media.DATA +"= '"+aPath.replace("'", "''") +"' ";
		Bitmap mBitmap = null;
		Cursor mCursor = Globals.mApplicationContext.getContentResolver().query(  MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, fullPath, null, null);
		mCursor.moveToFirst();
		// Returns null when no MediaStore row has this path; otherwise returns the micro thumbnail
		// of the first match.
		if(!mCursor.isAfterLast())
		{
			mBitmap = MediaStore.Images.Thumbnails.getThumbnail(Globals.mApplicationContext.getContentResolver(), Integer.valueOf(mCursor.getString(0)), MediaStore.Images.Thumbnails.MICRO_KIND, null);
		}
		
		mCursor.close();
		return mBitmap;
    }
}
