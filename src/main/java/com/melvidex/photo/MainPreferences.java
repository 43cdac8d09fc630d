/*
 * Shows the settings screen and ties each preference to an action: opening the included or
 * excluded folder screens, the store listing, password setup, or rebuilding the thumbnail cache. A
 * password change runs as a chain of managed dialogs. If a hash is already stored, the old
 * password is asked for first. The chain ends by saving a SHA-256 hash to the default shared
 * preferences and to Globals. A cache rebuild marks every image unprocessed and clears the
 * thumbnail cache on a worker thread behind a modal wait dialog, which is then dismissed on the UI
 * thread through the static current-activity field. On destroy the default preferences are read
 * back into Globals so that edits made here take effect.
 */
package com.melvidex.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * @description Shows main preferences screen
 * 
 */
public class MainPreferences extends PreferenceActivity implements PasswordDialogProcessor, SetPasswordDialogProcessor {

	/**
	 * Static so worker threads can reach the live screen. It is set in onCreate and cleared in
	 * onDestroy, so null here means the screen is gone and no dialog should be dismissed.
	 */
	static Activity mCurrentActivity; // Activity currently visible - used to display dialogs
	
    /**
     * Ids passed to showDialog. onCreateDialog builds each dialog once for its id, and
     * onPrepareDialog resets it before each later show.
     */
    static final private int DIALOG_SET_PASSWORD = 1; // Constant for identifying dialog
    static final private int DIALOG_INPUT_PASSWORD = 2; // Constant for identifying dialog
    static final private int DIALOG_WORKING = 3; // Constant for identifying the dialog "Working ..."
    
	/**
	 * Created in onCreateDialog for DIALOG_WORKING.
	 */
	ProgressDialog mProgressDialog; // Working dialog
    
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mCurrentActivity = this;
		
        // The theme is chosen before super.onCreate so it is in place before any views of the
        // screen are built. Holo is used only from Honeycomb on.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        	setTheme(android.R.style.Theme_Black_NoTitleBar);
        } else {
        	setTheme(android.R.style.Theme_Holo);
        }
        
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.main_preferences);
		
		Globals.mFolderManager.mInitialFolderProcessFinished = false;
		
		Preference customPrefPassword = findPreference("protectedFoldersPassword");
		customPrefPassword.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		    public boolean onPreferenceClick(Preference preference) {
		    	// A non-empty stored hash means a password already exists, so the old one must be
		    	// entered first. With none set, the new-password dialog opens directly.
		    	if (!Globals.passwordHash.equals("")) {
		            showDialog(DIALOG_INPUT_PASSWORD);
		    	} else {
		           	showDialog(DIALOG_SET_PASSWORD);
		    	}
		        return true;
		    }
		});
		
		Preference customPrefIncludedFolders= findPreference("includedFolders");
		customPrefIncludedFolders.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		    public boolean onPreferenceClick(Preference preference) {
		    	Intent intent = new Intent(MainPreferences.this, IncludedFoldersActivity.class);
		    	startActivity(intent);
		        return true;
		    }
		});

		Preference customPrefExcludedFolders= findPreference("excludedFolders");
		customPrefExcludedFolders.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		    public boolean onPreferenceClick(Preference preference) {
		    	Intent intent = new Intent(MainPreferences.this, ExcludedFoldersActivity.class);
		    	startActivity(intent);
		        return true;
		    }
		});
		
		Preference customPrefRateThisApp = findPreference("rateThisApp");
		customPrefRateThisApp.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		    public boolean onPreferenceClick(Preference preference) {
	            Intent intent = new Intent(Intent.ACTION_VIEW);
	            // Views the app's own store page by its package id through the market: URI scheme.
	            intent.setData(Uri.parse("market://details?id=com.melvidex.photo"));
	            startActivity(intent);			
		        return true;
		    }
		});

		Preference customPrefRefreshThumbsCache= findPreference("refreshCache");
		customPrefRefreshThumbsCache.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		    public boolean onPreferenceClick(final Preference preference) {
		    	
	            AlertDialog.Builder builder = new AlertDialog.Builder(MainPreferences.this);
	            // setCancelable(false) forces an explicit Yes or No, so Back cannot close the
	            // dialog.
	            builder.setMessage("Are you sure you want to regenerate all thumbnails? Note that this will NOT harm your existing images. After you click 'Yes', please be patient, it may take up to 1 minute to clear current thumbnails.")
	                    .setIcon(android.R.drawable.ic_dialog_alert)
	                    .setTitle("Confirm")
	                    .setCancelable(false)
	                    .setPositiveButton("Yes",
	                         new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int id) {
	               	        	// Each image needs to be reprocessed again, also regenerating thumbnails
	                        	showDialog(DIALOG_WORKING);
	                      	    // Marking images and clearing the cache run off the UI thread
	                      	    // because they may take up to a minute. The non-cancelable working
	                      	    // dialog blocks the screen meanwhile.
	                      	    new Thread(new Runnable()
	                   	    	{
	                                public void run()
	                                {
	                            	    // Images are first marked unprocessed so they get
	                            	    // processed again, and then the cached thumbnails are
	                            	    // dropped.
	                            	    Globals.mDatabaseWrapper.setAllImagesAsUnprocessed();
	                            	    Globals.mThumbnailManager.clearCache();
	                                	
	                                	// dismissDialog must run on the UI thread. It goes through
	                                	// mCurrentActivity because this screen may have been
	                                	// destroyed while the thread worked.
	                                	runOnUiThread(new Runnable()
	                                	{
	                                        public void run()
	                                        {
	                                        	if (mCurrentActivity != null) {
	                                        		mCurrentActivity.dismissDialog(DIALOG_WORKING);
	                                        	}
	                                        }
	                                	});
	                                }
	                            }).start();
	               	             }
	               	        })
	               	    .setNegativeButton("No", new DialogInterface.OnClickListener() {
				    	       public void onClick(DialogInterface dialog, int id) {
				    	            dialog.cancel();
				    	       }
	               	    });
	                    final AlertDialog alert = builder.create();
	                    alert.show();
		    	
		        return true;
		    }
		});
		
		// By the time this click listener runs, the checkbox has already toggled, so isChecked()
		// holds the value the user just chose.
		final CheckBoxPreference prefDrawSquareCache = (CheckBoxPreference)findPreference(Globals.PREFERENCES_DRAW_SQUARE_THUMBS);
		prefDrawSquareCache.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		    public boolean onPreferenceClick(final Preference preference) {
		    	
	            AlertDialog.Builder builder = new AlertDialog.Builder(MainPreferences.this);
	            builder.setMessage("Changing this setting requires regeneration of thumbnails. After you click 'OK', please be patient, it may take up to 1 minute to clear current thumbnails.")
	                    .setIcon(android.R.drawable.ic_dialog_alert)
	                    .setTitle("Confirm")
	                    .setCancelable(false)
	                    .setPositiveButton("OK",
	                         new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int id) {
			    	        	CheckBoxPreference prefDrawSquareCache = (CheckBoxPreference)preference;
			    	        	// Globals changes only on OK. The checkbox toggle has already
			    	        	// saved the new value to preferences.
			    	        	Globals.drawSquareThumbs = prefDrawSquareCache.isChecked();

			    	        	// Each image needs to be reprocessed again, also regenerating thumbnails
	                        	showDialog(DIALOG_WORKING);
	                      	    new Thread(new Runnable()
	                   	    	{
	                                public void run()
	                                {
	                            	    Globals.mDatabaseWrapper.setAllImagesAsUnprocessed();
	                            	    Globals.mThumbnailManager.clearCache();

	                                	runOnUiThread(new Runnable()
	                                	{
	                                        public void run()
	                                        {
	                                        	if (mCurrentActivity != null) {
	                                        		mCurrentActivity.dismissDialog(DIALOG_WORKING);
	                                        	}
	                                        }
	                                	});
	                                }
	                            }).start();
	               	             }
	               	        })
	               	    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				    	       public void onClick(DialogInterface dialog, int id) {
				    	    	    CheckBoxPreference prefDrawSquareCache = (CheckBoxPreference)preference;
			    	    	        // Cancel flips the checkbox back, which also restores its
			    	    	        // saved value, so the setting stays in step with the
			    	    	        // thumbnails already cached.
			    	    	        prefDrawSquareCache.setChecked(!prefDrawSquareCache.isChecked());

				    	            dialog.cancel();
				    	       }
	               	    });
	                    final AlertDialog alert = builder.create();
	                    alert.show();
		    	
		        return true;
		    }
		});

		// Shared by the landscape and portrait size lists. It only shows a notice and returns
		// true, so the chosen value is always saved.
		Preference.OnPreferenceChangeListener changeThumbsSizeListener = new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
	            AlertDialog.Builder builder = new AlertDialog.Builder(MainPreferences.this);
	            builder.setMessage("Using 'Medium' or 'Small' thumbnails requires more thumbnails to be cached and drawn. In case you experience any kind of glithces (flashing thumbnails, non-smooth scrolling, ...) please select 'Large' thumbnails.")
	                    .setIcon(android.R.drawable.ic_dialog_alert)
	                    .setTitle("Information")
	                    .setCancelable(false)
	                    .setPositiveButton("OK",
	                         new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int id) {
			    	            dialog.cancel();
	               	        }
	               	    });
	            final AlertDialog alert = builder.create();
	            alert.show();
	            return true;
			}
		};
		
		ListPreference prefThumbsQualityLandscape = (ListPreference)findPreference(Globals.PREFERENCES_THUMBS_SIZE_BROWSER_LANDSCAPE);
		prefThumbsQualityLandscape.setOnPreferenceChangeListener(changeThumbsSizeListener);
		ListPreference prefThumbsQualityPortrait = (ListPreference)findPreference(Globals.PREFERENCES_THUMBS_SIZE_BROWSER_PORTRAIT);
		prefThumbsQualityPortrait.setOnPreferenceChangeListener(changeThumbsSizeListener);
		
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		// Cleared after super.onDestroy so running workers see null and skip dismissing the
		// working dialog.
		mCurrentActivity = null;
		
		// Update preferences
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Copies the default preferences, including any changed on this screen, back into Globals.
		CommonFunctions.readDefaultSharedPreferences(settings);
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	/// Methods for password handling 
	/////////////////////////////////////////////////////////////////////////////////////
	
	@Override
    protected Dialog onCreateDialog(int aId) {
	    // An unknown id falls through the switch and returns null.
	    Dialog dialog = null;
	
	    switch(aId) {
	    
	        case DIALOG_SET_PASSWORD:
		     	SetNewPasswordDialog setNewPasswordDialog = new SetNewPasswordDialog(this);
			    dialog = setNewPasswordDialog;
	        	setNewPasswordDialog.setOwnerActivity(this);
			    break;
		
	        case DIALOG_INPUT_PASSWORD:
		     	InputPasswordDialog inputPasswordDialog = new InputPasswordDialog(this);
			    dialog = inputPasswordDialog;
	        	inputPasswordDialog.setOwnerActivity(this);
	        	break;

	        case DIALOG_WORKING:
	        	// Kept in mProgressDialog. It is indeterminate and not cancelable, so it stays up
	        	// until the worker thread dismisses it.
	        	mProgressDialog = new ProgressDialog(this);
	        	mProgressDialog.setMessage("Please wait...");
	        	mProgressDialog.setIndeterminate(true);
	        	mProgressDialog.setCancelable(false);
		     	dialog = mProgressDialog;
				break;        
	        }
	    
	    return dialog;
	}

	@Override
	protected void onPrepareDialog(int aId, Dialog aDialog) {
		switch (aId) {
		case DIALOG_SET_PASSWORD:
			EditText password1EditText = (EditText)aDialog.findViewById(R.id.password1EditText);
			EditText password2EditText = (EditText)aDialog.findViewById(R.id.password2EditText);
			// Managed dialogs are reused, so without this the text typed last time would still be
			// shown.
			password1EditText.setText(""); // Clear stored password when setting the dialog
			password2EditText.setText("");
			break;
		case DIALOG_INPUT_PASSWORD:
			EditText passwordEditText = (EditText)aDialog.findViewById(R.id.passwordEditText);
			passwordEditText.setText(""); // Clear stored password when setting the dialog
			TextView descriptionTextView = (TextView)aDialog.findViewById(R.id.descriptionTextView);
			// The input dialog is opened only when a password already exists, so the text explains
			// why the old password is needed.
			descriptionTextView.setText("In order to change password you must first enter your old password.");
			break;
		}
	}
	
	
	/**
	 * Part of PasswordDialogProcessor. It opens the new-password dialog, so confirming the old
	 * password leads straight to choosing a new one.
	 */
	@Override
	public void ProcessPasswordOK() {
		
		// User input correct password so he may now change it
	    showDialog(DIALOG_SET_PASSWORD);
	}

	/**
	 * Only the SHA-256 hash of the new password is stored, never its text. Updating
	 * Globals.passwordHash as well means the next click on the password preference asks for this
	 * password first. commit() writes synchronously before returning.
	 */
	public void ProcessPasswordsMatch(String aPassword) {
		SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = customSharedPreference.edit();
		
		String passwordHash = CommonFunctions.getSHA256EncodedString(aPassword);
		editor.putString(Globals.PREFERENCES_PASSWORD_HASH, passwordHash); // Store SHA256 hash
		Globals.passwordHash = passwordHash; // Update global password hash
		editor.commit();
	}
}
