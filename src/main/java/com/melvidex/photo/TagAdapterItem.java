/*
 * Plain data holder for one tag row: a name, an id and three flags.
 */
package com.melvidex.photo;

public class TagAdapterItem
{
  public String tagName;
  public int id;
  public boolean checked = false;
  public boolean hasChanged = false;
  public boolean isMixed = false;
}
