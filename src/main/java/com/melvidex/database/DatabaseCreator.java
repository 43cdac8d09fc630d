/*
 * Defines the SQLite schema for the photo album database, opens it through SQLiteOpenHelper and
 * migrates older schemas step by step. onCreate builds the current version directly, while
 * onUpgrade applies each numbered step whose version range covers the old and new versions. The
 * string constants are the single source of table and column names, used both here and by callers
 * that query these tables. The nested static classes are plain row holders that callers fill from
 * query results.
 */
package com.melvidex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.melvidex.photo.Globals;

public class DatabaseCreator extends SQLiteOpenHelper {

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases; fresh installs go
	 * straight to onCreate at this version and skip every migration step.
	 */
	public static final int DATABASE_VERSION = 4;
	public static String DB_NAME = "BI_PhotoAlbum";

	public static final String TABLE_NAME_IMAGE = "Image";
	public static final String TABLE_NAME_TAG = "Tag";
	public static final String TABLE_NAME_IMAGE_TAG = "ImageTag";
	public static final String TABLE_NAME_ALBUM = "Album";
	public static final String TABLE_NAME_IMAGE_ALBUM = "ImageAlbum";
	public static final String TABLE_NAME_EXCLUDED_FOLDER = "ExcludedFolder";
	public static final String TABLE_NAME_PROTECTED_FOLDER = "ProtectedFolder";
	public static final String TABLE_NAME_PROTECTED_FOLDER_IMAGE = "ProtectedFolderImage";
	public static final String TABLE_NAME_INCLUDED_FOLDER = "IncludedFolder";

	public static final String TABLE_IMAGE_COLUMN_ID = "_ID";
	public static final String TABLE_IMAGE_COLUMN_FULL_PATH = "FullPath";
	public static final String TABLE_IMAGE_COLUMN_MICRO_THUMBNAIL = "MicroThumbnail";
	public static final String TABLE_IMAGE_COLUMN_FOLDER = "Folder";
	public static final String TABLE_IMAGE_COLUMN_IMAGE_NAME = "ImageName";
	public static final String TABLE_IMAGE_COLUMN_LAST_MODIFIED_DATE = "LastModifiedDate";
	public static final String TABLE_IMAGE_COLUMN_IS_PROCESSED = "IsProcessed";
	public static final String TABLE_IMAGE_COLUMN_IS_VIDEO = "IsVideo";
	public static final String TABLE_IMAGE_COLUMN_PROCESS_ORDER = "ProcessOrder";
	public static final String TABLE_IMAGE_COLUMN_DATE_PHOTO_TAKEN = "DatePhotoTaken";
	public static final String TABLE_IMAGE_COLUMN_ORIENTATION = "Orientation";
	public static final String TABLE_IMAGE_COLUMN_WIDTH = "Width";
	public static final String TABLE_IMAGE_COLUMN_HEIGHT = "Height";
	public static final String TABLE_IMAGE_COLUMN_RATING = "Rating";
	public static final String TABLE_IMAGE_COLUMN_SIZE = "Size";
	public static final String TABLE_IMAGE_COLUMN_CAMERA_MODEL = "CameraModel";
	public static final String TABLE_IMAGE_COLUMN_CAMERA_MAKE = "CameraMake";
	public static final String TABLE_IMAGE_COLUMN_IS_PROTECTED = "IsProtected";
	public static final String TABLE_IMAGE_COLUMN_PROTECTED_UNIQUE_ID = "ProtectedUniqueId";
	public static final String TABLE_IMAGE_COLUMN_SAVED_X_POS = "SavedXPos";
	public static final String TABLE_IMAGE_COLUMN_SAVED_Y_POS = "SavedYPos";
	public static final String TABLE_IMAGE_COLUMN_SAVED_WIDTH = "SavedWidth";

	public static final String TABLE_TAG_COLUMN_ID = "_ID";
	public static final String TABLE_TAG_COLUMN_TAG = "Tag";

	public static final String TABLE_IMAGE_TAG_COLUMN_ID = "_ID";
	public static final String TABLE_IMAGE_TAG_COLUMN_TAG_ID = "TagId";
	public static final String TABLE_IMAGE_TAG_COLUMN_IMAGE_ID = "ImageId";

	public static final String TABLE_ALBUM_COLUMN_ID = "_ID";
	public static final String TABLE_ALBUM_COLUMN_THUMB_IMAGE_ID = "ThumbnailImageId";
	public static final String TABLE_ALBUM_COLUMN_NAME = "AlbumName";

	public static final String TABLE_IMAGE_ALBUM_COLUMN_ID = "_ID";
	public static final String TABLE_IMAGE_ALBUM_COLUMN_ALBUM_ID = "AlbumId";
	public static final String TABLE_IMAGE_ALBUM_COLUMN_IMAGE_ID = "ImageId";

	public static final String TABLE_EXCLUDED_FOLDER_COLUMN_ID = "_ID";
	public static final String TABLE_EXCLUDED_FOLDER_COLUMN_FOLDER_PATH = "FullPath";

	public static final String TABLE_PROTECTED_FOLDER_COLUMN_ID = "_ID";
	public static final String TABLE_PROTECTED_FOLDER_COLUMN_FOLDER_NAME = "FolderName";

	public static final String TABLE_PROTECTED_FOLDER_IMAGE_COLUMN_ID = "_ID";
	public static final String TABLE_PROTECTED_FOLDER_IMAGE_COLUMN_PROTECTED_FOLDER_ID = "ProtectedFolderId";
	public static final String TABLE_PROTECTED_FOLDER_IMAGE_COLUMN_IMAGE_ID = "ImageId";

	public static final String TABLE_INCLUDED_FOLDER_COLUMN_ID = "_ID";
	public static final String TABLE_INCLUDED_FOLDER_COLUMN_FOLDER_PATH = "FullPath";

	public DatabaseCreator(Context context) {

		// The database file name comes from Globals.getFullDBPath, not from DB_NAME, and no cursor
		// factory is used.
		super(context, Globals.getFullDBPath(context), null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase dbWrite) {
		dbWrite.execSQL("CREATE TABLE ImageTest (" + TABLE_IMAGE_COLUMN_ID + " INTEGER PRIMARY KEY," + TABLE_IMAGE_COLUMN_FULL_PATH + " TEXT, " + TABLE_IMAGE_COLUMN_MICRO_THUMBNAIL + " BLOB) ");
		// FullPath is UNIQUE, so a second insert of the same path conflicts instead of creating a
		// duplicate; ProtectedUniqueId is also UNIQUE, though SQLite still allows many rows with
		// NULL there. IsVideo is part of the table here, so new databases already match what the
		// version 4 upgrade adds.
		dbWrite.execSQL("CREATE TABLE "
						+ TABLE_NAME_IMAGE
						+ " ("
						+ TABLE_IMAGE_COLUMN_ID + " INTEGER PRIMARY KEY,"
						+ TABLE_IMAGE_COLUMN_FULL_PATH + " TEXT UNIQUE, "
						+ TABLE_IMAGE_COLUMN_FOLDER + " TEXT, "
						+ TABLE_IMAGE_COLUMN_IMAGE_NAME + " TEXT, "
						+ TABLE_IMAGE_COLUMN_LAST_MODIFIED_DATE + " INTEGER, "
						+ TABLE_IMAGE_COLUMN_IS_PROCESSED + " INTEGER, "
						+ TABLE_IMAGE_COLUMN_PROCESS_ORDER + " INTEGER, "
						+ TABLE_IMAGE_COLUMN_DATE_PHOTO_TAKEN + " INTEGER, "
						+ TABLE_IMAGE_COLUMN_ORIENTATION + " INTEGER, "
						+ TABLE_IMAGE_COLUMN_WIDTH + " INTEGER, "
						+ TABLE_IMAGE_COLUMN_HEIGHT + " INTEGER, "
						+ TABLE_IMAGE_COLUMN_RATING + " INTEGER, "
						+ TABLE_IMAGE_COLUMN_SIZE + " INTEGER, "
						+ TABLE_IMAGE_COLUMN_CAMERA_MODEL + " TEXT, "
						+ TABLE_IMAGE_COLUMN_CAMERA_MAKE + " TEXT, "
						+ TABLE_IMAGE_COLUMN_IS_PROTECTED + " INTEGER, "
						+ TABLE_IMAGE_COLUMN_PROTECTED_UNIQUE_ID + " TEXT UNIQUE, "
						+ TABLE_IMAGE_COLUMN_SAVED_X_POS + " REAL, "
						+ TABLE_IMAGE_COLUMN_SAVED_Y_POS + " REAL, "
						+ TABLE_IMAGE_COLUMN_SAVED_WIDTH + " INTEGER, "
						+ TABLE_IMAGE_COLUMN_IS_VIDEO + " INTEGER, "
						+ TABLE_IMAGE_COLUMN_MICRO_THUMBNAIL + " BLOB) ");

		// Tag text is UNIQUE, so each tag string maps to exactly one _ID.
		dbWrite.execSQL("CREATE TABLE "
						+ TABLE_NAME_TAG
						+ " ("
						+ TABLE_TAG_COLUMN_ID + " INTEGER PRIMARY KEY,"
						+ TABLE_TAG_COLUMN_TAG + " TEXT UNIQUE)");

		// Join table linking tags to images; no foreign keys or uniqueness are declared, so
		// callers must keep TagId and ImageId valid and avoid duplicate pairs.
		dbWrite.execSQL("CREATE TABLE "
						+ TABLE_NAME_IMAGE_TAG
						+ " ("
						+ TABLE_IMAGE_TAG_COLUMN_ID + " INTEGER PRIMARY KEY,"
						+ TABLE_IMAGE_TAG_COLUMN_TAG_ID + " INTEGER, "
						+ TABLE_IMAGE_TAG_COLUMN_IMAGE_ID + " INTEGER)");

		dbWrite.execSQL("CREATE TABLE "
						+ TABLE_NAME_ALBUM
						+ " ("
						+ TABLE_ALBUM_COLUMN_ID + " INTEGER PRIMARY KEY,"
						+ TABLE_ALBUM_COLUMN_NAME + " TEXT)");

		// Join table linking albums to images, with the same caller-kept integrity as ImageTag.
		dbWrite.execSQL("CREATE TABLE "
						+ TABLE_NAME_IMAGE_ALBUM
						+ " ("
						+ TABLE_IMAGE_ALBUM_COLUMN_ID + " INTEGER PRIMARY KEY,"
						+ TABLE_IMAGE_ALBUM_COLUMN_ALBUM_ID + " INTEGER, "
						+ TABLE_IMAGE_ALBUM_COLUMN_IMAGE_ID + " INTEGER)");

		dbWrite.execSQL("CREATE TABLE "
						+ TABLE_NAME_EXCLUDED_FOLDER
						+ " ("
						+ TABLE_EXCLUDED_FOLDER_COLUMN_ID + " INTEGER PRIMARY KEY,"
						+ TABLE_EXCLUDED_FOLDER_COLUMN_FOLDER_PATH + " TEXT UNIQUE)");

		dbWrite.execSQL("CREATE TABLE "
						+ TABLE_NAME_PROTECTED_FOLDER
						+ " ("
						+ TABLE_PROTECTED_FOLDER_COLUMN_ID + " INTEGER PRIMARY KEY,"
						+ TABLE_PROTECTED_FOLDER_COLUMN_FOLDER_NAME + " TEXT)");

		// Links images to protected folders through plain integer ids, with no declared
		// constraints.
		dbWrite.execSQL("CREATE TABLE "
						+ TABLE_NAME_PROTECTED_FOLDER_IMAGE
						+ " ("
						+ TABLE_PROTECTED_FOLDER_IMAGE_COLUMN_ID + " INTEGER PRIMARY KEY,"
						+ TABLE_PROTECTED_FOLDER_IMAGE_COLUMN_IMAGE_ID + " INTEGER, "
						+ TABLE_PROTECTED_FOLDER_IMAGE_COLUMN_PROTECTED_FOLDER_ID + " INTEGER)");

		// This definition is repeated in the version 3 upgrade step, so any change must be made in
		// both places.
		dbWrite.execSQL("CREATE TABLE "
						+ TABLE_NAME_INCLUDED_FOLDER
						+ " ("
						+ TABLE_INCLUDED_FOLDER_COLUMN_ID + " INTEGER PRIMARY KEY,"
						+ TABLE_INCLUDED_FOLDER_COLUMN_FOLDER_PATH + " TEXT UNIQUE)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase dbWrite, int oldVersion, int newVersion) {
		// Each step runs when the upgrade crosses its version: going from 2 to 4 satisfies
		// oldVersion <= 2 and oldVersion <= 3, so the version 3 and 4 steps run but this one does
		// not. Here ratings below 1, such as -1, become 0; NULL ratings compare as NULL and are
		// left unchanged.
		if(newVersion >= 2 && oldVersion <= 1) {
			dbWrite.execSQL("update " + TABLE_NAME_IMAGE + " set " + TABLE_IMAGE_COLUMN_RATING + "=0 where " + TABLE_IMAGE_COLUMN_RATING + "<1");
		}
		if(newVersion >= 3 && oldVersion <= 2) {
			// The step commits only when setTransactionSuccessful is reached; an exception before
			// that makes endTransaction roll back the table creation.
			dbWrite.beginTransaction();
			try {
				try {
					// Errors from these drops are swallowed, so a database lacking these tables
					// still finishes the migration; if the first drop throws, the second is not
					// attempted.
					dbWrite.execSQL("DROP TABLE ImageTest");
					dbWrite.execSQL("DROP TABLE FolderCache");
				}
				catch(Exception e) {
				}
				dbWrite.execSQL("CREATE TABLE "
								+ TABLE_NAME_INCLUDED_FOLDER
								+ " ("
								+ TABLE_INCLUDED_FOLDER_COLUMN_ID + " INTEGER PRIMARY KEY,"
								+ TABLE_INCLUDED_FOLDER_COLUMN_FOLDER_PATH + " TEXT UNIQUE)");

				ContentValues values = new ContentValues();
				values.put(TABLE_INCLUDED_FOLDER_COLUMN_FOLDER_PATH, Environment.getExternalStorageDirectory().getAbsolutePath());
				dbWrite.setTransactionSuccessful();
			}
			finally {
				dbWrite.endTransaction();
			}
		}
		// ALTER TABLE leaves the new column NULL in existing rows, so the update then marks every
		// existing row as not a video (0).
		if(newVersion >= 4 && oldVersion <= 3) {
			dbWrite.beginTransaction();
			try {
				dbWrite.execSQL("ALTER TABLE " + TABLE_NAME_IMAGE + " ADD COLUMN " + TABLE_IMAGE_COLUMN_IS_VIDEO + " INTEGER");
				dbWrite.execSQL("update " + TABLE_NAME_IMAGE + " set " + TABLE_IMAGE_COLUMN_IS_VIDEO + "=0");
				dbWrite.setTransactionSuccessful();
			}
			finally {
				dbWrite.endTransaction();
			}
		}
	}

	/**
	 * Holds a subset of Image columns for one row; stillExistsOnDisk always starts false and is
	 * never set by anything in this class.
	 */
	public static class TableImage {
		public int id;
		public String fullPath;
		public String imageName;
		public String folder;
		public int isProcessed;
		public int isProtected;
		public boolean stillExistsOnDisk;

		public TableImage(int aID,
						  String aFullPath,
						  String aImageName,
						  String aFolder,
						  int aIsProcessed,
						  int aIsProtected) {
			id = aID;
			fullPath = aFullPath;
			imageName = aImageName;
			folder = aFolder;
			isProcessed = aIsProcessed;
			isProtected = aIsProtected;
			stillExistsOnDisk = false;
		}
	}

	/**
	 * Row holder for the Tag table: its id and tag text.
	 */
	public static class TableTag {
		public long id;
		public String tag;

		public TableTag(long aID,
						String aTag) {
			id = aID;
			tag = aTag;
		}
	}

	/**
	 * Row holder for one ImageTag link between a tag id and an image id.
	 */
	public static class TableImageTag {
		public long id;
		public long tagId;
		public long imageId;

		public TableImageTag(long aId,
							 long aTagId,
							 long aImageId) {
			id = aId;
			tagId = aTagId;
			imageId = aImageId;
		}
	}

	/**
	 * Row holder for an ExcludedFolder entry: its id and full path.
	 */
	public static class TableExcludedFolder {
		public long id;
		public String fullPath;

		public TableExcludedFolder(long aID,
						           String aFullPath) {
			id = aID;
			fullPath = aFullPath;
		}
	}

	/**
	 * Row holder for an IncludedFolder entry: its id and full path.
	 */
	public static class TableIncludedFolder {
		public long id;
		public String fullPath;

		public TableIncludedFolder(long aID,
								   String aFullPath) {
			id = aID;
			fullPath = aFullPath;
		}
	}

	/**
	 * No FolderCache table is created in onCreate, and the version 3 upgrade drops one; the
	 * constructor leaves ThumbnailFullPath null.
	 */
	public static class TableFolderCache {
		public int ID;
		public String FullPath;
		public String FolderName;
		public String ThumbnailFullPath;
		public int ImageCount;

		public TableFolderCache(int aID, String aFullPath, String aFolderName, int aImageCount) {
			ID = aID;
			FullPath = aFullPath;
			FolderName = aFolderName;
			ImageCount = aImageCount;
		}
	}

	/**
	 * Row holder for a ProtectedFolder entry: its id and folder name.
	 */
	public static class TableProtectedFolder {
		public long id;
		public String folderName;

		public TableProtectedFolder(long aID,
						            String aFolderName) {
			id = aID;
			folderName = aFolderName;
		}
	}
}
