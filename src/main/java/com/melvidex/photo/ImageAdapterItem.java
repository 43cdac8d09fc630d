/*
 * Holds one media entry's metadata in public fields, and assign overwrites this item with
 * another's values so one instance can take on another's data.
 */
package com.melvidex.photo;

import java.util.ArrayList;

public class ImageAdapterItem
{
	public int id = -1;
	public String imagePath = "";
	public String imageName = "";
	
	public int width = 0;
	public int height = 0;
	
	public boolean checked = false;
		
	public ArrayList<String> tags = new ArrayList<String>();
	
	public long datePhotoTaken;	
	public long lastModifiedDate;
	public long size;
	public long rating;
	public int isVideo;
	public int isProtected;
	public String protectedUniqueId;
	
	public String cameraModel;
	public String cameraMake;
	public int    orientation;
	public String parent;
	public int    cursorPosition;
	
	/**
	 * Copies every field except cursorPosition. The tag list is refilled element by element rather
	 * than shared, so later changes to either list don't reach the other. aValue must be non-null.
	 */
	public void assign(ImageAdapterItem aValue)
	{
		this.id = aValue.id;
		this.imageName = aValue.imageName;
		this.imagePath = aValue.imagePath;
		this.parent    = aValue.parent;
		
		this.datePhotoTaken = aValue.datePhotoTaken;
		this.lastModifiedDate = aValue.lastModifiedDate;
		
		this.width = aValue.width;
		this.height = aValue.height;
		
		this.size = aValue.size;
		
		this.rating = aValue.rating;
		this.checked = aValue.checked;
    
		this.cameraMake  = aValue.cameraMake ;
		this.cameraModel = aValue.cameraModel;
		this.orientation = aValue.orientation;
		
		this.isVideo = aValue.isVideo;
		
		this.isProtected = aValue.isProtected;
		this.protectedUniqueId = aValue.protectedUniqueId;
		
		// Clearing first keeps the previous tags from remaining alongside the copied ones.
		this.tags.clear();
		
		for (String aTag : aValue.tags)
		{
			this.tags.add(aTag);
		}
		
	}
}
