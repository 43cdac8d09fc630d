/*
 * Tests of the folders screen. Each test writes fixture folders, starts the app and waits for the
 * scan, then drives sorting, opening, excluding, refreshing, deleting and folder creation through
 * the AppTestBase helpers. Row positions are read back from the folder manager's list, 1-based as
 * press expects.
 */
package com.melvidex.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

import java.io.File;

public class FoldersScreenTest extends AppTestBase {

	private ListOfFoldersActivity startWith(String... aFolders) throws Exception {
		// Each named folder gets one red a.jpg, so the scan lists it as a folder with images.
		for (String folder : aFolders) writeJpeg(new File(storage(), folder + "/a.jpg"));
		ListOfFoldersActivity activity = startApp();
		waitForScan();
		return activity;
	}

	private int indexOf(String aFolder) {
		for (int i = 0; i < Globals.mFolderManager.mFoldersWithImages.size(); i++) {
			// The result is the 1-based position that press expects, or -1 once the folder has
			// left the list.
			if (Globals.mFolderManager.mFoldersWithImages.get(i).title.equals(aFolder)) return i + 1;
		}
		return -1;
	}

	@Test
	public void sortByNameOrdersTheFolders() throws Exception {
		ListOfFoldersActivity activity = startWith("Beta", "Alpha", "Gamma");
		shadowOf(activity).clickMenuItem(R.id.sortMenuItem);
		choose("Name, A to Z");
		assertEquals(Globals.SortByType.sbNameAscending, Globals.foldersSortBy);
		assertEquals(1, indexOf("Alpha"));
		assertEquals(3, indexOf("Gamma"));
	}

	@Test
	public void tapOpensTheFoldersImagesWithItsTitle() throws Exception {
		ListOfFoldersActivity activity = startWith("Trip");
		press(activity.mListOfFoldersList, indexOf("Trip"), 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ListOfImagesActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(new File(storage(), "Trip").getAbsolutePath(), intent.getStringExtra("FolderPath"));
		assertEquals("Folder: " + new File(storage(), "Trip").getAbsolutePath(), intent.getStringExtra("Title"));
	}

	@Test
	public void excludedFolderLeavesTheListAndStaysOutAfterARescan() throws Exception {
		ListOfFoldersActivity activity = startWith("Keep", "Hide", "Hide2");
		// A 1000 ms hold is a long press, which opens the folder's context menu with Exclude and
		// Delete.
		press(activity.mListOfFoldersList, indexOf("Hide"), 1000);
		choose("Exclude");
		runUntil(() -> indexOf("Hide") == -1);
		shadowOf(activity).clickMenuItem(R.id.refreshMenuItem);
		waitForScan();
		assertEquals(-1, indexOf("Hide"));
		assertTrue(indexOf("Keep") > 0);
		assertTrue("a sibling whose name starts alike stays", indexOf("Hide2") > 0);
	}

	private static int aliveFinderThreads() {
		int count = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Threads are found by name, and one that has ended but is still listed is not
			// counted.
			if (thread.getName().equals("FolderFinderHandlerThread") && thread.isAlive()) count++;
		}
		return count;
	}

	@Test
	public void refreshEndsTheFindersThreadItReplaces() throws Exception {
		ListOfFoldersActivity activity = startWith("Pics");
		int before = aliveFinderThreads();
		shadowOf(activity).clickMenuItem(R.id.refreshMenuItem);
		waitForScan();
		// The count must come back to what it was before the refresh, so the finder thread it
		// replaced may not be left running.
		runUntil(() -> aliveFinderThreads() == before);
	}

	@Test
	public void refreshesPostedByTheScanAfterTheScreenStopsAreDropped() throws Exception {
		ListOfFoldersActivity activity = startWith("Pics");
		Thread scan = new Thread(() -> {
			// Both calls run off the main thread, so the UI refreshes they post wait in the main
			// looper's queue.
			Globals.mFolderManager.addItemsAndRefreshUI(new java.util.ArrayList<CommonListAdapterItem>(), false);
			Globals.mFolderManager.removeAllFoldersAndRefreshUI();
		});
		scan.start();
		scan.join();
		// The screen is paused and stopped before those posts run; idling then runs them against a
		// stopped screen.
		controller(activity).pause().stop();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(Globals.mListOfFoldersActivity);
	}

	@Test
	public void deleteAsksThenRemovesTheFilesAndTheRow() throws Exception {
		ListOfFoldersActivity activity = startWith("Old", "New");
		press(activity.mListOfFoldersList, indexOf("Old"), 1000);
		choose("Delete");
		// The scan lists a newer folder while the question is open, which moves the rows down.
		CommonListAdapterItem found = new CommonListAdapterItem();
		found.title = "Found";
		found.folderFullPath = new File(storage(), "Found").getAbsolutePath();
		// 86400000 ms is one day, so Found is dated later than both fixtures.
		found.lastModifiedDate = new java.util.Date(System.currentTimeMillis() + 86400000L);
		Globals.mFolderManager.addItemAndRefreshUI(found, true);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Yes must still delete Old, not whatever row now sits where Old was when the menu opened.
		clickButton("Yes");
		runUntil(() -> indexOf("Old") == -1);
		assertFalse(new File(storage(), "Old/a.jpg").exists());
		assertTrue(new File(storage(), "New/a.jpg").exists());
		assertTrue(indexOf("New") > 0);
	}

	@Test
	public void newFolderIsMadeThroughThePickerAndTheNameDialog() throws Exception {
		ListOfFoldersActivity activity = startWith("Base");
		shadowOf(activity).clickMenuItem(R.id.newFolderMenuItem);
		// The picker is walked down to Base, whose New folder button then asks for the name.
		pickFolder(new File(storage(), "Base"));
		clickButton("New folder");
		android.app.AlertDialog nameDialog = latestAlert();
		((android.widget.EditText) nameDialog.findViewById(100000)).setText("Made");
		clickButton("OK");
		assertTrue(new File(storage(), "Base/Made").isDirectory());
	}
}
