/*
 * Decodes full images and video thumbnails for ViewImageActivity on its own HandlerThread.
 * AddItemToGet queues a request and posts a drain of the shared queue to the worker. getBitmaps
 * takes entries from the front, decodes each, and posts the bitmap back to the UI thread through
 * onImageLoaded. init must run after start(), and every access to the queue list is synchronized
 * on that list.
 */
package com.melvidex.photo;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Display;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

public class ImageReader extends HandlerThread {
	// Handler to execute code in worker thread
	Handler mHandler; 
	/**
	 * Must be a ViewImageActivity, because results are delivered through a cast to that class.
	 */
	Activity mActivity;
	PhotosQueue photosQueue=new PhotosQueue();
	boolean mIsfirstLoad=true;
	private int mCounter = 0;
	
	public ImageReader(Activity aActivity) {
		super("ThumbnailReader");
		mActivity = aActivity;
	}	
	
	public Bitmap getBitmap(String aFullPath) {
		return getBitmap(aFullPath, null, null, false);
	}
	
	/**
	 * Returns null when the file is missing or when all five decode attempts run out of memory. A
	 * non-empty aProtectedUniqueId selects the database row by that id instead of by path; with no
	 * row, width, height and orientation stay 1.
	 */
	public Bitmap getBitmap(String aFullPath, Point aBitmapSize, String aProtectedUniqueId, boolean aUseHigherResolution) {
		Bitmap bitmap = null;
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		
		Cursor cursor;
		if (aProtectedUniqueId != null && !aProtectedUniqueId.equals("")) {
			cursor = Globals.mDatabaseWrapper.getImageDataCursorByProtectedUniqueId(aProtectedUniqueId);
		}
		else {
			cursor = Globals.mDatabaseWrapper.getImageDataCursor(aFullPath);
		}
		
		int imageRotation = 1;
		int imageWidth = 1;
		int imageHeight = 1;
		
		cursor.moveToFirst();
		int orientationColumnIndex = cursor.getColumnIndex("Orientation");
		int widthColumnIndex = cursor.getColumnIndex("Width");
		int heightColumnIndex = cursor.getColumnIndex("Height");
		if (!cursor.isAfterLast()) {
			imageRotation = cursor.getInt(orientationColumnIndex);
			imageWidth = cursor.getInt(widthColumnIndex);
			imageHeight = cursor.getInt(heightColumnIndex);
		}
		cursor.close();

		File imgFile = new  File(aFullPath);
		if (imgFile.exists()) {
			float reqWidth = (float)screenWidth/Globals.LOW_RES_IMAGE_COEFICIENT;
			float reqHeight = (float)screenHeight/Globals.LOW_RES_IMAGE_COEFICIENT;
			if (aUseHigherResolution) {
				reqWidth = (float)screenWidth/Globals.HI_RES_IMAGE_COEFICIENT;
				reqHeight = (float)screenHeight/Globals.HI_RES_IMAGE_COEFICIENT;			
			}

			int switchedImageHeight = imageHeight;
			int switchedImageWidth = imageWidth;
			
			// For these orientations the stored width and height are swapped, so the aspect ratio
			// matches the image as shown after rotation. For example, a 4000x3000 image marked
			// ROTATE_90 is treated as 3000x4000.
			if (imageRotation == ExifInterface.ORIENTATION_ROTATE_90 || imageRotation == ExifInterface.ORIENTATION_ROTATE_270 || imageRotation == ExifInterface.ORIENTATION_TRANSPOSE || imageRotation == ExifInterface.ORIENTATION_TRANSVERSE) {
				switchedImageWidth = imageHeight;
				switchedImageHeight = imageWidth;
			}
			
			// Retry with smaller target sizes when running out of memory
			int reducer = 0;
			// Each out-of-memory failure clears the thumbnail cache, switches the app to
			// low-resolution images and halves the target. A 540x960 target becomes 270x480, then
			// 135x240, over at most five attempts.
			while (reducer < 5) {
				try {
					Object[] results = CommonFunctions.decodeFileForImageReader(new File(aFullPath), (int)reqWidth, (int)reqHeight, (float)screenWidth/screenHeight, (float)switchedImageWidth/switchedImageHeight);
					bitmap = (Bitmap)results[0];
					if (aBitmapSize != null) {
						// The sizes from the decode result are stored before the bitmap is
						// rotated.
						aBitmapSize.set((Integer)results[1], (Integer)results[2]);
					}
					
					if (bitmap != null) {
						bitmap = CommonFunctions.rotateBitmap(bitmap, imageRotation);
					}
					return bitmap;
				}
				catch(OutOfMemoryError e) {
					
					Globals.mUseLowResImages = true;
					Globals.mThumbnailManager.clearCache();
					reqWidth /= 2;
					reqHeight /= 2;
					reducer ++;
				}						
			}
		}	
		return bitmap;
	}
	
	public void getBitmaps() {
		// While mIsfirstLoad is true, each drain starts with a 50 ms pause; an interrupt only ends
		// the pause early.
		if (mIsfirstLoad) {
			try {
			    Thread.sleep(50);
			} catch (InterruptedException ignore) {
			}	
		}
		// Drains until the queue is empty. Several posted drains may run back to back, and later
		// ones find the queue empty and return. The lock is held only while taking the head, so
		// new requests can be queued during decoding.
		while(true) {
			PhotoToLoad photoToLoad;
			synchronized(photosQueue.listOfPhotos) {
				if(photosQueue.listOfPhotos.size()==0) break;
				photoToLoad=photosQueue.listOfPhotos.get(0);
				photosQueue.listOfPhotos.remove(0);
			}
			if(photoToLoad!=null) {
				
				Point bitmapRealSize = new Point();				
				// Protected items are read from the path derived from their unique id, but the
				// callback reports the original fullPath.
				String finalPath = photoToLoad.isProtected == 0 ? photoToLoad.fullPath : CommonFunctions.getProtectedFilePath(photoToLoad.protectedUniqueId);
				
				Bitmap bmp = null;
				if (photoToLoad.isVideo == 0) {
					bmp = getBitmap(finalPath, bitmapRealSize, photoToLoad.protectedUniqueId, photoToLoad.useHigherResolution);
				}
				else {
					bmp = ThumbnailUtils.createVideoThumbnail(finalPath, 2);
					if (bmp != null) {
						bitmapRealSize.x = bmp.getWidth();
						bitmapRealSize.y = bmp.getHeight();
					}
				}

				final int position=photoToLoad.position;
				final String originalPath = photoToLoad.fullPath;
				final Bitmap finalBitmap = bmp;
				final Point finalBitmapRealSize = bitmapRealSize;

				mActivity.runOnUiThread(new Runnable() {
					
					public void run() {						
						((ViewImageActivity)mActivity).onImageLoaded(finalBitmap, originalPath, finalBitmapRealSize);
					}
				});
			}
		}
	}
	
	public void init() {
		// Call this after start(), because getLooper returns null for a thread that has not
		// started.
		mHandler = new Handler(getLooper());
	}
	
	/**
	 * Drops every pending request tied to aImageView; a null view removes nothing.
	 */
	public void removeView(ImageView aImageView) {
		synchronized(photosQueue.listOfPhotos) {
			photosQueue.clean(aImageView);
		}
	}
	
	public void AddItemToGet(String aFullPath, int aIsProtected, String aProtectedUniqueId, ImageView aImageView, boolean aHasPriority, boolean aUseHigherResolution, int aPosition, int aIsVideo) {
		synchronized(photosQueue.listOfPhotos) {
			// Any earlier request for the same path is removed first, so each path is queued at
			// most once. A priority request then goes to the head and is decoded next.
			photosQueue.clean(aFullPath);
			PhotoToLoad photoToLoad = new PhotoToLoad(aFullPath, aIsProtected, aProtectedUniqueId, aImageView, aUseHigherResolution, aPosition, aIsVideo);
			if (aHasPriority) {
				photosQueue.listOfPhotos.add(0, photoToLoad);
			}
			else {
				photosQueue.listOfPhotos.add(photoToLoad);
			}
		} 
		mHandler.post(new Runnable() {				
			public void run() {
				getBitmaps();				
			}
		});
	}
	
	private class PhotoToLoad {
		public String fullPath;
		public String protectedUniqueId;
		public ImageView imageView;
		public int isProtected;
		public boolean useHigherResolution;
		public int position;
		public int isVideo;
		public PhotoToLoad(String aFullPath, int aIsProtected, String aProtectedUniqueId, ImageView aImageView, boolean aUseHigherResolution, int aPosition, int aIsVideo) {
			fullPath = aFullPath;
			imageView = aImageView;
			isProtected = aIsProtected;
			protectedUniqueId = aProtectedUniqueId;
			useHigherResolution = aUseHigherResolution;
			position = aPosition;
			isVideo = aIsVideo;
		}
	}
	
	
	/**
	 * Callers must hold the listOfPhotos lock. The clean loops advance the index only when nothing
	 * was removed, so adjacent matches are not skipped.
	 */
	class PhotosQueue{
		private ArrayList<PhotoToLoad> listOfPhotos=new ArrayList<PhotoToLoad>();
		public PhotoToLoad getPhotoByPath(String aPath) {
			
			for(int j = 0; j < listOfPhotos.size(); j++) {
				if (listOfPhotos.get(j).fullPath.equals(aPath)) { 
					return listOfPhotos.get(j);
				}
			}
			
			return null;
		}
		public void clean(ImageView aImageView){
			if (aImageView == null) return;
			for(int j = 0; j < listOfPhotos.size();){
				if (listOfPhotos.get(j).imageView == aImageView) {
					listOfPhotos.remove(j);
				}
				else ++j;
			}
		}	
		public void clean(String aFullPath){
			for(int j = 0; j < listOfPhotos.size();){
				if (listOfPhotos.get(j).fullPath.equals(aFullPath)) {
					Log.i("BI", "Removing path " + aFullPath);
					listOfPhotos.remove(j);
				}
				else ++j;
			}
		}		
	}	
}
