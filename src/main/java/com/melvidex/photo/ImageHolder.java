/*
 * Plain mutable holder for one file's path, name, folder, size, last-modified time and its
 * processWithPriority and isVideo flags, all set by the constructor.
 */
package com.melvidex.photo;

public class ImageHolder {
	public ImageHolder(String aFullPath, String aImageName, String aFolder, long aSize, long aLastModifiedDate, boolean aProcessWithPriority, boolean aIsVideo) {
		fullPath = aFullPath;
		imageName = aImageName;
		folder = aFolder;
		size = aSize;
		lastModifiedDate = aLastModifiedDate;
		processWithPriority = aProcessWithPriority;
		isVideo = aIsVideo;
	}
	public String fullPath;
	public String imageName;
	public String folder;
	public long size;
	public long lastModifiedDate;
	public boolean processWithPriority;
	public boolean isVideo;
}
