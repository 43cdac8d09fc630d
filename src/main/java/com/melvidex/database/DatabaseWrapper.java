/*
 * Keeps one writable SQLite connection for a photo and video gallery and runs its reads and writes
 * against it: image rows with JPEG thumbnail blobs and metadata, tags, albums, protected folders,
 * and the included and excluded folder lists. The constructor calls reconnect, which opens the
 * database through DatabaseCreator; some methods check isDatabaseConnectionOK first, while the
 * rest assume mDatabase is already open. Images enter through addImagesToDatabase as unprocessed
 * rows ranked by ProcessOrder and are fetched by getNotUpdatedImagesCursor. They become processed
 * when updateImageData stores their thumbnail, metadata and tags. Read methods either fill lists
 * and items supplied by the caller or return new lists, and some also update shared state in
 * Globals, notably tagsMap and the thumbnail manager. Cursors returned by the get...Cursor methods
 * stay open, and the caller must close them.
 */
package com.melvidex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.melvidex.photo.CommonFunctions;
import com.melvidex.photo.CommonListAdapterItem;
import com.melvidex.photo.CommonListRatingAdapterItem;
import com.melvidex.photo.CommonListTagAdapterItem;
import com.melvidex.photo.ExcludedFoldersActivity;
import com.melvidex.photo.Globals;
import com.melvidex.photo.ImageAdapterItem;
import com.melvidex.photo.ImageAdapterItemSorts;
import com.melvidex.photo.ImageHolder;
import com.melvidex.photo.ImageOnPageDefinition;
import com.melvidex.photo.IncludedFoldersActivity;
import com.melvidex.photo.TagAdapterItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * protectImages, unprotectImages, fillImageItemsWithTags, loadImagesBySql and setAsUnprocessed
 * call through the shared Globals.mDatabaseWrapper rather than through this instance, so they
 * depend on that global being set.
 */
public class DatabaseWrapper {

	/**
	 * Public and null until reconnect opens it; reconnect puts it back to null if opening throws,
	 * and isDatabaseConnectionOK checks nothing but this null test.
	 */
	public SQLiteDatabase mDatabase = null;

	/**
	 * Read from Globals once when the class is loaded, so a later change of that setting does not
	 * reach this field.
	 */
	public static int THUMB_SAVED_SIZE;
	public static int THUMB_QUALITY;

	static
	{
		THUMB_SAVED_SIZE = Globals.getSavedThumbsSize();
		THUMB_QUALITY = 70; // JPEG quality used when compressing thumbnails
	}

	/**
	 * A failed open does not make construction throw, because reconnect swallows the exception;
	 * the result is an instance whose mDatabase is null, which callers detect with
	 * isDatabaseConnectionOK.
	 */
	public DatabaseWrapper(Context aContext)
	{
		reconnect(aContext);
	}

	/**
	 * Returns unprocessed rows with the highest ProcessOrder first, so rows given
	 * getMaxProcessOrder()+1 by addImagesToDatabase or increasePriority come before ordinary rows
	 * stored with 0. An aTopN of 0 means no LIMIT; 5 appends " LIMIT 5". The caller owns the
	 * cursor and must close it.
	 */
	public Cursor getNotUpdatedImagesCursor(int aTopN)
	{
		String sqlStatement = "select * from Image where IsProcessed=0 order by ProcessOrder desc ";
		if (aTopN != 0){
			sqlStatement += " LIMIT " + Integer.toString(aTopN); 
		}
		Cursor cursor = mDatabase.rawQuery(sqlStatement, null);
		return cursor;
	}	
	
	public Cursor getNotUpdatedImagesCursorByPath(String aFullPath)
	{
		// Doubling each single quote lets the path sit inside an SQL string literal, so a path
		// such as /p/it's.jpg is sent as '/p/it''s.jpg'. LIMIT 1 keeps at most one row even if
		// several unprocessed rows share the path.
		String sqlStatement = "select * from Image where FullPath = '" + aFullPath.replace("'", "''") + "' and IsProcessed=0 order by ProcessOrder desc LIMIT 1";
		Cursor cursor = mDatabase.rawQuery(sqlStatement, null);
		return cursor;
	}
	
	/**
	 * Leaves out MicroThumbnail so that scanning many rows does not load thumbnail blobs. aFolders
	 * is pasted into the IN list unchanged, so it must already be a comma-separated list of quoted
	 * SQL literals; null or empty selects every image. Returns null when there is no connection.
	 */
	public Cursor getImagesWithoutBitmapCursor(String aFolders)
	{	
		Cursor cursor = null;
		if (isDatabaseConnectionOK() == true){
			String sqlQuery = "select _ID,FullPath,ImageName,Folder,IsProcessed,IsProtected from Image";
			if (aFolders != null && aFolders.equals("") == false){
				sqlQuery += " where " + "Folder" + " in (" + aFolders +")";
			}

			cursor = mDatabase.rawQuery(sqlQuery, null);
		}
		return cursor;
	}

	public Cursor getImageDataCursor(String aFullPath)
	{
		// Selects every column, the thumbnail blob included, and does not filter on IsProcessed.
		String sqlStatement = "select * from Image where FullPath='" + aFullPath.replace("'", "''") + "'";
		Cursor cursor = mDatabase.rawQuery(sqlStatement, null);
		return cursor;
	}

	public Cursor getImageDataCursorByProtectedUniqueId(String aProtectedUniqueId)
	{
		// String.valueOf turns a null argument into the text null, so the query then looks for
		// that literal text and never matches a row whose ProtectedUniqueId is SQL NULL.
		String sqlStatement = "select * from Image where ProtectedUniqueId='" + String.valueOf(aProtectedUniqueId).replace("'", "''") + "'";
		Cursor cursor = mDatabase.rawQuery(sqlStatement, null);
		return cursor;
	}	

	public void saveImage(String aFullPath, String aFolder, String aImageName, int aProcessOrder, int aIsProcessed, long aSize, long aLastModifiedDate, int aIsVideo)
	{
		// New rows always start with IsProtected 0 and Rating 0. Columns not listed here, such as
		// the thumbnail, dimensions, capture date and camera, keep their defaults until
		// updateImageData fills them. With OR REPLACE, a row that conflicts on a uniqueness
		// constraint in the schema is deleted and inserted again, which drops those filled columns
		// as well.
		mDatabase.execSQL("INSERT OR REPLACE INTO Image (FullPath,Folder,IsProcessed,ProcessOrder,Size,LastModifiedDate,IsProtected,Rating,IsVideo,ImageName) values('" + aFullPath.replace("'", "''") + "','" + aFolder.replace("'", "''") + "'," + // path - name 
				Integer.toString(aIsProcessed) + "," +  // is processed flag
				Integer.toString(aProcessOrder) + "," + // added process order
				Long.toString(aSize) + "," + // size of image
				Long.toString(aLastModifiedDate) + "," + // last modified date
				"0,0," + // is_protected, rating
				aIsVideo + // is_video = 1 => is video, 0 => is image 
				",'" + aImageName.replace("'", "''") + "')");
	}

	/**
	 * Album links go first because their subquery finds the image's _ID through the Image row;
	 * deleting the Image row first would leave those ImageAlbum rows unmatched. ImageTag and
	 * ProtectedFolderImage rows are not touched here.
	 */
	public void removeImage(String aFullPath) {

		mDatabase.execSQL("delete from ImageAlbum where ImageId in (select _ID from Image where FullPath='" + aFullPath.replace("'", "''") + "')");		
		mDatabase.execSQL("delete from Image where FullPath='" + aFullPath.replace("'", "''") + "'");				
	}


	/**
	 * Turns the results of processing one image into its stored row. The bitmap becomes a JPEG
	 * blob at THUMB_QUALITY, or SQL NULL when aBitmap is null. The metadata columns are
	 * overwritten, and IsProcessed becomes 1 so getNotUpdatedImagesCursor no longer returns the
	 * row. The tag links are then rebuilt from aTags, which must not be null because the loop
	 * below iterates it directly.
	 */
	public void updateImageData(int aId, Bitmap aBitmap, Date aDatePhotoTaken, int aOrientation, int aWidth, int aHeight, int aRating, long aSize, ArrayList<String> aTags, 
			String aCameraMake, String aCameraModel, long aLastModified) {

		// Save bitmap as byte array
		byte[] byteArray = null;
		if (aBitmap != null){
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			aBitmap.compress(Bitmap.CompressFormat.JPEG, THUMB_QUALITY, stream);
			byteArray = stream.toByteArray();			
		}

		ContentValues val = new ContentValues();
		val.put("MicroThumbnail", byteArray);
		val.put("LastModifiedDate", aLastModified);
		
		val.put("IsProcessed", 1);
		val.put("Orientation", aOrientation);
		
		val.put("Width", aWidth);
		val.put("Height", aHeight);
		val.put("Rating", aRating);
		val.put("Size", aSize);
		
		val.put("CameraMake", aCameraMake);
		val.put("CameraModel", aCameraModel);			
		// A missing capture date is stored as -1, so date-ordered queries such as
		// getLatestImageForAlbum rank those rows after any real timestamp.
		long time = -1;
		if (aDatePhotoTaken != null){
			time = aDatePhotoTaken.getTime();
		}
		val.put("DatePhotoTaken", time);
		
		// CONFLICT_IGNORE makes a constraint violation skip this update instead of throwing, so
		// the tag rebuild below still runs.
		mDatabase.updateWithOnConflict("Image", val, "_ID=?", new String[] { Integer.toString(aId)} , SQLiteDatabase.CONFLICT_IGNORE);

		// add tags
		mDatabase.execSQL("delete from ImageTag where ImageId = " + aId);
		// The image's existing links were deleted just above. Each tag is then linked through
		// updateTagForImage with a null list, which skips the duplicate check, so a tag that
		// appears twice in aTags is inserted twice unless the schema rejects it.
		for (String tag : aTags){
			updateTagForImage(tag, aId, null);
		}
	}

		
	/**
	 * Linear scan that returns the first entry with this image and tag pair, or null when none
	 * matches or the list is empty.
	 */
	public DatabaseCreator.TableImageTag getImageTagItem(long aTagId, long aImageId, ArrayList<DatabaseCreator.TableImageTag> aImageTagItems){
		DatabaseCreator.TableImageTag imageTagItem = null;
		for (DatabaseCreator.TableImageTag item : aImageTagItems){
			if (item.imageId == aImageId && item.tagId == aTagId){
				imageTagItem = item;
				break;
			}
		}
		return imageTagItem;
	}

	/**
	 * Resolves the tag text to an id through Globals.tagsMap and inserts and caches a new Tag row
	 * only on a miss. The map therefore needs loadAllTagsIntoGlobalTagsHolder to have run;
	 * otherwise a tag already stored in the table is treated as new and inserted again. insert
	 * returns -1 on failure, and then nothing is cached or linked. When aImageTagItems is given,
	 * an existing link in it prevents a second ImageTag insert; with null, every call inserts.
	 */
	public void updateTagForImage(String aTag, long aImageId, ArrayList<DatabaseCreator.TableImageTag> aImageTagItems){

		long tagId;
		if (Globals.tagsMap.containsKey(aTag)){
			DatabaseCreator.TableTag dbTagHolder = Globals.tagsMap.get(aTag);
			tagId = dbTagHolder.id;
		}else{
			// insert into Tag table
			ContentValues tagVal = new ContentValues();
			tagVal.put("Tag", aTag);
			tagId = mDatabase.insert("Tag", null, tagVal);
			if (tagId != -1){
				DatabaseCreator.TableTag dbTagHolder = new DatabaseCreator.TableTag(tagId, aTag);
				Globals.tagsMap.put(aTag, dbTagHolder);
			}
		}
		if (tagId != -1){
			// + add to ImageTag
			boolean imageTagRowExists = false;
			if (aImageTagItems != null){
				DatabaseCreator.TableImageTag imageTagItem = getImageTagItem(tagId, aImageId, aImageTagItems);
				if (imageTagItem != null){
					imageTagRowExists = true;
				}
			}
			if (imageTagRowExists == false){
				ContentValues imageTagVal = new ContentValues();
				imageTagVal.put("ImageId", aImageId);
				imageTagVal.put("TagId", tagId);
				mDatabase.insert("ImageTag", null, imageTagVal);
			}
		}
	}

	
	/**
	 * Fetches only the path and blob columns for every image in exactly this folder, processed or
	 * not, so unprocessed rows may come back with a null blob.
	 */
	public Cursor getBitmapsForFolderCursor(String aFolder)
	{
		Cursor cursor = mDatabase.query("Image", new String[]{"FullPath", "MicroThumbnail"}, "Folder = '" + aFolder.replace("'", "''")+ "'", null, null, null, null, null);
		return cursor;
	}


	public Cursor getBitmapCursor(String aFullPath)
	{
		// A null path becomes an empty string so that the replace call below cannot throw; the
		// query then matches only rows whose FullPath is empty.
		if (aFullPath == null){
			aFullPath = "";
		}
		Cursor cursor = mDatabase.rawQuery("select * from Image where FullPath ='" + aFullPath.replace("'", "''") + "' and IsProcessed=1", null);
		return cursor;
	}

	public Cursor getBitmapsCursor(String aFullPaths)
	{
		// aFullPaths is pasted into the IN list as it is, so the caller supplies the quoting and
		// commas, for example '/a/1.jpg','/a/2.jpg'. Returns null without a connection.
		if (isDatabaseConnectionOK() == true){
			Cursor cursor = mDatabase.rawQuery("select * from Image where FullPath in (" + aFullPaths + ") and IsProcessed=1", null);
			return cursor;			
		}else{
			return null;
		}
	}
	
	/**
	 * For each processed row in aFullPaths, copies the stored metadata onto the ImageAdapterItem
	 * with the same path, decodes the thumbnail into aLoadedBitmaps and reports it to the
	 * thumbnail manager. Rows whose path has no item still get their bitmap loaded. Nothing
	 * happens when the cursor is null, and the cursor is closed here.
	 */
	public void getBitmaps(String aFullPaths, HashMap<String, Bitmap> aLoadedBitmaps, HashMap<String, ImageAdapterItem> aImageItems)
	{
		Cursor cursor = getBitmapsCursor(aFullPaths);
		if (cursor != null){
			cursor.moveToFirst();		
			cursor.moveToFirst();
			int fullPathIndex = cursor.getColumnIndex("FullPath");
			int thumbnailIndex = cursor.getColumnIndex("MicroThumbnail");
			
			int columnIndexHeight = cursor.getColumnIndex("Height");
			int columnIndexWidth = cursor.getColumnIndex("Width");
			int columnIndexName = cursor.getColumnIndex("ImageName");
			int columnIndexRating = cursor.getColumnIndex("Rating");
			int columnIndexCameraModel = cursor.getColumnIndex("CameraModel");
			int columnIndexCameraMake = cursor.getColumnIndex("CameraMake");
			int columnIndexPhotoTakenDate = cursor.getColumnIndex("DatePhotoTaken");
			int columnIndexLastModified = cursor.getColumnIndex("LastModifiedDate");
			int columnIndexOrientation = cursor.getColumnIndex("Orientation");		
			
			while (cursor.isAfterLast() == false){

				String path = cursor.getString(fullPathIndex);

				if (aImageItems.containsKey(path)){

				}

				// get image item to save all properties
				ImageAdapterItem imageItem = aImageItems.get(path);
				if (imageItem != null){
					imageItem.width = cursor.getInt(columnIndexWidth);
					imageItem.height = cursor.getInt(columnIndexHeight);
					imageItem.imageName = cursor.getString(columnIndexName);
					imageItem.rating = cursor.getInt(columnIndexRating);
					imageItem.cameraMake = cursor.getString(columnIndexCameraMake);
					imageItem.cameraModel = cursor.getString(columnIndexCameraModel);
					imageItem.lastModifiedDate = cursor.getLong(columnIndexLastModified);
					imageItem.datePhotoTaken = cursor.getLong(columnIndexPhotoTakenDate);
					imageItem.orientation = cursor.getInt(columnIndexOrientation);
				}

				byte[] imageByteArray = cursor.getBlob(thumbnailIndex);
				if (imageByteArray != null){
					// An OutOfMemoryError while decoding clears the whole thumbnail cache and
					// moves on to the next row, leaving this path without a bitmap in
					// aLoadedBitmaps.
					try{
						Bitmap bitmap = loadBitmapFromArray(imageByteArray);
						aLoadedBitmaps.put(path, bitmap);
						Globals.mThumbnailManager.onBitmapLoaded(path, bitmap);
					}catch(OutOfMemoryError e){
						Log.d("BI", "Our of memory in getBitmap(), clearing thumbnails cache.");
						Globals.mThumbnailManager.clearCache();
					}
				}

				cursor.moveToNext();
			}
			cursor.close();
		}
	}
		
	/**
	 * Decodes a thumbnail blob. It first tries to reuse a spare bitmap from the thumbnail manager
	 * through BitmapFactory.Options.inBitmap, so that no new bitmap has to be allocated. That path
	 * is tried only on Honeycomb or later, where inBitmap exists, and only when square thumbnails
	 * are drawn. Any exception there is swallowed and the method falls back to a plain decode,
	 * which returns null for data BitmapFactory cannot read.
	 */
	private Bitmap loadBitmapFromArray(byte[] aImageByteArray){
		Bitmap bitmap = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Globals.drawSquareThumbs == true){
			// try to reuse an available bitmap for decoding
			Bitmap oldBitmap = Globals.mThumbnailManager.getAvailableBitmap();
			if (oldBitmap != null)
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inBitmap = oldBitmap;
				// inSampleSize 1 decodes at full size, which inBitmap reuse requires on the older
				// platform versions that support it.
				options.inSampleSize = 1;
				try{
					bitmap = BitmapFactory.decodeByteArray(aImageByteArray, 0, aImageByteArray.length, options);
					// When the decoder filled oldBitmap, that object is now the result and must
					// not go back to the pool; when the decoder returned a different bitmap,
					// oldBitmap is still free and is handed back.
					if (bitmap != oldBitmap){
						Globals.mThumbnailManager.addAvailableBitmap(oldBitmap);
					}
				}catch (Exception ex){
					;
				}				
			}
		}
		if (bitmap == null)
		{
			bitmap = BitmapFactory.decodeByteArray(aImageByteArray, 0, aImageByteArray.length);
		}
		return bitmap;
	}

	/**
	 * Moves the caller's cursor to row aIndex before reading, so the cursor's position changes as
	 * a side effect. Returns null for a null blob, for an undecodable blob, or when decoding runs
	 * out of memory.
	 */
	public Bitmap getBitmapFromCursor(Cursor aCursor, int aIndex, int aIndexColumn)
	{
		Bitmap bitmap = null;

		try{
			aCursor.moveToPosition(aIndex);

			byte[] imageByteArray = aCursor.getBlob(aIndexColumn);
			if (imageByteArray != null){
				bitmap = loadBitmapFromArray(imageByteArray);
			}	
		}catch(OutOfMemoryError e){				
			;
		}

		return bitmap;

	}
	
	/**
	 * max() always yields exactly one row, so moveToFirst succeeds even on an empty table, where
	 * the aggregate is NULL. Callers add 1 to the result to give rows priority.
	 */
	public int getMaxProcessOrder()
	{
		int returnValue = 0;
		Cursor cursor = mDatabase.rawQuery("select max(ProcessOrder) from Image", null);
		cursor.moveToFirst();
		if (cursor.isAfterLast() == false){
			returnValue = cursor.getInt(0);
		}
		cursor.close();
		return returnValue;
	}

	/**
	 * Builds a map from FullPath to the row's id, name, folder and flags, without the thumbnail
	 * column. A TreeMap keeps the keys sorted by path, and when two rows share a path the later
	 * row wins. A null cursor (no connection) or an empty result gives an empty map.
	 * addImagesToDatabase uses this map to tell which scanned files are already stored.
	 */
	public Map<String, DatabaseCreator.TableImage> getImagesFromDB(String aFolders) {
		// get image items from db
		Map<String, DatabaseCreator.TableImage> dbImageItemsMap = new TreeMap<String, DatabaseCreator.TableImage>();
		
		Cursor cursor = getImagesWithoutBitmapCursor(aFolders);
		if (cursor != null){
			if (cursor.moveToFirst() == true){
				int idColumnIndex = cursor.getColumnIndex("_ID");
				int fullPathColumnIndex = cursor.getColumnIndex("FullPath");				
				int imageNameColumnIndex = cursor.getColumnIndex("ImageName");				
				int folderColumnIndex = cursor.getColumnIndex("Folder");				
				int isProcessedColumnIndex = cursor.getColumnIndex("IsProcessed");				
				int isProtectedColumnIndex = cursor.getColumnIndex("IsProtected");				
				do{				
					// id
					int id = cursor.getInt(idColumnIndex);
					// full path
					String fullPath = cursor.getString(fullPathColumnIndex);
					// image name
					String imageName = cursor.getString(imageNameColumnIndex);
					// parent
					String folder = cursor.getString(folderColumnIndex);
					// is processed flag
					int isProcessed = cursor.getInt(isProcessedColumnIndex);
					int isProtected = cursor.getInt(isProtectedColumnIndex);
					
					DatabaseCreator.TableImage dbImageHolder = new DatabaseCreator.TableImage(id, fullPath, imageName, folder, isProcessed, isProtected);
					dbImageItemsMap.put(fullPath, dbImageHolder);
				}while(cursor.moveToNext() == true);
			}
			cursor.close();
		}
		return dbImageItemsMap;
	}
	
	/**
	 * The row is chosen by aId alone; aFullPath takes no part in the statement.
	 */
	public void updateProcessOrderForImage(String aFullPath, int aNewProcessOrder, int aId)
	{
		mDatabase.execSQL("update Image set ProcessOrder = " + Integer.toString(aNewProcessOrder) + " where _ID = " + Integer.toString(aId));
	}
	
	/**
	 * Inserts every scanned item whose path is not a key of aDbImageItems as an unprocessed row.
	 * All inserts run in one transaction, so they commit together, and if any insert throws, none
	 * commit. Priority items get one more than the current maximum ProcessOrder and the rest get
	 * 0: with a maximum of 7, every priority item in the call is stored with 8 and comes before
	 * all 0 rows in getNotUpdatedImagesCursor.
	 */
	public void addImagesToDatabase(ArrayList<ImageHolder> aImageItems, Map<String, DatabaseCreator.TableImage> aDbImageItems) {

		if (isDatabaseConnectionOK()){

			mDatabase.beginTransaction();
			// The maximum is read after beginTransaction, so it is taken inside the same
			// transaction that writes the new rows.
			int newProcessOrder = getMaxProcessOrder()+1;
			
			try{

				for(int i = 0; i <= aImageItems.size() - 1; i++){
					ImageHolder item = aImageItems.get(i);
					if (aDbImageItems.containsKey(item.fullPath)){
						// item already exists in the database - it is not added again
						DatabaseCreator.TableImage dbImageHolder = aDbImageItems.get(item.fullPath);
						int isProcessed = dbImageHolder.isProcessed;
					}else{
						// item does not exist - add it to the database
						int processOrder = 0;
						if (item.processWithPriority == true){
							processOrder = newProcessOrder;
						}
						int isVideo = 0;
						if (item.isVideo == true){
							isVideo = 1;
						}
						saveImage(item.fullPath, item.folder, item.imageName, processOrder, 0, item.size, item.lastModifiedDate, isVideo);
					}
				}
				mDatabase.setTransactionSuccessful();
			} finally {
				mDatabase.endTransaction();
			}
		}
	}
	


	/**
	 * A plain CREATE INDEX fails with an SQL error if the index already exists, so this is meant
	 * to run once per database.
	 */
	public void createIndex() {	
		
		mDatabase.execSQL("CREATE INDEX Image_FullPath_idx ON Image(FullPath)");
	}

	
	// READ
	public void loadAllTagsIntoGlobalTagsHolder(){
		
		// Adds every Tag row to Globals.tagsMap keyed by tag text, without clearing entries
		// already there; when two rows share a text, the later row's id wins. updateTagForImage
		// relies on this map to find existing tag ids.
		Cursor cursor = mDatabase.rawQuery("select * from Tag", null);
		
		if (cursor.moveToFirst() == true){
			
			int idColumnIndex = cursor.getColumnIndex("_ID");
			int tagColumnIndex = cursor.getColumnIndex("Tag");				
			
			do{				
				// id
				int id = cursor.getInt(idColumnIndex);
				// Tag
				String tag = cursor.getString(tagColumnIndex);

				DatabaseCreator.TableTag dbTagHolder = new DatabaseCreator.TableTag(id, tag);
				Globals.tagsMap.put(tag, dbTagHolder);
							
			}while(cursor.moveToNext() == true);
		}
		
		cursor.close();
	}

	public void getAllTags(ArrayList<TagAdapterItem> aItems){
		
		// Appends one item per stored tag to the caller's list, sorted by text, including tags
		// that no image uses.
		Cursor cursor = mDatabase.rawQuery("select * from Tag order by Tag asc", null);
		
		if (cursor.moveToFirst() == true){
			
			int idColumnIndex = cursor.getColumnIndex("_ID");
			int tagColumnIndex = cursor.getColumnIndex("Tag");				
			
			do{			
				TagAdapterItem item = new TagAdapterItem();
				aItems.add(item);
				// id
				item.id = cursor.getInt(idColumnIndex);
				// Tag
				item.tagName = cursor.getString(tagColumnIndex);								
			}while(cursor.moveToNext() == true);
		}
		
		cursor.close();
	}
	
	
	// Load Albums
	public void loadAlbums(ArrayList<CommonListAdapterItem> aItems) {

		// Query
		String sqlQuery = "select * from Album";

		// Appends albums in table order with only id and title; loadAlbumsWithDetails and
		// getLatestImageForAlbum supply counts and thumbnails. On an empty table the cursor is
		// already after the last row, so the loop does not run.
		Cursor cursor = mDatabase.rawQuery(sqlQuery, null);
		cursor.moveToFirst();

		int idColumnIndex = cursor.getColumnIndex("_ID");
		int nameColumnIndex = cursor.getColumnIndex("AlbumName");

		while (cursor.isAfterLast() == false) {
			CommonListAdapterItem albumItem = new CommonListAdapterItem();
			aItems.add(albumItem);

			// id
			albumItem.id = cursor.getInt(idColumnIndex);
			// name
			albumItem.title = cursor.getString(nameColumnIndex);
			cursor.moveToNext();
		}
		cursor.close();
	}	
	
	// Create new Album
	public long createNewAlbum(String aAlbumName) {

		// Returns the new row id, or -1 when the insert fails.
		ContentValues newAlbumValues = new ContentValues();
		newAlbumValues.put("AlbumName", aAlbumName);
		long albumId = mDatabase.insert("Album", null, newAlbumValues);
		return albumId;
	}	
	
	// Create new Protected folder
	public long createNewProtectedFolder(String aFolderName) {

		// Returns the new row id, or -1 when the insert fails.
		ContentValues newFolderValues = new ContentValues();
		newFolderValues.put("FolderName", aFolderName);
		long folderId = mDatabase.insert("ProtectedFolder", null, newFolderValues);
		return folderId;
	}		
	
	// Get all currently saved images in an Album
	public ArrayList<Integer> getAllImageIdsForAlbum(long aAlbumId) {

		// Store the items that are already in album.
		ArrayList<Integer> listOfExistingImagesInAlbum = new ArrayList<Integer>();

		// Execute query.
		Cursor cursor = mDatabase.rawQuery("select * from ImageAlbum where AlbumId = " + aAlbumId, null);

		// With no rows the cursor is after the last row at once, and the method returns an empty
		// list.
		cursor.moveToFirst();
		int imageIdIndex = cursor.getColumnIndex("ImageId");

		while (cursor.isAfterLast() == false) {			
			int imageId = cursor.getInt(imageIdIndex);
			listOfExistingImagesInAlbum.add(imageId);
			cursor.moveToNext();
		}
		cursor.close();
		
		return listOfExistingImagesInAlbum;
	}	
	
	/**
	 * Returns the ImageId of every link row for the folder, in table order; an image linked twice
	 * appears twice.
	 */
	public ArrayList<Integer> getAllImageIdsForProtectedFolder(long aProtectedFolderId) {

		// Store the items that are already in the protected folder.
		ArrayList<Integer> listOfExistingImagesInFolder = new ArrayList<Integer>();

		// Execute query.
		Cursor cursor = mDatabase.rawQuery("select * from ProtectedFolderImage where ProtectedFolderId = " + aProtectedFolderId, null);

		cursor.moveToFirst();
		int imageIdIndex = cursor.getColumnIndex("ImageId");

		while (cursor.isAfterLast() == false) {			
			int imageId = cursor.getInt(imageIdIndex);
			listOfExistingImagesInFolder.add(imageId);
			cursor.moveToNext();
		}
		cursor.close();
		
		return listOfExistingImagesInFolder;
	}		
	
	/**
	 * Reads the album's current image ids once, before the transaction, and inserts a link only
	 * for selected items that are not among them. indexOf compares the boxed id by value. The list
	 * is not updated while inserting, so an item selected twice in aSelectedItems is linked twice
	 * unless the schema refuses it.
	 */
	public void insertImagesIntoAlbum(ArrayList<ImageAdapterItem> aSelectedItems, long aAlbumId){
		
		ArrayList<Integer> listOfExistingImagesInAlbum = getAllImageIdsForAlbum(aAlbumId);
		mDatabase.beginTransaction();
	    try {
			for (ImageAdapterItem item : aSelectedItems) {
				// Check if image is already in Album.
				int imageIndex = listOfExistingImagesInAlbum.indexOf(item.id);
				// If the image is not already in album, insert it.
				if (imageIndex == -1){
					ContentValues val = new ContentValues();
					val.put("AlbumId", aAlbumId);
					val.put("ImageId", item.id);
					mDatabase.insert("ImageAlbum", null, val);					
				}
			}
	        mDatabase.setTransactionSuccessful();
	    } finally {
	        mDatabase.endTransaction();
	    }		
	}

	/**
	 * Moves each image file to a new name in the protected location and records the move. All
	 * selected images lose their album links first, before any file is moved, so an image whose
	 * rename fails is still removed from every album. Each image gets a random UUID that names its
	 * new file. Only when renameTo succeeds is the row marked protected with that UUID and linked
	 * to the folder, unless the folder already lists it. A failed rename leaves the file and the
	 * Image row as they were.
	 */
	public void protectImages(ArrayList<ImageAdapterItem> aImages, Context aContext, long aProtectedFolderId){
		
		// load all images in the protected folder
		ArrayList<Integer> listOfExistingImagesInFolder = getAllImageIdsForProtectedFolder(aProtectedFolderId);
		
		// remove images from any Albums
		removeImagesFromAnyAlbum(aImages);
		
		for (ImageAdapterItem image : aImages){
			// Set a unique id for this file to be used for getting it from protected folder
			UUID uuid = UUID.randomUUID();
			String randomUUIDString = uuid.toString();
			File oldFileName = new File(image.imagePath);
			File newFileName = new File(CommonFunctions.getProtectedFilePath(randomUUIDString));
			// renameTo reports failure by returning false rather than throwing, for example when
			// the target lies on another filesystem.
			boolean success = oldFileName.renameTo(newFileName);
			if (success == true){				
				Globals.mDatabaseWrapper.setImageProtectionStatus(true, image.imagePath, randomUUIDString);
				// image saved as protected - add it to the ProtectedFolder Table
				int imageIndex = listOfExistingImagesInFolder.indexOf(image.id);
				// If the image is not already in the folder, insert it.
				if (imageIndex == -1){
					ContentValues val = new ContentValues();
					val.put("ProtectedFolderId", aProtectedFolderId);
					val.put("ImageId", image.id);
					mDatabase.insert("ProtectedFolderImage", null, val);
				}
			}
		}
	}
	
	/**
	 * Reverses protectImages by moving the file from the name given by its protectedUniqueId back
	 * to imagePath. Only on success does it clear the protection columns and remove the image's
	 * links from every protected folder. A failed rename leaves the file and all rows unchanged.
	 */
	public void unprotectImages(ArrayList<ImageAdapterItem> aImages, Context aContext){
		for (ImageAdapterItem image : aImages){
			
			File oldFileName = new File(CommonFunctions.getProtectedFilePath(image.protectedUniqueId));
			File newFileName = new File(image.imagePath);
			boolean success = oldFileName.renameTo(newFileName);
			if (success == true){				
				Globals.mDatabaseWrapper.setImageProtectionStatus(false, image.imagePath, "");								
				mDatabase.delete("ProtectedFolderImage", "ImageId=?", new String[] { Integer.toString(image.id)} );
			}
		}
	}
	
	// Generate comma-separated list of Ids.
	public String getIdsString(ArrayList<ImageAdapterItem> aItems){
		// Builds a comma-separated id list for SQL IN clauses: ids 3, 8 and 12 give "3,8,12". The
		// trailing comma is cut off, and an empty list gives "".
		StringBuilder result =  new StringBuilder();
		String finalResult = "";
		for (ImageAdapterItem item : aItems) {
			result.append(item.id);
			result.append(",");
		}
		if (result.length() > 0) {
			finalResult = result.substring(0, result.length() - 1);
		}
		return finalResult;
	}
	
	// Generate comma-separated list of Ids.
	public String getIdsStringFromInt(ArrayList<Integer> aItems){
		// Works like getIdsString but on plain Integer ids; a list holding 5 and 9 gives "5,9".
		StringBuilder result =  new StringBuilder();
		String finalResult = "";
		for (Integer item : aItems) {
			result.append(item);
			result.append(",");
		}
		if (result.length() > 0) {
			finalResult = result.substring(0, result.length() - 1);
		}
		return finalResult;
	}

	public void removeImagesFromAlbum(ArrayList<ImageAdapterItem> aSelectedItems, int aAlbumId){
		
		String ids = getIdsString(aSelectedItems);
		// Removes only the links between the selected images and this album; the images themselves
		// and their other albums stay.
		String sqlQuery = "delete from ImageAlbum where ImageId in (" + ids + ") and AlbumId=" + aAlbumId;		
		mDatabase.execSQL(sqlQuery);				
	}
	
	public void removeImagesFromAnyAlbum(ArrayList<ImageAdapterItem> aSelectedItems){
		
		String ids = getIdsString(aSelectedItems);
		// Removes every album link of the selected images, whatever the album; protectImages calls
		// this before moving files.
		String sqlQuery = "delete from ImageAlbum where ImageId in (" + ids + ")";		
		mDatabase.execSQL(sqlQuery);				
	}	

	public void unlinkImageAndTag(long aImageId, long aTagId){
				
		// Deletes every link row for the pair, so duplicate link rows are removed as well.
		String sqlQuery = "delete from ImageTag where ImageId=" + aImageId + " and TagId=" + aTagId;		
		mDatabase.execSQL(sqlQuery);				
	}	
	
	
	public void deleteAlbum(int aAlbumId){

		String sqlQuery;
		// Link rows are removed before the album row, so an interruption between the two
		// statements leaves an empty album rather than links to a missing album.
		sqlQuery = "delete from ImageAlbum where AlbumId=" + aAlbumId;		
		mDatabase.execSQL(sqlQuery);				
		
		sqlQuery = "delete from Album where _ID=" + aAlbumId;		
		mDatabase.execSQL(sqlQuery);						
		
	}
	
	public void updateAlbumName(int aAlbumId, String aAlbumName){

		ContentValues val = new ContentValues();
		val.put("AlbumName", aAlbumName);
		// The where clause is built from the int id, so no quoting is needed.
		mDatabase.update("Album", val, "_ID=" + aAlbumId, null);
	}
	
	public void updateProtectedFolderName(int aProtectedFolderId, String aProtectedFolderName){

		ContentValues val = new ContentValues();
		val.put("FolderName", aProtectedFolderName);
		// Renames a protected folder, using the same id-only where clause as updateAlbumName.
		mDatabase.update("ProtectedFolder", val, "_ID=" + aProtectedFolderId, null);
	}	

	public void deleteProtectedFolder(int aProtectedFolderId){

		String sqlQuery;
		// Same order as deleteAlbum: link rows first, then the folder row. The image rows keep
		// IsProtected 1, and their files stay where protectImages put them.
		sqlQuery = "delete from ProtectedFolderImage where ProtectedFolderId=" + aProtectedFolderId;		
		mDatabase.execSQL(sqlQuery);				
		
		sqlQuery = "delete from ProtectedFolder where _ID=" + aProtectedFolderId;		
		mDatabase.execSQL(sqlQuery);						
		
	}

	public void removeImagesFromProtectedFolders(ArrayList<ImageAdapterItem> aSelectedItems){
		
	    // Remove images from ProtectedFolderImage table
		String ids = getIdsString(aSelectedItems);
		// Removes the selected images from every protected folder by deleting only the link rows;
		// Image rows and files are untouched.
		String sqlQuery = "delete from ProtectedFolderImage where ImageId in (" + ids + ")";		
		mDatabase.execSQL(sqlQuery);				
		
	}	
	
	public void removeImagesFromDB(ArrayList<ImageAdapterItem> aSelectedItems){

		// Remove images from Image table
		String ids = getIdsString(aSelectedItems);
		// Deletes only Image rows; ImageAlbum, ImageTag or ProtectedFolderImage rows that refer to
		// these ids remain.
		String sqlQuery = "delete from Image where _ID in (" + ids + ")";		
		mDatabase.execSQL(sqlQuery);	
	}
	
	/**
	 * Appends one item per album with separate photo and video counts. The query groups by album
	 * and IsVideo, and the filter from CommonFunctions.getIsVideosCondition is placed inside the
	 * joined subquery's where clause.
	 */
	public void loadAlbumsWithDetails(ArrayList<CommonListAdapterItem> aItems) {

		if (isDatabaseConnectionOK()) {
			// Query
			String sqlQuery = "select Album.AlbumName, Album._ID, count(*) as NumImages, max(ImageId) as MaxImageId, IsVideo from "
					+ "Album left outer join (select * from ImageAlbum, Image where Image._ID=ImageAlbum.ImageID "
					+ CommonFunctions.getIsVideosCondition() + " ) on AlbumId = Album._ID" + 
					" group by AlbumId, AlbumName, IsVideo order by AlbumName asc";

			Cursor cursor = mDatabase.rawQuery(sqlQuery, null);
			cursor.moveToFirst();

			int idColumnIndex = cursor.getColumnIndex("_ID");
			int nameColumnIndex = cursor.getColumnIndex("AlbumName");
			int numImagesColumnIndex = cursor.getColumnIndex("NumImages");
			// An album with no matching images still yields one row from the outer join, and
			// count(*) reports 1 for it. A NULL MaxImageId is therefore what marks the album as
			// empty and sets its count to 0.
			int maxImageColumnIndex = cursor.getColumnIndex("MaxImageId");
			int isVideoColumnIndex = cursor.getColumnIndex("IsVideo");
			
			// Rows for the same album are merged by _ID. For an album with 3 photos and 2 videos,
			// the rows (A, 3, IsVideo 0) and (A, 2, IsVideo 1) fill one item with numImages 3 and
			// numVideos 2.
			HashMap<Integer, CommonListAdapterItem> tempList = new HashMap<Integer, CommonListAdapterItem>();

			CommonListAdapterItem albumItem;
			while (cursor.isAfterLast() == false) {
				
				int id = cursor.getInt(idColumnIndex);
				
				// check if this is video
				int isVideo = cursor.getInt(isVideoColumnIndex);
				
				// Find if id already exists.
				if (tempList.containsKey(id)){
					albumItem = tempList.get(id);
				}else{
					// Create new item and add to the array, Id is not there.
					albumItem = new CommonListAdapterItem();				
					aItems.add(albumItem);
					tempList.put(id, albumItem);
				}
				
				// id
				albumItem.id = cursor.getInt(idColumnIndex);
				// name
				albumItem.title = cursor.getString(nameColumnIndex);
				// num of images
				if (cursor.getString(maxImageColumnIndex) != null) {
					if (isVideo == 0){
						albumItem.numImages = cursor.getInt(numImagesColumnIndex);						
					}else{
						albumItem.numVideos = cursor.getInt(numImagesColumnIndex);												
					}
				} else {
					if (isVideo == 0){
						albumItem.numImages = 0;
					}else{
						albumItem.numVideos = 0;
					}
				}

				cursor.moveToNext();
			}
			
			cursor.close();
		}
	}

	/**
	 * Sets the album's thumbnail path and isVideo flag from the album's unprotected image with the
	 * latest DatePhotoTaken; rows stored with -1 for an unknown date sort last. An album with no
	 * such image leaves the item unchanged.
	 */
	public void getLatestImageForAlbum(CommonListAdapterItem aAlbumItem) {
		

		if (isDatabaseConnectionOK()) {
			Cursor cursor = mDatabase.rawQuery("select * from Image where _ID in (select ImageId from ImageAlbum where AlbumId=" + aAlbumItem.id + ") and IsProtected=0 " + CommonFunctions.getIsVideosCondition() + " order by DatePhotoTaken desc limit 1", null);

			cursor.moveToFirst();

			int isVideoColumnIndex = cursor.getColumnIndex("IsVideo");

			if (cursor.isAfterLast() == false) {
				// get FullPath of the latest image and set it as AlbumItem ThumbnailImageFullPath
				aAlbumItem.thumbnailFullPath = cursor.getString(cursor.getColumnIndex("FullPath"));
				// set IsVideo
				int isVideo = cursor.getInt(isVideoColumnIndex);
				aAlbumItem.isVideo = (isVideo != 1) ? false : true;
			}
			cursor.close();
		}
	}	
	
	/**
	 * Works like getLatestImageForAlbum but over the folder's links and only rows with IsProtected
	 * 1. The thumbnail path is the row's FullPath, which protectImages does not change, so it is
	 * the path the file had before it was moved.
	 */
	public void getLatestImageForProtectedFolder(CommonListAdapterItem aProtectedFolderItem) {
		

		if (isDatabaseConnectionOK()) {
			Cursor cursor = mDatabase.rawQuery("select * from Image where _ID in (select ImageId from ProtectedFolderImage where ProtectedFolderId=" + aProtectedFolderItem.id + ") and IsProtected=1 " + CommonFunctions.getIsVideosCondition() + " order by DatePhotoTaken desc limit 1", null);

			cursor.moveToFirst();

			int isVideoColumnIndex = cursor.getColumnIndex("IsVideo");

			if (cursor.isAfterLast() == false) {
				// get FullPath of the latest image and set it as the folder's thumbnail path
				aProtectedFolderItem.thumbnailFullPath = cursor.getString(cursor.getColumnIndex("FullPath"));
				// set IsVideo
				int isVideo = cursor.getInt(isVideoColumnIndex);
				aProtectedFolderItem.isVideo = (isVideo != 1) ? false : true;
			}
			cursor.close();
		}
	}		
	
	/**
	 * Picks the newest unprotected image linked to this tag id as the tag's thumbnail; nothing
	 * changes when the tag has no such image.
	 */
	public void getLatestImageForTag(CommonListTagAdapterItem aTagItem) {
		if (isDatabaseConnectionOK()) {
			Cursor cursor = mDatabase.rawQuery("select * from Image where _ID in (select ImageId from imagetag"
					+ " where tagid=" + aTagItem.id + ") and IsProtected=0 " + CommonFunctions.getIsVideosCondition() + "order by DatePhotoTaken desc limit 1", null);

			cursor.moveToFirst();

			int isVideoColumnIndex = cursor.getColumnIndex("IsVideo");
			
			if (cursor.isAfterLast() == false) {
				// get FullPath of the latest image and set it as the tag's thumbnail path
				aTagItem.thumbnailFullPath = cursor.getString(cursor.getColumnIndex("FullPath"));
				// set IsVideo
				int isVideo = cursor.getInt(isVideoColumnIndex);
				aTagItem.isVideo = (isVideo != 1) ? false : true;
			}
			cursor.close();
		}
	}
	
	/**
	 * Picks the newest unprotected image with exactly this rating; rating 0 includes new rows,
	 * which saveImage stores with 0.
	 */
	public void getLatestImageForRating(CommonListRatingAdapterItem aRatingItem) {
		if (isDatabaseConnectionOK()) {
			Cursor cursor = mDatabase.rawQuery("select * from Image where Rating= "  + aRatingItem.rating + " and IsProtected=0 " + CommonFunctions.getIsVideosCondition() + "order by DatePhotoTaken desc limit 1", null);

			cursor.moveToFirst();

			int isVideoColumnIndex = cursor.getColumnIndex("IsVideo");
			
			if (cursor.isAfterLast() == false) {
				// get FullPath of the latest image and set it as the rating's thumbnail path
				aRatingItem.thumbnailFullPath = cursor.getString(cursor.getColumnIndex("FullPath"));
				// set IsVideo
				int isVideo = cursor.getInt(isVideoColumnIndex);
				aRatingItem.isVideo = (isVideo != 1) ? false : true;
			}
			cursor.close();
		}
	}	
	
	/**
	 * Writes the rating to all selected rows in one statement, then copies it into the in-memory
	 * items so the caller's list matches without reloading.
	 */
	public void rateImages(ArrayList<ImageAdapterItem> aSelectedItems, int aRating) {

		String ids = getIdsString(aSelectedItems);
		mDatabase.execSQL("update Image set Rating = " + aRating + " where _ID in (" + ids + ")");

		for (ImageAdapterItem item : aSelectedItems) {
			item.rating = aRating;
		}
	}
	
	// Exclude specific folder
	public void excludeFolder(String aFullPath)
	{
		// SQLiteDatabase.insert reports SQL errors by returning -1 rather than throwing, so adding
		// a path that is already listed ends quietly either way; the catch covers only other
		// exceptions.
		ContentValues values = new ContentValues();
		values.put("FullPath", aFullPath);
		// insert without checking the previous value - errors are ignored
		try{
			mDatabase.insert("ExcludedFolder", null, values);
		}catch(Exception e){			
			;
		}
	}

	// Remove Excluded folder
	public void includeExcludedFolder(String aFullPath)
	{
		// The path is a bound argument, so it needs no quoting, but it must match the stored text
		// exactly.
		mDatabase.delete("ExcludedFolder", "FullPath=?", new String[] { aFullPath });
	}

	// Remove included folder
	public void removeIncludedFolder(String aFullPath)
	{
		// the method will delete included folder and will delete all the images in system which were indexed just using this folder

		if (isDatabaseConnectionOK() == true){

			// check if folders included has sub-folders
			boolean needsToDeleteSomeImages = true;

			// Removes an included folder. Unless another included folder lies inside it, the
			// method also deletes every image row whose Folder is not inside any remaining
			// included folder, as judged by CommonFunctions.isInFolder. For example, with /a, /b
			// and /a/x included, removing /a deletes no images because /a/x lies inside /a. With
			// only /a and /b included, removing /a keeps the rows under /b and deletes all the
			// others.
			ArrayList<DatabaseCreator.TableIncludedFolder> includedFolders = getIncludedFolders();
			if (includedFolders != null){
				for (DatabaseCreator.TableIncludedFolder includedFolder : includedFolders){
					if (includedFolder.fullPath.equals(aFullPath) == true){
						;
					}else{
						if (CommonFunctions.isInFolder(includedFolder.fullPath, aFullPath) == true){ // another included folder lies inside the removed one
							needsToDeleteSomeImages = false;
							break;
						}
					}
				}
			}

			String ids = null;
			// The full scan of Image runs only when no nested included folder was found; otherwise
			// ids stays null and only the IncludedFolder row is deleted.
			if (needsToDeleteSomeImages == true){

				// need to remove some images
				// get all images
				Cursor cursor = mDatabase.rawQuery("select _ID, FullPath,Folder from Image", null);

				cursor.moveToFirst();

				int idIndex = cursor.getColumnIndex("_ID");
				int fullPathIndex = cursor.getColumnIndex("FullPath");
				int folderIndex = cursor.getColumnIndex("Folder");

				ArrayList<Integer> listOfIdsToDelete = new ArrayList<Integer>();

				while (cursor.isAfterLast() == false) {

					// get image id
					int id = cursor.getInt(idIndex);
					// get full path
					String fullPath = cursor.getString(fullPathIndex);
					// get folder to scan
					String folderPath = cursor.getString(folderIndex);

					// An image is kept when its Folder lies in any included folder other than the
					// one being removed.
					boolean imageInAnotherFolderFlag = false;
					// keep the image if it lies in another included folder
					for (DatabaseCreator.TableIncludedFolder includedFolder : includedFolders){
						if (includedFolder.fullPath.equals(aFullPath) == false){
							if (CommonFunctions.isInFolder(folderPath, includedFolder.fullPath) == true){
								imageInAnotherFolderFlag = true;
								break;
							}
						}
					}
					
					if (imageInAnotherFolderFlag == false){
						listOfIdsToDelete.add(id);
					}
					
					cursor.moveToNext();
				}
				cursor.close();

				ids = getIdsStringFromInt(listOfIdsToDelete);
			}
			
			try{
				// The folder row and the image rows are deleted in one transaction, so either both
				// deletions take effect or neither does.
				mDatabase.beginTransaction();
				mDatabase.delete("IncludedFolder", "FullPath=?", new String[] { aFullPath });
				if (ids != null){
					String sqlQuery = "delete from Image where _ID in (" + ids + ")";		
					mDatabase.execSQL(sqlQuery);						
				}
				mDatabase.setTransactionSuccessful();
			}finally{
				mDatabase.endTransaction();
			}
			
		}
	}
	

	// Add and Included Folder location
	public void addIncludedFolder(String aFullPath)
	{
		// Handled as quietly as excludeFolder: a failed insert, such as a duplicate the schema
		// refuses, returns -1 and leaves the list unchanged.
		ContentValues values = new ContentValues();
		values.put("FullPath", aFullPath);
		try{
			mDatabase.insert("IncludedFolder", null, values);
		}catch(Exception e){			
			;
		}
	}
	
	// Get list excluded folders
	public ArrayList<DatabaseCreator.TableExcludedFolder> getExcludedFolders(){
		// Returns the excluded folders as table records; the list is empty, not null, when there
		// is no connection.
		ArrayList<DatabaseCreator.TableExcludedFolder> excludedFolders = new ArrayList<DatabaseCreator.TableExcludedFolder>();
		
		if (isDatabaseConnectionOK()) {
			Cursor cursor = mDatabase.rawQuery("select * from ExcludedFolder", null);
			
			cursor.moveToFirst();
			int idColumnIndex = cursor.getColumnIndex("_ID");
			int fullPathColumnIndex = cursor.getColumnIndex("FullPath");
			
			while (cursor.isAfterLast() == false) {
				// id
				int id = cursor.getInt(idColumnIndex);
				// path
				String fullPath = cursor.getString(fullPathColumnIndex);								
				
				DatabaseCreator.TableExcludedFolder excludedFolder = new DatabaseCreator.TableExcludedFolder(id, fullPath);
				
				excludedFolders.add(excludedFolder);
				cursor.moveToNext();
			}
			
			cursor.close();
			
			return excludedFolders;
		}else{
			return excludedFolders;
		}
	}

	// Get list included folders
	public ArrayList<DatabaseCreator.TableIncludedFolder> getIncludedFolders(){
		// Works like getExcludedFolders but reads IncludedFolder; removeIncludedFolder uses this
		// list to decide which images to keep.
		ArrayList<DatabaseCreator.TableIncludedFolder> includedFolders = new ArrayList<DatabaseCreator.TableIncludedFolder>();
		
		if (isDatabaseConnectionOK()) {
			Cursor cursor = mDatabase.rawQuery("select * from IncludedFolder", null);
			
			cursor.moveToFirst();
			int idColumnIndex = cursor.getColumnIndex("_ID");
			int fullPathColumnIndex = cursor.getColumnIndex("FullPath");
			
			while (cursor.isAfterLast() == false) {
				// id
				int id = cursor.getInt(idColumnIndex);
				// path
				String fullPath = cursor.getString(fullPathColumnIndex);								
				
				DatabaseCreator.TableIncludedFolder includedFolder = new DatabaseCreator.TableIncludedFolder(id, fullPath);
				
				includedFolders.add(includedFolder);
				cursor.moveToNext();
			}
			
			cursor.close();
			
			return includedFolders;
		}else{
			return includedFolders;
		}
	}
	
	
	// Get list excluded folders
	public void getExcludedFolders(ArrayList<ExcludedFoldersActivity.ExcludedFolderAdapterItem> aItems, ExcludedFoldersActivity aExcludedFoldersActivity)
	{
		// Fills adapter items for the excluded-folders screen. The items are inner-class objects,
		// so each is created through the activity instance with aExcludedFoldersActivity.new.
		if (isDatabaseConnectionOK()) {
			Cursor cursor = mDatabase.rawQuery("select * from ExcludedFolder", null);
			
			cursor.moveToFirst();
			int idColumnIndex = cursor.getColumnIndex("_ID");
			int fullPathColumnIndex = cursor.getColumnIndex("FullPath");
			
			ExcludedFoldersActivity.ExcludedFolderAdapterItem item;
			while (cursor.isAfterLast() == false) {
				item = aExcludedFoldersActivity.new ExcludedFolderAdapterItem();
				aItems.add(item);
				// id
				item.id = cursor.getInt(idColumnIndex);
				// path
				item.folderPath = cursor.getString(fullPathColumnIndex);
								
				cursor.moveToNext();
			}
			
			cursor.close();
		}
	}

	
	
	// Get list included folders
	public void getIncludedFolders(ArrayList<IncludedFoldersActivity.IncludedFolderAdapterItem> aItems, IncludedFoldersActivity aIncludedFoldersActivity)
	{
		// Works like the excluded-folders overload but for the included-folders screen.
		if (isDatabaseConnectionOK()) {
			Cursor cursor = mDatabase.rawQuery("select * from IncludedFolder", null);
			
			cursor.moveToFirst();
			int idColumnIndex = cursor.getColumnIndex("_ID");
			int fullPathColumnIndex = cursor.getColumnIndex("FullPath");
			
			IncludedFoldersActivity.IncludedFolderAdapterItem item;
			while (cursor.isAfterLast() == false) {
				item = aIncludedFoldersActivity.new IncludedFolderAdapterItem();
				aItems.add(item);
				// id
				item.id = cursor.getInt(idColumnIndex);
				// path
				item.folderPath = cursor.getString(fullPathColumnIndex);
								
				cursor.moveToNext();
			}
			
			cursor.close();
		}
	}	
	
	// Get list of protected folders
	public ArrayList<CommonListAdapterItem> getProtectedFolders() {

		// Create ArrayList to hold all protected folders.
		ArrayList<CommonListAdapterItem> protectedFolders = new ArrayList<CommonListAdapterItem>();
		// Builds one item per protected folder with photo and video counts, merging a folder's
		// IsVideo 0 and IsVideo 1 rows by id as loadAlbumsWithDetails does. Both joins are outer,
		// so a folder without images still yields a row, and its NULL MaxImageId sets the count to
		// 0 instead of the 1 that count(*) reports. Unlike the album query, this one applies no
		// photo or video filter.
		if (isDatabaseConnectionOK()) {

			// Query
			String sqlQuery = "select FolderName, ProtectedFolder._ID as _ID, count(*) as NumImages, max(ImageId) as MaxImageId, IsVideo"
					+ " from ProtectedFolder"
					+ " left outer join ProtectedFolderImage on ProtectedFolderId = ProtectedFolder._ID "
					+ " left outer join Image on Image._ID = ProtectedFolderImage.ImageID "
					+ " group by ProtectedFolderID, FolderName, IsVideo"
					+ " order by FolderName asc";

			Cursor cursor = mDatabase.rawQuery(sqlQuery, null);
			cursor.moveToFirst();

			int idColumnIndex = cursor.getColumnIndex("_ID");			
			int folderNameColumnIndex = cursor.getColumnIndex("FolderName");
			int numImagesColumnIndex = cursor.getColumnIndex("NumImages");
			int maxImageColumnIndex = cursor.getColumnIndex("MaxImageId");
			int isVideoColumnIndex = cursor.getColumnIndex("IsVideo");
			
			HashMap<Integer, CommonListAdapterItem> tempList = new HashMap<Integer, CommonListAdapterItem>();

			CommonListAdapterItem protectedFolder;
			while (cursor.isAfterLast() == false) {
				
				int id = cursor.getInt(idColumnIndex);
				
				// check if this is video
				int isVideo = cursor.getInt(isVideoColumnIndex);
				
				// Find if id already exists.
				if (tempList.containsKey(id)){
					protectedFolder = tempList.get(id);
				}else{
					// Create new item and add to the array, Id is not there.
					protectedFolder = new CommonListAdapterItem();				
					protectedFolders.add(protectedFolder);
					tempList.put(id, protectedFolder);
				}
				
				// id
				protectedFolder.id = cursor.getInt(idColumnIndex);
				// name
				protectedFolder.title = cursor.getString(folderNameColumnIndex);
				// num of images
				if (cursor.getString(maxImageColumnIndex) != null) {
					if (isVideo == 0){
						protectedFolder.numImages = cursor.getInt(numImagesColumnIndex);						
					}else{
						protectedFolder.numVideos = cursor.getInt(numImagesColumnIndex);												
					}
				} else {
					if (isVideo == 0){
						protectedFolder.numImages = 0;
					}else{
						protectedFolder.numVideos = 0;
					}
				}

				cursor.moveToNext();
			}
			
			cursor.close();
			
			return protectedFolders;
		}else{
			return protectedFolders;
		}
	}
	
	
	/**
	 * Protecting stores the UUID that names the moved file. Unprotecting sets IsProtected to 0 and
	 * ProtectedUniqueId to NULL, ignoring aUniqueId. The row is found by its FullPath, which
	 * neither case changes.
	 */
	public void setImageProtectionStatus(boolean aIsProtected, String aImageFullPath, String aUniqueId){
		
		ContentValues val = new ContentValues();
		if (aIsProtected == true){
			
			val.put("IsProtected", 1);
			val.put("ProtectedUniqueId", aUniqueId);

		}else{			
			
			val.put("IsProtected", 0);
			val.putNull("ProtectedUniqueId");

		}
		mDatabase.update("Image", val, "FullPath = ?", new String[] { aImageFullPath });
	}
	
	/**
	 * Linear scan that returns the first item with this id, or null.
	 */
	public ImageAdapterItem getImageItemById(ArrayList<ImageAdapterItem> aItems, int aId)
	{
		ImageAdapterItem item = null;
		for (ImageAdapterItem singleItem : aItems){
			if (singleItem.id == aId){
				item = singleItem;
				break;
			}
		}
		return item;
	}
	
	
	public void getImageTagItemsForImageIds(String aImageIds, ArrayList<DatabaseCreator.TableImageTag> aItems){

		// == compares references. It catches the "" literal that getIdsString returns for an empty
		// list and replaces it with -1, so the IN list is never empty.
		String sqlQuery = "select * from ImageTag where ImageId in (" + (aImageIds == "" ? "-1" : aImageIds) + ")";

		Cursor cursor = mDatabase.rawQuery(sqlQuery, null);
		cursor.moveToFirst();

		int columnId = cursor.getColumnIndex("_ID");
		int columnImageId = cursor.getColumnIndex("ImageId");
		int columntagId = cursor.getColumnIndex("TagId");

		while (cursor.isAfterLast() == false) {

			// The constructor takes the link id, then the tag id, then the image id, in that
			// order.
			DatabaseCreator.TableImageTag item = new DatabaseCreator.TableImageTag(cursor.getInt(columnId), cursor.getInt(columntagId), cursor.getInt(columnImageId)); 

			aItems.add(item);
			cursor.moveToNext();
		}

		// Close the cursor.
		cursor.close();
	}	

	/**
	 * Appends each image's tag texts to its tags list with a single query rather than one query
	 * per image. Existing entries in tags are kept, so calling the method twice repeats them. The
	 * map from id to item lets each result row find its item without scanning aItems.
	 */
	public void fillImageItemsWithTags(ArrayList<ImageAdapterItem> aItems) {

		HashMap<Integer, ImageAdapterItem> imagesIndexMap = new HashMap<Integer, ImageAdapterItem>();
		ImageAdapterItem item = null;

		for (ImageAdapterItem singleItem : aItems) {			
			imagesIndexMap.put(singleItem.id, singleItem);
		}

		String sqlQuery = "";		
		String imageIds = getIdsString(aItems);
		// The same reference comparison as in getImageTagItemsForImageIds turns the empty list's
		// "" into -1.
		if (imageIds == ""){
			imageIds = "-1";
		}
		// Ordering by ImageId keeps all rows of one image together, and the loop below relies on
		// that to look an item up only when the image id changes.
		sqlQuery = "select ImageTag.ImageId, ImageTag.TagId, Tag.Tag from Tag, ImageTag where ImageTag.ImageId in ( " + imageIds + ") and Tag._ID=ImageTag.TagId  order by ImageId desc";

		Cursor cursor = Globals.mDatabaseWrapper.mDatabase.rawQuery(sqlQuery, null);

		cursor.moveToFirst();

		int columnImageId = cursor.getColumnIndex("ImageId");
		int columntagId = cursor.getColumnIndex("TagId");
		int columtag = cursor.getColumnIndex("Tag");

		item = null;
		while (cursor.isAfterLast() == false) {

			String tag = cursor.getString(columtag);
			int imageId = cursor.getInt(columnImageId);

			Boolean getItem = true;
			// For example, result rows for ids 9, 9 and 4 look up item 9 once, reuse it for the
			// second row, and then look up item 4.
			if (item != null && item.id == imageId){
				getItem = false;
			}
			if (getItem == true){
				if (imagesIndexMap.containsKey(imageId) == true){
					item = imagesIndexMap.get(imageId);
				}
			}

			if (item != null){
				item.tags.add(tag);
			}

			cursor.moveToNext();			
		}

		// Close the cursor.
		cursor.close();						
	}

	/**
	 * Runs aNoThumbsSqlQuery, which must return the Image columns read below, and turns each row
	 * into an ImageAdapterItem whose cursorPosition is its row index in that result. When
	 * aThumbsSqlQuery is given and rows were found, the items are sorted by Globals.imagesSortBy.
	 * If aCacheThumbnails is also set, thumbnails for the first few items are decoded into the
	 * thumbnail cache. Returns null when there is no connection and otherwise the list, which may
	 * be empty.
	 */
	public ArrayList<ImageAdapterItem> loadImagesBySql(String aNoThumbsSqlQuery, String aThumbsSqlQuery, boolean aCacheThumbnails){

		if (Globals.mDatabaseWrapper.isDatabaseConnectionOK()){
			// The start time is taken before the first query, so the one-second thumbnail budget
			// below also counts the time spent loading metadata.
			long startMiliseconds = System.currentTimeMillis();
			Cursor cursor = Globals.mDatabaseWrapper.mDatabase.rawQuery(aNoThumbsSqlQuery, null);

			cursor.moveToFirst();
			
			int columnIndexId = cursor.getColumnIndex("_ID");
			int columnIndexImagePath = cursor.getColumnIndex("FullPath");
			int columnIndexImageName = cursor.getColumnIndex("ImageName");
			int columnIndexFolder = cursor.getColumnIndex("Folder");
			int columnIndexDatePhotoTaken = cursor.getColumnIndex("DatePhotoTaken");
			int columnIndexDateLastModified = cursor.getColumnIndex("LastModifiedDate");
			int columnIndexWidth = cursor.getColumnIndex("Width");
			int columnIndexHeight = cursor.getColumnIndex("Height");
			int columnIndexSize = cursor.getColumnIndex("Size");
			int columnIndexRating = cursor.getColumnIndex("Rating");
			int columnIndexCameraModel = cursor.getColumnIndex("CameraModel");
			int columnIndexCameraMake = cursor.getColumnIndex("CameraMake");
			int columnIndexIsProtected = cursor.getColumnIndex("IsProtected");
			int columnIndexProtectedUniqueId = cursor.getColumnIndex("ProtectedUniqueId");
			int columnIndexOrientation = cursor.getColumnIndex("Orientation");				
			int columnIndexIsVideo = cursor.getColumnIndex("IsVideo");	

			ArrayList<ImageAdapterItem> items = new ArrayList<ImageAdapterItem>();

			int counter = 0;
			
			while (cursor.isAfterLast() == false ){

				ImageAdapterItem item = new ImageAdapterItem();
				
				item.id = cursor.getInt(columnIndexId);
				item.imagePath = cursor.getString(columnIndexImagePath);
				item.imageName = cursor.getString(columnIndexImageName);
				item.parent = cursor.getString(columnIndexFolder);
				item.datePhotoTaken = cursor.getLong(columnIndexDatePhotoTaken);
				item.lastModifiedDate = cursor.getLong(columnIndexDateLastModified);
				item.width = cursor.getInt(columnIndexWidth);
				item.height = cursor.getInt(columnIndexHeight);
				item.size = cursor.getInt(columnIndexSize);
				item.rating = cursor.getInt(columnIndexRating);
				item.cameraMake = cursor.getString(columnIndexCameraMake);
				item.cameraModel = cursor.getString(columnIndexCameraModel);
				item.isProtected = cursor.getInt(columnIndexIsProtected);
				item.protectedUniqueId = cursor.getString(columnIndexProtectedUniqueId);
				item.orientation = cursor.getInt(columnIndexOrientation);
				item.isVideo = cursor.getInt(columnIndexIsVideo);

				// cursorPosition records the order of the metadata query, before the sort below
				// reorders the list.
				item.cursorPosition = counter;

				items.add(item);
				
				cursor.moveToNext();
				counter++;
			}
			cursor.close();
			
			// cache thumbnails
			if (aThumbsSqlQuery != null && items.size() != 0){
				ImageAdapterItemSorts.sortItems(Globals.imagesSortBy, items);
				
				// Preloads no more thumbnails than the cache can hold: if the default were 40 and
				// the cache limit 25, only 25 ids would be used.
				int numPreload = Math.min(Globals.DEFAULT_THUMBS_TO_PRELOAD, Globals.maxCacheThumbs);

				// create ids string
				counter = 0;
				// Collects the ids of the first numPreload items in sorted order, for example
				// "17,4,23".
				String ids = "";
				for (ImageAdapterItem item : items){
					if (counter != 0){
						ids = ids + ",";
					}
					ids = ids + item.id;
					counter++;
					if (counter >= numPreload){
						break;
					}
				}

				if (aCacheThumbnails == true){
					// aThumbsSqlQuery must end in a where clause, because further conditions are
					// appended with " and ". Only processed rows in the preload set are returned,
					// in the database's order rather than the sorted order.
					cursor = Globals.mDatabaseWrapper.mDatabase.rawQuery(aThumbsSqlQuery + " and IsProcessed=1 and _ID in (" + ids + ") limit " + numPreload, null);

					cursor.moveToFirst();
					int columnIndexThumbnail = cursor.getColumnIndex("MicroThumbnail");
					columnIndexId = cursor.getColumnIndex("_ID");
					columnIndexImagePath = cursor.getColumnIndex("FullPath");

					// counter follows the row index, so getBitmapFromCursor moves to the row that
					// is already current. The loop stops at the last row or once one second has
					// passed since the method began.
					counter = 0;
					// read thumbnails one by one, stop after about one second
					while (cursor.isAfterLast() == false && (System.currentTimeMillis() - startMiliseconds <= 1000))
					{
						int id = cursor.getInt(columnIndexId);

						String path = cursor.getString(columnIndexImagePath);

						// If thumbnail is not already cached, load it from the database.
						if (Globals.mThumbnailManager.isInCache(path) == false) {

							Bitmap bitmap = Globals.mDatabaseWrapper.getBitmapFromCursor(cursor, counter, columnIndexThumbnail);
							if (bitmap != null) {
								Globals.mThumbnailManager.addToCache(path, bitmap);
							}
						}else{
							// Paths that are already cached are not decoded again;
							// getThumbnailForPath is called on them with a null second argument
							// instead.
							Globals.mThumbnailManager.getThumbnailForPath(path, null);
						}						
						counter++;
						cursor.moveToNext();
					}
				}
				cursor.close();
			}
			return items;
		}
		return null;

	}

	/**
	 * Counts link rows for the folder, so an image linked twice counts twice.
	 */
	public int getNumImagesForProtectedFolder(int aProtectedFolderId){
		
		int numImages = 0;
		Cursor cursor = mDatabase.rawQuery("select count(*) as NumImages from ProtectedFolderImage where ProtectedFolderId=" + aProtectedFolderId, null);
		
		cursor.moveToFirst();
		if (cursor.isAfterLast() == false) {
			numImages = cursor.getInt(cursor.getColumnIndex("NumImages"));
		}
		cursor.close();		
		
		return numImages;
	}	
	
	/**
	 * Stores the image's pan offsets and width; getSavedPosition reads the same three columns
	 * back.
	 */
	public void updatePositionForImageInFolder(int aImageId, float aTransX, float aTransY, int aWidth){
		
		ContentValues val = new ContentValues();
		val.put("SavedXPos", aTransX);
		val.put("SavedYPos", aTransY);
		val.put("SavedWidth", aWidth);
		mDatabase.update("Image", val, "_ID=" + aImageId, null);				
	}
	
	public void getSavedPosition(ImageOnPageDefinition aImageDefinition){
		
		if (aImageDefinition != null && aImageDefinition.imageAdapterItem != null){
			// The columns are read by position 0, 1 and 2, which match their order in this select.
			// When no row has this id, the definition is left unchanged.
			Cursor cursor = mDatabase.rawQuery("select SavedXPos,SavedYPos,SavedWidth from Image where _ID="
					+ aImageDefinition.imageAdapterItem.id, null);

			cursor.moveToFirst();

			if (cursor.isAfterLast() == false) {
				// read the saved position and width of the image
				aImageDefinition.lockedTransX = cursor.getFloat(0);
				aImageDefinition.lockedTransY = cursor.getFloat(1);
				aImageDefinition.lockedWidth = cursor.getInt(2);
			}
			cursor.close();
		}
	}
	
	/**
	 * Applies tag checkbox changes to every image in aImageIds. A tag that changed and is checked
	 * is linked to each image, a tag that changed and is unchecked is unlinked, and unchanged tags
	 * are skipped.
	 */
	public void updateTags(String aImageIds, ArrayList<TagAdapterItem> aTagItems){
		
		if (aImageIds != null && aImageIds.equals("") == false){
			// Each piece goes through Long.parseLong, so the ids must be plain digits separated by
			// commas; "3, 4" throws NumberFormatException on " 4".
			String[] ids = aImageIds.split(",");
			ArrayList<DatabaseCreator.TableImageTag> aItems = new ArrayList<DatabaseCreator.TableImageTag>();
			// The existing links are loaded once so that updateTagForImage can skip images that
			// already carry a checked tag; links created during this call are not added to this
			// list.
			getImageTagItemsForImageIds(aImageIds, aItems);
	
			for (TagAdapterItem tag : aTagItems){
				if (tag.hasChanged == true && tag.checked == true){
					for (String id : ids){
						// link the tag to the image
						updateTagForImage(tag.tagName, Long.parseLong(id), aItems);						
					}
				}
				if (tag.hasChanged == true && tag.checked == false){
					for (String id : ids){
						// unlink the tag from the image
						unlinkImageAndTag(Long.parseLong(id), tag.id);
					}
				}
			}
		}
	}

	/**
	 * Clears the thumbnails and sets IsProcessed back to 0 for the selected rows, so
	 * getNotUpdatedImagesCursor returns them again with their existing ProcessOrder.
	 */
	public void setAsUnprocessed(ArrayList<ImageAdapterItem> aItems) {
		final String selectedIds = Globals.mDatabaseWrapper.getIdsString(aItems);
		mDatabase.execSQL("update Image set IsProcessed = 0, MicroThumbnail = null " + " where _ID in ("+ selectedIds + ")"); 			

	}

	/**
	 * Always stores the current number of unprocessed images. The stored maximum is raised only
	 * when that number exceeds it or when the flag is set. With a maximum of 100 and 40 images
	 * left, the maximum stays 100 and the current value becomes 40; passing true resets the
	 * maximum to 40.
	 */
	public void updateNumbersOfImagesToUpdate(boolean aUpdateNumImagesToUpdate) {
		// get new numbers from DB
		Cursor cursor = mDatabase.rawQuery("select count(*) as NumImages from Image where isProcessed=0", null);
		cursor.moveToFirst();
		if (cursor.isAfterLast() == false) {

			int numImagesToUpdate = cursor.getInt(0);
			if (numImagesToUpdate > Globals.mMaxNumImagesToUpdate || aUpdateNumImagesToUpdate == true){
				Globals.mMaxNumImagesToUpdate = numImagesToUpdate;
			}
			Globals.mCurrentNumImagesToUpdate = numImagesToUpdate;
		}
		cursor.close();
	}

	/**
	 * Checks only that a database object was obtained, not whether that object is still open.
	 */
	public boolean isDatabaseConnectionOK() {
		if (mDatabase != null){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Does nothing while mDatabase is set. Otherwise it first creates the app's folders through
	 * Globals and then opens the database through DatabaseCreator; any exception along the way
	 * leaves mDatabase null.
	 */
	public void reconnect(Context aContext)
	{
		if (isDatabaseConnectionOK() == false){
			try{
				Globals.createAllFolders(aContext);
				DatabaseCreator databaseCreator = new DatabaseCreator(aContext);
				mDatabase = databaseCreator.getWritableDatabase();
			}catch (Exception ex){
				mDatabase = null;
			}
		}
	}

	/**
	 * Gives every unprocessed image in exactly this folder one more than the current maximum
	 * ProcessOrder, for example 13 when the maximum is 12, which puts those images first in
	 * getNotUpdatedImagesCursor. Subfolders are not matched, and a null folder does nothing.
	 */
	public void increasePriority(String aFolder) {
		if (isDatabaseConnectionOK()){
			if (aFolder != null){
				int newProcessOrder = getMaxProcessOrder()+1;
				mDatabase.execSQL("update Image set ProcessOrder = " + newProcessOrder + " where IsProcessed = 0 and Folder ='" + aFolder.replace("'", "''") + "'");
			}
		}
	}
	
	/**
	 * Updates only the Orientation column, with the id passed as a bound argument.
	 */
	public void setOrientation(int aImageId, int aOrientation) {
		ContentValues val = new ContentValues();
		val.put("Orientation", aOrientation);
		mDatabase.update("Image", val, "_ID=?", new String[] { Integer.toString(aImageId) });							
	}

	/**
	 * Returns each distinct Folder value once, in no set order; the list is empty when there is no
	 * connection.
	 */
	public ArrayList<String> getExistingFoldersWithImages() {

		ArrayList<String> listOfFolders = new ArrayList<String>();

		if (isDatabaseConnectionOK()) {
			Cursor cursor = mDatabase.rawQuery("select distinct Folder from Image", null);

			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				listOfFolders.add(cursor.getString(0));
				cursor.moveToNext();
			}
			cursor.close();

			return listOfFolders;
		} else {
			return listOfFolders;
		}
	}

	/**
	 * Decodes the first stored thumbnail and returns its longer side, for example 160 for a 160 by
	 * 120 bitmap. Returns 0 when there is no connection, no thumbnail, or data that cannot be
	 * decoded.
	 */
	public int getThumbnailSize() {
		int size = 0;
		if (isDatabaseConnectionOK()) {

			// get first thumbnail that is not null
			Cursor cursor = mDatabase.rawQuery("select * from Image where IsProcessed=1 and MicroThumbnail is not null LIMIT 1", null);
				
			cursor.moveToFirst();

			if (cursor.isAfterLast() == false) {

				int thumbnailIndex = cursor.getColumnIndex("MicroThumbnail");
				byte[] imageByteArray = cursor.getBlob(thumbnailIndex);
				if (imageByteArray != null) {
					Bitmap bitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
					if (bitmap != null){
						size = Math.max(bitmap.getHeight(), bitmap.getWidth());
					}
				}
			}
			cursor.close();
		}

		return size;
	}
	

	/**
	 * Clears every thumbnail and marks every image unprocessed, so all images are queued again;
	 * nothing runs without a connection.
	 */
	public void setAllImagesAsUnprocessed() {
		if (isDatabaseConnectionOK()) {
			mDatabase.execSQL("update Image set IsProcessed=0, MicroThumbnail=null");
		}
	}

	/**
	 * Builds one item per rating from counts grouped by Rating and IsVideo, merging the photo and
	 * video rows of a rating into one item. Ratings are listed from highest to lowest, and
	 * protected images are left out.
	 */
	public ArrayList<CommonListRatingAdapterItem> getRatingsData() {

		// Create ArrayList to hold all rating items.
		ArrayList<CommonListRatingAdapterItem> ratingItems = new ArrayList<CommonListRatingAdapterItem>();
		if (isDatabaseConnectionOK()) {

			// Query
			String sqlQuery = "select Rating, IsVideo, count(*) as NumImages from Image where IsProtected"
					+ "=0 " + CommonFunctions.getIsVideosCondition() + " group by Rating, IsVideo order by Rating desc";

			Cursor cursor = mDatabase.rawQuery(sqlQuery, null);
			cursor.moveToFirst();

			int ratingColumnIndex = cursor.getColumnIndex("Rating");
			int numImagesColumnIndex = cursor.getColumnIndex("NumImages");
			int isVideoColumnIndex = cursor.getColumnIndex("IsVideo");

			HashMap<Integer, CommonListRatingAdapterItem> tempList = new HashMap<Integer, CommonListRatingAdapterItem>();

			CommonListRatingAdapterItem item;
			while (cursor.isAfterLast() == false) {

				int rating = cursor.getInt(ratingColumnIndex);

				// check if this is video
				int isVideo = cursor.getInt(isVideoColumnIndex);

				// Find if id already exists.
				if (tempList.containsKey(rating)) {
					item = tempList.get(rating);
				} else {
					// Create new item and add to the array, Id is not there.
					item = new CommonListRatingAdapterItem();
					ratingItems.add(item);
					tempList.put(rating, item);
				}

				// rating
				item.rating = cursor.getInt(ratingColumnIndex);

				// Title examples: 1 gives "1 star", 4 gives "4 stars", and 0 or a negative rating
				// gives "No rating".
				if (item.rating > 0) {
					if (item.rating == 1) {
						item.title = Integer.toString(item.rating) + " star";
					} else {
						item.title = Integer.toString(item.rating) + " stars";
					}
				} else {
					item.title = "No rating";
				}

				if (isVideo == 0) {
					item.numImages = cursor.getInt(numImagesColumnIndex);
				} else {
					item.numVideos = cursor.getInt(numImagesColumnIndex);
				}

				cursor.moveToNext();
			}

			cursor.close();

			return ratingItems;
		} else {
			return ratingItems;
		}
	}	
	
	/**
	 * Counts images per tag and IsVideo value and merges a tag's two rows into one item. The joins
	 * are inner, so tags linked to no matching image do not appear. There is no ORDER BY, so items
	 * come in whatever order the grouping returns. Unlike the rating query, this one does not
	 * filter out protected images.
	 */
	public ArrayList<CommonListTagAdapterItem> getTagsData() {

		// Create ArrayList to hold all tag items.
		ArrayList<CommonListTagAdapterItem> tagItems = new ArrayList<CommonListTagAdapterItem>();
		if (isDatabaseConnectionOK()) {

			// Query
			String sqlQuery = "select count(*) as NumImages, id, tag, isVideo" + 
					" from (select Tag._ID as id, tag.tag as tag, isVideo as isVideo from Image, ImageTag, Tag where Image._ID=ImageTag.Imageid and Tag._ID=ImageTag.TagId " + CommonFunctions.getIsVideosCondition() + ") as A " +
									" group by id, tag, isVideo";

			Cursor cursor = mDatabase.rawQuery(sqlQuery, null);
			cursor.moveToFirst();

			int idColumnIndex = cursor.getColumnIndex("id");
			int tagColumnIndex = cursor.getColumnIndex("tag");
			int numImagesColumnIndex = cursor.getColumnIndex("NumImages");
			int isVideoColumnIndex = cursor.getColumnIndex("isVideo");							

			HashMap<Integer, CommonListTagAdapterItem> tempList = new HashMap<Integer, CommonListTagAdapterItem>();

			CommonListTagAdapterItem item;
			while (cursor.isAfterLast() == false) {

				int id = cursor.getInt(idColumnIndex);
				
				// check if this is video
				int isVideo = cursor.getInt(isVideoColumnIndex);

				// Find if id already exists.
				if (tempList.containsKey(id)) {
					item = tempList.get(id);
				} else {
					// Create new item and add to the array, Id is not there.
					item = new CommonListTagAdapterItem();
					tagItems.add(item);
					tempList.put(id, item);
				}
				
				// id
				item.id = cursor.getInt(idColumnIndex);
				// tag
				item.tag = cursor.getString(tagColumnIndex);
				
				// title
				item.title = item.tag;

				if (isVideo == 0) {
					item.numImages = cursor.getInt(numImagesColumnIndex);
				} else {
					item.numVideos = cursor.getInt(numImagesColumnIndex);
				}

				cursor.moveToNext();
			}

			cursor.close();

			return tagItems;
		} else {
			return tagItems;
		}
	}
	
	/**
	 * Updates only the database row, using bound arguments: FullPath becomes the new absolute path
	 * and Folder becomes its parent. The file itself is not moved here. true is returned whenever
	 * a connection exists, even if no row had the old path.
	 */
	public boolean moveFile(File aOldFile, File aNewFile) {
		if (isDatabaseConnectionOK()) {
			mDatabase.execSQL("update Image set FullPath = ?, Folder=? where FullPath=?", new String[] { 
					aNewFile.getAbsolutePath(), 
					aNewFile.getParent(),
					aOldFile.getAbsolutePath() });
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Updates FullPath and ImageName but keeps Folder, so it suits renames within the same folder;
	 * as with moveFile, true only means that a connection existed.
	 */
	public boolean renameFile(File aOldFile, File aNewFile) {
		if (isDatabaseConnectionOK()) {
			mDatabase.execSQL("update Image set FullPath = ?, ImageName=? where FullPath=?", new String[] { 
					aNewFile.getAbsolutePath(), 
					aNewFile.getName(),
					aOldFile.getAbsolutePath() });
			return true;
		} else {
			return false;
		}
	}
}
