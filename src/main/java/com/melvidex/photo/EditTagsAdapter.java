/*
 * List adapter behind the tag editor, with one row per tag showing its name and a checkbox for the
 * images whose ids are given as a comma list. The first adapter builds the tag list from the
 * database, marks which tags the selected images carry and caches the list in Globals.tagItems.
 * Later adapters reuse that cached list. Clicks change the items in place and set hasChanged,
 * which the dialog's OK button hands to the database.
 */
package com.melvidex.photo;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

public class EditTagsAdapter extends ArrayAdapter 
{
	ArrayList <TagAdapterItem> mTagItems = new ArrayList<TagAdapterItem>(); 
	Context mContext;
	private String mSelectedIds;
	private EditTagsDialog mDialog;
	
    public EditTagsAdapter(Context aContext, String aSelectedIds, EditTagsDialog aDialog)     
    {
    	super(aContext, R.layout.edit_tags_adapter);
    	mContext = aContext;
    	mDialog = aDialog;
    	mSelectedIds = aSelectedIds;
    	// A null selection becomes "-1" so the query below still gets an id list.
    	if(mSelectedIds == null) mSelectedIds = "-1";
    	if(Globals.tagItems == null)
    	{
    		Globals.mDatabaseWrapper.getAllTags(mTagItems);
	    	
	    	//Get number of selected images
	    	int numSelectedImages = 1;
	    	// Counts ids by their commas: "4,9,12" has two commas, so three images.
	    	for(int i =0; i< mSelectedIds.length(); i++)
	    	{
	    		if(mSelectedIds.charAt(i) == ',')
	    		{
	    			numSelectedImages++;
	    		}
	    	}
	    	
	    	Cursor cursor = Globals.mDatabaseWrapper.mDatabase.rawQuery("select TagId, count(*) as NumImagesWithTag" +
					" from ImageTag" + 
					" where ImageId in (" + mSelectedIds+") group by TagId", null);
	    	cursor.moveToFirst();
	    	while(!cursor.isAfterLast())
	    	{
	    		int tagId = cursor.getInt(0);
	    		int numImagesWithTag = cursor.getInt(1);
	    		
	    		// Tags returned by the query but missing from the loaded list are ignored.
	    		TagAdapterItem item = getTagById(tagId);
	    		if(item != null)
	    		{
	    			item.checked = true;
	    			item.isMixed = true;
	    			// Example: with three images selected, a tag on two of them stays checked but
	    			// mixed (drawn yellow), while a tag on all three is fully checked.
	    			if(numSelectedImages == numImagesWithTag)
					{
						item.isMixed = false;
					}
	    		}
	    		cursor.moveToNext();
	    	}
	    	cursor.close();
	    	Globals.tagItems = mTagItems; 
    	}
    	else
    	{
    		mTagItems = Globals.tagItems;
    	}
    }
    
	public int getCount() 
	{		
		return mTagItems.size();
	}
	
	public View getView(final int aPosition, View aView, ViewGroup aParent)
	{
		View createdView = aView;
		if(createdView == null)
		{
			Activity activity = (Activity)mContext;
			LayoutInflater inflater = activity.getLayoutInflater();		
			createdView = inflater.inflate(R.layout.edit_tags_adapter, null,true);
		} 
		
		TagAdapterItem item = mTagItems.get(aPosition);
		
		TextView tagName = (TextView)createdView.findViewById(R.id.tagNameTextView);
		tagName.setText(item.tagName);
		if(item.isMixed)
		{
			tagName.setTextColor(Color.YELLOW);
		}
		else
		{
			tagName.setTextColor(Color.WHITE);
		}
		
		CheckBox checkBox = (CheckBox)createdView.findViewById(R.id.tagCheckedCheckBox);
		checkBox.setChecked(item.checked);
		checkBox.setTag(aPosition);
		checkBox.setOnClickListener(new View.OnClickListener() 
		{						
			public void onClick(View aView) 
			{
				CheckBox cb = (CheckBox)aView;
				// The row position is read back from the checkbox tag because recycled views are
				// bound to new positions.
				int pos = (Integer)cb.getTag();
				TagAdapterItem item = mTagItems.get(pos);
				
				// Clicking a mixed tag makes it checked for all images rather than following the
				// checkbox state.
				if(item.isMixed == true)
				{
					item.checked = true;
				}
				else
				{
					item.checked = cb.isChecked();
				}
				
				item.hasChanged = true;
				item.isMixed = false;										
				// Invalidating redraws every row so the tag's colour and checkbox match the item.
				notifyDataSetInvalidated();
			}
		});
		
		return createdView;
	}
	
	
	private TagAdapterItem getTagById(int aTagId)
	{
		for(TagAdapterItem item : mTagItems)
    	{
    		if(item.id == aTagId)
    		{
    			return item;
    		}
    	}
		return null;
	}
}
