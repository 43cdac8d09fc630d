/*
 * Checks the start-up scan and what follows it: files are written into storage before startApp,
 * and after waitForScan the folder list in Globals.mFolderManager and the Image and Tag tables are
 * read back. Later tests drive the folder observer and check that changed folders land in
 * Globals.mListOfFoldersToRescan. A content provider registered under authority "media" supplies
 * videos from a static list. A custom application class plants a plain file before the app starts.
 */
package com.melvidex.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Color;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StartAndScanTest extends AppTestBase {

	/**
	 * Returns null when the folder is not listed, which the tests that leave folders out rely on.
	 */
	private static CommonListAdapterItem folder(File aFolder) {
		return CommonFunctions.folderItemExists(Globals.mFolderManager.mFoldersWithImages, aFolder.getAbsolutePath());
	}

	@Test
	public void aJpegInStorageIsListedAsAFolderWithOneImageAndGetsAThumbnail() throws Exception {
		File image = writeJpeg(new File(storage(), "Camera/one.jpg"));
		startApp();
		boolean firstStartDialog = false;
		// The first start shows a "First time scan" alert, looked for among all shown dialogs
		// since others may appear as well.
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			firstStartDialog |= dialog instanceof android.app.AlertDialog && "First time scan".contentEquals(shadowOf((android.app.AlertDialog) dialog).getTitle());
		}
		assertTrue(firstStartDialog);
		waitForScan();

		CommonListAdapterItem folder = folder(image.getParentFile());
		assertNotNull("folder listed", folder);
		assertEquals(1, folder.numImages);
		assertEquals("Camera", folder.title);
		Cursor c = Globals.mDatabaseWrapper.getBitmapCursor(image.getAbsolutePath());
		assertTrue(c.moveToFirst());
		assertNotNull("thumbnail stored", c.getBlob(c.getColumnIndex("MicroThumbnail")));
		c.close();
		// No descriptor may stay open on the image once its thumbnail has been made.
		assertEquals("the decoder closed the image", 0, openDescriptors(image));
	}

	@Test
	public void exifDateOrientationCameraAndXmpRatingAndKeywordsAreStored() throws Exception {
		// Colour blue, EXIF date, orientation 6, rating 4 and two keywords, read back below as
		// Rating 4 and Orientation 6.
		File image = writeJpeg(new File(storage(), "Camera/meta.jpg"), Color.BLUE, "2020:05:17 10:20:30", 6, 4, "beach", "sun");
		startApp();
		waitForScan();

		Cursor c = Globals.mDatabaseWrapper.mDatabase.rawQuery(
				"select Rating, Orientation, DatePhotoTaken, CameraMake, CameraModel, _ID from Image where FullPath=?",
				new String[] { image.getAbsolutePath() });
		assertTrue(c.moveToFirst());
		assertEquals(4, c.getInt(0));
		assertEquals(6, c.getInt(1));
		// DatePhotoTaken holds milliseconds; formatting them in the local zone must give back the
		// EXIF time.
		assertEquals("2020-05-17 10:20:30", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(c.getLong(2))));
		assertEquals("TestMake", c.getString(3));
		assertEquals("TestModel", c.getString(4));
		String id = c.getString(5);
		c.close();
		// The updater stores the tags just after it marks the image processed, so the scan may end first.
		runUntil(() -> "2".equals(query("select count(*) from ImageTag where ImageId=?", id)));
		c = Globals.mDatabaseWrapper.mDatabase.rawQuery(
				"select Tag.Tag from Tag, ImageTag where Tag._ID = ImageTag.TagId and ImageTag.ImageId=?", new String[] { id });
		List<String> tags = new ArrayList<String>();
		while (c.moveToNext()) tags.add(c.getString(0));
		c.close();
		// Sorted because the join returns the tags in no fixed order.
		Collections.sort(tags);
		assertEquals(List.of("beach", "sun"), tags);
	}

	@Test
	public void foldersWithoutImagesHiddenOrNomediaFoldersAndOtherFilesAreLeftOut() throws Exception {
		// Pics counts its one JPEG and not notes.txt; Docs holds only text, .hidden starts with a
		// dot and Quiet holds a .nomedia file, so none of the three is listed.
		writeJpeg(new File(storage(), "Pics/a.jpg"));
		Files.write(new File(storage(), "Pics/notes.txt").toPath(), "text".getBytes());
		new File(storage(), "Docs").mkdirs();
		Files.write(new File(storage(), "Docs/readme.txt").toPath(), "text".getBytes());
		writeJpeg(new File(storage(), ".hidden/b.jpg"));
		writeJpeg(new File(storage(), "Quiet/c.jpg"));
		Files.write(new File(storage(), "Quiet/.nomedia").toPath(), new byte[0]);
		startApp();
		waitForScan();

		assertEquals(1, folder(new File(storage(), "Pics")).numImages);
		assertNull(folder(new File(storage(), "Docs")));
		assertNull(folder(new File(storage(), ".hidden")));
		assertNull(folder(new File(storage(), "Quiet")));
	}

	@Test
	public void aNewFileInAWatchedFolderQueuesItsFolderForRescan() throws Exception {
		File first = writeJpeg(new File(storage(), "Watched/a.jpg"));
		startApp();
		waitForScan();
		// Written after the scan, so only the watcher can put Watched on the rescan queue.
		writeJpeg(new File(first.getParentFile(), "b.jpg"));
		runUntil(() -> Globals.mListOfFoldersToRescan.contains(first.getParent()));
	}

	@Test
	public void aFolderMovedInWithSubfoldersHasThemWatchedToo() throws Exception {
		writeJpeg(new File(storage(), "Watched/a.jpg"));
		startApp();
		waitForScan();
		File inner = new File(storage(), "Moved/Inner");
		inner.mkdirs();
		// As the system reports a folder moved into a watched one.
		Globals.mFolderManager.getFolderObserver().onEvent(RecursiveFileObserver.FOLDER_MOVED_TO, inner.getParent());
		// Cleared so that only the write below can satisfy the wait.
		Globals.mListOfFoldersToRescan.clear();
		writeJpeg(new File(inner, "b.jpg"));
		runUntil(() -> Globals.mListOfFoldersToRescan.contains(inner.getAbsolutePath()));
	}

	/** The device's media store, listing the paths of mVideos as videos (a null path as the store may give). */
	public static class MediaStoreOfVideos extends android.content.ContentProvider {
		/**
		 * Static so a test can fill it before the provider is registered; it outlives each test,
		 * which is why every user clears it first.
		 */
		static final List<String> mVideos = new ArrayList<String>();
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(android.net.Uri aUri, String[] aProjection, String aSelection, String[] aArgs, String aOrder) {
			android.database.MatrixCursor cursor = new android.database.MatrixCursor(aProjection);
			// The four values fill the requested columns by position; the first is the row number,
			// since getCount is read before the row is added (1, 2, ...), and a null path gives a
			// null name.
			for (String path : mVideos) cursor.addRow(new Object[] { cursor.getCount() + 1, path, path == null ? null : new File(path).getName(), 10 });
			return cursor;
		}
		@Override public String getType(android.net.Uri aUri) { return null; }
		@Override public android.net.Uri insert(android.net.Uri aUri, android.content.ContentValues aValues) { return null; }
		@Override public int delete(android.net.Uri aUri, String aSelection, String[] aArgs) { return 0; }
		@Override public int update(android.net.Uri aUri, android.content.ContentValues aValues, String aSelection, String[] aArgs) { return 0; }
	}

	@Test
	public void videosOfTheMediaStoreCountInTheirFolderAlsoWhenItIsScannedAgain() throws Exception {
		File clips = new File(storage(), "Clips");
		clips.mkdirs();
		Files.write(new File(clips, "a.mp4").toPath(), new byte[10]);
		MediaStoreOfVideos.mVideos.clear();
		// The null entry must be skipped, so Clips counts only a.mp4, one video.
		MediaStoreOfVideos.mVideos.add(null);
		MediaStoreOfVideos.mVideos.add(new File(clips, "a.mp4").getAbsolutePath());
		org.robolectric.Robolectric.setupContentProvider(MediaStoreOfVideos.class, "media");
		ListOfFoldersActivity activity = startApp();
		waitForScan();
		assertEquals(1, folder(clips).numVideos);

		Files.write(new File(clips, "b.mp4").toPath(), new byte[10]);
		MediaStoreOfVideos.mVideos.add(new File(clips, "b.mp4").getAbsolutePath());
		runUntil(() -> Globals.mListOfFoldersToRescan.contains(clips.getAbsolutePath()));
		// Coming back to the Folders screen rescans the queued folder.
		controller(activity).pause().resume();
		// The count reaches 2 only if the rescan keeps the media store videos of Clips.
		runUntil(() -> folder(clips) != null && folder(clips).numVideos == 2);
	}

	/** The app as it starts where an older version left a plain file at its old protected path. */
	public static class AppWithAFileAtTheOldProtectedPath extends MyApplication {
		@Override
		public void onCreate() {
			try {
				// Runs before super.onCreate, so the app starts with a one-byte plain file at
				// Android/data/<package>/files/protected and a protected folder under
				// InfinityPhotoAlbum already there.
				File old = new File(storage(), "Android/data/" + getPackageName() + "/files/protected");
				old.getParentFile().mkdirs();
				Files.write(old.toPath(), new byte[1]);
				new File(storage(), "InfinityPhotoAlbum/protected").mkdirs();
			} catch (java.io.IOException e) {
				// onCreate cannot throw IOException, so the error is rethrown unchecked and stops
				// the test.
				throw new RuntimeException(e);
			}
			super.onCreate();
		}
	}

	@Test
	@org.robolectric.annotation.Config(application = AppWithAFileAtTheOldProtectedPath.class)
	public void startsWhenTheOldProtectedPathCannotBeListed() throws Exception {
		writeJpeg(new File(storage(), "Pics/a.jpg"));
		startApp();
		waitForScan();
		// The start must get past the plain file and still scan Pics.
		assertEquals(1, folder(new File(storage(), "Pics")).numImages);
	}
}
