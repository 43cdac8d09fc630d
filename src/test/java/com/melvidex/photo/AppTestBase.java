/*
 * Shared helpers for the app's Robolectric tests. They start the launcher activity, drive screens
 * with touch events and menu and dialog clicks, write JPEG fixtures into external storage, and
 * read the app's database directly. Every helper that acts on the UI idles the paused main looper
 * afterwards, so posted work has run before the next assertion. Activities started through
 * startApp or followIntent keep their controllers in one static map, which controller and goBack
 * look up. Background work is awaited with runUntil, which alternates looper time with real
 * sleeps. After each test, resetGlobals stops the app's threads, closes its database and file
 * watchers, and clears the static state in Globals.
 */
package com.melvidex.photo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.apache.sanselan.formats.jpeg.xmp.JpegXmpRewriter;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app as its launcher does and cleans the static state that Globals keeps between tests. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = ShadowManagedDialogs.class)
public abstract class AppTestBase {

	static {
		// The watcher threads of the observers closed in resetGlobals end on a closed watch service.
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
			// Every other uncaught error from any thread is still printed, so a crash in a
			// background thread shows in the output but does not by itself fail the test.
			if (!(error instanceof java.nio.file.ClosedWatchServiceException)) error.printStackTrace();
		});
	}

	/** Lets background threads work while the paused main looper runs what they post, until aCondition holds. */
	public static void runUntil(BooleanSupplier aCondition) {
		// The deadline is wall-clock time, while the looper's clock moves only through idleFor. A
		// condition that never holds therefore fails after 30 real seconds instead of hanging the
		// run.
		long end = System.currentTimeMillis() + 30000;
		while (!aCondition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in 30 s");
			// Advancing the paused main looper by 200 ms runs the messages that background threads
			// have posted, including delayed ones that fall due within that span.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			// The real sleep gives the background threads time to run, since idling the looper
			// does not wait for them.
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		// Another 400 ms of looper time after the condition holds lets the UI updates posted with
		// the last change run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	public static File storage() {
		// Fixtures are written under this directory, and it is the one the app's scan lists.
		return Environment.getExternalStorageDirectory();
	}

	/** Starts the activity that the manifest names as launcher, and closes the dialogs it opens on start. */
	public static ListOfFoldersActivity startApp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The launch intent comes from the package manager, so whichever activity the manifest
		// marks as launcher is the one started.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// setup() takes the activity through create, start, post-create, resume and visible, as a
		// real launch does.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
		// The controller is kept so that controller, goBack and resetGlobals can reach this
		// activity's lifecycle later.
		controllers.put(controller.get(), controller);
		dismissDialogs();
		// The cast assumes the launcher is the folders screen; any other launcher makes this throw
		// ClassCastException.
		return (ListOfFoldersActivity) controller.get();
	}

	public static void dismissDialogs() {
		// ShadowDialog keeps every dialog shown during the test, including ones already closed, so
		// only those still showing are dismissed.
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) dialog.dismiss();
		}
		// Idling runs the dismiss callbacks before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static AlertDialog latestAlert() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Starts the activity that aFrom started last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T followIntent(Activity aFrom) throws Exception {
		// getNextStartedActivity takes the intent off the shadow's queue, so each started activity
		// is followed once and the next call sees the following one.
		Intent intent = shadowOf(aFrom).getNextStartedActivity();
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// The activity is built from the same intent it was started with, so its extras reach
		// onCreate as they would on a device.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		controllers.put(controller.get(), controller);
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/**
	 * The map is keyed by activity instance, and entries live until resetGlobals clears it after
	 * each test. An activity not started through these helpers has no entry, so controller returns
	 * null for it.
	 */
	private static final java.util.Map<Activity, ActivityController<? extends Activity>> controllers = new java.util.HashMap<>();

	/** The controller that drives the life of aActivity, started by startApp or followIntent. */
	public static ActivityController<? extends Activity> controller(Activity aActivity) {
		return controllers.get(aActivity);
	}

	/** The open file descriptors of this process on aFile. */
	public static int openDescriptors(File aFile) {
		int count = 0;
		// /proc/self/fd holds one symbolic link per open descriptor, pointing at the file that
		// descriptor is open on; this works only where a Linux proc file system exists.
		for (File descriptor : new File("/proc/self/fd").listFiles()) {
			try {
				// The link target is compared with the absolute form of aFile, so a relative aFile
				// still matches. A descriptor closed between listing and reading throws and is not
				// counted.
				if (Files.readSymbolicLink(descriptor.toPath()).equals(aFile.getAbsoluteFile().toPath())) count++;
			} catch (java.io.IOException closedMeanwhile) {
			}
		}
		return count;
	}

	/** Leaves aActivity as back does, and brings aUnder, the screen below it, to the front again. */
	public static void goBack(Activity aActivity, Activity aUnder) {
		// finish comes first so the activity is already finishing as it goes through pause, stop
		// and destroy, as on a back press.
		aActivity.finish();
		controllers.get(aActivity).pause().stop().destroy();
		// Passing the screen below through pause and resume runs its resume callbacks again, as
		// happens when it comes back to the front.
		controllers.get(aUnder).pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses item aIndex (1-based) of a list screen, for aHoldMillis (0: a tap, 1000: a long press). */
	public static void press(CommonList aList, int aIndex, long aHoldMillis) {
		int columns = aList.mNumberOfColumns;
		// Columns come from the item's 0-based position, and x lands a quarter of the way into its
		// column. With 3 columns, item 5 is position 4 and column 1 (0-based), so x is 1.25 column
		// widths.
		float x = ((aIndex - 1) % columns + 0.25f) * aList.getWidth() / columns;
		// The row comes from integer division, and y is the middle of that row less the scroll
		// offset. Item 5 with 3 columns is row 1, so y is 1.5 row heights minus getScrollY.
		float y = ((aIndex - 1) / columns + 0.5f) * aList.getRowHeight() - aList.getScrollY();
		pressAt(aList, x, y, aHoldMillis);
	}

	/** Puts a finger down on aView at (aX, aY) and lifts it aHoldMillis later. */
	public static void pressAt(View aView, float aX, float aY, long aHoldMillis) {
		long down = android.os.SystemClock.uptimeMillis();
		// Both events share the down time, and the up event's time is read after the looper has
		// moved on, so the view sees the hold as the gap between them.
		aView.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, aX, aY, 0));
		// Idling 10 ms past aHoldMillis means a timer due exactly aHoldMillis after the down event
		// has fired before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(aHoldMillis + 10));
		aView.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, aX, aY, 0));
		// Idling after the up event runs the click or long-click work that the event posts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the preference aKey in the list of a preference screen. */
	public static void clickPreference(android.preference.PreferenceActivity aActivity, String aKey) {
		android.widget.ListView list = aActivity.getListView();
		// The adapter's items are the Preference objects themselves, so the key is matched on the
		// item and not on its row view.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof android.preference.Preference && aKey.equals(((android.preference.Preference) item).getKey())) {
				// A row view is built from the adapter because performItemClick takes one; the
				// click then goes through the list's item-click handling as a real tap would.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no preference " + aKey);
	}

	/** Picks aPosition in the action bar list of a list screen, and starts the screen it asks for. */
	public static <T extends Activity> T switchMode(BaseActivity aActivity, int aPosition) throws Exception {
		// Selecting the navigation item fires the activity's navigation listener, and idling lets
		// it start the screen that followIntent then builds.
		aActivity.getActionBar().setSelectedNavigationItem(aPosition);
		shadowOf(Looper.getMainLooper()).idle();
		return followIntent(aActivity);
	}

	/** Taps the Folders row of aFolder and starts the images screen it asks for, once its images are loaded. */
	public static ListOfImagesActivity openFolder(ListOfFoldersActivity aActivity, String aFolder, int aImages) throws Exception {
		// aFolder must be present in mFoldersWithImages; its index there plus one is the 1-based
		// row that gets pressed.
		int index = 0;
		while (!Globals.mFolderManager.mFoldersWithImages.get(index).title.equals(aFolder)) index++;
		press(aActivity.mListOfFoldersList, index + 1, 0);
		ListOfImagesActivity images = followIntent(aActivity);
		// The images screen loads its items in the background, so the helper waits until exactly
		// aImages of them are present.
		runUntil(() -> images.mGridView.mImageItems.size() == aImages);
		return images;
	}

	/** Presses image aIndex (1-based) of the images screen in grid view, for aHoldMillis. */
	public static void pressImage(ListOfImagesActivity aActivity, int aIndex, long aHoldMillis) {
		ListOfImagesList grid = aActivity.mGridView;
		int columns = grid.getNumGridColumns();
		// getGridItemRect takes a 1-based row and column, so with 3 columns image 5 is row 2,
		// column 2.
		android.graphics.Rect rect = grid.getGridItemRect((aIndex - 1) / columns + 1, (aIndex - 1) % columns + 1);
		// The centre is shifted by the grid's scroll offset so that it is in view coordinates.
		pressAt(grid, rect.exactCenterX(), rect.exactCenterY() - grid.getScrollY(), aHoldMillis);
	}

	/** Clicks the item of the selection's action mode titled by aTitle. */
	public static void action(ListOfImagesActivity aActivity, int aTitle) {
		android.view.Menu menu = aActivity.mActionMode.getMenu();
		for (int i = 0; i < menu.size(); i++) {
			// The title is resolved from the string resource and compared by content, because menu
			// titles are CharSequences.
			if (aActivity.getString(aTitle).contentEquals(menu.getItem(i).getTitle())) {
				// performIdentifierAction runs the item as if it were tapped, through the action
				// mode's own callbacks.
				menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no action " + aActivity.getString(aTitle));
	}

	/** Picks the item titled aTitle in the menu or list dialog shown last (a context menu, a sort menu, a chooser). */
	public static void choose(String aTitle) {
		// This works only when the latest dialog is an AlertDialog with a list. Items are matched
		// by String.valueOf, which for these menus is the text shown.
		android.widget.ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (String.valueOf(list.getAdapter().getItem(i)).equals(aTitle)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no item " + aTitle);
	}

	/** Walks the folder picker shown last from "/" down to aFolder, one row tap a level. */
	public static void pickFolder(File aFolder) {
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		android.widget.ListView list = (android.widget.ListView) dialog.findViewById(R.id.foldersListView);
		String shown = "/";
		// The leading "/" is dropped before splitting, so "/x/y" gives the levels "x" and then
		// "y", each tapped in turn from the picker's root.
		for (String name : aFolder.getAbsolutePath().substring(1).split("/")) {
			android.widget.TextView header = (android.widget.TextView) dialog.findViewById(R.id.folderNameTextView);
			int position = -1;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				// Every row is checked and the last match wins. Rows are built fresh from the
				// adapter because the list has not laid any out.
				if (name.contentEquals(((android.widget.TextView) row.findViewById(R.id.folderNameTextView)).getText())) position = i;
			}
			if (position < 0) throw new AssertionError("no folder " + name + " in " + header.getText());
			// No row view is passed, only the position and id. Idling lets the picker show the
			// next level before that level is searched.
			list.performItemClick(null, position, position);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Clicks a button of the dialog shown last, by its text. */
	public static void clickButton(String aText) {
		// The search starts at the dialog's decor view, so it covers the dialog's own buttons and
		// any in its layout. Buttons that are not visible are skipped, so a hidden button with the
		// same text is never clicked.
		View button = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				view -> view instanceof android.widget.Button && view.getVisibility() == View.VISIBLE && aText.contentEquals(((android.widget.Button) view).getText()));
		if (button == null) throw new AssertionError("no button " + aText);
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View find(View aView, java.util.function.Predicate<View> aWanted) {
		// The search is depth-first with the parent before its children, so the first match in
		// layout order is returned, or null when none matches.
		if (aWanted.test(aView)) return aView;
		if (aView instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) aView;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), aWanted);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Waits until the scan and the updater thread are done with every image. */
	public static void waitForScan() {
		// All three conditions must hold together: the first folder pass has finished, the
		// database is open, and no Image row is left with IsProcessed=0. The last condition alone
		// could hold before any rows exist.
		runUntil(() -> Globals.mFolderManager.mInitialFolderProcessFinished
				&& Globals.mDatabaseWrapper.isDatabaseConnectionOK()
				&& unprocessedImages() == 0);
	}

	public static int unprocessedImages() {
		// count(*) always yields one row, so query does not return null here.
		return Integer.parseInt(query("select count(*) from Image where IsProcessed=0"));
	}

	/** The first column of the first row aSql gives, or null when it gives none. */
	public static String query(String aSql, String... aArgs) {
		android.database.Cursor c = Globals.mDatabaseWrapper.mDatabase.rawQuery(aSql, aArgs);
		// moveToFirst is false on an empty result, which gives null; the cursor is closed before
		// returning in both cases.
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	/** The full path of aName in the folder Pics of the storage. */
	public static String pics(String aName) {
		return new File(storage(), "Pics/" + aName).getAbsolutePath();
	}

	/** Writes a JPEG of one colour; with a date, EXIF date, orientation and camera go in, with keywords an XMP packet. */
	public static File writeJpeg(File aFile, int aColor, String aExifDate, int aOrientation, int aRating, String... aKeywords) throws Exception {
		// Parent folders are made first so that a fixture can sit in a folder that does not exist
		// yet.
		aFile.getParentFile().mkdirs();
		// Every fixture is 640 by 480, painted in one colour and saved at JPEG quality 90.
		Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(aColor);
		try (OutputStream out = new FileOutputStream(aFile)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		if (aExifDate != null) {
			// EXIF is written in place after the JPEG exists. Orientation, make and model go in
			// only together with a date.
			ExifInterface exif = new ExifInterface(aFile.getAbsolutePath());
			exif.setAttribute(ExifInterface.TAG_DATETIME, aExifDate);
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(aOrientation));
			exif.setAttribute(ExifInterface.TAG_MAKE, "TestMake");
			exif.setAttribute(ExifInterface.TAG_MODEL, "TestModel");
			exif.saveAttributes();
		}
		// An XMP packet is added when there is a rating or a keyword. It then always has a Rating
		// element, 0 when only keywords are given, and an empty Bag when only a rating is given.
		if (aRating > 0 || aKeywords.length > 0) {
			StringBuilder bag = new StringBuilder();
			for (String keyword : aKeywords) bag.append("<rdf:li>").append(keyword).append("</rdf:li>");
			String xmp = "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
					+ "<rdf:Description rdf:about=\"\" xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
					+ "<xmp:Rating>" + aRating + "</xmp:Rating><dc:subject><rdf:Bag>" + bag + "</rdf:Bag></dc:subject>"
					+ "</rdf:Description></rdf:RDF></x:xmpmeta>";
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The rewriter takes the whole file as bytes and writes the new JPEG to a buffer,
			// which then replaces the file.
			new JpegXmpRewriter().updateXmpXml(Files.readAllBytes(aFile.toPath()), out, xmp);
			Files.write(aFile.toPath(), out.toByteArray());
		}
		return aFile;
	}

	public static File writeJpeg(File aFile) throws Exception {
		// The short form writes a red image with no EXIF and no XMP.
		return writeJpeg(aFile, Color.RED, null, 1, 0);
	}

	@After
	public void resetGlobals() throws Exception {
		// The updater thread is asked to stop and waited for, up to 5 s, before the database
		// closes beneath it.
		if (Globals.mDatabaseUpdateThread != null) {
			Globals.mDatabaseUpdateThread.requestStop();
			Globals.mDatabaseUpdateThread.join(5000);
		}
		// The thumbnail reader is quit so it takes no work into the next test.
		if (Globals.mThumbnailManager != null) Globals.mThumbnailManager.mThumbnailReader.quit();
		if (Globals.mFolderManager != null) {
			// Robolectric's FileObserver keeps one inotify instance per observer open; close them.
			RecursiveFileObserver observer = Globals.mFolderManager.getFolderObserver();
			// The child observers are copied before stopWatching, and the root observer is added
			// because it too holds a watch service.
			List<Object> observers = new ArrayList<Object>(observer.mObservers);
			observers.add(observer);
			observer.stopWatching();
			for (Object o : observers) {
				Object shadow = Shadow.extract(o);
				// The shadow's watchService field is read by reflection, as no public call closes
				// it. Closing it ends the watcher thread with the exception that the static
				// handler leaves unprinted.
				Field field = shadow.getClass().getDeclaredField("watchService");
				field.setAccessible(true);
				((java.nio.file.WatchService) field.get(shadow)).close();
			}
		}
		if (Globals.mDatabaseWrapper != null && Globals.mDatabaseWrapper.mDatabase != null) Globals.mDatabaseWrapper.mDatabase.close();
		// Everything the app keeps in Globals and BaseActivity goes back to its first state, so
		// the next test starts the app as a fresh process would.
		Globals.mDatabaseUpdateThread = null;
		Globals.mDatabaseWrapper = null;
		Globals.mFolderManager = null;
		Globals.mThumbnailManager = null;
		Globals.mApplicationContext = null;
		Globals.preferencesLoaded = false;
		Globals.linkToFStopDisplayed = false;
		Globals.isCheckMode = false;
		Globals.mListOfFoldersToRescan.clear();
		Globals.mListOfFoldersActivity = null;
		Globals.mListOfImagesActivity = null;
		Globals.mListOfAlbumsActivity = null;
		Globals.mListOfProtectedFoldersActivity = null;
		Globals.mListOfRatingsActivity = null;
		Globals.mListOfTagsActivity = null;
		Globals.mViewImageActivity = null;
		Globals.tagItems = null;
		Globals.tagsMap.clear();
		Globals.listOfImagesViewType = Globals.ListOfImagesViewType.vtGridView;
		BaseActivity.mShowType = BaseActivity.SHOW_FOLDERS;
		// The controllers of this test's activities are dropped along with them.
		controllers.clear();
	}
}
