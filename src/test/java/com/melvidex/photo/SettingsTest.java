/*
 * Checks settings end to end: each test seeds folders, opens MainPreferences from the Folders
 * menu, changes a preference through its dialog or picker, goes back and checks the Globals, lists
 * or database that read it. Thumbnail regeneration is proven by overwriting every stored thumbnail
 * with a one-byte blob, then waiting until every processed row holds a longer one again. The
 * folders field keeps the Folders screen that goBack returns to, so openSettings must run first in
 * each test.
 */
package com.melvidex.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class SettingsTest extends AppTestBase {

	private ListOfFoldersActivity folders;

	/**
	 * Writes one a.jpg into each named folder; with no names the app starts on empty storage.
	 */
	private MainPreferences openSettings(String... aFolders) throws Exception {
		for (String folder : aFolders) writeJpeg(new File(storage(), folder + "/a.jpg"));
		folders = startApp();
		waitForScan();
		shadowOf(folders).clickMenuItem(R.id.settingsMenuItem);
		return followIntent(folders);
	}

	/** Marks every stored thumbnail, so that one made again can be told from the old one. */
	private static void markThumbnails() {
		// The update has no where clause, so every Image row gets the one-byte blob { 0 }.
		android.content.ContentValues mark = new android.content.ContentValues();
		mark.put("MicroThumbnail", new byte[] { 0 });
		Globals.mDatabaseWrapper.mDatabase.update("Image", mark, null, null);
	}

	/** Waits until aImages images have a thumbnail and none has the mark. */
	private static void waitForNewThumbnails(int aImages) {
		// Counts processed rows with a blob longer than one byte; with two seeded folders the
		// count reaches 2 only after both thumbnails are made again.
		runUntil(() -> Integer.toString(aImages).equals(query("select count(*) from Image where IsProcessed=1 and length(MicroThumbnail) > 1")));
	}

	@Test
	public void listPreferencesTakeEffectOnTheScreensThatReadThem() throws Exception {
		MainPreferences settings = openSettings("Pics");
		// Neither choice is checked until back on the Folders screen, where they show up as 2
		// columns and a 10 second slideshow.
		clickPreference(settings, "portraitNumColumns");
		choose("2");
		clickPreference(settings, "slideshowInterval");
		choose("10 seconds");
		goBack(settings, folders);
		assertEquals(2, folders.mListOfFoldersList.mNumberOfColumns);
		assertEquals(10, Globals.slideshowSpeed);
	}

	@Test
	public void squareThumbnailsAskAndCancelRevertsTheBoxWhileOkRegenerates() throws Exception {
		MainPreferences settings = openSettings("Pics");
		CheckBoxPreference square = (CheckBoxPreference) settings.findPreference("drawSquareThumbs");
		// The box starts checked; Cancel must leave it checked, while OK turns square thumbnails
		// off and makes the one thumbnail again.
		clickPreference(settings, "drawSquareThumbs");
		clickButton("Cancel");
		assertTrue(square.isChecked());
		markThumbnails();
		clickPreference(settings, "drawSquareThumbs");
		clickButton("OK");
		assertFalse(Globals.drawSquareThumbs);
		waitForNewThumbnails(1);
	}

	@Test
	public void refreshCacheRegeneratesEveryThumbnail() throws Exception {
		MainPreferences settings = openSettings("Pics", "More");
		markThumbnails();
		// Refreshing the cache must make both folders' thumbnails again, hence 2.
		clickPreference(settings, "refreshCache");
		clickButton("Yes");
		waitForNewThumbnails(2);
	}

	@Test
	public void gridThumbnailSizeShowsItsInformationAndIsKept() throws Exception {
		MainPreferences settings = openSettings();
		clickPreference(settings, "gridThumbnailsSizePortrait");
		// Choosing a size shows an "Information" alert, and the choice is still in Globals after
		// leaving settings.
		choose("Small");
		assertEquals("Information", shadowOf(latestAlert()).getTitle());
		goBack(settings, folders);
		assertEquals(Globals.THUMBS_SIZE_SMALL, Globals.imageBrowserThumbsSizePortrait);
	}

	@Test
	public void rateThisAppSendsTheStoreIntent() throws Exception {
		MainPreferences settings = openSettings();
		clickPreference(settings, "rateThisApp");
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.melvidex.photo", intent.getDataString());
	}

	@Test
	public void excludedFoldersAreAddedThroughThePickerAndRemovedAgain() throws Exception {
		MainPreferences settings = openSettings("Keep", "Drop");
		clickPreference(settings, "excludedFolders");
		ExcludedFoldersActivity excluded = followIntent(settings);
		excluded.findViewById(R.id.addButton).performClick();
		// Excluding Drop means that after the rescan it is no longer among the folders with
		// images.
		pickFolder(new File(storage(), "Drop"));
		clickButton("OK");
		android.widget.ListView list = (android.widget.ListView) excluded.findViewById(R.id.excludedFoldersListView);
		assertEquals(1, list.getAdapter().getCount());
		goBack(excluded, settings);
		goBack(settings, folders);
		waitForScan();
		assertEquals(null, CommonFunctions.folderItemExists(Globals.mFolderManager.mFoldersWithImages, new File(storage(), "Drop").getAbsolutePath()));

		// The adapter of the closed excluded-folders screen is still used, and its delete button
		// empties both the list and the database table.
		list.getAdapter().getView(0, null, list).findViewById(R.id.deleteButton).performClick();
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(Globals.mDatabaseWrapper.getExcludedFolders().isEmpty());
	}

	@Test
	public void includedFoldersAreAddedThroughThePickerAndRemovedAfterAConfirmation() throws Exception {
		MainPreferences settings = openSettings("Pics");
		clickPreference(settings, "includedFolders");
		IncludedFoldersActivity included = followIntent(settings);
		android.widget.ListView list = (android.widget.ListView) included.findViewById(R.id.includedFoldersListView);
		// The storage root is already listed as an included folder, as the last assertion
		// confirms.
		assertEquals(1, list.getAdapter().getCount());
		// This folder lies under the app's files directory, outside storage, so it is scanned only
		// once included.
		File outside = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Outside");
		writeJpeg(new File(outside, "x.jpg"));
		included.findViewById(R.id.addButton).performClick();
		pickFolder(outside);
		clickButton("OK");
		assertEquals(2, list.getAdapter().getCount());
		goBack(included, settings);
		goBack(settings, folders);
		waitForScan();
		assertEquals(1, CommonFunctions.folderItemExists(Globals.mFolderManager.mFoldersWithImages, outside.getAbsolutePath()).numImages);

		// Finds the row that shows the outside path instead of assuming the order of the two rows.
		int row = outside.getAbsolutePath().contentEquals(((android.widget.TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.folderNameTextView)).getText()) ? 0 : 1;
		View delete = list.getAdapter().getView(row, null, list).findViewById(R.id.deleteButton);
		// Two clicks on the same delete button open two confirmations; confirming the later one
		// removes the row, and confirming the earlier one afterwards must leave the storage root
		// in place.
		delete.performClick();
		android.app.AlertDialog first = latestAlert();
		delete.performClick();
		clickButton("Yes");
		assertEquals(1, list.getAdapter().getCount());
		first.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("a second confirmation removes no other folder", 1, list.getAdapter().getCount());
		assertEquals(storage().getAbsolutePath(), ((android.widget.TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.folderNameTextView)).getText().toString());
	}

	@Test
	public void anUpgradeFromVersion20RegeneratesTheThumbnails() throws Exception {
		writeJpeg(new File(storage(), "Pics/a.jpg"));
		startApp();
		waitForScan();
		markThumbnails();
		// Stores an earlier version number and reloads preferences, so the next Folders screen
		// treats this start as an upgrade.
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit().putInt("previousRunWasWithVersion", 20).commit();
		Globals.preferencesLoaded = false;
		((MyApplication) RuntimeEnvironment.getApplication()).loadPreferences();
		org.robolectric.Robolectric.buildActivity(ListOfFoldersActivity.class).setup();
		android.app.AlertDialog upgrade = null;
		// Other dialogs may be shown too, so the one titled "Regenerate thumbnails" is looked for;
		// if it never shows, upgrade stays null and the click fails the test.
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			if (dialog instanceof android.app.AlertDialog && "Regenerate thumbnails".contentEquals(shadowOf((android.app.AlertDialog) dialog).getTitle())) upgrade = (android.app.AlertDialog) dialog;
		}
		upgrade.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		waitForNewThumbnails(1);
	}
}
