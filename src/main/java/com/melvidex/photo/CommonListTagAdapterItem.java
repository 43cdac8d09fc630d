/*
 * Adds a tag string to a list item; nothing else here.
 */
package com.melvidex.photo;

public class CommonListTagAdapterItem extends CommonListAdapterItem
{
	public String tag;
}
