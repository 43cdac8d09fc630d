/*
 * Full-screen viewer activity that loads a list of images from a database query, or reuses the
 * list kept across a configuration change, and shows them in an ImageViewer with an optional timed
 * slideshow. One Handler carries both the slideshow step and the auto-hide of the action bar.
 * Touches, menu use and destruction cancel or re-post those callbacks. A thumbnail strip is built
 * in code inside a scroll view, placed on the side chosen by the sidebar setting, and shares the
 * viewer's page definitions and selected index. An ImageReader with its own looper is started
 * here, handed to the viewer, and receives loaded bitmaps back through onImageLoaded.
 */
package com.melvidex.photo;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;

public class ViewImageActivity extends Activity {

    /**
     * Path taken from the "ImagePath" extra. It is only used to pick the starting index when the
     * activity is not opened as a slideshow.
     */
    private String mImagePath;
    /**
     * Owned by this activity: started and initialised in onCreate, and its looper is quit in
     * onDestroy.
     */
    public ImageReader mImageReader;
    ImageViewer mImageViewer;
    /**
     * Created in onCreate, so it posts to the thread that runs the activity callbacks. The
     * slideshow, slide and hide-bar runnables all run through it.
     */
    Handler mHandler;
    /**
     * Milliseconds the action bar stays up before mHideActionBar runs. Every menu action re-arms
     * this delay.
     */
    final public int ACTION_BAR_SHOW_LENGTH = 4000;
    /**
     * Fixed IDs assigned in code to the strip and its scroll view. They let findViewById find them
     * later and let layout rules position the viewer against the scroll view.
     */
    public static final int FILM_STRIP_ID = 2131306273;
    public static final int SCROLL_VIEW_ID = 2131306274;

    /**
     * Holds the image list and selected index across a configuration change. When the activity is
     * recreated, the list is reused instead of being queried, sorted and shuffled again.
     */
    static class NonConfigurationObject {
        public ArrayList<ImageAdapterItem> imageItems;
        int selectedIndex;
    }

    /**
     * The slideshow runnable only advances while this is true. Any touch-down clears it, and the
     * slideshow menu item sets it again.
     */
    public boolean mIsSlideshow = false;
    /**
     * Lets onClickOnImage decide whether a tap hides or shows the bar. It is set at the end of
     * hideActionBar and showActionBar.
     */
    boolean mActionBarVisible = true;
    public FilmStrip mFilmStrip;
    /**
     * Last position given to createFilmStrip(int), which also passes it to the FilmStrip
     * constructor.
     */
    public int mFilmStripType = 1;

    @Override
    public void onStop() {
        super.onStop();
        // The global reference is set in onResume and cleared here, so other code reaches the
        // activity through Globals only between those two callbacks.
        Globals.mViewImageActivity = null;
    }
    @Override
    public void onResume() {
        super.onResume();
        Globals.mViewImageActivity = this;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending slideshow step so it cannot run against a destroyed activity.
        mHandler.removeCallbacks(mSlideshowRunnable);

        // make mImageReader stop
        mImageViewer.mImageReader = null;
        // The viewer's link to the reader is cleared before the reader's looper is told to quit.
        mImageReader.getLooper().quit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme and window features must be set before super.onCreate and setContentView;
        // requestFeature throws if it is called after content is set. From Honeycomb on, the
        // action bar overlays the content, so hiding it does not resize the viewer.
        int SDK_INT = android.os.Build.VERSION.SDK_INT;
        if (SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            setTheme(android.R.style.Theme_Black_NoTitleBar);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            
        } else {
            setTheme(android.R.style.Theme_Holo);
            getWindow().requestFeature (Window.FEATURE_ACTION_BAR_OVERLAY);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            
        }
        super.onCreate(savedInstanceState);
        mHandler = new Handler();

        // The reader is started and initialised before the viewer gets a reference to it.
        mImageReader = new ImageReader(this);
        mImageReader.start();
        mImageReader.init();

        setContentView(R.layout.image_view_activity);
        Bundle extras = getIntent().getExtras();
        // The starting path, the slideshow flag and the SQL that selects which images to show all
        // come from the launching intent.
        mImagePath = extras.getString("ImagePath");
        mIsSlideshow = extras.getBoolean("Slideshow");
        String sql = extras.getString("NoThumbsSqlQuery");

        mImageViewer = (ImageViewer)findViewById(R.id.imageViewer);
        mImageViewer.mImageReader = mImageReader;

        // This is non-null only when the activity is recreated after a configuration change, in
        // which case it is the object from onRetainNonConfigurationInstance.
        Object data = getLastNonConfigurationInstance();
        
        if (data != null) {
            mImageViewer.mImageItems = ((NonConfigurationObject)data).imageItems;
        } else {

            // On a fresh load the list is sorted first and then shuffled if shuffling is on, so a
            // shuffle replaces the sort order.
            mImageViewer.mImageItems = Globals.mDatabaseWrapper.loadImagesBySql(sql, null, false);

            ImageAdapterItemSorts.sortItems(Globals.imagesSortBy, mImageViewer.mImageItems);
            if (Globals.shuffleSlideshow) {
                shuffleImages();
            }
            
        }
        
        // Page definitions are derived from the item list. This must happen before centerOnIndex
        // and before createFilmStrip, which hands mPageDefinitions to the strip.
        mImageViewer.generatePageDefinitionsFromImageItems();

        // A retained index wins. Otherwise the position of the requested path is used, or 0 in
        // slideshow mode or when the path is not found.
        int indexToSelect;
        if (data != null)
            indexToSelect = ((NonConfigurationObject)data).selectedIndex;
        else
            indexToSelect = getIndexToSelect(mImageViewer, mImagePath);
        mImageViewer.centerOnIndex(indexToSelect, Globals.enlargeSmallImagesToFitScreen);

        createFilmStrip();

        // The action bar starts visible and hides itself after ACTION_BAR_SHOW_LENGTH ms unless
        // the timer is re-armed.
        mHandler.postDelayed(mHideActionBar, ACTION_BAR_SHOW_LENGTH);

        // This is posted even when no slideshow was requested; the runnable checks mIsSlideshow
        // and then does nothing.
        startSlideshow();

        // The legacy toolbar starts hidden. Later it is shown only by showActionBar on
        // pre-Honeycomb devices.
        RelativeLayout toolbar = (RelativeLayout)findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }

        int currentApiVersion = android.os.Build.VERSION.SDK_INT;
        if (currentApiVersion >= Build.VERSION_CODES.HONEYCOMB){
            ActionBar actionBar = getActionBar();
            // The background bitmap is tiled horizontally so it spans the full bar width.
            BitmapDrawable background = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.actionbar_background));
            background.setTileModeX(Shader.TileMode.REPEAT);
            actionBar.setBackgroundDrawable(background);            
        }
    }

    /**
     * Linear search for the first item whose imagePath equals the given path; duplicates resolve
     * to the earliest. For example, with paths [a, b, c] and "b", the result is 1. In slideshow
     * mode, or when nothing matches (including a null path), the result is 0.
     */
    public int getIndexToSelect(ImageViewer aImageViewer, String aImagePath) {
        int res = 0; 
        int counter = 0;
        if (!mIsSlideshow) {
            for (ImageAdapterItem imageItem : aImageViewer.mImageItems) {
                if (imageItem.imagePath.equals(aImagePath)) {
                    res = counter;
                    break;
                }
                counter++;
            }
        }
        return res;
    }
    /**
     * Delivers a bitmap loaded by the reader to the viewer together with its full path and real
     * size.
     */
    public void onImageLoaded(Bitmap aBitmap, String aFullPath, Point aBitmapRealSize) {
        mImageViewer.onImageLoaded(aBitmap, aFullPath, aBitmapRealSize);
    }

    /**
     * One slideshow step. The speed setting is in seconds, so 5 gives a 5000 ms repost. With 10
     * items and index 9, an endless show jumps back to 0; otherwise it shows a toast and stops by
     * not reposting. Any earlier index slides forward and reposts.
     */
    public Runnable mSlideshowRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIsSlideshow && mImageViewer.mImageItems != null) {
                int slideshowSpeed = Globals.slideshowSpeed * 1000;
                if (mImageViewer.mImageItems.size() == mImageViewer.mSelectedIndex + 1 && Globals.isSlideshowEndless) {
                    mImageViewer.centerOnIndex(0, Globals.enlargeSmallImagesToFitScreen);
                    mHandler.postDelayed(mSlideshowRunnable, slideshowSpeed);
                } else if (mImageViewer.mImageItems.size() <= mImageViewer.mSelectedIndex + 1 && !Globals.isSlideshowEndless) {
                    Toast toast = Toast.makeText(ViewImageActivity.this, "Slideshow finished", Toast.LENGTH_SHORT);
                    toast.show();
                } else  {
                    // The direction and start time are set on the viewer before its slide runnable
                    // is posted 1 ms later.
                    mImageViewer.mAnimationDirectionCoeficient = -1;
                    mImageViewer.mLastAnimationRun = System.currentTimeMillis();
                    mHandler.postDelayed(mImageViewer.mSlideToNextImageRunnable, 1);
                    mHandler.postDelayed(mSlideshowRunnable, slideshowSpeed);
                }
            }
        }
    };
    /**
     * The first advance happens after one full interval, not immediately.
     */
    public void startSlideshow() {
        mHandler.postDelayed(mSlideshowRunnable, Globals.slideshowSpeed * 1000);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        // Masking removes the pointer-index bits from the action. Any touch-down stops the
        // slideshow and cancels its next step, but the event is still dispatched normally.
        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            mIsSlideshow = false;
            mHandler.removeCallbacks(mSlideshowRunnable);
            break;
        }
        return super.dispatchTouchEvent(ev);
    }

    // creates the menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.view_image_menu, menu);
        return true;
    }

    // handles menu click
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu selection restarts the hide timer, so the bar stays up for another
        // ACTION_BAR_SHOW_LENGTH ms.
        boolean res = true;
        mHandler.removeCallbacks(mHideActionBar);
        mHandler.postDelayed(mHideActionBar, ACTION_BAR_SHOW_LENGTH);
        switch (item.getItemId()) {
        case R.id.slideshowMenuItem:
            // The guard avoids posting a second chain of slideshow runnables. The zero delay means
            // the first advance happens at once.
            if (!mIsSlideshow) {
                mIsSlideshow = true;
                mHandler.postDelayed(mSlideshowRunnable, 0);
            }
            return super.onOptionsItemSelected(item);
        case R.id.showHideThumbnailsMenuItem:
            // The visibility flag is flipped, the strip is rebuilt or removed, and the new setting
            // is saved.
            Globals.thumbnailsSidebarVisible = Globals.thumbnailsSidebarVisible ? false : true;
            createFilmStrip();
            CommonFunctions.savePreferences(this);
            return res;
        case R.id.deleteMenuItem:
            deleteImage();
            return res;
        case R.id.shareMenuItem:
            if (mImageViewer.getActiveImage() != null) {
                CommonFunctions.shareOneImage(mImageViewer.getActiveImage().fullImagePath, this);
            }
            return res;
        case R.id.savePositionAndZoonMenuItem:
            if (mImageViewer.getActiveImageBitmap() != null) {
                // Scale and translation are read from the active image's saved matrix. The stored
                // size is the bitmap width times the scale, so an 800 px bitmap at scale 1.5
                // stores 1200.
                float scale = mImageViewer.getScale(mImageViewer.getActiveImage().savedMatrix);
                float xTrans = mImageViewer.getXTrans(mImageViewer.getActiveImage().savedMatrix);
                float yTrans = mImageViewer.getYTrans(mImageViewer.getActiveImage().savedMatrix);

                Globals.mDatabaseWrapper.updatePositionForImageInFolder(
                        mImageViewer.getActiveImage().imageAdapterItem.id, // aID
                        xTrans, // aXPosition
                        yTrans, // aYPosition
                        (int)(mImageViewer.getActiveImageBitmap().getWidth() * scale));
                // The image is re-laid out from the stored values and redrawn, so the view matches
                // what was saved.
                mImageViewer.setImageSizeAndPosition(mImageViewer.getActiveImage(), Globals.enlargeSmallImagesToFitScreen);
                mImageViewer.invalidate();
            }
            return res;
        case R.id.resetPositionAndZoonMenuItem:
            if (mImageViewer.getActiveImageBitmap() != null) {
                // Zeros are written for the position and size. The re-layout below then uses those
                // stored values.
                Globals.mDatabaseWrapper.updatePositionForImageInFolder(
                        mImageViewer.getActiveImage().imageAdapterItem.id, // aID
                        0, // aXPosition
                        0, // aYPosition
                        0);
                mImageViewer.setImageSizeAndPosition(mImageViewer.getActiveImage(), Globals.enlargeSmallImagesToFitScreen);
                mImageViewer.invalidate();
            }
            return res;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    protected void deleteImage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed by Back or by tapping outside, so only Yes or No closes
        // it.
        builder.setMessage("Are you sure you want to delete this image? It will be delete permanently!")
               .setIcon(android.R.drawable.ic_dialog_alert)
               .setTitle("Confirm delete")
               .setCancelable(false)
               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       ArrayList<ImageAdapterItem> selectedItems = new ArrayList<ImageAdapterItem>();
                       // The active image is wrapped in a one-item list for deleteImages. Its page
                       // is then removed at the current selected index.
                       ImageOnPageDefinition item = mImageViewer.getActiveImage();
                       if (item != null) {
                           selectedItems.add(item.imageAdapterItem);
                           CommonFunctions.deleteImages(selectedItems);
                           // remove the item from the image viewer
                           mImageViewer.removePageByIndex(mImageViewer.mSelectedIndex);
                           // The strip exists only while the sidebar is shown. It is redrawn and
                           // scrolled to the index the viewer now selects.
                           FilmStrip filmStrip = (FilmStrip)findViewById(FILM_STRIP_ID);
                           if (filmStrip != null) {
                               filmStrip.invalidate();
                               filmStrip.makeIndexVisible(mImageViewer.mSelectedIndex);
                           }
                       }
                   }
               })
               .setNegativeButton("No", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.cancel();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Hiding cancels the pending auto-hide. Showing restarts it, so the bar disappears again after
     * ACTION_BAR_SHOW_LENGTH ms.
     */
    public void onClickOnImage() {
        if (mActionBarVisible) {
            hideActionBar();
            mHandler.removeCallbacks(mHideActionBar);
        } else {
            showActionBar();
            mHandler.removeCallbacks(mHideActionBar);
            mHandler.postDelayed(mHideActionBar, ACTION_BAR_SHOW_LENGTH);
        }
    }

    public Runnable mHideActionBar = new Runnable() {
        public void run() {
            hideActionBar();
        }
    };

    /**
     * From Honeycomb on, the action bar is hidden and the system bars are dimmed with low-profile
     * mode. On older versions the toolbar fades out over one second and is set to GONE when the
     * fade ends. The flag is cleared at once, even while the fade is still running.
     */
    private void hideActionBar() {
        int currentApiVersion = android.os.Build.VERSION.SDK_INT;
        if (currentApiVersion >= Build.VERSION_CODES.HONEYCOMB){

            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            // dim the system bars
            int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
            RelativeLayout relativeView = (RelativeLayout)findViewById(R.id.relativeLayout);
            relativeView.setSystemUiVisibility(uiOptions);
        }
        else {
            final RelativeLayout toolbar = (RelativeLayout)findViewById(R.id.toolbar);
            if (toolbar != null) {
                AlphaAnimation animation1 = new AlphaAnimation(1.0f, 0.0f);
                animation1.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }
                    public void onAnimationRepeat(Animation animation) {
                    }
                    public void onAnimationEnd(Animation animation) {
                        toolbar.setVisibility(View.GONE);
                    }
                });
                animation1.setDuration(1000);
                animation1.setFillAfter(false);
                toolbar.startAnimation(animation1);
            }
        }
        mActionBarVisible = false;
    }

    /**
     * This mirrors hideActionBar. It restores normal system bar visibility or makes the legacy
     * toolbar visible again without any animation.
     */
    private void showActionBar() {
        int currentApiVersion = android.os.Build.VERSION.SDK_INT;
        // On older versions the toolbar view is shown instead.
        if (currentApiVersion >= Build.VERSION_CODES.HONEYCOMB){
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
            RelativeLayout relativeView = (RelativeLayout)findViewById(R.id.relativeLayout);
            relativeView.setSystemUiVisibility(uiOptions);
        }
        else {
            RelativeLayout toolbar = (RelativeLayout)findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setVisibility(View.VISIBLE);
            }
        }
        mActionBarVisible = true;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        NonConfigurationObject nonConfigurationObject;
        nonConfigurationObject = new NonConfigurationObject();
        nonConfigurationObject.imageItems = mImageViewer.mImageItems;
        nonConfigurationObject.selectedIndex = mImageViewer.mSelectedIndex;
        return nonConfigurationObject;
    }

    /**
     * Makes ten times as many random swaps as there are items; for example, 3 items get 30 swaps.
     * A swap where both indices are equal leaves the list unchanged. The early return avoids
     * nextInt(0), which throws for an empty list.
     */
    private void shuffleImages() {
        int maxIndex = mImageViewer.mImageItems.size();
        if (maxIndex == 0) {
            return;
        }
        Random rand = new Random();
        for (int i = 1; i <= maxIndex * 10; i++) {
            int index1 = rand.nextInt(maxIndex);
            int index2 = rand.nextInt(maxIndex);
            ImageAdapterItem item = mImageViewer.mImageItems.get(index2);
            mImageViewer.mImageItems.set(index2, mImageViewer.mImageItems.get(index1));
            mImageViewer.mImageItems.set(index1, item);
        }
    }

    /**
     * Chooses the sidebar position for the current orientation. Width greater than height counts
     * as landscape, so a square display uses the portrait setting. When the sidebar is hidden, the
     * scroll view found by its ID is removed instead.
     */
    private void createFilmStrip() {
        if (Globals.thumbnailsSidebarVisible) {
            mFilmStrip = null;
        }
        Display display = ViewImageActivity.this.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        if (width > height) {
            // we display in landscape mode
            if (Globals.thumbnailsSidebarVisible) {
                createFilmStrip(Globals.thumbnailsSidebarPositionInLandscapeMode);
            } else {
                // we already have a filmstrip displayed, we should delete it
                RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.relativeLayout);
                // The view under SCROLL_VIEW_ID is a ScrollView subclass only for positions 2 and
                // 3, and a HorizontalScrollView subclass otherwise, so it is removed as a plain
                // view.
                View scrollView = findViewById(SCROLL_VIEW_ID);
                if (scrollView != null) {
                    relativeLayout.removeView(scrollView);
                }
            }
        } else {
            if (Globals.thumbnailsSidebarVisible) {
                createFilmStrip(Globals.thumbnailsSidebarPositionInPortraitMode);
            } else {
                // we already have a filmstrip displayed, we should delete it
                RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.relativeLayout);
                View scrollView = findViewById(SCROLL_VIEW_ID);
                if (scrollView != null) {
                    relativeLayout.removeView(scrollView);
                }
            }
        }
    }

    /**
     * Builds the strip for one sidebar position. Left and right get a vertical scroll view that
     * fills the height. Every other position gets a horizontal one that fills the width.
     */
    private void createFilmStrip(int aPosition) {
        // create the layout
        RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.relativeLayout);

        mFilmStripType = aPosition;
        // the scrollview
        ViewGroup scrollView;
        RelativeLayout.LayoutParams scrollViewParams;
        // the filmstrip is on the left or right side and it spawns from top to bottom
        if (aPosition == Globals.THUMBS_SIDEBAR_RIGHT || aPosition == Globals.THUMBS_SIDEBAR_LEFT) {
            scrollView = new MyVerticalScrollView(this);
            scrollViewParams = new RelativeLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT);            
        } else {
            scrollView = new MyHorizontalScrollView(this);
            scrollViewParams = new RelativeLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // This ID lets the viewer's layout rules refer to the scroll view and lets
        // createFilmStrip() find and remove it later.
        scrollView.setId(SCROLL_VIEW_ID);
        // set the scrollViewParams layout
        if (aPosition == Globals.THUMBS_SIDEBAR_RIGHT) { // the selected thumbnail is on the right side and it spawns from top to bottom
            // Top or bottom positions get a horizontal scroll view here. Any other value adds no
            // rule, so the view keeps the default top-left placement.
            scrollViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        } else {
            if (aPosition == Globals.THUMBS_SIDEBAR_LEFT) { // the selected thumbnail is on the left side and it spawns from top to bottom
                scrollViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            } else if (aPosition == Globals.THUMBS_SIDEBAR_TOP) { // the selected thumbnail is on the top and it spawns from left to right
                scrollViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            } else if (aPosition == Globals.THUMBS_SIDEBAR_BOTTOM) { // the selected thumbnail is on the bottom and it spawns from left to right
                scrollViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            }
        }
        scrollView.setLayoutParams(scrollViewParams);
        scrollView.setVerticalFadingEdgeEnabled(false);
        scrollView.setHorizontalFadingEdgeEnabled(false);

            
        // add the filmstrip view to the scrollview
        FilmStrip filmStrip = new FilmStrip(this, mFilmStripType);
        mFilmStrip = filmStrip;

        filmStrip.setId(FILM_STRIP_ID);
        // The strip gets the viewer's own page definitions list and starts at the viewer's
        // selected index.
        filmStrip.mPageDefinitions = mImageViewer.mPageDefinitions;
        ViewGroup.LayoutParams filmStripParams = new ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        filmStrip.setLayoutParams(filmStripParams);
        filmStrip.mSelectedIndex = mImageViewer.mSelectedIndex;
        // The scroll view is cast back to its concrete type to match how it was created for this
        // position.
        if (aPosition == Globals.THUMBS_SIDEBAR_RIGHT || aPosition == Globals.THUMBS_SIDEBAR_LEFT) {
            ((MyVerticalScrollView)scrollView).addView(filmStrip);            
        } else {
            ((MyHorizontalScrollView)scrollView).addView(filmStrip);
        }

        // add the scroll view to the layout
        relativeLayout.addView(scrollView);

        // set the layout of the viewer image activity
        RelativeLayout.LayoutParams imageViewerParams = new RelativeLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        // The viewer is laid out beside the strip so the two do not overlap. For positions other
        // than THUMBS_SIDEBAR_LEFT to THUMBS_SIDEBAR_BOTTOM no rule is added and the viewer fills the parent.
        if (aPosition == Globals.THUMBS_SIDEBAR_RIGHT) { // the selected thumbnail is on the right side and it spawns from top to bottom
            // These rules pair each side with the opposite relation, so the viewer sits next to
            // the strip and is shrunk by it.
            imageViewerParams.addRule(RelativeLayout.LEFT_OF, SCROLL_VIEW_ID);
        } else {
            if (aPosition == Globals.THUMBS_SIDEBAR_LEFT) { // the selected thumbnail is on the left side and it spawns from top to bottom
                imageViewerParams.addRule(RelativeLayout.RIGHT_OF, SCROLL_VIEW_ID);
            } else if (aPosition == Globals.THUMBS_SIDEBAR_TOP) { // the selected thumbnail is on the top and it spawns from left to right
                imageViewerParams.addRule(RelativeLayout.BELOW, SCROLL_VIEW_ID);
            } else if (aPosition == Globals.THUMBS_SIDEBAR_BOTTOM) { // the selected thumbnail is on the bottom and it spawns from left to right
                imageViewerParams.addRule(RelativeLayout.ABOVE, SCROLL_VIEW_ID);
            }
        }
        // size and positioon
        mImageViewer.setLayoutParams(imageViewerParams);
        
        // redraw the filmstrip
        filmStrip.invalidate();
    }

    /**
     * Called with a thumbnail index. The viewer centers on that index and redraws, and in low-res
     * mode the high-resolution image is requested afterward.
     */
    public void onThumbnailSelected(int aIndex) {
        mImageViewer.centerOnIndex(aIndex, Globals.enlargeSmallImagesToFitScreen);
        mImageViewer.invalidate();
        if (Globals.mUseLowResImages) {
            mImageViewer.loadHiResImage();
        }
    }

    /**
     * Called by the Image Viewer. The filmstrip should reposition itself so that the new active index is visible
     * @param aNewIndex - the new active index
     */
    public void onImageChanged(int aNewIndex) {
        // The lookup is by ID, so nothing happens while the sidebar is hidden.
        FilmStrip filmStrip = (FilmStrip)findViewById(FILM_STRIP_ID);
        if (filmStrip != null) {
            filmStrip.makeIndexVisible(aNewIndex);
        }
    }

    public void onHideShowThumbnailsSidebar(View v) {
        // Unlike the menu toggle, this flips visibility and rebuilds the strip without saving
        // preferences.
        Globals.thumbnailsSidebarVisible = !Globals.thumbnailsSidebarVisible;
        createFilmStrip();
    }
    
    /**
     * Horizontal scroll view whose onDraw does no drawing of its own and instead invalidates its
     * first child (the strip).
     */
    public class MyHorizontalScrollView extends HorizontalScrollView {
        public MyHorizontalScrollView(Context context) {
            super(context);
        }
        public MyHorizontalScrollView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
        public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }
        @Override
        public void onDraw (Canvas aCanvas) {
            if (this.getChildCount() >= 1) {
                View v1 = this.getChildAt(0);
                v1.invalidate();
            }
        }
    }

    /**
     * Vertical counterpart of MyHorizontalScrollView with the same onDraw behaviour.
     */
    public class MyVerticalScrollView extends ScrollView {
        public MyVerticalScrollView(Context context) {
            super(context);
        }
        public MyVerticalScrollView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
        public MyVerticalScrollView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }
        @Override
        public void onDraw (Canvas aCanvas) {
            if (this.getChildCount() >= 1) {
                View v1 = this.getChildAt(0);
                v1.invalidate();
            }
        }
    }
    /**
     * The View parameter matches the signature used for layout onClick handlers and is not read.
     * Zooming is delegated entirely to the viewer.
     */
    public void onZoomIn(View selectedSingleScreenMenuItem) {
        mImageViewer.zoomInImage();
    }
    public void onZoomOut(View selectedSingleScreenMenuItem) {
        mImageViewer.zoomOutImage();
    }
}
