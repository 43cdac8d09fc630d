/*
 * Groups comparators that order list items by title, by combined image and video count, by
 * modified date, or by rating. Each pair has an ascending and a descending variant.
 */
package com.melvidex.photo;

import java.util.Comparator;

public abstract class CommonListAdapterItemSorts
{
    public static class ComparableByNameAscending implements Comparator<CommonListAdapterItem>
    {
		@Override
		public int compare(CommonListAdapterItem lhs, CommonListAdapterItem rhs)
		{
			// Ignores case; both titles must be non-null.
			return lhs.title.compareToIgnoreCase(rhs.title);
		}
    }
    
    public static class ComparableByNameDescending implements Comparator<CommonListAdapterItem>
    {
		@Override
		public int compare(CommonListAdapterItem lhs, CommonListAdapterItem rhs)
		{
			return -lhs.title.compareToIgnoreCase(rhs.title);
		}
    }
    
    public static class ComparableByNumImagesAscending implements Comparator<CommonListAdapterItem>
    {
		@Override
		public int compare(CommonListAdapterItem lhs, CommonListAdapterItem rhs)
		{
			// Orders by images plus videos together, so 3 images and 2 videos rank equal to 5
			// images.
			return (lhs.numImages + lhs.numVideos) - (rhs.numImages + rhs.numVideos) ;
		}
    }
    
    public static class ComparableByNumImagesDescending implements Comparator<CommonListAdapterItem>
    {
		@Override
		public int compare(CommonListAdapterItem lhs, CommonListAdapterItem rhs)
		{
			return -((lhs.numImages + lhs.numVideos) - (rhs.numImages + rhs.numVideos));
		}
    }
    
    public static class ComparableByDateAscending implements Comparator<CommonListAdapterItem>
    {
		@Override
		public int compare(CommonListAdapterItem lhs, CommonListAdapterItem rhs)
		{
			// Both lastModifiedDate values must be non-null.
			return lhs.lastModifiedDate.compareTo(rhs.lastModifiedDate);
		}
    }
    
    public static class ComparableByDateDescending implements Comparator<CommonListAdapterItem>
    {
		@Override
		public int compare(CommonListAdapterItem lhs, CommonListAdapterItem rhs)
		{
			return -lhs.lastModifiedDate.compareTo(rhs.lastModifiedDate);
		}
    }
    
	public static class ComparableByRatingAscending implements Comparator<CommonListAdapterItem>
    {
		@Override
		public int compare(CommonListAdapterItem lhs, CommonListAdapterItem rhs)
		{
			// Both items must be CommonListRatingAdapterItem instances, or the cast throws.
			return ((CommonListRatingAdapterItem)lhs).rating - ((CommonListRatingAdapterItem)rhs).rating;
		}
    }

	public static class ComparableByRatingDescending implements Comparator<CommonListAdapterItem>
    {
		@Override
		public int compare(CommonListAdapterItem lhs, CommonListAdapterItem rhs)
		{
			// Descending order comes from swapping the operands rather than negating.
			return ((CommonListRatingAdapterItem)rhs).rating - ((CommonListRatingAdapterItem)lhs).rating;
		}
    }
}
