/*
 * Shows and edits the folders included in scanning, which are kept in the database through
 * Globals.mDatabaseWrapper. Folders are added through a SelectFolderDialog and removed through a
 * confirmation dialog. Both paths change the database and reload the list from it. Both also add
 * the folder to Globals.mListOfFoldersToRescan and clear mInitialFolderProcessFinished, so the
 * folder manager's initial processing counts as unfinished.
 */
package com.melvidex.photo;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class IncludedFoldersActivity extends Activity {

	private final int DIALOG_SELECT_FOLDER = 1;

	private IncludedFoldersAdapter mIncludedFoldersAdapter;
	
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {

		// The theme is set before super.onCreate and setContentView so that it applies to the
		// layout. On Honeycomb and later, the Holo theme's action bar is hidden when present.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			this.setTheme(android.R.style.Theme_Black_NoTitleBar);
		}
		else {
			this.setTheme(android.R.style.Theme_Holo);
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}		
		}
			
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.included_folders_activity);

		ListView listView = (ListView) findViewById(R.id.includedFoldersListView);

		// Getting adapters ready
		mIncludedFoldersAdapter = new IncludedFoldersAdapter(this);

		// Setup listView
		listView.setAdapter(mIncludedFoldersAdapter);
	}
	
	public void onClickAddFolder(View aView) {
		showDialog(DIALOG_SELECT_FOLDER);
	}
	
	/**
	 * Called through showDialog, which creates the dialog once per id and reuses it afterwards, so
	 * the listener set here stays in place for later openings. Unknown ids give null.
	 */
	protected Dialog onCreateDialog(int aId) {
		Dialog dialog;
		switch(aId) {
		case DIALOG_SELECT_FOLDER:
			dialog = new SelectFolderDialog(IncludedFoldersActivity.this);
			((SelectFolderDialog) dialog).setOnFolderSelected(new SelectFolderDialog.FolderSelectedProcessor() {
				@Override
				public void onFolderSelected(String aFullPath) {
					Globals.mDatabaseWrapper.addIncludedFolder(aFullPath);
					mIncludedFoldersAdapter.reloadData();
					
					Globals.mListOfFoldersToRescan.add(aFullPath);	
					Globals.mFolderManager.mInitialFolderProcessFinished = false;
				}
			}); 
			dialog.setOwnerActivity(IncludedFoldersActivity.this);
			break;
		default:
			dialog = null;
		}
		return dialog;
	}	

	public class IncludedFolderAdapterItem {
		public int id;
		public String folderPath;
	}
	
	/**
	 * Keeps its own item list and overrides getCount and getView to use it, so the ArrayAdapter's
	 * own storage is never filled.
	 */
	public class IncludedFoldersAdapter extends ArrayAdapter {

		ArrayList<IncludedFolderAdapterItem> mIncludedFolderItems = new ArrayList<IncludedFolderAdapterItem>();
		Context mContext;

		public IncludedFoldersAdapter(Context aContext) {
			super(aContext, R.layout.included_folders_adapter_item);
			mContext = aContext;
			reloadData();
		}

		public int getCount() {
			return mIncludedFolderItems.size();
		}

		public View getView(int position, View aConvertView, ViewGroup parent) {
			View rowView = aConvertView;
			// A convert view passed in is reused; otherwise a new row is inflated.
			if (aConvertView == null) {
				LayoutInflater inflater = ((Activity) mContext)
						.getLayoutInflater();
				rowView = inflater.inflate(
						R.layout.included_folders_adapter_item, null, true);
			}
			rowView.setOnClickListener(null);

			IncludedFolderAdapterItem item = mIncludedFolderItems.get(position);

			TextView tagName = (TextView) rowView.findViewById(R.id.folderNameTextView);
			tagName.setText(item.folderPath);
			
			ImageView deleteImageView = (ImageView) rowView.findViewById(R.id.deleteButton);
			// The position is stored on the delete button and the listener is set on each bind, so
			// a reused row deletes the item it now shows.
			deleteImageView.setTag(position);
			deleteImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View aView) {
					ImageView deleteImageView = (ImageView)aView;
					int i = (Integer)deleteImageView.getTag();
					deleteIncludedFolder(i);
				}
			});
			return rowView;
		}

		public void reloadData() {
			mIncludedFolderItems.clear();
			// The context must be an IncludedFoldersActivity because of this cast. The list is
			// cleared first so it holds only what the database returns.
			Globals.mDatabaseWrapper.getIncludedFolders(mIncludedFolderItems, (IncludedFoldersActivity) mContext);
			notifyDataSetChanged();
		}
		
		protected void deleteIncludedFolder(final int aPosition) {
			// The item is taken when the dialog opens, so a reload before Yes can't change it.
			final IncludedFolderAdapterItem item = mIncludedFolderItems.get(aPosition);
			// Ask for confirmation before removing the folder
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			// The dialog cannot be dismissed by the back key or an outside touch. Only Yes changes
			// anything; No just cancels.
			builder.setMessage(
					"Are you sure you want to remove this folder from scanning? All your thumbnails, ratings and tags for images from this folder (and subfolders) will be lost. However your images itself will NOT be deleted.")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Confirm remove").setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Removal is by folder path. The list is then reloaded so the
									// positions stored on delete buttons match the new rows.
									if (item != null) {
										Globals.mDatabaseWrapper.removeIncludedFolder(item.folderPath);
										reloadData();										

										Globals.mListOfFoldersToRescan.add(item.folderPath);
										Globals.mFolderManager.mInitialFolderProcessFinished = false;
									}
								}
							}).setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

}
