/*
 * Only top-level files of the given folder are copied, into a folder of the same name, and
 * REPLACE_EXISTING lets a run repeat over earlier copies. Without -Dphotos, or when listFiles
 * returns null, nothing is copied and the app starts on empty storage. The wait then polls
 * getThumbnailForPath for each listed folder's thumbnail, and an empty folder list passes at once.
 */
package com.melvidex.photo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start for a person (not part of the test run): copies the images of -Dphotos=DIR into the emulated external
 * storage, starts the launcher, waits for the scan and the thumbnails, prints the Folders screen and saves a picture of it.
 * mvn test -Dtest=StartApp -Dphotos=DIR
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		String photos = System.getProperty("photos");
		if (photos != null) {
			File source = new File(photos);
			File target = new File(storage(), source.getName());
			target.mkdirs();
			File[] files = source.listFiles();
			for (File file : files == null ? new File[0] : files) {
				if (file.isFile()) Files.copy(file.toPath(), new File(target, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		ListOfFoldersActivity activity = startApp();
		waitForScan();
		// Done once every listed folder's thumbnail is available from the thumbnail manager.
		runUntil(() -> {
			for (CommonListAdapterItem item : Globals.mFolderManager.mFoldersWithImages) {
				if (Globals.mThumbnailManager.getThumbnailForPath(item.thumbnailFullPath, null) == null) return false;
			}
			return true;
		});
		System.out.println("Folders screen:");
		for (CommonListAdapterItem item : Globals.mFolderManager.mFoldersWithImages) {
			System.out.println("  " + item.title + "  (" + item.numImages + " images)  " + item.folderFullPath);
		}
		View screen = activity.getWindow().getDecorView();
		// The decor view is drawn at its laid-out size into an ARGB_8888 bitmap.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File png = new File("target/folders-screen.png");
		// The stream is closed by try-with-resources; PNG is lossless, so the 100 only fills the
		// quality argument.
		try (OutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the screen: " + png.getAbsolutePath());
	}
}
