package com.melvano.pageengine;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Base page. A fresh entry runs onPreloadPage, onCreateView, onEnterPage, then onShowPage after
 * the transition; a cached page coming back gets onRecyclePage and onPreparePage instead.
 */
public class Page {
	public static final PageContext HISTORY_NOHISTORY=null;
	/*Page factory interface.
	 * Used to create a new instance of a given page.
	 * When a page returns a factory, a fresh instance is created
	 * every time the page is entered; otherwise the registered
	 * instance is reused.
	 */
	public static interface PageFactory {
		Page newPage();
	}
	
	public PageEngine owner;
	public String pageName;
	public ViewGroup pageView;
	public ViewGroup contentView;
	
	protected static int viewCount=0;
	
	public boolean onPreloadPage(PageContext context) {
		// Add preloading code (like loading images) asynchronously, return true, then call endPreloading(boolean)
		return false;
	}

	public void onPreparePage(PageContext context) {
	}
	
	public void onShowPage() {
	}
	
	public void onEnterPage(PageContext context) {
	}
	
	public void onRecyclePage(PageContext context) {
	}
	
	/**
	 * Returning null keeps this page out of history; a returned context is stored and, with
	 * cachePage set, the view is kept.
	 */
	public PageContext onLeavePage(String destPage) {
		return HISTORY_NOHISTORY;
	}
	
	public void onHardBackButton() {
		owner.goBack();
	}
	
	public ViewGroup onCreateView() {
		LinearLayout newView = new LinearLayout(getContext());
		newView.setOrientation(LinearLayout.VERTICAL);
		contentView = newView;
		return newView;
	}
	
	public ViewGroup.LayoutParams onCreateLayoutParams() {
		return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}	
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {	
	}

	public void onActivityPause() {
	}
	
	public void onActivityResume() {
	}
	
	public void onActivityNewIntent(Intent intent) {
	}
	
	public void onActivityRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	public void onSoftKeyboard(boolean Shown){
	}
	
	public PageFactory getPageFactory() {
		return null;
	}
	
	/**
	 * Completes a preload started by returning true from onPreloadPage; false cancels the jump.
	 */
	public void endPreloading(boolean result) {
		owner.endPreloadingPage(result);
	}
	
	public Activity getContext() {
		return owner==null ? null : (Activity) owner.getContext();
	}
	
	public void setOwner(PageEngine pe){
		owner=pe;
	}
}
