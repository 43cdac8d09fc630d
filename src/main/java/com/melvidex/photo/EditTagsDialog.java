/*
 * Dialog for editing the tags of a set of images. The caller sets mSelectedIds, shows the dialog,
 * then calls init to attach an EditTagsAdapter. New tag names typed in are added to the adapter's
 * list. OK writes the list through updateTags and asks the owning ListOfImagesActivity to reload,
 * while Cancel just closes.
 */
package com.melvidex.photo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

public class EditTagsDialog extends Dialog implements android.view.View.OnClickListener
{
	EditTagsAdapter mEditTagsAdapter;
	private Button mOKButton;
	private Button mCancelButton;
	private Button mAddTagButton;
	public String mSelectedIds;
	Context mContext;
	
	
	public EditTagsDialog(Context context) 
	{
		super(context);
		mContext = context;
	}

	protected EditTagsDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) 
	{
		super(context, cancelable, cancelListener);
		mContext = context;
	}

	public EditTagsDialog(Context context, int theme) 
	{
		super(context, theme);
		mContext = context;
	}

	@Override 
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_tags_dialog);			
				
        mOKButton = (Button) findViewById(R.id.okButton);
        mCancelButton = (Button) findViewById(R.id.cancelButton);
        mAddTagButton = (Button) findViewById(R.id.addTagButton);    	        
        
        mOKButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        mAddTagButton.setOnClickListener(this);
        
        setTitle("Edit tags");
	}
	
	/**
	 * Needs onCreate to have set the content view and mSelectedIds to be set beforehand, because
	 * the list view lookup and the adapter use them.
	 */
	public void init()
	{
		final ListView listView = (ListView)findViewById(R.id.tagsListView);				
		mEditTagsAdapter = new EditTagsAdapter(mContext, mSelectedIds, this);
		listView.setAdapter(mEditTagsAdapter);		
	}

	public void onClick(View aView) 
	{		
		
		if(aView==mAddTagButton)
		{			
			EditText mEditText = (EditText)findViewById(R.id.tagNameEditText);
			String tagName = mEditText.getText().toString();
			// Empty names are ignored.
			if(tagName == null || tagName.equals("")) return;
			
			// A new tag has no id yet; it goes to the top of the list, already checked and marked
			// changed so updateTags applies it to the selected images.
			TagAdapterItem item = new TagAdapterItem();
			item.checked = true;
			item.isMixed = false;
			item.hasChanged = true;
			item.tagName = tagName;
			mEditTagsAdapter.mTagItems.add(0, item);
			mEditTagsAdapter.notifyDataSetChanged();
		}		
		
		if(aView==mOKButton)
		{			
			// Disabled first so a second tap cannot save twice before the dialog closes.
			mOKButton.setEnabled(false);						
			// Only items with hasChanged set carry the user's edits; the whole list is passed
			// along with the selected ids.
			Globals.mDatabaseWrapper.updateTags(mSelectedIds, mEditTagsAdapter.mTagItems);
			((ListOfImagesActivity)mContext).reloadTagsAndRefreshUI();
			this.dismiss();
		}
		else
		{
			if(aView==mCancelButton)
			{				
				this.dismiss();
			}
		}		
	}	
}
