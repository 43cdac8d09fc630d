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
		for (String folder : aFolders) writeJpeg(new File(storage(), folder + "/a.jpg"));
		ListOfFoldersActivity activity = startApp();
		waitForScan();
		return activity;
	}

	private int indexOf(String aFolder) {
		for (int i = 0; i < Globals.mFolderManager.mFoldersWithImages.size(); i++) {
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
		ListOfFoldersActivity activity = startWith("Keep", "Hide");
		press(activity.mListOfFoldersList, indexOf("Hide"), 1000);
		choose("Exclude");
		runUntil(() -> indexOf("Hide") == -1);
		shadowOf(activity).clickMenuItem(R.id.refreshMenuItem);
		waitForScan();
		assertEquals(-1, indexOf("Hide"));
		assertTrue(indexOf("Keep") > 0);
	}

	@Test
	public void deleteAsksThenRemovesTheFilesAndTheRow() throws Exception {
		ListOfFoldersActivity activity = startWith("Old", "New");
		press(activity.mListOfFoldersList, indexOf("Old"), 1000);
		choose("Delete");
		clickButton("Yes");
		runUntil(() -> indexOf("Old") == -1);
		assertFalse(new File(storage(), "Old/a.jpg").exists());
		assertTrue(indexOf("New") > 0);
	}

	@Test
	public void newFolderIsMadeThroughThePickerAndTheNameDialog() throws Exception {
		ListOfFoldersActivity activity = startWith("Base");
		shadowOf(activity).clickMenuItem(R.id.newFolderMenuItem);
		pickFolder(new File(storage(), "Base"));
		clickButton("New folder");
		android.app.AlertDialog nameDialog = latestAlert();
		((android.widget.EditText) nameDialog.findViewById(100000)).setText("Made");
		clickButton("OK");
		assertTrue(new File(storage(), "Base/Made").isDirectory());
	}
}
