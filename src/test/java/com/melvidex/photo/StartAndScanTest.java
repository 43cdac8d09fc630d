package com.melvidex.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.database.Cursor;

import org.junit.Test;

import java.io.File;

public class StartAndScanTest extends AppTestBase {

	@Test
	public void aJpegInStorageIsListedAsAFolderWithOneImageAndGetsAThumbnail() throws Exception {
		File image = writeJpeg(new File(storage(), "Camera/one.jpg"));
		ListOfFoldersActivity activity = startApp();
		waitForScan();

		CommonListAdapterItem folder = CommonFunctions.folderItemExists(Globals.mFolderManager.mFoldersWithImages, image.getParent());
		assertNotNull("folder listed", folder);
		assertEquals(1, folder.numImages);
		assertEquals("Camera", folder.title);
		Cursor c = Globals.mDatabaseWrapper.getBitmapCursor(image.getAbsolutePath());
		assertEquals(true, c.moveToFirst());
		assertNotNull("thumbnail stored", c.getBlob(c.getColumnIndex("MicroThumbnail")));
		c.close();
	}
}
