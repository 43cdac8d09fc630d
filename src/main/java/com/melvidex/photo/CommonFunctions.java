package com.melvidex.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.melvidex.database.DatabaseCreator.TableExcludedFolder;
import com.melvidex.database.DatabaseCreator.TableIncludedFolder;
import com.melvidex.photo.Globals.RotateType;
import com.melvidex.photo.Globals.SortByType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class CommonFunctions {
	public static void logHeap() {
		// The native sizes are divided as doubles. The Runtime values below are divided as longs
		// first, so they print whole megabytes.
		Double allocated = new Double(Debug.getNativeHeapAllocatedSize()) / new Double((1048576.0));
		Double available = new Double(Debug.getNativeHeapSize()) / 1048576.0;
		Double free = new Double(Debug.getNativeHeapFreeSize()) / 1048576.0;

		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);

		Log.d("gettings", "debug. =================================");
		Log.d("gettings", "debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free)");
		Log.d("gettings", "debug.memory: allocated: " + df.format(new Double(Runtime.getRuntime().totalMemory() / 1048576)) + "MB of " + df.format(new Double(Runtime.getRuntime().maxMemory() / 1048576)) + "MB (" + df.format(new Double(Runtime.getRuntime().freeMemory() / 1048576)) + "MB free)");
	}

	// True when aPath is aFolderPath or lies inside it. Whole path segments are compared, so
	// "/a/bc" is not inside "/a/b".
	public static boolean isInFolder(String aPath, String aFolderPath) {
		return (aPath + "/").startsWith(aFolderPath.endsWith("/") ? aFolderPath : aFolderPath + "/");
	}

	// checks if the given folder can be processed.
	// if the folder exists in the excluded folders, the given folder will not be processed and the return value
	// will be false.
	public static boolean mayProcessFolder(File aRootDir, ArrayList<TableExcludedFolder> aExcludedFolders, ArrayList<TableIncludedFolder> aIncludedFolders) {
		boolean result = true;

		// hidden folder or MP3 folder, don't process this!
		if (aRootDir.getName().startsWith(".") || aRootDir.getName().startsWith("MP3")) {
			result = false;
		}

		// look for excluded folder in the excluded list
		for (TableExcludedFolder excludedFolder : aExcludedFolders) {
			if (excludedFolder.fullPath.equals(aRootDir.getAbsolutePath())) {
				result = false;
				break;
			}
			else if (isInFolder(aRootDir.getAbsolutePath(), excludedFolder.fullPath)) {
				result = false;
				break;
			}
		}

		// folders containing a .nomedia file are not processed either
		if (result == false) {

		} else {
			File file = new File(aRootDir, ".nomedia");
			if (file.exists()) {
				result = false;
			}
		}

		return result;
	}

	// only jpg, png and gif files can be processed.
	public static boolean fileIsOK(File aFile) {
		boolean isOk = false;

		if (aFile != null) {
			final String jpgSuffix = ".jpg";
			final String pngSuffix = ".png";
			final String gifSuffix = ".gif";

			String fileName = aFile.getName().toLowerCase();

			if (fileName.endsWith(jpgSuffix) || fileName.endsWith(pngSuffix) || fileName.endsWith(gifSuffix)) {
				isOk = true;
			}
		}

		return isOk;
	}

	// checks if the specified folder full path already exists in the items given.
	// returns the matching item if it exists, returns null if it doesn't exist
	public static CommonListAdapterItem folderItemExists(ArrayList<CommonListAdapterItem> aItems, String aFullPath) {
		CommonListAdapterItem item = null;

		for (int i = 0; i <= aItems.size() - 1; i++) {
			item = aItems.get(i);

			if (item.folderFullPath.equals(aFullPath)) {
				return item;
			}
		}

		return null;
	}

	/**
	 * listFiles returns null for a non-directory or on an I/O error, which gives false. Subfolders
	 * are not searched.
	 */
	public static boolean folderHasAtLeastOneFile(File aFile) {
		boolean hasFile = false;

		// get all files in this folder
		File[] files = aFile.listFiles();

		if (files != null) {
			for (File f : files) {
				if (fileIsOK(f)) {
					hasFile = true;
					break;
				}
			}
		}

		return hasFile;
	}

	/**
	 * Counts only direct children, and gives 0 when the folder can't be listed.
	 */
	public static int getNumFiles(File aFile) {
		int numFiles = 0;

		// get all files in this folder
		File[] files = aFile.listFiles();

		if (files != null) {
			for (File f : files) {
				if (fileIsOK(f)) {
					numFiles++;
				}
			}
		}

		return numFiles;
	}

	// get the exif orientation of the image. Returns 0 if the exif data can't be read
	public static int getRotation(String aFullPath) {
		int exifOrientation = 0;

		try {
			// reading exif info about this image
			ExifInterface exif;
			exif = new ExifInterface(aFullPath);

			exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
			// image doesn't have valid exif data
		}

		return exifOrientation;
	}

	/**
	 * Uses the same result layout as the other decodeFile. It halves only while both halves stay
	 * at least aNewSize, so 1600x1200 with 300 gives scale 4 (400x300). A non-null aBitmap is
	 * returned as is, but the file is still opened to read its size.
	 */
	public static Object[] decodeFile(File f, int aNewSize, Bitmap aBitmap) {
		Object[] objects = new Object[3];
		objects[0] = null;

		try {
			// decode image size
			Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			try (FileInputStream stream = new FileInputStream(f)) {
				BitmapFactory.decodeStream(stream, null, o);
			}

			// find the correct scale value. It should be the power of 2.
			int scale = 1;

			int width_tmp = o.outWidth, height_tmp = o.outHeight;

			objects[1] = o.outWidth;
			objects[2] = o.outHeight;

			while (true) {
				if (width_tmp / 2 < aNewSize || height_tmp / 2 < aNewSize)
					break;
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// decode with inSampleSize
			o.inJustDecodeBounds = false;
			o.inSampleSize = scale;

			if (aBitmap == null) {
				Log.i("BI", "Decoding bitmap....");
				try (FileInputStream stream = new FileInputStream(f)) {
					objects[0] = BitmapFactory.decodeStream(stream, null, o);
				}
			} else {
				Log.i("BI", "NOT decoding bitmap....");
				objects[0] = aBitmap;
			}
		} catch (IOException e) {
		}

		return objects;
	}

	/**
	 * Returns {bitmap or null, original width, original height}. The sample size is halved until
	 * both sides are at most 2048 and one side would drop below the requested size. Example:
	 * 4000x3000 asked for 500x500 gives 2000x1500, then 1000x750, and stops with scale 4 because
	 * 750/2 is below 500.
	 */
	public static Object[] decodeFile(File f, int aNewXSize, int aNewYSize) {
		Object[] objects = new Object[3];
		objects[0] = null;

		try {
			// decode image size
			Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			try (FileInputStream stream = new FileInputStream(f)) {
				BitmapFactory.decodeStream(stream, null, o);
			}

			// find the correct scale value. It should be the power of 2.
			int scale = 1;

			int width_tmp = o.outWidth, height_tmp = o.outHeight;

			objects[1] = o.outWidth;
			objects[2] = o.outHeight;

			// keep halving while the image is larger than 2048 or still at least twice the requested size
			while (true) {
				if (width_tmp <= 2048 && height_tmp <= 2048 && (width_tmp / 2 < aNewXSize || height_tmp / 2 < aNewYSize))
					break;
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// decode with inSampleSize
			o.inJustDecodeBounds = false;
			o.inSampleSize = scale;

			int i = 0;

			// retry with a bigger sample size when running out of memory
			while (i < 5) {
				try (FileInputStream stream = new FileInputStream(f)) {
					objects[0] = BitmapFactory.decodeStream(stream, null, o);
					break;
				} catch (OutOfMemoryError err) {
					Globals.mThumbnailManager.clearCache();
					o.inSampleSize++;
					i++;
				}
			}
		} catch (IOException | OutOfMemoryError e) {
		}

		return objects;
	}

	/**
	 * Only one side is compared with the requested size. Width is used when the bitmap's aspect
	 * ratio is at least the screen's, and height otherwise.
	 */
	public static Object[] decodeFileForImageReader(File f, int aNewXSize, int aNewYSize, float aScreenAspectRation, float aBitmapAspectRatio) {
		Object[] objects = new Object[3];
		objects[0] = null;

		try {
			// decode image size
			Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			try (FileInputStream stream = new FileInputStream(f)) {
				BitmapFactory.decodeStream(stream, null, o);
			}

			// find the correct scale value. It should be the power of 2.
			int scale = 1;

			int width_tmp = o.outWidth, height_tmp = o.outHeight;

			objects[1] = o.outWidth;
			objects[2] = o.outHeight;

			// keep halving while the image is larger than 2048 or the limiting side is still at least twice the requested size
			while (true) {
				if (width_tmp <= 2048 && height_tmp <= 2048 && ((aBitmapAspectRatio >= aScreenAspectRation) ? width_tmp / 2 < aNewXSize : height_tmp / 2 < aNewYSize))
					break;
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// decode with inSampleSize
			o.inJustDecodeBounds = false;
			o.inSampleSize = scale;

			try (FileInputStream stream = new FileInputStream(f)) {
				objects[0] = BitmapFactory.decodeStream(stream, null, o);
			}
		} catch (IOException e) {
		}

		return objects;
	}

	/**
	 * Height comes before width in the arguments. A non-null original is always recycled, so
	 * callers must not use it afterwards.
	 */
	public static Bitmap cropBitmap(Bitmap original, int height, int width) {
		Bitmap croppedImage;

		if (original == null)
			croppedImage = null;
		else {
			// create new canvas
			croppedImage = Bitmap.createBitmap(width, height, Globals.THUMBS_BITMAP_CONFIG);
			croppedImage.eraseColor(0x00000000);

			Canvas canvas = new Canvas(croppedImage);

			// draw the image using the canvas
			if (Globals.drawSquareThumbs) {
				Rect rectSource = new Rect(0, 0, original.getWidth(), original.getHeight());
				Rect rectDest = new Rect(0, 0, width, height);

				// Crop the source so that it matches the destination aspect ratio.
				int deltaX = (rectSource.width() - rectDest.width()) / 2;
				int deltaY = (rectSource.height() - rectDest.height()) / 2;
				rectSource.inset(Math.max(0, deltaX), Math.max(0, deltaY));
				rectDest.inset(Math.max(0, -deltaX), Math.max(0, -deltaY));

				canvas.drawBitmap(original, rectSource, rectDest, null);
			}
			// dispose of the original
			original.recycle();
		}

		return croppedImage;
	}

	/**
	 * Height comes before width in the arguments. The original is not recycled here.
	 */
	public static Bitmap scaleBitmap(Bitmap original, int aHeight, int aWidth, Paint aPaint) {
		Bitmap resizedImage;

		if (original == null)
			resizedImage = null;
		else {
			int width = original.getWidth();
			int height = original.getHeight();
			float ratio;
			int newWidth;
			int newHeight;

			// Square thumbs scale the shorter side to the target so the image covers the square
			// before cropping. Otherwise the longer side is fitted. Example: 400x300 into 100x100
			// gives 133x100 here and 100x75 in the other branch.
			if (Globals.drawSquareThumbs) {
				if (width < height)
					ratio = (float) aWidth / width;
				else
					ratio = (float) aHeight / height;

				// set the new width and height
				newWidth = Math.round(width * ratio);
				newHeight = Math.round(height * ratio);
			} else {
				if (width > height)
					ratio = (float) aWidth / width;
				else
					ratio = (float) aHeight / height;
				newWidth = Math.round(width * ratio);
				newHeight = Math.round(height * ratio);
			}

			// create new canvas
			resizedImage = Bitmap.createBitmap(newWidth, newHeight, Globals.THUMBS_BITMAP_CONFIG);
			Canvas canvas = new Canvas(resizedImage);

			// draw the image using the canvas
			Rect rectSource = new Rect(0, 0, width, height);
			Rect rectDest = new Rect(0, 0, newWidth, newHeight);
			// This sets filtering on the caller's Paint, and it stays set after return.
			if (aPaint != null)
				aPaint.setFilterBitmap(true);
			canvas.drawBitmap(original, null, rectDest, aPaint);
		}

		return resizedImage;
	}

	/**
	 * Flip orientations have no case, so they get an identity matrix and a plain copy. For any
	 * orientation other than ORIENTATION_NORMAL a new bitmap is returned, and aBitmap is left for
	 * the caller to release.
	 */
	public static Bitmap rotateBitmap(Bitmap aBitmap, int aOrientation) {
		Bitmap bitmap;

		if (aBitmap == null)
			bitmap = null;
		else {
			bitmap = aBitmap;

			if (aOrientation != ExifInterface.ORIENTATION_NORMAL) {
				Matrix matrix = new Matrix();
				switch (aOrientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					matrix.postRotate(90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					matrix.postRotate(180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					matrix.postRotate(270);
					break;
				}
				bitmap = Bitmap.createBitmap(aBitmap, 0, 0, aBitmap.getWidth(), aBitmap.getHeight(), matrix, true);
			}
		}

		return bitmap;
	}

	public static String emptyIfNull(String aValue) {
		String result = "";

		if (aValue != null)
			result = aValue;

		return result;
	}

	/**
	 * Example: at density 2.0, 10 dip is 20 pixels. Globals.mApplicationContext must be set before
	 * this is called.
	 */
	public static float getPixelsFromDip(float aValueDip) {
		float pixels;
		final float scale = Globals.mApplicationContext.getResources().getDisplayMetrics().density;

		pixels = aValueDip * scale;

		return pixels;
	}

	public static float getDipFromPixels(float aValuePixels) {
		float dips;
		final float scale = Globals.mApplicationContext.getResources().getDisplayMetrics().density;

		dips = aValuePixels / scale;

		return dips;
	}

	/**
	 * Database rows are removed before the files are deleted. The result of each file delete is
	 * ignored.
	 */
	public static void deleteImages(ArrayList<ImageAdapterItem> aSelectedImages) {
		// first remove this image from ALL albums
		Globals.mDatabaseWrapper.removeImagesFromAnyAlbum(aSelectedImages);

		// also remove it from the data
		Globals.mDatabaseWrapper.removeImagesFromDB(aSelectedImages);

		// and the protected file if exists
		Globals.mDatabaseWrapper.removeImagesFromProtectedFolders(aSelectedImages);

		for (ImageAdapterItem image : aSelectedImages) {
			// if this image was not protected, then it will be removed
			if (image.isProtected == 0) {
				// with this we can delete the file from the sdcard
				File file = new File(image.imagePath);

				// delete the file from the sdcard
				file.delete();
			} else {
				// remove the protected image.
				// with this we can delete the protected image from the sdcard
				File file = new File(getProtectedFilePath(image.protectedUniqueId));
				file.delete();
			}
		}
	}

	// returns the encoded string
	public static String getSHA256EncodedString(String aValue) {
		MessageDigest md;
		String result = "";

		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			return result;
		}

		// getBytes uses the platform default charset, and a null aValue throws.
		byte[] hash = md.digest(aValue.getBytes());
		StringBuffer sb = new StringBuffer();

		for (byte b : hash) {
			// Bytes below 0x10 give one hex digit, not two (0x0a becomes "a"), so the result may
			// be shorter than 64 characters. Anything compared with this output has to be built
			// the same way.
			sb.append(Integer.toHexString(b & 0xff));
		}

		result = sb.toString();

		return result;
	}

	// gets the sort type as an integer number
	public static int getIntSortType(SortByType aValue) {
		int sortType = Globals.SORT_NAME_ASC;

		switch (aValue) {
		case sbExifPhotoTakenDateDescending:
			sortType = Globals.SORT_EXIF_PHOTO_TAKEN_DATE_DESC;
			break;

		case sbExifPhotoTakenDateAscending:
			sortType = Globals.SORT_EXIF_PHOTO_TAKEN_DATE_ASC;
			break;

		case sbLastModifiedDateDescending:
			sortType = Globals.SORT_LAST_MODIFIED_DATE_DESC;
			break;

		case sbLastModifiedDateAscending:
			sortType = Globals.SORT_LAST_MODIFIED_DATE_ASC;
			break;

		case sbNumImagesDescending:
			sortType = Globals.SORT_NUM_IMAGES_DESC;
			break;

		case sbNumImagesAscending:
			sortType = Globals.SORT_NUM_IMAGES_ASC;
			break;

		case sbNameDescending:
			sortType = Globals.SORT_NAME_DESC;
			break;

		case sbNameAscending:
			sortType = Globals.SORT_NAME_ASC;
			break;

		case sbRatingDescending:
			sortType = Globals.SORT_RATINGS_DESC;
			break;

		case sbRatingAscending:
			sortType = Globals.SORT_RATINGS_ASC;
			break;
		}

		return sortType;
	}

	// gets the sort type given the number. If it could not be found, default will be sbNameAscending
	public static SortByType getSortByType(int aValue) {
		SortByType sortBy;

		switch (aValue) {
		case Globals.SORT_EXIF_PHOTO_TAKEN_DATE_DESC:
			sortBy = SortByType.sbExifPhotoTakenDateDescending;
			break;

		case Globals.SORT_EXIF_PHOTO_TAKEN_DATE_ASC:
			sortBy = SortByType.sbExifPhotoTakenDateAscending;
			break;

		case Globals.SORT_LAST_MODIFIED_DATE_DESC:
			sortBy = SortByType.sbLastModifiedDateDescending;
			break;

		case Globals.SORT_LAST_MODIFIED_DATE_ASC:
			sortBy = SortByType.sbLastModifiedDateAscending;
			break;

		case Globals.SORT_NUM_IMAGES_ASC:
			sortBy = SortByType.sbNumImagesAscending;
			break;

		case Globals.SORT_NUM_IMAGES_DESC:
			sortBy = SortByType.sbNumImagesDescending;
			break;

		case Globals.SORT_NAME_ASC:
			sortBy = SortByType.sbNameAscending;
			break;

		case Globals.SORT_NAME_DESC:
			sortBy = SortByType.sbNameDescending;
			break;

		case Globals.SORT_RATINGS_DESC:
			sortBy = SortByType.sbRatingDescending;
			break;

		case Globals.SORT_RATINGS_ASC:
			sortBy = SortByType.sbRatingAscending;
			break;

		default:
			sortBy = SortByType.sbNameAscending;
			break;
		}

		return sortBy;
	}

	// returns the sort type given the menu id. If the id could not be found, return aDefaultSortByType given here
	public static SortByType getSortBy(int aMenuItemId, SortByType aDefaultSortByType) {
		switch (aMenuItemId) {
		case R.id.sortByNameAscending:
			aDefaultSortByType = SortByType.sbNameAscending;
			break;

		case R.id.sortByNameDescending:
			aDefaultSortByType = SortByType.sbNameDescending;
			break;

		case R.id.sortByNumImagesDescending:
			aDefaultSortByType = SortByType.sbNumImagesDescending;
			break;

		case R.id.sortByNumImagesAscending:
			aDefaultSortByType = SortByType.sbNumImagesAscending;
			break;

		case R.id.sortByDateDescending:
			aDefaultSortByType = SortByType.sbLastModifiedDateDescending;
			break;

		case R.id.sortByDateAscending:
			aDefaultSortByType = SortByType.sbLastModifiedDateAscending;
			break;

		case R.id.sortByPhotoTakenDateDescending:
			aDefaultSortByType = SortByType.sbExifPhotoTakenDateDescending;
			break;

		case R.id.sortByPhotoTakenDateAscending:
			aDefaultSortByType = SortByType.sbExifPhotoTakenDateAscending;
			break;

		case R.id.sortByRatingAscending:
			aDefaultSortByType = SortByType.sbRatingAscending;
			break;

		case R.id.sortByRatingDescending:
			aDefaultSortByType = SortByType.sbRatingDescending;
			break;
		}

		return aDefaultSortByType;
	}

	public static void selectSortingItem(SortByType aSortBy, ContextMenu aMenu) {
		// This stays 0 when aSortBy has no case. findItem then finds nothing and no item is
		// checked.
		int idToSelect = 0;

		switch (aSortBy) {
		case sbExifPhotoTakenDateDescending:
			idToSelect = R.id.sortByPhotoTakenDateDescending;
			break;

		case sbExifPhotoTakenDateAscending:
			idToSelect = R.id.sortByPhotoTakenDateAscending;
			break;

		case sbLastModifiedDateDescending:
			idToSelect = R.id.sortByDateDescending;
			break;

		case sbLastModifiedDateAscending:
			idToSelect = R.id.sortByDateAscending;
			break;

		case sbNumImagesDescending:
			idToSelect = R.id.sortByNumImagesDescending;
			break;

		case sbNumImagesAscending:
			idToSelect = R.id.sortByNumImagesAscending;
			break;

		case sbNameDescending:
			idToSelect = R.id.sortByNameDescending;
			break;

		case sbNameAscending:
			idToSelect = R.id.sortByNameAscending;
			break;

		case sbRatingAscending:
			idToSelect = R.id.sortByRatingAscending;
			break;

		case sbRatingDescending:
			idToSelect = R.id.sortByRatingDescending;
			break;
		}

		// now select the menu item
		MenuItem radio = aMenu.findItem(idToSelect);
		if (radio != null)
			radio.setChecked(true);
	}

	// gets the new orientation for the old orientation given. Rotate to aRotate
	public static int getNewOrientation(int aOrientation, RotateType aRotate) {
		if (aOrientation == ExifInterface.ORIENTATION_NORMAL) {
			switch (aRotate) {
			case ROTATE_180:
				return ExifInterface.ORIENTATION_ROTATE_180;

			case ROTATE_LEFT:
				return ExifInterface.ORIENTATION_ROTATE_270;

			case ROTATE_RIGHT:
				return ExifInterface.ORIENTATION_ROTATE_90;
			}
		} else if (aOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			switch (aRotate) {
			case ROTATE_180:
				return ExifInterface.ORIENTATION_ROTATE_270;

			case ROTATE_LEFT:
				return ExifInterface.ORIENTATION_NORMAL;

			case ROTATE_RIGHT:
				return ExifInterface.ORIENTATION_ROTATE_180;
			}
		} else if (aOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			switch (aRotate) {
			case ROTATE_180:
				return ExifInterface.ORIENTATION_NORMAL;

			case ROTATE_LEFT:
				return ExifInterface.ORIENTATION_ROTATE_90;

			case ROTATE_RIGHT:
				return ExifInterface.ORIENTATION_ROTATE_270;
			}
		} else if (aOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			switch (aRotate) {
			case ROTATE_180:
				return ExifInterface.ORIENTATION_ROTATE_90;

			case ROTATE_LEFT:
				return ExifInterface.ORIENTATION_ROTATE_180;

			case ROTATE_RIGHT:
				return ExifInterface.ORIENTATION_NORMAL;
			}
		}

		return ExifInterface.ORIENTATION_NORMAL;
	}

	// gets the orientation to pass to the ExifInterface; unknown values map to ORIENTATION_NORMAL
	public static int getExifInterfaceOrientation(int aOrientation) {
		int exifOrientation = ExifInterface.ORIENTATION_NORMAL;

		switch (aOrientation) {
		case ExifInterface.ORIENTATION_ROTATE_180:
			exifOrientation = ExifInterface.ORIENTATION_ROTATE_180;
			break;

		case ExifInterface.ORIENTATION_ROTATE_90:
			exifOrientation = ExifInterface.ORIENTATION_ROTATE_90;
			break;

		case ExifInterface.ORIENTATION_ROTATE_270:
			exifOrientation = ExifInterface.ORIENTATION_ROTATE_270;
			break;
		}

		return exifOrientation;
	}

	public static void readDefaultSharedPreferences(SharedPreferences aSettings) {
		Globals.passwordHash = aSettings.getString(Globals.PREFERENCES_PASSWORD_HASH, "");
		Globals.isSlideshowEndless = aSettings.getBoolean(Globals.PREFERENCES_IS_SLIDESHOW_ENDLESS, true);
		Globals.isImageViewerEndless = aSettings.getBoolean(Globals.PREFERENCES_IS_IMAGE_VIEWER_ENDLESS, true);
		Globals.shuffleSlideshow = aSettings.getBoolean(Globals.PREFERENCES_SHUFFLE_SLIDESHOW, false);
		// Numeric settings are stored as strings, so they are parsed here. A stored non-numeric
		// string throws NumberFormatException.
		Globals.slideshowSpeed = Integer.parseInt(aSettings.getString(Globals.PREFERENCES_SLIDESHOW_INTERVAL, "5"));
		Globals.drawThumbnailsBorder = aSettings.getBoolean(Globals.PREFERENCES_DRAW_THUMBS_BORDER, true);
		Globals.showRatings = aSettings.getBoolean(Globals.PREFERENCES_SHOW_RATINGS, true);

		Globals.listsNumColumnsPortrait = Integer.parseInt(aSettings.getString(Globals.PREFERENCES_PORTRAIT_NUM_COLUMNS, Integer.toString(Globals.getPortraitDefaultNumListColumns())));
		Globals.listsNumColumnsLandscape = Integer.parseInt(aSettings.getString(Globals.PREFERENCES_LANDSCAPE_NUM_COLUMNS, Integer.toString(Globals.getLandscapeDefaultNumListColumns())));

		Globals.optimizeForSmoothness = aSettings.getBoolean(Globals.PREFERENCES_OPTIMIZE_FOR_SMOOTHNESS, false);
		Globals.drawSquareThumbs = aSettings.getBoolean(Globals.PREFERENCES_DRAW_SQUARE_THUMBS, true);
		Globals.enlargeSmallImagesToFitScreen = aSettings.getBoolean(Globals.PREFERENCES_ENLARGE_SMALL_IMAGES, true);
		Globals.thumbnailsSidebarPositionInLandscapeMode = Integer.parseInt(aSettings.getString(Globals.PREFERENCES_THUMBS_SIDEBAR_LANDSCAPE, Integer.toString(Globals.THUMBS_SIDEBAR_RIGHT)));
		Globals.thumbnailsSidebarPositionInPortraitMode = Integer.parseInt(aSettings.getString(Globals.PREFERENCES_THUMBS_SIDEBAR_PORTRAIT, Integer.toString(Globals.THUMBS_SIDEBAR_BOTTOM)));
		Globals.thumbnailsSidebarNumColumns = Integer.parseInt(aSettings.getString(Globals.PREFERENCES_THUMBS_SIDEBAR_NUM_COLUMNS, Integer.toString(Globals.THUMBS_SIDEBAR_DEFAULT_NUM_COLUMNS)));
		Globals.thumbnailsSidebarThumbsSize = Integer.parseInt(aSettings.getString(Globals.PREFERENCES_THUMBS_SIDEBAR_THUMBS_SIZE, Integer.toString(Globals.THUMBS_SIDEBAR_DEFAULT_THUMBS_SIZE)));
		Globals.imageViewerSwipeLength = Integer.parseInt(aSettings.getString(Globals.PREFERENCES_IMAGE_VIEWER_SWIPE_LENGTH, Integer.toString(Globals.SWIPE_LENGTH_SHORT)));

		// read preference about showing videos
		Globals.showVideos = aSettings.getBoolean(Globals.PREFERENCES_SHOW_VIDEOS, true);
		Globals.imageBrowserThumbsSizeLandscape = Integer.parseInt(aSettings.getString(Globals.PREFERENCES_THUMBS_SIZE_BROWSER_LANDSCAPE, Integer.toString(Globals.THUMBS_SIZE_LARGE)));
		Globals.imageBrowserThumbsSizePortrait = Integer.parseInt(aSettings.getString(Globals.PREFERENCES_THUMBS_SIZE_BROWSER_PORTRAIT, Integer.toString(Globals.THUMBS_SIZE_LARGE)));
	}

	public static void savePreferencesWithVariousDefaults(Activity aActivity) {
		// saves the current number of columns into the default preferences so that the settings
		// activity shows the values in use.
		SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(aActivity);
		SharedPreferences.Editor editor = customSharedPreference.edit();

		// Now edit the values
		editor.putString(Globals.PREFERENCES_PORTRAIT_NUM_COLUMNS, Integer.toString(Globals.listsNumColumnsPortrait));
		editor.putString(Globals.PREFERENCES_LANDSCAPE_NUM_COLUMNS, Integer.toString(Globals.listsNumColumnsLandscape));

		// Save the values back out to the apps preferences
		editor.commit();
	}

	// returns true if there is a folder in aNewFolder in the the included folders in aIncludedFolders
	public static boolean includedFolderAlreadyInDb(ArrayList<TableIncludedFolder> aIncludedFolders, String aNewFolder) {
		boolean alreadyIn = false;

		for (TableIncludedFolder folder : aIncludedFolders) {
			if (folder.fullPath.equals(aNewFolder)) {
				alreadyIn = true;
				break;
			}
		}

		return alreadyIn;
	}

	public static void shareOneImage(String aFullPath, Activity aActivity) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		File file = new File(aFullPath);
		Uri uri = Uri.fromFile(file);

		sharingIntent.setType("image/jpg");
		sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);

		aActivity.startActivity(Intent.createChooser(sharingIntent, "Share using"));
	}

	public static void savePreferences(Context mContext) {
		// Uses the "preferences" file, not the default preferences. Key names must match exactly
		// wherever they are read.
		SharedPreferences settings = mContext.getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt(Globals.PREFERENCES_SORT_IMAGES, getIntSortType(Globals.imagesSortBy));
		editor.putInt(Globals.PREFERENCES_SORT_ALBUMS, getIntSortType(Globals.albumsSortBy));
		editor.putInt(Globals.PREFERENCES_SORT_PROTECTED_FOLDERS, getIntSortType(Globals.protectedFoldersSortBy));
		editor.putInt(Globals.PREFERENCES_SORT_FOLDERS, getIntSortType(Globals.foldersSortBy));
		editor.putInt(Globals.PREFERENCES_SORT_TAGS, getIntSortType(Globals.tagsSortBy));
		editor.putInt(Globals.PREFERENCES_SORT_RATINGS, getIntSortType(Globals.ratingsSortBy));
		editor.putBoolean(Globals.PREFERENCES_FIRST_TIME_START, Globals.isFirstTimeStart);
		editor.putBoolean(Globals.PREFERENCES_SHOWED_BETA_DIALOG, Globals.showedBetaDialog);
		editor.putBoolean(Globals.PREFERENCES_HAS_PROCESSED_INCLUDED_FOLDERS, Globals.hasProcessedIncludedFolders);
		editor.putInt(Globals.PREFERENCES_PREVIOUS_RUN_WAS_WITH_VERSION, Globals.previousRunWasWithVersion);
		editor.putBoolean(Globals.PREFERENCES_THUMBNAILS_SIDEBAR_VISIBLE, Globals.thumbnailsSidebarVisible);

		editor.commit();
	}

	/**
	 * No separator is added here, so getProtectedFolder() must already end with one.
	 */
	public static String getProtectedFilePath(String aProtectedFileUniqueId) {
		// return path to file: the protected folder, the unique id and the .ipi extension
		return Globals.getProtectedFolder() + aProtectedFileUniqueId + ".ipi";
	}

	public static void openVideo(Activity aActivity, String aPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		File videoFile = new File(aPath);
		Uri uri = Uri.fromFile(videoFile);
		intent.setDataAndType(uri, "video/*");
		aActivity.startActivity(intent);
	}

	// returns the condition to be used when including videos in the query
	public static String getIsVideosCondition() {
		// Starts with " and " so it can be appended to an existing WHERE clause. It is empty when
		// videos are shown.
		String videosCondition = "";

		// see if we need videos
		if (!Globals.showVideos) {
			videosCondition = " and " + "IsVideo" + "=" + "0" + " ";
		}

		return videosCondition;
	}

	public static void copyFile(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = null;

		try {
			out = new FileOutputStream(dst);
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream, which stops the loop. An existing dst is
			// overwritten.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
			if (out != null)
				out.close();
		}
	}
}
