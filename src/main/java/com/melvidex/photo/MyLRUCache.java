package com.melvidex.photo;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * @description Customized LRU cache.
 * 
 */
public class MyLRUCache<A,B> {

	/**
	 * All access locks mHashMap. Every put adds its key at index 0 and get never moves keys, so
	 * the last entry is the oldest insertion.
	 */
	HashMap<A, B> mHashMap;    // Where we store items
	ArrayList<A> mArrayList;   // Keeps order of items
	int mCapacity;             // Maximum capacity of this cache
	
	public MyLRUCache(int aCapacity)
	{
		mHashMap = new HashMap<A,B>();
		mArrayList = new ArrayList<A>();
		mCapacity = aCapacity;
	}
	
	public boolean containsKey(A aKey)
	{
		synchronized(mHashMap)
		{
			return mHashMap.containsKey(aKey);			
		}
	}
	
	public B get(A aKey)
	{
		synchronized (mHashMap) {
			B item = mHashMap.get(aKey);
			return item;	
		}
	}
	
	public void put(A aKey, B aValue)
	{
		synchronized (mHashMap) {
			mArrayList.remove(aKey); // A key put again moves to the front instead of being listed twice
			mArrayList.add(0, aKey); // Add our key to list
			mHashMap.put(aKey, aValue);
			checkCapacityExceeded();    // Check if capacity is exceeded and if it is, remove element from cache
		}
	}
	
	public void remove(A aKey)
	{
		synchronized (mHashMap) {
			mHashMap.remove(aKey);
			mArrayList.remove(aKey);
		}		
	}
	
	public void clear()
	{
		synchronized (mHashMap) {
			mHashMap.clear();
			mArrayList.clear();
		}		
	}
	
	public void setCapacity(int aCapacity)
	{
		mCapacity = aCapacity;
	}

	/**
	 * Evicts at most one entry per put, so after setCapacity lowers the limit the excess shrinks
	 * by one per later put.
	 */
	private void checkCapacityExceeded()
	{
		synchronized (mHashMap)
		{
			if(mArrayList.size() > mCapacity)
			{
	    		Log.i("BI", "Removing item, capacity=" + mCapacity);
				A removeKey = mArrayList.get(mArrayList.size() - 1);
				remove(removeKey);
			}
		}
	}
}
