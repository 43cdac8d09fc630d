/*
 * Groups the images placed on one page with its active image.
 */
package com.melvidex.photo;

import java.util.ArrayList;

public class PageDefinition {
	ImageOnPageDefinition activeImage;
	ArrayList<ImageOnPageDefinition> ListOfItems = new ArrayList<ImageOnPageDefinition>();
}
