/*
 * Adds a numeric rating to a list item, used by the rating comparators.
 */
package com.melvidex.photo;

public class CommonListRatingAdapterItem extends CommonListAdapterItem
{
	public int rating;
}
