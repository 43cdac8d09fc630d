/*
 * Orders a list of ImageAdapterItem in place by one of six rules picked from a Globals.SortByType
 * value. The rules are EXIF photo-taken date, a date that falls back to last-modified time, or
 * case-insensitive name, each ascending or descending. sortItems builds the comparators and passes
 * the matching one to Collections.sort. The comparators keep no state.
 */
package com.melvidex.photo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ImageAdapterItemSorts {
	public static class ComparableByDatePhotoTakenDescending implements Comparator<ImageAdapterItem> {
	    public int compare(ImageAdapterItem o1, ImageAdapterItem o2) {
	    	// Only the sign of the difference is returned. With o1=100 and o2=200, diff is -100
	    	// and the result is 1, so the 200 item comes first: newest first.
	    	long diff = o1.datePhotoTaken - o2.datePhotoTaken;
	    	return (diff == 0 ? 0 : (diff < 0 ? 1 : -1));
	    }
	}	
	
	public static class ComparableByDatePhotoTakenAscending implements Comparator<ImageAdapterItem> {
	    public int compare(ImageAdapterItem o1, ImageAdapterItem o2) {
	    	long diff = o1.datePhotoTaken - o2.datePhotoTaken;
	    	return (diff == 0 ? 0 : (diff < 0 ? -1 : 1));
	    }
	}	
	
	public static class ComparableByDateDescending implements Comparator<ImageAdapterItem> {
	    public int compare(ImageAdapterItem o1, ImageAdapterItem o2) {
	    	
	    	// A datePhotoTaken of -1 means there is no taken date, so the last-modified date is
	    	// compared instead. An item with taken date 500 and one with only lastModified 300 are
	    	// compared as 500 against 300.
	    	long date1 = o1.datePhotoTaken == -1 ? o1.lastModifiedDate : o1.datePhotoTaken;
	    	long date2 = o2.datePhotoTaken == -1 ? o2.lastModifiedDate : o2.datePhotoTaken;
	    	long diff = date1 - date2;
	    	return (diff == 0 ? 0 : (diff < 0 ? 1 : -1));
	    }
	}	
	
	public static class ComparableByDateAscending implements Comparator<ImageAdapterItem> {
	    public int compare(ImageAdapterItem o1, ImageAdapterItem o2) {
	    	long date1 = o1.datePhotoTaken == -1 ? o1.lastModifiedDate : o1.datePhotoTaken;
	    	long date2 = o2.datePhotoTaken == -1 ? o2.lastModifiedDate : o2.datePhotoTaken;
	    	long diff = date1 - date2;
	    	return (diff == 0 ? 0 : (diff < 0 ? -1 : 1));
	    }
	}		
	
	public static class ComparableByNameDescending implements Comparator<ImageAdapterItem> {
	    public int compare(ImageAdapterItem o1, ImageAdapterItem o2) {

	      // Negating the case-insensitive result reverses the order, so "b" sorts before "A".
	      // imageName must be non-null on both items, or the call throws NullPointerException.
	      return -1*o1.imageName.compareToIgnoreCase(o2.imageName);
	    }
	}
	
	public static class ComparableByNameAscending implements Comparator<ImageAdapterItem> {
	    public int compare(ImageAdapterItem o1, ImageAdapterItem o2) {

	      return o1.imageName.compareToIgnoreCase(o2.imageName);
	    }
	}	
	
	public static void sortItems(Globals.SortByType aSortBy, ArrayList<ImageAdapterItem> aItems) {
		Globals.SortByType sortBy = aSortBy;
		Comparator<ImageAdapterItem> comparatorDateDesc = new ImageAdapterItemSorts.ComparableByDateDescending();
		Comparator<ImageAdapterItem> comparatorDateAsc = new ImageAdapterItemSorts.ComparableByDateAscending();
		Comparator<ImageAdapterItem> comparatorDatePhotoTakenDesc = new ImageAdapterItemSorts.ComparableByDatePhotoTakenDescending();
		Comparator<ImageAdapterItem> comparatorDatePhotoTakenAsc = new ImageAdapterItemSorts.ComparableByDatePhotoTakenAscending();
		Comparator<ImageAdapterItem> comparatorNameDesc = new ImageAdapterItemSorts.ComparableByNameDescending();
		Comparator<ImageAdapterItem> comparatorNameAsc = new ImageAdapterItemSorts.ComparableByNameAscending();		
		// Both last-modified cases use the fallback comparators, which still use the photo-taken
		// date whenever it is not -1. Any other value leaves the list untouched. Collections.sort
		// is stable, so items that compare equal keep their previous order.
		switch (sortBy) {
		case sbExifPhotoTakenDateDescending:
			
			Collections.sort(aItems, comparatorDatePhotoTakenDesc);
			break;
		case sbExifPhotoTakenDateAscending:
			Collections.sort(aItems, comparatorDatePhotoTakenAsc);
			break;
		case sbLastModifiedDateDescending:
			Collections.sort(aItems, comparatorDateDesc);
			break;
		case sbLastModifiedDateAscending:
			Collections.sort(aItems, comparatorDateAsc);
			break;
		case sbNameDescending:
			Collections.sort(aItems, comparatorNameDesc);
			break;
		case sbNameAscending:
			Collections.sort(aItems, comparatorNameAsc);
			break;
		default:
			break;
		}
	
	}
}
