/*
 * Drives the app's browse modes (folders, albums, protected folders, tags and ratings) through
 * action bar navigation, menus and dialogs, then checks each list's titles, counts, sort order and
 * the images screen an item opens. Tests that need data write JPEGs into storage before startApp
 * and wait for the scan; where the UI would be slow to set things up, they change the database
 * directly through Globals.mDatabaseWrapper. The navigation positions used are 0 folders, 1
 * albums, 2 protected folders, 3 tags and 4 ratings. List positions given to press are one-based,
 * as the indexOf plus one near the end shows.
 */
package com.melvidex.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ModesTest extends AppTestBase {

	/**
	 * Joins each item's title and count, so an album "Summer" holding two images gives "Summer 2"
	 * and one list comparison checks order and counts together.
	 */
	private static List<String> titles(CommonList aList) {
		List<String> titles = new ArrayList<String>();
		for (CommonListAdapterItem item : aList.mItems) titles.add(item.title + " " + item.numImages);
		return titles;
	}

	/**
	 * Loads every Image row and keeps only those whose file sits directly in storage()/aFolder;
	 * the parent paths are compared exactly, so images in subfolders are dropped.
	 */
	private static ArrayList<ImageAdapterItem> imagesOf(String aFolder) {
		ArrayList<ImageAdapterItem> images = Globals.mDatabaseWrapper.loadImagesBySql("select * from Image", null, false);
		images.removeIf(image -> !new File(image.imagePath).getParent().equals(new File(storage(), aFolder).getAbsolutePath()));
		return images;
	}

	/**
	 * Sends both halves of the key press, then idles the main looper so the toast or finish it
	 * posts has happened before the caller asserts.
	 */
	private static void pressBack(android.app.Activity aActivity) {
		aActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		aActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void actionBarListSwitchesModesAndBackTwiceLeaves() throws Exception {
		ListOfFoldersActivity folders = startApp();
		// Leaving a mode finishes its screen, which is why back from the last mode exits instead
		// of stepping through the earlier ones.
		ListOfAlbumsActivity albums = switchMode(folders, 1);
		assertTrue(folders.isFinishing());
		ListOfTagsActivity tags = switchMode(albums, 3);
		ListOfRatingsActivity ratings = switchMode(tags, 4);
		ListOfFoldersActivity again = switchMode(ratings, 0);
		assertEquals(BaseActivity.SHOW_FOLDERS, BaseActivity.mShowType);

		// The first back press only warns with a toast; the activity finishes on the second.
		pressBack(again);
		assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(again.isFinishing());
		pressBack(again);
		assertTrue(again.isFinishing());
	}

	@Test
	public void protectedFoldersAskToSetAPasswordFirstThenForIt() throws Exception {
		ListOfFoldersActivity folders = startApp();
		// With no password stored yet, choosing protected folders asks to set one instead of
		// opening them.
		folders.getActionBar().setSelectedNavigationItem(2);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Set password?", shadowOf(latestAlert()).getTitle());
		clickButton("Yes");
		MainPreferences preferences = followIntent(folders);
		clickPreference(preferences, "protectedFoldersPassword");
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.password1EditText)).setText("secret");
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.password2EditText)).setText("secreT");
		// The entries differ only in case, so the dialog stays open and shows the mismatch text;
		// the next lines correct the second entry in that same dialog.
		clickButton("OK");
		assertEquals("Passwords do not match!", ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.passwordMatchTextView)).getText().toString());
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.password2EditText)).setText("secret");
		clickButton("OK");

		// Now that a password exists, the same choice asks for it.
		folders.getActionBar().setSelectedNavigationItem(2);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof InputPasswordDialog);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.passwordEditText)).setText("wrong");
		// A wrong password leaves the dialog open with a toast, so the correct one is typed into
		// the same dialog.
		clickButton("OK");
		assertEquals("Password not correct!", ShadowToast.getTextOfLatestToast());
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.passwordEditText)).setText("secret");
		clickButton("OK");
		assertEquals(ListOfProtectedFoldersActivity.class.getName(), shadowOf(folders).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void albumsListCountsOpensAndRemovesFromTheAlbum() throws Exception {
		writeJpeg(new File(storage(), "Pics/a.jpg"));
		writeJpeg(new File(storage(), "Pics/b.jpg"));
		ListOfFoldersActivity folders = startApp();
		waitForScan();
		// Puts both Pics images into a new album "Summer", and "Empty" gets none, giving counts of
		// 2 and 0.
		Globals.mDatabaseWrapper.insertImagesIntoAlbum(imagesOf("Pics"), Globals.mDatabaseWrapper.createNewAlbum("Summer"));
		Globals.mDatabaseWrapper.createNewAlbum("Empty");
		ListOfAlbumsActivity albums = switchMode(folders, 1);
		// The albums list fills after the switch, so the test polls until both rows are there.
		runUntil(() -> albums.mListOfAlbumsList.mItems.size() == 2);
		assertEquals(List.of("Empty 0", "Summer 2"), titles(albums.mListOfAlbumsList));
		// The album's thumbnail comes from one of its images, so its path lies in Pics.
		assertTrue(albums.mListOfAlbumsList.mItems.get(1).thumbnailFullPath.startsWith(new File(storage(), "Pics").getAbsolutePath()));

		// Position 2 is "Summer"; a press time of 0 opens the item, while 1000 brings up its
		// choices as in the later tests.
		press(albums.mListOfAlbumsList, 2, 0);
		ListOfImagesActivity images = followIntent(albums);
		runUntil(() -> images.mGridView.mImageItems.size() == 2);
		pressImage(images, 1, 1000);
		// Removing one of the two images from the album leaves one in the grid.
		action(images, R.string.removeFromThisAlbum);
		runUntil(() -> images.mGridView.mImageItems.size() == 1);
	}

	@Test
	public void albumsAreMadeRenamedSortedAndDeleted() throws Exception {
		ListOfFoldersActivity folders = startApp();
		ListOfAlbumsActivity albums = switchMode(folders, 1);
		// Created out of order, the albums still list as "Bay" before "Zoo".
		for (String name : new String[] { "Zoo", "Bay" }) {
			shadowOf(albums).clickMenuItem(R.id.newAlbumMenuItem);
			((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.albumNameEditText)).setText(name);
			clickButton("OK");
		}
		runUntil(() -> titles(albums.mListOfAlbumsList).equals(List.of("Bay 0", "Zoo 0")));
		shadowOf(albums).clickMenuItem(R.id.sortMenuItem);
		// Cancelling the sort dialog must leave the order as it was, which the rename check below
		// depends on.
		ShadowDialog.getLatestDialog().cancel();
		// Position 1 is "Bay", which becomes "Ant".
		press(albums.mListOfAlbumsList, 1, 1000);
		choose("Rename");
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.albumNameEditText)).setText("Ant");
		clickButton("OK");
		runUntil(() -> titles(albums.mListOfAlbumsList).equals(List.of("Ant 0", "Zoo 0")));
		shadowOf(albums).clickMenuItem(R.id.sortMenuItem);
		choose("Name, Z to A");
		assertEquals(List.of("Zoo 0", "Ant 0"), titles(albums.mListOfAlbumsList));
		// After sorting Z to A, position 1 is "Zoo", so deleting it leaves only "Ant".
		press(albums.mListOfAlbumsList, 1, 1000);
		choose("Delete");
		runUntil(() -> titles(albums.mListOfAlbumsList).equals(List.of("Ant 0")));
	}

	@Test
	public void tagsListCountsSortsAndOpensTheTagsImages() throws Exception {
		// After the colour, the arguments are date (none), orientation 1, rating 0 and keywords:
		// a.jpg carries two tags and b.jpg one, three ImageTag rows in all.
		writeJpeg(new File(storage(), "Pics/a.jpg"), Color.RED, null, 1, 0, "beach", "sun");
		writeJpeg(new File(storage(), "Pics/b.jpg"), Color.RED, null, 1, 0, "beach");
		ListOfFoldersActivity folders = startApp();
		waitForScan();
		runUntil(() -> "3".equals(query("select count(*) from ImageTag")));
		ListOfTagsActivity tags = switchMode(folders, 3);
		runUntil(() -> tags.mListOfTagsList.mItems.size() == 2);
		shadowOf(tags).clickMenuItem(R.id.sortMenuItem);
		choose("Fewest images first");
		// Fewest first puts "sun 1" above "beach 2", so position 2 below opens beach with both
		// images.
		assertEquals(List.of("sun 1", "beach 2"), titles(tags.mListOfTagsList));
		press(tags.mListOfTagsList, 2, 0);
		ListOfImagesActivity images = followIntent(tags);
		// The images screen gets its title with a "Tag: " prefix before the tag name.
		assertEquals("Tag: beach", images.getIntent().getStringExtra("Title"));
		runUntil(() -> images.mGridView.mImageItems.size() == 2);
	}

	@Test
	public void ratingsListCountsAndItsSortIsKeptAcrossARestart() throws Exception {
		// Two images rated 4 and one without a rating give the groups "4 stars 2" and "No rating
		// 1".
		writeJpeg(new File(storage(), "Pics/a.jpg"), Color.RED, null, 1, 4);
		writeJpeg(new File(storage(), "Pics/b.jpg"), Color.RED, null, 1, 4);
		writeJpeg(new File(storage(), "Pics/c.jpg"));
		ListOfFoldersActivity folders = startApp();
		waitForScan();
		ListOfRatingsActivity ratings = switchMode(folders, 4);
		runUntil(() -> ratings.mListOfRatingsList.mItems.size() == 2);
		assertEquals(List.of("4 stars 2", "No rating 1"), titles(ratings.mListOfRatingsList));
		shadowOf(ratings).clickMenuItem(R.id.sortMenuItem);
		choose("Lowest rating first");
		assertEquals(List.of("No rating 1", "4 stars 2"), titles(ratings.mListOfRatingsList));

		// Both the in-memory sort and the loaded flag are cleared, so the value checked next can
		// only come from what savePreferences stored.
		CommonFunctions.savePreferences(ratings);
		Globals.ratingsSortBy = null;
		Globals.preferencesLoaded = false;
		((MyApplication) RuntimeEnvironment.getApplication()).loadPreferences();
		assertEquals(Globals.SortByType.sbRatingAscending, Globals.ratingsSortBy);

		// With lowest first, position 2 is "4 stars", which holds two images.
		press(ratings.mListOfRatingsList, 2, 0);
		ListOfImagesActivity images = followIntent(ratings);
		runUntil(() -> images.mGridView.mImageItems.size() == 2);
	}

	@Test
	public void protectedFoldersAreMadeRefusedWhenFullShownAndUnprotected() throws Exception {
		writeJpeg(new File(storage(), "Pics/a.jpg"));
		ListOfFoldersActivity folders = startApp();
		waitForScan();
		ArrayList<ImageAdapterItem> pics = imagesOf("Pics");
		// Moves the one Pics image into protected folder "Full" without going through the UI.
		Globals.mDatabaseWrapper.protectImages(pics, folders, Globals.mDatabaseWrapper.createNewProtectedFolder("Full"));
		folders.openProtectedFolders();
		ListOfProtectedFoldersActivity protectedFolders = followIntent(folders);
		shadowOf(protectedFolders).clickMenuItem(R.id.newProtectedFolderMenuItem);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.folderNameEditText)).setText("Bare");
		clickButton("OK");
		ListOfProtectedFoldersList list = (ListOfProtectedFoldersList) protectedFolders.getCommonList();
		runUntil(() -> list.mItems.size() == 2);
		shadowOf(protectedFolders).clickMenuItem(R.id.sortMenuItem);
		choose("Name, A to Z");
		assertEquals(List.of("Bare 0", "Full 1"), titles(list));

		// Sorted A to Z, position 2 is "Full 1"; deleting a folder that still holds an image is
		// refused with an alert.
		press(list, 2, 1000);
		choose("Delete");
		assertEquals("Can not delete non empty folder", shadowOf(latestAlert()).getTitle());
		clickButton("OK");
		press(list, 1, 1000);
		choose("Rename");
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.folderNameEditText)).setText("Aside");
		clickButton("OK");
		runUntil(() -> titles(list).contains("Aside 0"));
		// The renamed folder's position is looked up again, since the test does not rely on where
		// the rename puts it.
		press(list, titles(list).indexOf("Aside 0") + 1, 1000);
		choose("Delete");
		runUntil(() -> titles(list).equals(List.of("Full 1")));

		press(list, 1, 0);
		ListOfImagesActivity images = followIntent(protectedFolders);
		runUntil(() -> images.mGridView.mImageItems.size() == 1);
		pressImage(images, 1, 1000);
		android.view.Menu menu = images.mActionMode.getMenu();
		// Inside a protected folder the selection menu offers neither add to album nor protect.
		assertTrue(menu.findItem(ListOfImagesList.IMAGES_MENU_INDEX_ADD_TO_ALBUM) == null && menu.findItem(ListOfImagesList.IMAGES_MENU_INDEX_PROTECT_IMAGES) == null);
		action(images, R.string.unprotectImages);
		runUntil(() -> images.mGridView.mImageItems.isEmpty());
		// Unprotecting empties the protected grid and puts the file back under Pics.
		assertTrue(new File(storage(), "Pics/a.jpg").exists());
	}
}
