/*
 * Tests of the images screen on a folder of three green JPEGs. Tapping an image and the slideshow
 * menu start the viewer, and the sort menu and action bar list reorder and restyle the grid.
 * Long-press selection drives the action mode's tag, rating, rotate, share, album, protect,
 * thumbnail, copy, move, rename and delete actions. Each result is checked in the started intent,
 * in the files under storage, or in the app's database through query. Selection always starts with
 * a long press on one image, after which plain taps add more.
 */
package com.melvidex.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.media.ExifInterface;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImagesScreenTest extends AppTestBase {

	/**
	 * The folders screen stays referenced for the whole test, and openFolder starts the images
	 * screen from it.
	 */
	private ListOfFoldersActivity folders;

	/** Starts with Pics/a.jpg, b.jpg and c.jpg and opens Pics, sorted by name. */
	private ListOfImagesActivity openPics() throws Exception {
		for (String name : new String[] { "a", "b", "c" }) {
			// The EXIF day counts down with the name: 4 - 'a' + 'a' is 4, so a.jpg is day 04,
			// b.jpg day 03 and c.jpg day 02. That makes a the newest taken and c the oldest.
			writeJpeg(new File(storage(), "Pics/" + name + ".jpg"), Color.GREEN, "2021:01:0" + (4 - name.charAt(0) + 'a') + " 10:00:00", 1, 0);
		}
		folders = startApp();
		waitForScan();
		// The sort is set before the folder opens, so the grid loads in name order a, b, c.
		Globals.imagesSortBy = Globals.SortByType.sbNameAscending;
		return openFolder(folders, "Pics", 3);
	}

	private static List<String> names(ListOfImagesActivity aActivity) {
		List<String> names = new ArrayList<String>();
		for (ImageAdapterItem item : aActivity.mGridView.mImageItems) names.add(item.imageName);
		return names;
	}

	@Test
	public void tapOpensTheViewerOnThatImage() throws Exception {
		ListOfImagesActivity images = openPics();
		// Image 2 in name order is b.jpg.
		pressImage(images, 2, 0);
		Intent intent = shadowOf(images).getNextStartedActivity();
		assertEquals(ViewImageActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(pics("b.jpg"), intent.getStringExtra("ImagePath"));
		// With a default of true, the assertion also fails when the extra is missing, not only
		// when it is true.
		assertFalse(intent.getBooleanExtra("Slideshow", true));
	}

	@Test
	public void slideshowMenuStartsTheViewerInSlideshow() throws Exception {
		ListOfImagesActivity images = openPics();
		shadowOf(images).clickMenuItem(R.id.slideshowMenuItem);
		Intent intent = shadowOf(images).getNextStartedActivity();
		// The slideshow starts on the first image, a.jpg.
		assertEquals(pics("a.jpg"), intent.getStringExtra("ImagePath"));
		assertTrue(intent.getBooleanExtra("Slideshow", false));
	}

	@Test
	public void sortMenuOrdersByNameAndByDateTaken() throws Exception {
		ListOfImagesActivity images = openPics();
		shadowOf(images).clickMenuItem(R.id.sortMenuItem);
		choose("Name, Z to A");
		assertEquals(List.of("c.jpg", "b.jpg", "a.jpg"), names(images));
		shadowOf(images).clickMenuItem(R.id.sortMenuItem);
		choose("Date taken, oldest first");
		// Oldest taken first gives c, b, a because of the countdown in EXIF days; newest first
		// reverses it.
		assertEquals(List.of("c.jpg", "b.jpg", "a.jpg"), names(images));
		shadowOf(images).clickMenuItem(R.id.sortMenuItem);
		choose("Date taken, newest first");
		assertEquals(List.of("a.jpg", "b.jpg", "c.jpg"), names(images));
	}

	@Test
	public void actionBarListSwitchesBetweenGridAndList() throws Exception {
		ListOfImagesActivity images = openPics();
		images.getActionBar().setSelectedNavigationItem(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(Globals.ListOfImagesViewType.vtListView, Globals.listOfImagesViewType);
		// In list view the expected row height is the list row height in dip converted to pixels,
		// plus one.
		assertEquals(1 + (int) CommonFunctions.getPixelsFromDip(Globals.getListRowHeightInDip()), images.mGridView.getRowHeight());
		images.getActionBar().setSelectedNavigationItem(0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(Globals.ListOfImagesViewType.vtGridView, Globals.listOfImagesViewType);
	}

	@Test
	public void longPressSelectsAndSelectAllDeselectAllAndInvertChangeTheSelection() throws Exception {
		ListOfImagesActivity images = openPics();
		// A long press puts the screen into check mode with that image selected and opens the
		// action mode.
		pressImage(images, 1, 1000);
		assertTrue(Globals.isCheckMode);
		assertEquals(1, images.mGridView.getSelectedImages().size());
		action(images, R.string.invertSelection);
		// Only a.jpg was checked, so inverting leaves b and c checked.
		assertEquals(List.of(false, true, true), checked(images));
		action(images, R.string.selectAll);
		assertEquals(3, images.mGridView.getSelectedImages().size());
		action(images, R.string.deselectAll);
		assertEquals(0, images.mGridView.getSelectedImages().size());
		assertNull("no image checked ends the selection", images.mActionMode);
	}

	private static List<Boolean> checked(ListOfImagesActivity aActivity) {
		List<Boolean> checked = new ArrayList<Boolean>();
		for (ImageAdapterItem item : aActivity.mGridView.mImageItems) checked.add(item.checked);
		return checked;
	}

	@Test
	public void editTagsAddsANewTagAndUncheckingUnlinksIt() throws Exception {
		ListOfImagesActivity images = openPics();
		pressImage(images, 1, 1000);
		action(images, R.string.editTags);
		EditTagsDialog dialog = (EditTagsDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.tagNameEditText)).setText("holiday");
		// Add takes the typed tag into the dialog, and OK links it to a.jpg in ImageTag.
		clickButton("Add");
		clickButton("OK");
		// The image's row id is what ties Image to ImageTag.
		String id = query("select _ID from Image where FullPath=?", pics("a.jpg"));
		assertEquals("holiday", query("select Tag.Tag from Tag, ImageTag where Tag._ID=ImageTag.TagId and ImageTag.ImageId=?", id));

		pressImage(images, 1, 1000);
		action(images, R.string.editTags);
		dialog = (EditTagsDialog) ShadowDialog.getLatestDialog();
		android.widget.ListView list = (android.widget.ListView) dialog.findViewById(R.id.tagsListView);
		// Row 0 is holiday, the only tag in this test, and clicking its box unchecks it.
		View row = list.getAdapter().getView(0, null, list);
		((android.widget.CheckBox) row.findViewById(R.id.tagCheckedCheckBox)).performClick();
		clickButton("OK");
		// query returns null once no ImageTag row is left for the image.
		assertNull(query("select TagId from ImageTag where ImageId=?", id));
	}

	@Test
	public void ratingIsStoredForTheSelectedImages() throws Exception {
		ListOfImagesActivity images = openPics();
		pressImage(images, 1, 1000);
		// In check mode a tap adds image 3 to the selection instead of opening the viewer.
		pressImage(images, 3, 0);
		action(images, R.string.rating);
		choose("4");
		assertEquals("4", query("select Rating from Image where FullPath=?", pics("a.jpg")));
		// b.jpg was never selected, so it keeps rating 0.
		assertEquals("0", query("select Rating from Image where FullPath=?", pics("b.jpg")));
		assertEquals("4", query("select Rating from Image where FullPath=?", pics("c.jpg")));
	}

	@Test
	public void rotateRightWritesTheOrientationIntoTheFileAndTheDatabase() throws Exception {
		ListOfImagesActivity images = openPics();
		pressImage(images, 1, 1000);
		action(images, R.string.rotate);
		choose("Rotate right");
		// 6 is the EXIF orientation for a 90-degree clockwise turn, and it must be in both the
		// file and the row.
		assertEquals(6, new ExifInterface(pics("a.jpg")).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
		assertEquals("6", query("select Orientation from Image where FullPath=?", pics("a.jpg")));
		// A rescan after the write must read the same orientation back from the file.
		waitForScan();
		assertEquals("6", query("select Orientation from Image where FullPath=?", pics("a.jpg")));
	}

	@Test
	public void shareSendsTheImage() throws Exception {
		ListOfImagesActivity images = openPics();
		pressImage(images, 2, 1000);
		action(images, R.string.share);
		// Share goes through a chooser, which carries the send intent as EXTRA_INTENT.
		Intent chooser = shadowOf(images).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(android.net.Uri.fromFile(new File(pics("b.jpg"))), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void withSeveralCheckedRenameIsHiddenAndShareSendsThemAll() throws Exception {
		ListOfImagesActivity images = openPics();
		pressImage(images, 1, 1000);
		assertTrue(images.mActionMode.getMenu().findItem(ListOfImagesList.IMAGES_MENU_INDEX_RENAME_IMAGE).isVisible());
		pressImage(images, 2, 0);
		// Rename is shown for one checked image and hidden once two are checked.
		assertFalse(images.mActionMode.getMenu().findItem(ListOfImagesList.IMAGES_MENU_INDEX_RENAME_IMAGE).isVisible());
		assertNull("no Remove from this album outside an album", images.mActionMode.getMenu().findItem(ListOfImagesList.IMAGES_MENU_INDEX_REMOVE_FROM_THIS_ALBUM));
		action(images, R.string.share);
		Intent send = shadowOf(images).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		// Two checked images give ACTION_SEND_MULTIPLE with one stream per image.
		assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
	}

	@Test
	public void addToANewAlbumThenToItAgainKeepsOneLink() throws Exception {
		ListOfImagesActivity images = openPics();
		pressImage(images, 1, 1000);
		action(images, R.string.addToExistingAlbum);
		// The list shown by the action has an entry for a new album, which opens NewAlbumDialog.
		choose("Add to new album");
		NewAlbumDialog dialog = (NewAlbumDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.albumNameEditText)).setText("Summer");
		clickButton("OK");
		String id = query("select _ID from Image where FullPath=?", pics("a.jpg"));
		assertEquals("Summer", query("select AlbumName from Album, ImageAlbum where Album._ID=AlbumId and ImageId=?", id));

		pressImage(images, 1, 1000);
		action(images, R.string.addToExistingAlbum);
		choose("Summer");
		// Adding the same image to Summer a second time leaves a single ImageAlbum row.
		assertEquals("1", query("select count(*) from ImageAlbum where ImageId=?", id));
	}

	@Test
	public void protectIntoANewFolderMovesTheFileAwayAndHidesIt() throws Exception {
		ListOfImagesActivity images = openPics();
		pressImage(images, 1, 1000);
		action(images, R.string.protectImages);
		choose("Add to new folder");
		NewProtectedFolderDialog dialog = (NewProtectedFolderDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.folderNameEditText)).setText("Private");
		clickButton("OK");
		// The grid drops to two images once a.jpg is protected.
		runUntil(() -> images.mGridView.mImageItems.size() == 2);
		assertFalse(new File(pics("a.jpg")).exists());
		// The Image row keeps its old path and now carries the unique id that names the moved
		// file.
		String unique = query("select ProtectedUniqueId from Image where FullPath=?", pics("a.jpg"));
		assertTrue(new File(CommonFunctions.getProtectedFilePath(unique)).exists());
		assertEquals("Private", query("select FolderName from ProtectedFolder, ProtectedFolderImage where ProtectedFolder._ID=ProtectedFolderId"));
	}

	@Test
	public void refreshThumbnailsMakesThemAgain() throws Exception {
		ListOfImagesActivity images = openPics();
		pressImage(images, 1, 1000);
		action(images, R.string.refreshThumbs);
		// Refreshing thumbnails marks the image unprocessed again, so it is made over on the next
		// pass.
		assertEquals("0", query("select IsProcessed from Image where FullPath=?", pics("a.jpg")));
		waitForScan();
		// waitForScan holds until no image is unprocessed, and by then the micro thumbnail must be
		// stored.
		assertEquals("1", query("select count(*) from Image where FullPath=? and MicroThumbnail is not null", pics("a.jpg")));
	}

	@Test
	public void copyIntoTheSameFolderNamesTheCopyAndMoveTakesTheFileAway() throws Exception {
		ListOfImagesActivity images = openPics();
		new File(storage(), "Other").mkdirs();
		pressImage(images, 1, 1000);
		action(images, R.string.copyImages);
		// Copying into the image's own folder keeps the original and gives the copy a counter, so
		// a.jpg becomes "a - Copy (1).jpg".
		pickFolder(new File(storage(), "Pics"));
		clickButton("OK");
		assertTrue(new File(pics("a - Copy (1).jpg")).exists());
		assertTrue(new File(pics("a.jpg")).exists());

		pressImage(images, 2, 1000);
		action(images, R.string.moveImages);
		pickFolder(new File(storage(), "Other"));
		clickButton("OK");
		assertFalse(new File(pics("b.jpg")).exists());
		assertTrue(new File(storage(), "Other/b.jpg").exists());
		// The moved file's row follows it to Other.
		assertEquals("1", query("select count(*) from Image where FullPath=?", new File(storage(), "Other/b.jpg").getAbsolutePath()));
	}

	@Test
	public void renameChangesTheFileAndItsRow() throws Exception {
		ListOfImagesActivity images = openPics();
		pressImage(images, 3, 1000);
		// With one image checked, Rename asks for the new name in an alert.
		action(images, R.string.renameImage);
		((EditText) latestAlert().findViewById(100000)).setText("sea.jpg");
		clickButton("OK");
		assertTrue(new File(pics("sea.jpg")).exists());
		assertFalse(new File(pics("c.jpg")).exists());
		assertEquals("1", query("select count(*) from Image where FullPath=?", pics("sea.jpg")));

		// The grid shows sea.jpg only after its reload has run. The action mode is closed if it is
		// still open, so the next long press starts a fresh selection.
		runUntil(() -> names(images).contains("sea.jpg"));
		if (images.mActionMode != null) images.mActionMode.finish();
		pressImage(images, 1, 1000);
		action(images, R.string.renameImage);
		assertEquals("the next rename starts from its own image's name", "a.jpg", ((EditText) latestAlert().findViewById(100000)).getText().toString());
	}

	@Test
	public void deleteAsksThenRemovesTheFileAndItsRow() throws Exception {
		ListOfImagesActivity images = openPics();
		pressImage(images, 2, 1000);
		action(images, R.string.deleteImages);
		clickButton("Yes");
		// After Yes, the grid is down to two items and no Image row is left for b.jpg.
		runUntil(() -> images.mGridView.mImageItems.size() == 2);
		assertFalse(new File(pics("b.jpg")).exists());
		assertEquals("0", query("select count(*) from Image where FullPath=?", pics("b.jpg")));
	}
}
