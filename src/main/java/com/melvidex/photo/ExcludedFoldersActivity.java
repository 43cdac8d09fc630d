/*
 * Screen that lists the folders excluded from scanning and lets the user add or remove them.
 * Adding goes through a folder picker dialog, and removing uses a delete icon on each row. Both
 * paths change the database while holding the folder manager's lock on mFoldersWithImages, reload
 * the list and queue the folder for rescan. Both also set mInitialFolderProcessFinished back to
 * false.
 */
package com.melvidex.photo;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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

public class ExcludedFoldersActivity extends Activity
{
	private final int DIALOG_SELECT_FOLDER = 1;
	private ExcludedFoldersAdapter mExcludedFoldersAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		// The theme is set before super.onCreate because it must be in place before any view is
		// created; newer versions use Holo with the action bar hidden.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{			
			this.setTheme(android.R.style.Theme_Black_NoTitleBar);			
		}
		else
		{				
			this.setTheme(android.R.style.Theme_Holo);
			ActionBar actionBar = getActionBar();				    				   
			if (actionBar != null) 
			{				        
				actionBar.hide();	
			}	
		}		
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.excluded_folders_activity);
		
		ListView listOfFoldersListView = (ListView)findViewById(R.id.excludedFoldersListView);
		mExcludedFoldersAdapter = new ExcludedFoldersAdapter(this);
		
		listOfFoldersListView.setAdapter(mExcludedFoldersAdapter);
	}
	
	public void onClickAddFolder(View aView)
	{
		showDialog(DIALOG_SELECT_FOLDER);
	}
	
	/**
	 * With showDialog the activity builds this dialog once per id and reuses it on later calls, so
	 * the folder listener is attached only once.
	 */
	protected Dialog onCreateDialog(int aId) 
	{			
		Dialog dialog = null;	
		switch(aId) 
		{
			case DIALOG_SELECT_FOLDER:
				SelectFolderDialog selectFolderDialog = new SelectFolderDialog(this);
				selectFolderDialog.setOnFolderSelected(new SelectFolderDialog.FolderSelectedProcessor()
				{					
					@Override
					public void onFolderSelected(String aFullPath) 
					{
						//We should in fact exclude this whole folder, after that we should process it.
						synchronized (Globals.mFolderManager.mFoldersWithImages)
						{
							// Locked on the folder manager's list so the exclusion does not run at
							// the same time as other code holding that lock.
							Globals.mDatabaseWrapper.excludeFolder(aFullPath);
						}
						mExcludedFoldersAdapter.reloadData();
						
						// The folder goes on the rescan list, and the flag below marks the initial
						// folder pass as unfinished again.
						Globals.mListOfFoldersToRescan.add(aFullPath);
						Globals.mFolderManager.mInitialFolderProcessFinished = false;
					}
				});
				selectFolderDialog.setOwnerActivity(this);
				dialog = selectFolderDialog;
				break;
			default:				
				break;
		}
		
		return dialog;
	}
	
	public class ExcludedFoldersAdapter extends ArrayAdapter 
	{
		Context mContext;
		ArrayList <ExcludedFolderAdapterItem> mExcludedFolderItems = new ArrayList<ExcludedFolderAdapterItem>();

	    public ExcludedFoldersAdapter(Context aContext)     
	    {
	    	super(aContext, R.layout.excluded_folders_adapter_item);
	    	mContext = aContext;
	    	reloadData();
	    }
	    
		public int getCount() 
		{		
			return mExcludedFolderItems.size();
		}
		
		public View getView(final int aPosition, View aView, ViewGroup aParent)
		{
			View createdView = aView;
			if(createdView == null)
			{
				Activity activity = (Activity)mContext;
				LayoutInflater inflater = activity.getLayoutInflater();		
				createdView = inflater.inflate(R.layout.excluded_folders_adapter_item, null,true);
			} 
					
			// Clears any click listener a recycled row may still carry.
			createdView.setOnClickListener(null);
			
			ExcludedFolderAdapterItem item = mExcludedFolderItems.get(aPosition);
			
			TextView tagName = (TextView)createdView.findViewById(R.id.folderNameTextView);
			tagName.setText(item.folderPath);			
			
			ImageView deleteImageView = (ImageView)createdView.findViewById(R.id.deleteButton);
			// The position travels in the icon's tag because recycled rows are rebound to other
			// positions.
			deleteImageView.setTag(aPosition);
			deleteImageView.setOnClickListener(new View.OnClickListener() 
			{						
				public void onClick(View aView) 
				{
					ImageView imageView = (ImageView)aView;
					int pos = (Integer)imageView.getTag();
					
					ExcludedFolderAdapterItem item = mExcludedFolderItems.get(pos);
					
					synchronized (Globals.mFolderManager.mFoldersWithImages)
					{
						// Same lock as the exclusion path, so including and excluding a folder
						// never interleave.
						Globals.mDatabaseWrapper.includeExcludedFolder(item.folderPath);
					}
					
					reloadData();
					Globals.mListOfFoldersToRescan.add(item.folderPath);
					Globals.mFolderManager.mInitialFolderProcessFinished = false;
				}
			});
			
			return createdView;
		}
		
		/**
		 * Rebuilds the list from the database and redraws it; the context is cast to
		 * ExcludedFoldersActivity for getExcludedFolders, so this adapter needs that activity as
		 * its context.
		 */
		public void reloadData()
		{
			mExcludedFolderItems.clear();
			Globals.mDatabaseWrapper.getExcludedFolders(mExcludedFolderItems, (ExcludedFoldersActivity)mContext);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * One row of the list, holding the database id and folder path filled in by
	 * getExcludedFolders.
	 */
	public class ExcludedFolderAdapterItem
	{
		public int id;
		public String folderPath;
	}
}
