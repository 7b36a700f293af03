/*
 * Holds string parameters handed to a page, plus a cachePage flag that lets the engine keep the
 * leaving page's view in history. Integers are stored as decimal text and parsed back on read.
 */
package com.melvano.pageengine;

import java.util.HashMap;

public class PageContext {
	public HashMap<String, String> dict=new HashMap<String, String>();
	public boolean cachePage=false;
	
	public PageContext getCopy() {
		PageContext newpc=new PageContext();
		// Only the map entries are copied; the copy's cachePage stays false.
		for(String key : dict.keySet()) {
			newpc.addParam(key, dict.get(key) );
		}
		return newpc;
	}
	
	public PageContext addParam(String name, String value) {
		dict.put(name, value);
		return this;
	}
	
	public PageContext addParam(String name, int value) {
		dict.put(name, Integer.toString(value) );
		return this;
	}
	
	public String paramByName(String name) {
		String value=dict.get(name);
		return value==null ? "" : value;
	}
	
	public String paramByName(String name, String defaultValue) {
		String value=dict.get(name);
		return value==null ? defaultValue : value;
	}
	
	public int intParamByName(String name) {
		String value=dict.get(name);
		// A missing key gives 0; a stored non-numeric value makes parseInt throw
		// NumberFormatException.
		return value==null ? 0 : Integer.parseInt(value);
	}
	
	public int intParamByName(String name, int defaultValue) {
		String value=dict.get(name);
		return value==null ? defaultValue : Integer.parseInt(value);
	}
	
	public boolean isBack() {
		int value=intParamByName(PageEngine.PARAM_ONBACK);
		return value==1 ? true : false;
	}
}
