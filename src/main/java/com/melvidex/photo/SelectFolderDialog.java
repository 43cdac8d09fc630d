/*
 * Shows a modal folder browser over the device file system, starting at the root. Every move goes
 * through processFolder, whether it comes from a row tap, the go-up icon or the first call in
 * onCreate. processFolder sets mCurrentFolder, has getFolders rebuild the adapter's list in place,
 * sorts it, and refreshes both the list and the path label. The OK and create-folder buttons pass
 * the folder shown at that moment to whichever callback was registered, then close the dialog. The
 * two visibility flags are read only in onCreate, so they must be set before the dialog is first
 * shown.
 */
package com.melvidex.photo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public  class SelectFolderDialog extends Dialog implements View.OnClickListener 
{ 
	Context mContext;
	/**
	 * The folder whose contents are listed. getFolders reads it, and after construction only
	 * processFolder changes it.
	 */
	private String mCurrentFolder = "/";
	private Button mOKButton;
	private Button mCreateFolderButton;
	private Button mCancelButton;
	private FoldersAdapter mFoldersAdapter;
	/**
	 * One list row: the name shown, and the absolute path to move to when the row is tapped.
	 */
	public class FolderAdapterItem
	{
		String fullPath;
		String folderName;
	}
	interface FolderSelectedProcessor
	{
		void onFolderSelected(String folderFullPath);
	};
	private FolderSelectedProcessor mFolderSelectedInterface = null;
	
	interface CreateFolderProcessor
	{
		void onCreateFolder(String parentFolderFullPath);
	};
	/**
	 * Read once, in onCreate. Changes made after the dialog is first shown do not affect the
	 * buttons.
	 */
	public boolean mShowCreateFolderButton = false;
	public boolean mShowOKButton = true;

	private CreateFolderProcessor mCreateFolderInterface = null;

 public void setOnCreateFolder(CreateFolderProcessor aCallback)
 {
	 mCreateFolderInterface = aCallback;
 }

 public void setOnFolderSelected(FolderSelectedProcessor aCallback)
 {
		mFolderSelectedInterface = aCallback;
 }

	public void onClick(View aView) 
	{
		  // The three buttons share this listener, so the clicked view is matched by identity. OK
		  // and create-folder both dismiss the dialog even when no callback is registered.
		  if (aView == mOKButton)
		  {
			  if (mFolderSelectedInterface != null)
			  {
				  mFolderSelectedInterface.onFolderSelected(mCurrentFolder);
			  }
			  dismiss();
		  }
		  else if (aView == mCreateFolderButton)
		  {
			  if (mCreateFolderInterface != null)
			  {
				  mCreateFolderInterface.onCreateFolder(mCurrentFolder);
			  }
			  dismiss();
		  }
		  else if (aView == mCancelButton)
		  {
			  dismiss();
		  }
	}
	
	public void processFolder(String aFullPath)
	{
		mCurrentFolder = aFullPath;
		// Rebuilds the adapter's own list in place. The adapter keeps the same backing list and
		// only needs the change notification below.
		getFolders(mFoldersAdapter.mFolderItems);
		// getView and the icon click treat row 0 as the ".." entry, so only the rows after it are
		// sorted.
		Collections.sort(mFoldersAdapter.mFolderItems.subList(1, mFoldersAdapter.mFolderItems.size()), new ComparableByNameAscending());
		// Without this the ListView keeps drawing the previous folder's rows.
		mFoldersAdapter.notifyDataSetChanged();
		ListView listView = (ListView) findViewById(R.id.foldersListView);
		// Scrolls back to the top so the ".." row is visible after each move.
		listView.setSelectionAfterHeaderView();
		
		TextView textView = (TextView) findViewById(R.id.folderNameTextView);
		textView.setText(aFullPath);
	}

	
	/**
	 * Orders rows by folder name, ignoring case. For example, "beta" sorts before "Gamma", whereas
	 * a plain compareTo would put "Gamma" first.
	 */
	public static class ComparableByNameAscending implements Comparator<FolderAdapterItem> 
	{
		public int compare(FolderAdapterItem item1, FolderAdapterItem item2)
		{
			return item1.folderName.compareToIgnoreCase(item2.folderName); 
		}
	}

	
    /**
     * Serves rows directly from mFolderItems. The ArrayAdapter superclass is given no items, which
     * is why getCount is overridden.
     */
    public class FoldersAdapter extends ArrayAdapter
    {
        ArrayList<FolderAdapterItem> mFolderItems = new ArrayList<FolderAdapterItem>();
        Context mContext;


        public FoldersAdapter(Context aContext)
        {
        	super(aContext, R.layout.folder_adapter_item);
        	mContext = aContext;
        	// Fills the list once from the current folder. The processFolder call at the end of
        	// onCreate rebuilds it again.
        	getFolders(mFolderItems);   	
        }
        
		public int getCount()
		{
			return mFolderItems.size();
		}

		public View getView(final int aPosition, View aConvertView, ViewGroup aParent)
		{
			  // Rows are recycled, so every field below, including icon visibility, is set on each
			  // call and not only when a row is inflated.
			  View rowView = aConvertView;
			  
			  if (rowView == null)
			  {
			    
			  	// The context must be an Activity. onCreate passes the context the dialog was
			  	// created with.
			  	LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			    rowView = inflater.inflate(R.layout.folder_adapter_item, null, true);
			  }
		        
			  final FolderAdapterItem item = mFolderItems.get(aPosition);
			  TextView tagName = (TextView) rowView.findViewById(R.id.folderNameTextView);
			  tagName.setText(item.folderName);

			  // only the ".." row shows the "go up" icon
			  ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView); 
			  if (aPosition != 0)
			  {
				  imageView.setVisibility(View.GONE);
				}
				else
				{
				  imageView.setVisibility(View.VISIBLE);
				}
			  // Every row gets this listener, but the icon is visible only on row 0. The handler
			  // always reads row 0, so it always moves to the parent folder.
			  imageView.setOnClickListener(new View.OnClickListener() 
				{ 
			    public void onClick(View aView) 
			    { 
			  	  FolderAdapterItem item = mFoldersAdapter.mFolderItems.get(0);
			  	  processFolder(item.fullPath);			    } 
			  } 
			);
			  return rowView;
		}
    };

    public SelectFolderDialog(Context context)
    { 
          super(context); 
          mContext = context;
    } 

    public SelectFolderDialog(Context context, int theme)
    { 
          super(context, theme); 
          mContext = context;
    } 

    protected SelectFolderDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
    { 
          super(context, cancelable, cancelListener); 
          mContext = context;
    } 

    public void onCreate(Bundle savedInstanceState)
    { 
          super.onCreate(savedInstanceState); 
          setContentView(R.layout.select_folder_dialog);            
          setTitle("Select folder");

          ListView listView = (ListView) findViewById(R.id.foldersListView);
          mFoldersAdapter = new FoldersAdapter(mContext);
          listView.setAdapter(mFoldersAdapter);
          // A tap on any row, including the ".." row, moves into that row's path.
          listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
                    {
                      public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
                      { 
                          FolderAdapterItem item = mFoldersAdapter.mFolderItems.get(position);
                          processFolder(item.fullPath);
                      } 
                    }
          );

          mOKButton = (Button)findViewById(R.id.okButton);
          mCancelButton = (Button)findViewById(R.id.cancelButton);
          mCreateFolderButton = (Button)findViewById(R.id.createFolderButton);
          mOKButton.setOnClickListener(this);
          mCancelButton.setOnClickListener(this);
          mCreateFolderButton.setOnClickListener(this);
          
          // Button visibility is fixed here from the public flags.
          if (mShowCreateFolderButton == false)
          {
        	  mCreateFolderButton.setVisibility(View.GONE);
          }
          else
          {
        	  mCreateFolderButton.setVisibility(View.VISIBLE);
          }
          if (mShowOKButton == false)
          {
        	  mOKButton.setVisibility(View.GONE);
          }
          else
          {
        	  mOKButton.setVisibility(View.VISIBLE);
          }
          // First listing of mCurrentFolder, which starts as "/".
          processFolder(mCurrentFolder);
    }

    /**
     * Clears aItems and refills it with a ".." row, followed by one row per subdirectory of
     * mCurrentFolder. Subdirectories appear in the order listFiles returns them; callers sort
     * afterwards.
     */
    public void getFolders(ArrayList<FolderAdapterItem> aItems)
    {
      aItems.clear();
      File currentFolder = new File(mCurrentFolder);
      
      // first entry navigates to the parent folder (or stays at the root)
      FolderAdapterItem item = new FolderAdapterItem();
      item.folderName = "..";
      File parentFold = currentFolder.getParentFile();
      // getParentFile is null at the top of the path, as for "/", so ".." then points to the
      // folder itself. For "/sdcard/DCIM" it points to "/sdcard".
      if (parentFold == null)
      {
      	item.fullPath = currentFolder.getAbsolutePath();
      }
      else
      {
      	item.fullPath = currentFolder.getParentFile().getAbsolutePath();
      }
      aItems.add(item);
      
  	  File[] files = currentFolder.listFiles();
  	  // listFiles returns null when the path is not a readable directory. The list then holds only
  	  // the ".." row.
  	  if (files != null)
  	  {
  		  for (File f : files)
  		  {
  			  // Plain files are skipped; only directories become rows.
  			  if(f.isDirectory())
  			  {
  					item = new FolderAdapterItem();
    	  			item.folderName = f.getName();
  					item.fullPath = f.getAbsolutePath();
  					aItems.add(item);
  			  }
  		  }  
  	  }
  }   
}
