/*
 * Base class for the app's browsing screens, each showing one view mode (folders, albums,
 * protected folders, tags or ratings). On API 11 and later it builds an action bar list spinner;
 * on older devices it uses a bottom bar with a popup menu. Either control calls a navigation
 * method that stores the mode in the shared static mShowType, starts the matching list activity
 * without animation and finishes the current one. onCreate also shows a first-run notice and runs
 * upgrade steps when the stored version differs from the current one. Protected folders open only
 * after a password check, which ends in ProcessPasswordOK, the PasswordDialogProcessor callback.
 */
package com.melvidex.photo;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.drew.metadata.MetadataException;

public abstract class BaseActivity extends Activity implements PasswordDialogProcessor {

  /**
   * View modes are numbered from 1, while action bar spinner positions start at 0. The listener
   * adds one and onCreate subtracts one, so position 3 selects SHOW_TAGS (4).
   */
  protected static final int SHOW_FOLDERS = 1;
  protected static final int SHOW_ALBUMS = 2;
  protected static final int SHOW_PROTECTED_FOLDERS = 3;
  protected static final int SHOW_TAGS = 4;
  protected static final int SHOW_RATINGS = 5;

  /**
   * Ids passed to showDialog. onCreateDialog here builds only ids 1 and 3; any other id falls to
   * its default branch.
   */
  protected static final int DIALOG_INPUT_PASSWORD = 1;
  protected static final int DIALOG_WORKING = 3;
  protected static final int DIALOG_CREATE_NEW_FOLDER = 4;
  protected static final int DIALOG_GET_FOLDER_NAME = 5;
  
  ProgressDialog mProgressDialog;
  /**
   * Static, so the chosen mode survives finish() and is read by whichever subclass starts next to
   * select its spinner item and bottom bar icon.
   */
  public static int mShowType = SHOW_FOLDERS;
  ActionBar.OnNavigationListener mOnNavigationListener; 
  
  /**
   * Time of the last back press in milliseconds; 0 means none has been recorded yet.
   */
  private long previousBackPressedTime=0;  
  /**
   * Points at the most recently created screen and is set to null in onDestroy. The upgrade worker
   * thread uses it to dismiss the working dialog.
   */
  static Activity mCurrentActivity;
  /**
   * Holds the mode popup opened from the bottom bar so each navigation method can dismiss it
   * before leaving.
   */
  private PopupWindow mPopUpWindow = null;
  /**
   * While false, the next spinner callback only sets it to true. This stops the selection made by
   * the code itself from restarting the screen that is already showing.
   */
  private boolean mAllowNavigationSelected; 

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    mCurrentActivity=this;
    // The theme is applied before super.onCreate, so the window is created with it.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) setTheme(android.R.style.Theme_Black_NoTitleBar);
    else {
      setTheme(android.R.style.Theme_Holo);
      getActionBar();
      mOnNavigationListener = new ActionBar.OnNavigationListener() {           
        public boolean onNavigationItemSelected(int itemPosition, long itemId) {
          if (!mAllowNavigationSelected) {
            mAllowNavigationSelected = true;
          } else {
            // Converts the 0-based spinner position to a mode constant, e.g. position 1 becomes
            // SHOW_ALBUMS (2).
            switch (itemPosition + 1) {
            case SHOW_FOLDERS:
              onClickFoldersImage(null);
              break;
            case SHOW_ALBUMS:
              onClickAlbumsImage(null);
              break;
            case SHOW_PROTECTED_FOLDERS:
              try {
                getActionBar();
                onClickHiddenImages(null);
              } catch (MetadataException e) {
                e.printStackTrace();
              }
              break;
            case SHOW_TAGS:
              onClickTagsImage(null);
              break;
            case SHOW_RATINGS:
              onClickRatingsImage(null);
              break;
            default:
              break;
            }
          }
          return true;
        }
      };
    }
    super.onCreate(savedInstanceState);
    // On first start, the user is told about the initial scan and default preferences are saved.
    if (Globals.isFirstTimeStart) {
      AlertDialog notificationDialog = 
        new AlertDialog.Builder(this).create();
      notificationDialog.setTitle("First time scan");
      notificationDialog.setMessage("This is the first time you start this application. On first start it needs to scan folders and create thumbnails cache. Besides thumbnails it will read ratings, tags, orientation and some other metadata from images. This may take some time. While data is being read, your images will load slowly.");
      notificationDialog.setButton("OK", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.cancel();
        }
      });
      notificationDialog.show();         
      CommonFunctions.savePreferencesWithVariousDefaults(this);
    }
    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
      // The guard is reset before the callbacks are installed and an item is selected, because
      // that selection fires the listener once.
      mAllowNavigationSelected = false;
      ActionBar actionBar = getActionBar(); 	    
      // Returning here also skips the first-start and version bookkeeping below.
      if (actionBar == null) return;
      actionBar.setDisplayShowTitleEnabled(false);
      SpinnerAdapter mSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.navigationArray, android.R.layout.simple_spinner_dropdown_item);
      actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
      actionBar.setListNavigationCallbacks(mSpinnerAdapter, mOnNavigationListener);
      // Shows the current mode in the spinner, e.g. SHOW_RATINGS (5) selects position 4.
      actionBar.setSelectedNavigationItem(mShowType - 1);
      
  	  BitmapDrawable bg = new BitmapDrawable(BitmapFactory.decodeResource(this.getResources(), R.drawable.actionbar_background));
  	  // The background image repeats horizontally to fill the bar width.
  	  bg.setTileModeX(Shader.TileMode.REPEAT);
  	  actionBar.setBackgroundDrawable(bg);
    }
    
    Globals.showedBetaDialog = true;
    Globals.isFirstTimeStart = false;
    // Upgrade steps run only when a nonzero previous version was stored and it differs from the
    // current one.
    if (Globals.currentVersion != Globals.previousRunWasWithVersion && Globals.previousRunWasWithVersion !=0)
      onUpgrade(Globals.previousRunWasWithVersion, Globals.currentVersion);
    // The current version is recorded and saved at once, so the upgrade dialog appears on one
    // launch only.
    Globals.previousRunWasWithVersion = Globals.currentVersion;
    CommonFunctions.savePreferences(this);
  }  
  
  private void onUpgrade(int aOldVersion, int aNewVersion) {    
    // Runs only when crossing from 20 or below to 21 or above. For example, 20 to 22 triggers it,
    // but 21 to 22 does not.
    if (aOldVersion <= 20 && aNewVersion>=21) {
      AlertDialog notificationDialog = 
          new AlertDialog.Builder(this).create();
      notificationDialog.setTitle("Regenerate thumbnails");
      notificationDialog.setMessage("Due to some changes your thumbnails need to be regenerated. After you click OK, please be patient, it may take up to 1 minute to clear current thumbnails.");
      notificationDialog.setButton("OK", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.cancel();
        }
      });
      // The work starts when the dialog closes, which happens after OK cancels it.
      notificationDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
        public void onDismiss(DialogInterface dialog) {
          showDialog(DIALOG_WORKING);
          // Resetting the database and clearing the cache run off the UI thread under a
          // non-cancelable progress dialog. Dismissal is posted back to the UI thread through
          // mCurrentActivity and skipped if that is null.
          new Thread(new Runnable(){
            public void run() {
              Globals.mDatabaseWrapper.setAllImagesAsUnprocessed();
              Globals.mThumbnailManager.clearCache();
              runOnUiThread(new Runnable(){
                public void run() {
                  if (mCurrentActivity!=null) mCurrentActivity.dismissDialog(DIALOG_WORKING);                                  
                }
              });
            }
          }).start();
        }
      });
      notificationDialog.show();
    }     
  }


  @Override
  public void onResume() {
    super.onResume();
    // API 11+ navigates through the action bar, so the bottom bar is hidden; older devices instead
    // hide the progress bar.
    if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB ) {
      View bottomBarView = findViewById(R.id.bottombarView);
      bottomBarView.setVisibility(View.GONE); 
    } else {
       View progressBar = this.findViewById(R.id.progressBar2);
       progressBar.setVisibility(View.GONE);
    }
    // Reconnects the database and rereads preferences on every resume, then lets the subclass list
    // reset its size.
    Globals.mDatabaseWrapper.reconnect(this);
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    CommonFunctions.readDefaultSharedPreferences(settings);
    getCommonList().resetSize();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();    
    mCurrentActivity=null;
    // Preferences are saved again when the screen is destroyed.
    CommonFunctions.savePreferences(this);
  }
  
  /**
   * Each subclass supplies the list that onResume resets.
   */
  public abstract CommonList getCommonList();

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
      
        long currentTime=System.currentTimeMillis();
        // Back exits only if pressed twice within 2000 ms. For example, a press at 10000 shows the
        // toast, and a press at 11500 goes on to super. A later press at 14000 shows the toast
        // again. Other keys always go to super.
        if (previousBackPressedTime==0 ||
            currentTime-previousBackPressedTime>2000) {
          Toast toast = Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT);
          toast.show();
          previousBackPressedTime=System.currentTimeMillis();
          return true;
        }      
      }
      return super.onKeyDown(keyCode, event);
  }

  //
  // The bottom bar is used only on devices with API version < 11. 
  //
  
  public void setBottomBarIcons() {
    // Expects the layout to contain bottombarView with a switchModeImageView, and shows the icon
    // for the current mode.
    ImageView aImage = (ImageView) findViewById(R.id.bottombarView).findViewById(R.id.switchModeImageView);
    if (mShowType == SHOW_FOLDERS) aImage.setImageDrawable(getResources().getDrawable(R.drawable.folder));
    else if (mShowType == SHOW_ALBUMS) aImage.setImageDrawable(getResources().getDrawable(R.drawable.photo_scenery_blue));
    else if (mShowType == SHOW_PROTECTED_FOLDERS) aImage.setImageDrawable(getResources().getDrawable(R.drawable.lock));
    else if (mShowType == SHOW_TAGS) aImage.setImageDrawable(getResources().getDrawable(R.drawable.tag_blue));
    else if (mShowType == SHOW_RATINGS) aImage.setImageDrawable(getResources().getDrawable(R.drawable.star_blue));
  }  
  
  
  /**
   * Every navigation method follows this order: close the popup, store the mode, update the icon,
   * start the next activity, finish this one and suppress the transition with
   * overridePendingTransition(0,0).
   */
  public void onClickFoldersImage(View aView) {
    if (mPopUpWindow!=null) mPopUpWindow.dismiss();
    mShowType = SHOW_FOLDERS;
    setBottomBarIcons();
    Intent aIntent = new Intent(this, ListOfFoldersActivity.class);
    aIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    startActivity(aIntent);
    finish();
    overridePendingTransition(0,0);
  }

  public void onClickAlbumsImage(View aView) {
    if (mPopUpWindow!=null) mPopUpWindow.dismiss();
    mShowType = SHOW_ALBUMS;
    setBottomBarIcons();
    Intent aIntent = new Intent(this, ListOfAlbumsActivity.class);
    aIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    startActivity(aIntent);
    finish();
    overridePendingTransition(0,0);    
  }
  
  public void onClickTagsImage(View aView) {
    if (mPopUpWindow!=null) mPopUpWindow.dismiss();
    mShowType = SHOW_TAGS;
    setBottomBarIcons();
    Intent aIntent = new Intent(this, ListOfTagsActivity.class);
    aIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    startActivity(aIntent);
    finish();
    overridePendingTransition(0,0);    
  }

  public void onClickRatingsImage(View aView) {
    if (mPopUpWindow!=null) mPopUpWindow.dismiss();
    mShowType = SHOW_RATINGS;
    setBottomBarIcons();
    Intent aIntent = new Intent(this, ListOfRatingsActivity.class);
    aIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    startActivity(aIntent);
    finish();
    overridePendingTransition(0,0);    
  }

  public void onClickSwitchModeButton(View aView) {
    ImageView aSwitchImage = (ImageView) findViewById(R.id.bottombarView).findViewById(R.id.switchModeImageView);
    // With Layout inflater we just inflate the layout resource and make a
    // PopUp Life screen.
    LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    View layout = layoutInflater.inflate ( R.layout.select_mode, null);
    // Measuring with unspecified specs gives the layout's natural size, which is then used as the
    // popup dimensions.
    layout.measure(0, 0);
    int popupHeight = layout.getMeasuredHeight();
    int popupWidth = layout.getMeasuredWidth();    
    
    TextView foldersTextView = (TextView) layout.findViewById(R.id.foldersTextView); 
    foldersTextView.setOnClickListener(new View.OnClickListener() {
      public void onClick(View aView) {
        onClickFoldersImage(null);
      }
    });
    TextView albumsTextView = (TextView) layout.findViewById(R.id.albumsTextView);
    albumsTextView.setOnClickListener(new View.OnClickListener() {
      public void onClick(View aView) {
        onClickAlbumsImage(null);
      }
    });
    TextView protectedFoldersTextView = (TextView) layout.findViewById(R.id.protectedFoldersTextView);
    protectedFoldersTextView.setOnClickListener(new View.OnClickListener() {
      public void onClick(View aView) {
        try {
          onClickHiddenImages(null);
        } catch (MetadataException e) {
          e.printStackTrace();
        }
      }
    });
    TextView tagsTextView = (TextView) layout.findViewById(R.id.tagsTextView);
    tagsTextView.setOnClickListener(new View.OnClickListener() {
      public void onClick(View aView) {
        onClickTagsImage(null);
      }
    });
    TextView ratingsTextView = (TextView) layout.findViewById(R.id.ratingsTextView);
    ratingsTextView.setOnClickListener(new View.OnClickListener() {
      public void onClick(View aView) {
        onClickRatingsImage(null);
      }
    });
    
    // The popup takes focus. A background is set together with outside touchability so that a
    // touch outside closes it. It drops down from the mode icon.
    mPopUpWindow = new PopupWindow(layout, popupWidth, popupHeight, true);
    mPopUpWindow.setBackgroundDrawable(new BitmapDrawable());
    mPopUpWindow.setAnimationStyle(0);
    mPopUpWindow.setOutsideTouchable(true);
    mPopUpWindow.showAsDropDown(aSwitchImage);    
  }  
  
  public void onClickHiddenImages(View aView) throws MetadataException {
	if (mPopUpWindow!=null) mPopUpWindow.dismiss();  
    
    // An empty stored hash means no password has been set, so the user is first offered the
    // preferences screen.
    if (Globals.passwordHash.equals(""))
      askToInputPassword();
    else
      showDialog(DIALOG_INPUT_PASSWORD);
  }   
  
  @Override
  protected void onPrepareDialog (int aId, Dialog aDialog) {
    switch (aId) {
    case DIALOG_INPUT_PASSWORD:
      // Dialogs built by onCreateDialog are reused, so the password field is cleared each time the
      // dialog is shown.
      EditText aEditText = (EditText) aDialog.findViewById(R.id.passwordEditText);
      aEditText.setText("");
      break;
    default:
      break;      
    }
  }

  @Override
  protected Dialog onCreateDialog(int aId) {
    Dialog aWorkingDialog = null;
    switch (aId) {
    case DIALOG_INPUT_PASSWORD:
      // The owner activity is set so the dialog can reach this screen.
      aWorkingDialog = new InputPasswordDialog(this);
      ((InputPasswordDialog) aWorkingDialog).setOwnerActivity(this);
      break;
    case DIALOG_WORKING:
      // Kept in mProgressDialog. Since it cannot be cancelled, it stays open until
      // dismissDialog(DIALOG_WORKING) is called.
      mProgressDialog = new ProgressDialog(this);
      mProgressDialog.setMessage("Please wait...");
      mProgressDialog.setIndeterminate(true);
      mProgressDialog.setCancelable(false);
      aWorkingDialog = mProgressDialog ;
      break;  
    default:
      break;      
    }
    return aWorkingDialog;
  }  
  
  /**
   * Reached only through ProcessPasswordOK after the password dialog succeeds.
   */
  public void openProtectedFolders() {
    mShowType = SHOW_PROTECTED_FOLDERS;
    setBottomBarIcons();
    Intent aIntent = new Intent(this, ListOfProtectedFoldersActivity.class);
    aIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    startActivity(aIntent);
    finish();
    overridePendingTransition(0,0);
  }  
  
  protected void askToInputPassword() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage("You have not yet set password for accessing protected folders! Do you want to set it now?")
    .setIcon(android.R.drawable.ic_dialog_alert)
    .setTitle("Set password?")
    .setCancelable(false)
    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        openPreferences();      
      }
    })
    .setNegativeButton("No", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        // Declining still shows the password dialog.
        showDialog(DIALOG_INPUT_PASSWORD);
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
    // The spinner may already show the protected item, so the current mode is reselected. The
    // guard is reset first so this reselection does not navigate.
    if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB ) {
      mAllowNavigationSelected = false;
      ActionBar aActionBar = getActionBar();
      aActionBar.setSelectedNavigationItem(BaseActivity.mShowType - 1);
    }    
  }  
  
  protected void openPreferences() {
    Intent myIntent = new Intent(getBaseContext(), MainPreferences.class);
    startActivity(myIntent);
  }

  /**
   * Callback for an accepted password; it switches to protected folders.
   */
  public void ProcessPasswordOK() {
    openProtectedFolders();     
  }  
}
