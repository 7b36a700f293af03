/*
 * Records one back-stack entry: page name, parameters and the transition for returning, optionally
 * with a strong reference to the left page, its view and the time it was cached, which PageEngine
 * drops when the entry grows old or deep.
 */
package com.melvano.pageengine;

import android.view.View;

public class PageHistoryItem {
	public PageContext pageContext;
	public String pageName;
	public int pageTransition;
	
	static public class CacheInfo {
		public View view;
		public Page page;
		public long timestamp;
		public CacheInfo() {
			timestamp=System.currentTimeMillis();
		}
	}
	
	public static class HardReference<T>
	{
		T item;
		public HardReference(T i)
		{
			item = i;
		}
		public T get()
		{
			return item;
		}
		public void clear()
		{
			item = null;
		}
	}	
	
	HardReference<CacheInfo> cache;
	
	public PageHistoryItem() {
		cache=null;
	}
	
	public void setCache(CacheInfo info) {
		cache=new HardReference<CacheInfo>(info);
	}
	
	public void cleanUpCache() {
		if(cache!=null) {
			cache.clear();
			cache=null;
		}
	}
	
	public void mutateTo(String pageName, PageContext context) {
		this.pageName=pageName;
		this.pageContext=context;
		// A renamed entry never reuses the old view.
		cleanUpCache();
	}
	
}
