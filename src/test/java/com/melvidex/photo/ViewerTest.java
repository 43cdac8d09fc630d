/*
 * Checks the full-screen viewer. openViewer writes a, b and c into Pics with the same date, sorts
 * images by name so positions 1 to 3 are a, b and c, taps one and waits until its bitmap is shown.
 * Gestures are built from MotionEvents with explicit times and dispatched to the viewer, then the
 * main looper is idled so the resulting moves and animations finish. Scale and translation are
 * read from the active image's matrix, so each test compares before and after values.
 */
package com.melvidex.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

public class ViewerTest extends AppTestBase {

	/** Opens the viewer from a tap on image aIndex of Pics (a, b, c by name) and waits until it shows. */
	private ViewImageActivity openViewer(int aIndex, int aOrientationOfB) throws Exception {
		// Pics shows the three images and nothing else.
		return openViewer(aIndex, aOrientationOfB, 3);
	}

	/** Opens the viewer as above, where Pics shows aItems images and videos. */
	private ViewImageActivity openViewer(int aIndex, int aOrientationOfB, int aItems) throws Exception {
		for (String name : new String[] { "a", "b", "c" }) {
			// Only b takes aOrientationOfB; with 6 it is shown turned, as
			// aRotatedImageIsShownTurned checks.
			writeJpeg(new File(pics(name + ".jpg")), Color.BLUE, "2021:01:01 10:00:00", name.equals("b") ? aOrientationOfB : 1, 0);
		}
		ListOfFoldersActivity folders = startApp();
		waitForScan();
		// Set before opening the folder, so a, b and c take positions 1, 2 and 3; aItems is how
		// many items openFolder waits for, 4 when a video is added.
		Globals.imagesSortBy = Globals.SortByType.sbNameAscending;
		ListOfImagesActivity images = openFolder(folders, "Pics", aItems);
		pressImage(images, aIndex, 0);
		ViewImageActivity viewer = followIntent(images);
		runUntil(() -> viewer.mImageViewer.getActiveImageBitmap() != null);
		return viewer;
	}

	/**
	 * Written to the default shared preferences before openViewer, so the viewer sees it from the
	 * start.
	 */
	private static void setPreference(String aKey, boolean aValue) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(aKey, aValue).commit();
	}

	private static void touch(View aView, int aAction, long aDown, long aTime, float aX, float aY) {
		aView.dispatchTouchEvent(MotionEvent.obtain(aDown, aTime, aAction, aX, aY, 0));
	}

	/** Drags across the viewer, right to left for the next image (aToNext) or left to right. */
	private static void swipe(ViewImageActivity aViewer, boolean aToNext) {
		View view = aViewer.mImageViewer;
		// On a 1000-pixel-wide view, a swipe to the next image runs from x 900 to 100 in ten moves
		// of 80 pixels, 10 ms apart.
		float from = view.getWidth() * (aToNext ? 0.9f : 0.1f), to = view.getWidth() * (aToNext ? 0.1f : 0.9f), y = view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, down, down, from, y);
		for (int step = 1; step <= 10; step++) touch(view, MotionEvent.ACTION_MOVE, down, down + step * 10, from + (to - from) * step / 10, y);
		touch(view, MotionEvent.ACTION_UP, down, down + 120, to, y);
		// Two seconds of looper time lets the page change finish before the path is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
	}

	private static void doubleTap(View aView) {
		float x = aView.getWidth() / 2f, y = aView.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		touch(aView, MotionEvent.ACTION_DOWN, t, t, x, y);
		touch(aView, MotionEvent.ACTION_UP, t, t + 50, x, y);
		// The second tap goes down 150 ms after the first, close enough to count as a double tap.
		touch(aView, MotionEvent.ACTION_DOWN, t + 150, t + 150, x, y);
		touch(aView, MotionEvent.ACTION_UP, t + 150, t + 200, x, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static float scale(ViewImageActivity aViewer) {
		return aViewer.mImageViewer.getScale(aViewer.mImageViewer.getActiveImage().matrix);
	}

	@Test
	public void opensOnTheTappedImageAndSwipesOnAndAroundTheEnd() throws Exception {
		// Position 2 is b.
		ViewImageActivity viewer = openViewer(2, 1);
		assertEquals(pics("b.jpg"), viewer.mImageViewer.getActiveImage().fullImagePath);
		swipe(viewer, true);
		assertEquals(pics("c.jpg"), viewer.mImageViewer.getActiveImage().fullImagePath);
		swipe(viewer, true);
		// Endless is the default here, so the next image after c is a.
		assertEquals("endless viewer goes around", pics("a.jpg"), viewer.mImageViewer.getActiveImage().fullImagePath);
		swipe(viewer, false);
		assertEquals(pics("c.jpg"), viewer.mImageViewer.getActiveImage().fullImagePath);
	}

	@Test
	public void withoutEndlessTheFirstImageStaysFirst() throws Exception {
		setPreference("isImageViewerEndless", false);
		ViewImageActivity viewer = openViewer(1, 1);
		// Without endless, swiping back from a stays on a.
		swipe(viewer, false);
		assertEquals(pics("a.jpg"), viewer.mImageViewer.getActiveImage().fullImagePath);
		swipe(viewer, true);
		assertEquals(pics("b.jpg"), viewer.mImageViewer.getActiveImage().fullImagePath);
	}

	@Test
	public void doubleTapGoesThroughFitFillAndFullSize() throws Exception {
		ViewImageActivity viewer = openViewer(1, 1);
		// Three double taps must go from fit to fill to full size and back to fit.
		float fit = scale(viewer);
		doubleTap(viewer.mImageViewer);
		float fill = scale(viewer);
		doubleTap(viewer.mImageViewer);
		float full = scale(viewer);
		doubleTap(viewer.mImageViewer);
		assertTrue("fill " + fill + " > fit " + fit, fill > fit);
		assertNotEquals(fill, full, 0.001f);
		assertEquals(fit, scale(viewer), 0.001f);
	}

	@Test
	public void anImageEnlargedByDoubleTapsPansUpAndDown() throws Exception {
		// Uses b turned by orientation 6 and takes it to full size, then drags 60 pixels down in
		// steps of 6; the vertical translation must grow by more than 20.
		ViewImageActivity viewer = openViewer(2, 6);
		doubleTap(viewer.mImageViewer);
		doubleTap(viewer.mImageViewer);
		View view = viewer.mImageViewer;
		float top = viewer.mImageViewer.getYTrans(viewer.mImageViewer.getActiveImage().matrix);
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, down, down, x, y);
		for (int step = 1; step <= 10; step++) touch(view, MotionEvent.ACTION_MOVE, down, down + step * 10, x, y + step * 6);
		touch(view, MotionEvent.ACTION_UP, down, down + 120, x, y + 60);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("moved from " + top, viewer.mImageViewer.getYTrans(viewer.mImageViewer.getActiveImage().matrix) > top + 20);
	}

	@Test
	public void zoomButtonsScaleByAStep() throws Exception {
		ViewImageActivity viewer = openViewer(1, 1);
		float fit = scale(viewer);
		// Each zoom in multiplies the scale by 1.5 and each zoom out by 0.7: a fit of 0.5 becomes
		// 0.75, then 0.525, then 0.7875.
		viewer.findViewById(R.id.zoomInImage).performClick();
		assertEquals(fit * 1.5f, scale(viewer), 0.001f);
		viewer.findViewById(R.id.zoomOutImage).performClick();
		assertEquals(fit * 1.5f * 0.7f, scale(viewer), 0.001f);
		viewer.findViewById(R.id.zoomInImage).performClick();
		assertEquals(fit * 1.5f * 0.7f * 1.5f, scale(viewer), 0.001f);
	}

	@Test
	public void pinchingApartZoomsIn() throws Exception {
		ViewImageActivity viewer = openViewer(1, 1);
		float fit = scale(viewer);
		View view = viewer.mImageViewer;
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, t, t, cx - 20, cy);
		// The second finger is pointer index 1, shifted into the action bits; the fingers move
		// from 40 to 200 pixels apart, five times the first distance.
		pinch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t, t + 10, 20, cx, cy);
		pinch(view, MotionEvent.ACTION_MOVE, t, t + 20, 60, cx, cy);
		pinch(view, MotionEvent.ACTION_MOVE, t, t + 30, 100, cx, cy);
		pinch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t, t + 40, 100, cx, cy);
		touch(view, MotionEvent.ACTION_UP, t, t + 50, cx - 100, cy);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("pinched " + scale(viewer) + " > fit " + fit, scale(viewer) > fit * 1.5f);
	}

	/** Two fingers aHalf pixels either side of the centre. */
	private static void pinch(View aView, int aAction, long aDown, long aTime, float aHalf, float aX, float aY) {
		// Pointer ids 0 and 1, both fingers on the same row; the trailing arguments of obtain give
		// metaState, buttonState, x and y precision, deviceId, edgeFlags, source and flags.
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		properties[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[0].x = aX - aHalf;
		coords[1].x = aX + aHalf;
		coords[0].y = coords[1].y = aY;
		aView.dispatchTouchEvent(MotionEvent.obtain(aDown, aTime, aAction, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void aRotatedImageIsShownTurned() throws Exception {
		ViewImageActivity viewer = openViewer(2, 6);
		assertTrue(viewer.mImageViewer.getActiveImageBitmap().getHeight() > viewer.mImageViewer.getActiveImageBitmap().getWidth());
	}

	@Test
	public void tapOnTheFilmStripShowsThatImageAndTheMenuHidesTheStrip() throws Exception {
		ViewImageActivity viewer = openViewer(1, 1);
		FilmStrip strip = viewer.mFilmStrip;
		float x = -1, y = -1;
		// Scans the strip in 2-pixel steps for the first point in cell 3, then moves 2 pixels
		// further in; cell 3 is c, as the next assertion confirms.
		for (int i = 0; i < strip.getWidth() && x < 0; i += 2) {
			for (int j = 0; j < strip.getHeight() && x < 0; j += 2) {
				if (strip.getImageOnPosition(i, j) == 3) { x = i + 2; y = j + 2; }
			}
		}
		pressAt(strip, x, y, 0);
		assertEquals(pics("c.jpg"), viewer.mImageViewer.getActiveImage().fullImagePath);

		shadowOf(viewer).clickMenuItem(R.id.showHideThumbnailsMenuItem);
		// Hiding removes the strip's scroll view and stores false under thumbnailsSidebarVisible;
		// the second click puts the strip back.
		assertNull(viewer.findViewById(ViewImageActivity.SCROLL_VIEW_ID));
		assertFalse(viewer.getSharedPreferences("preferences", 0).getBoolean("thumbnailsSidebarVisible", true));
		shadowOf(viewer).clickMenuItem(R.id.showHideThumbnailsMenuItem);
		assertTrue(viewer.findViewById(ViewImageActivity.SCROLL_VIEW_ID) != null);
	}

	@Test
	public void aVideosPlayButtonIsDrawnOnItsOwnCellOfTheStrip() throws Exception {
		// By name, "b.jpg" sorts before "b0.mp4" because "." comes before "0", so the order is a,
		// b, b0, c and the video is cell 3.
		File video = new File(pics("b0.mp4"));
		video.getParentFile().mkdirs();
		java.nio.file.Files.write(video.toPath(), new byte[10]);
		StartAndScanTest.MediaStoreOfVideos.mVideos.clear();
		StartAndScanTest.MediaStoreOfVideos.mVideos.add(video.getAbsolutePath());
		org.robolectric.Robolectric.setupContentProvider(StartAndScanTest.MediaStoreOfVideos.class, "media");
		ViewImageActivity viewer = openViewer(1, 1, 4);
		FilmStrip strip = viewer.mFilmStrip;
		// The bounding box of every pixel in cell 3; its centre pixel must be mostly opaque,
		// strongly blue and weak in red.
		int left = Integer.MAX_VALUE, right = -1, top = Integer.MAX_VALUE, bottom = -1;
		for (int x = 0; x < strip.getWidth(); x++) {
			for (int y = 0; y < strip.getHeight(); y++) {
				if (strip.getImageOnPosition(x, y) == 3) {
					left = Math.min(left, x); right = Math.max(right, x); top = Math.min(top, y); bottom = Math.max(bottom, y);
				}
			}
		}
		android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		strip.draw(new android.graphics.Canvas(drawn));
		int centre = drawn.getPixel((left + right) / 2, (top + bottom) / 2);
		assertTrue("play button at the video's cell, found " + Integer.toHexString(centre), Color.alpha(centre) > 100 && Color.blue(centre) > 150 && Color.red(centre) < 100);
	}

	/** Puts the strip at aPosition by the setting aKey, opens the viewer and hides the strip from the menu. */
	private void stripIsHiddenAt(String aKey, String aPosition) throws Exception {
		// The value is written before the viewer opens, so the strip starts at that position.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(aKey, aPosition).commit();
		ViewImageActivity viewer = openViewer(1, 1);
		shadowOf(viewer).clickMenuItem(R.id.showHideThumbnailsMenuItem);
		assertNull(viewer.findViewById(ViewImageActivity.SCROLL_VIEW_ID));
	}

	@Test
	public void aStripOnTheLeftIsHiddenInPortrait() throws Exception {
		stripIsHiddenAt("thumbnailsSidebarPositionPortrait", "2");
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "land")
	public void aStripAtTheBottomIsHiddenInLandscape() throws Exception {
		stripIsHiddenAt("thumbnailsSidebarPositionLandscape", "5");
	}

	@Test
	public void slideshowAdvancesOnTheIntervalAndSaysWhenItEnds() throws Exception {
		// Not endless: the slideshow goes from b to c, shows no toast on the way, then reports the
		// end and stays on c.
		setPreference("isSlideshowEndless", false);
		ViewImageActivity viewer = openViewer(2, 1);
		shadowOf(viewer).clickMenuItem(R.id.slideshowMenuItem);
		runUntil(() -> pics("c.jpg").equals(viewer.mImageViewer.getActiveImage().fullImagePath));
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		runUntil(() -> "Slideshow finished".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(pics("c.jpg"), viewer.mImageViewer.getActiveImage().fullImagePath);
	}

	@Test
	public void deleteAsksThenRemovesTheFileTheRowAndThePage() throws Exception {
		ViewImageActivity viewer = openViewer(2, 1);
		shadowOf(viewer).clickMenuItem(R.id.deleteMenuItem);
		clickButton("Yes");
		assertFalse(new File(pics("b.jpg")).exists());
		// Deleting b removes the file, its page (three become two) and its Image row.
		assertEquals(2, viewer.mImageViewer.mPageDefinitions.size());
		assertEquals("0", query("select count(*) from Image where FullPath=?", pics("b.jpg")));
	}

	@Test
	public void shareSendsTheShownImage() throws Exception {
		ViewImageActivity viewer = openViewer(3, 1);
		shadowOf(viewer).clickMenuItem(R.id.shareMenuItem);
		// The started activity carries the send intent as EXTRA_INTENT, and its stream is the file
		// URI of c, the image at position 3.
		Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(android.net.Uri.fromFile(new File(pics("c.jpg"))), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void savedPositionAndZoomLockTheImageUntilReset() throws Exception {
		ViewImageActivity viewer = openViewer(1, 1);
		doubleTap(viewer.mImageViewer);
		// Scale times bitmap width is the shown width in pixels, which must come back within a
		// pixel after leaving a and returning to it.
		float fillWidth = scale(viewer) * viewer.mImageViewer.getActiveImageBitmap().getWidth();
		shadowOf(viewer).clickMenuItem(R.id.savePositionAndZoonMenuItem);
		assertTrue(viewer.mImageViewer.getActiveImage().isScaleLocked());
		swipe(viewer, true);
		swipe(viewer, false);
		assertEquals(pics("a.jpg"), viewer.mImageViewer.getActiveImage().fullImagePath);
		assertEquals("kept when shown again", fillWidth, scale(viewer) * viewer.mImageViewer.getActiveImageBitmap().getWidth(), 1f);
		shadowOf(viewer).clickMenuItem(R.id.resetPositionAndZoonMenuItem);
		assertFalse(viewer.mImageViewer.getActiveImage().isScaleLocked());
	}
}
