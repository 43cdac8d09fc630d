/*
 * Holds one list entry's display data: title, counts, thumbnail path, folder, dates, id and video
 * flag.
 */
package com.melvidex.photo;

import java.util.Date;

public class CommonListAdapterItem
{
	public String title;
	public String thumbnailFullPath;
	public int numImages;
	public Date lastModifiedDate;
	public String lastModifiedDateString = null;
	public String folderFullPath;
	public int id;
	public boolean isVideo = false;
	public int numVideos;
	
	/**
	 * Copies fields by assignment, so the Date object is shared with aItem; subclass fields such
	 * as rating or tag are not copied.
	 */
	public void assign(com.melvidex.photo.CommonListAdapterItem aItem)
	{
		id = aItem.id;
		title = aItem.title;
		numImages = aItem.numImages;
		numVideos = aItem.numVideos;
		thumbnailFullPath = aItem.thumbnailFullPath;
		folderFullPath = aItem.folderFullPath;
		lastModifiedDate = aItem.lastModifiedDate;
		lastModifiedDateString = aItem.lastModifiedDateString;
		isVideo = aItem.isVideo;
	}
}
