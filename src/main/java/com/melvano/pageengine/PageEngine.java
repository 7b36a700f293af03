/*
 * Hosts pages in a ViewAnimator that keeps two children: each move removes child 0, adds the
 * incoming page view as child 1 and calls showNext to slide to it. jumpToPage and goBack resolve a
 * registered page, or a fresh factory copy, and may wait for asynchronous preloading that resumes
 * through endPreloadingPage before pushing or popping the PageHistoryItem stack. The jumping flag
 * blocks further navigation until the slide's end callback or a failed preload clears it. Static
 * fields hold the activity and screen metrics used by the sizing helpers, so initPageEngineMetrics
 * must run before those helpers.
 */
package com.melvano.pageengine;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

import java.util.HashMap;
import java.util.Stack;

public class PageEngine extends ViewAnimator {
	/**
	 * Compared with orientation in initPageEngineMetrics to decide whether width must be the
	 * shorter screen side.
	 */
	public static final int VERTICAL=0;
	public static final int HORIZONTAL=1;
	private static final int TRANSITION_DURATION=300;
	private static final int HISTORY_PAGEVIEW_TIMEOUT=(30*60*1000); // 30 minutes
	private static final int HISTORY_PAGEVIEW_CACHE=10;
	/**
	 * TRANS_NONE still builds a 1 ms slide, so the end listener runs and onAnimationEnded clears
	 * jumping.
	 */
	public static final int TRANS_NONE=0;
	public static final int TRANS_ADVANCE=1;
	public static final int TRANS_BACK=2;

	/**
	 * Passed to onLeavePage as the destination whenever a page is left by going back or by
	 * endPages.
	 */
	public static final String PAGENAME_ONBACK="__BACK";
	/**
	 * Set to "1" in the context copy given to a page reached by going back; PageContext.isBack
	 * reads it.
	 */
	public static final String PARAM_ONBACK="isBack";
	public static final String PARAM_SEPARATOR="##";
	
	//global common
	public static Activity globalActivity;
	public static int orientation;
	public static int screenWidth;
	public static int screenHeight;
	public static DisplayMetrics displayMetrics;
	public static Rect frame=new Rect();
	/**
	 * Holds xdpi or ydpi from initPageEngineMetrics, a dots-per-inch value rather than Android's
	 * logical density factor.
	 */
	public static float density;
	public static int dpiDensity;
	
	/**
	 * Called by forEachItemInHistory with the engine and each entry, oldest first.
	 */
	public static interface OnEachHistoryItemListener {
		void onEachHistoryItem(PageEngine pe, PageHistoryItem item);
	};
	
	
	HashMap<String, Page> pages;
	/**
	 * The top entry is the page goBack returns to; index 0 is the oldest.
	 */
	Stack<PageHistoryItem> history;
	Page oldPage, curPage;
	ViewGroup oldView, curView;
	/**
	 * jumping is true from the start of a navigation until onAnimationEnded runs or a preload
	 * reports failure.
	 */
	Boolean transitioning, jumping;
	
	/**
	 * A leaving page's view is cached only when this and the leaving context's cachePage are both
	 * true.
	 */
	public static boolean cachePages=true;

	public PageEngine(Context context, int Orient) {
		super(context);
		orientation=Orient;
		// The context must be an Activity, or this cast throws ClassCastException.
		globalActivity=(Activity)context;
		pages=new HashMap<String, Page>();
		history=new Stack<PageHistoryItem>();
		oldPage=curPage=null;
		transitioning=jumping=false;
		curView=oldView=null;
		displayMetrics=new DisplayMetrics();
		
		setBackgroundColor(Color.BLACK);
		
		// A throwaway Page supplies two empty placeholder views so the first swapViews always has
		// a child 0 to remove.
		Page tmp=new Page();
		tmp.setOwner(this);
		// do not use a local reference to displayed children!
		// the views are cycled
		oldView=tmp.onCreateView();
		curView=tmp.onCreateView();
		addView(oldView, 0, tmp.onCreateLayoutParams());
		addView(curView, 1, tmp.onCreateLayoutParams());

		// With no animations set yet, this simply makes curView, child 1, the displayed child.
		showNext();
	}
	
	// page registry
	public boolean addPage(Page page, String name) {
		// An existing name is kept and the new page is rejected with false.
		if(pages.get(name)!=null) return false;
		page.owner=this;
		page.pageName=name;
		pages.put(name, page);
		return true;
	}
	
	// jump to page
	public void jumpToPage(String newPageName, PageContext context) {
		jumpToPage(newPageName, context, TRANS_NONE, TRANS_NONE, false);
	}
	
	public void jumpToPage(String newPageName, PageContext context, int trans, int backTrans ) {
		jumpToPage(newPageName, context, trans, backTrans, false);
	}
	
	public void jumpToPage(String newPageName, PageContext context, boolean ignoreHistory ) {
		jumpToPage(newPageName, context, TRANS_NONE, TRANS_NONE, ignoreHistory);
	}
	
	/**
	 * Returns silently while a navigation is in progress or when the name is unregistered. If
	 * onPreloadPage returns true, the arguments wait in preloading until the page calls
	 * endPreloading; otherwise the move finishes at once. backTrans is stored on the history entry
	 * and replayed when returning.
	 */
	public void jumpToPage(String newPageName, PageContext context, int trans, int backTrans, boolean ignoreHistory ) {
		if(jumping) return;
		Page page=pages.get(newPageName);
		if(page==null) return;
		Page.PageFactory factory=page.getPageFactory();
		// A factory gives a new instance per entry; the copy gets the owner and name that addPage
		// set on the registered instance.
		if(factory!=null) {
			page=factory.newPage();
			page.owner=this;
			page.pageName=newPageName;
		}
		jumping=true;
		// Drops any earlier preload data so only this navigation can be resumed.
		preloading=null;
		LogUtils.d("PDL", "JUMP TO PAGE '"+newPageName+"' - "+this.getDisplayedChild()+" - "+page);
		if(page.onPreloadPage(context)) {
			preloading=new PreloadingData();
			preloading.goingBack=false;
			preloading.page=page;
			preloading.pageName=newPageName;
			preloading.context=context;
			preloading.trans=trans;
			preloading.backTrans=backTrans;
			preloading.ignoreHistory=ignoreHistory;
		} else {
			endJumpToPage(page, newPageName, context, trans, backTrans, ignoreHistory);
		}
	}
	
	protected void endJumpToPage(Page page, String pageName, PageContext context, int trans, int backTrans, boolean ignoreHistory) {
		// push old page into history
		if(curPage!=null) {
			// get from page
			PageContext ctx=curPage.onLeavePage(pageName);
			if(ctx!=Page.HISTORY_NOHISTORY && !ignoreHistory) {
				// create history
				PageHistoryItem hItem=new PageHistoryItem();
				hItem.pageName=curPage.pageName;
				hItem.pageContext=ctx;
				hItem.pageTransition=backTrans;
				// save page view
				if(PageEngine.cachePages && ctx.cachePage) {
					PageHistoryItem.CacheInfo cinfo=new PageHistoryItem.CacheInfo();
					// The leaving page object and its view are held strongly, so a later goBack
					// can show them without onCreateView.
					cinfo.view=curView;
					cinfo.page=curPage;
					hItem.setCache(cinfo);
				}
				// add item to history
				clearHistoryCache();
				history.add(hItem);
			}
		}
		// show new page
		swapViews(page, context, trans);
	}
	
	// go back
	public void goBack() {
		// Returns while a navigation is in progress or when history is empty. The entry is only
		// peeked: the cached path pops it at once, the other path pops it in endGoBack, so a
		// failed preload leaves it in place. The page receives a copy of the stored context with
		// isBack set, e.g. {id:"7"} becomes {id:"7", isBack:"1"}, leaving the history entry
		// unchanged.
		if(jumping || historyCount()<=0) return;
		// peek last item from history
		PageHistoryItem item=history.peek();
		PageHistoryItem.CacheInfo cinfo = (item.cache!=null) ? item.cache.get() : null;
		if(cinfo!=null) {
			// immediate swap with cached page
			Page page=cinfo.page;
			jumping=true;
			PageContext context=item.pageContext.getCopy().addParam(PARAM_ONBACK, "1");
			// A cached page gets onRecyclePage and later onPreparePage instead of onCreateView and
			// onEnterPage.
			page.onRecyclePage(context);
			item.cleanUpCache();
			System.gc();
			history.pop();
			// The current page's onLeavePage result is ignored here, so it is not pushed onto
			// history.
			if(curPage!=null) {
				// As in endGoBack, the old page learns it is left by going back.
				curPage.onLeavePage(PAGENAME_ONBACK);
			}
			// show new page
			swapViewsWithView(page, cinfo.view, context, item.pageTransition);
		} else {
			// find page
			Page page=pages.get(item.pageName);
			// If the name is no longer registered nothing happens and the entry stays on the
			// stack.
			if(page!=null) {
				// check if it has to be copied
				Page.PageFactory factory=page.getPageFactory();
				if(factory!=null) {
					page=factory.newPage();
					page.owner=this;
					page.pageName=item.pageName;
				}
				jumping=true;
				preloading=null;
				PageContext context=item.pageContext.getCopy().addParam(PARAM_ONBACK, "1");
				if(page.onPreloadPage(context)) {
					// preloading phase
					preloading=new PreloadingData();
					preloading.goingBack=true;
					preloading.page=page;
					// Stored for symmetry with jumpToPage; endPreloadingPage ignores pageName and
					// backTrans when goingBack is true.
					preloading.pageName=PAGENAME_ONBACK;
					preloading.context=context;
					preloading.trans=item.pageTransition;
					preloading.backTrans=item.pageTransition;
					preloading.ignoreHistory=false;
				} else {
					endGoBack(page, context, item.pageTransition);
				}
			}
		}
	}
	
	/**
	 * Popping here means history changes only once the page is ready to show.
	 */
	protected void endGoBack(Page page, PageContext context, int trans) {
		// pop item from history
		history.pop();
		if(curPage!=null) {
			curPage.onLeavePage(PAGENAME_ONBACK);
		}
		swapViews(page, context, trans);
	}

	/// preloading
	protected class PreloadingData {
		Page page;
		boolean goingBack;
		boolean ignoreHistory;
		String pageName;
		PageContext context;
		int trans;
		int backTrans;
	}
	PreloadingData preloading = null;
	
	/**
	 * Does nothing when no preload is pending. Success resumes the stored jump or back move;
	 * failure only clears jumping, so the current page stays and navigation can be retried. Either
	 * way the pending data is discarded.
	 */
	public void endPreloadingPage(boolean result) {
		if(preloading!=null) {
			if(result) {
				if(preloading.goingBack) {
					endGoBack(preloading.page, preloading.context, preloading.trans);
				} else {
					endJumpToPage(preloading.page, preloading.pageName, preloading.context, preloading.trans, preloading.backTrans, preloading.ignoreHistory);
				}
			} else {
				jumping=false;
			}
			preloading=null;
		}
	}
	
	// show page
	protected void swapViews(Page page, PageContext context, int trans) {
		// remove 0 and add new view to 1
		removeViewAt(0);
		// Each entry builds a fresh view, which stays disabled until onAnimationEnded re-enables
		// it.
		ViewGroup newView=page.onCreateView();
		addView(newView, 1, page.onCreateLayoutParams());
		newView.setEnabled(false);
		// set views
		oldPage=curPage;
		curPage=page;
		oldView=curView;
		curView=newView;
		page.pageView=newView;
		// notify page
		page.onEnterPage(context);
		// start animation
		setInAnimation(createInAnimation(trans,false));
		// Only the out-animation carries the listener, so onAnimationEnded runs once per move.
		setOutAnimation(createOutAnimation(trans,true));
		showNext();
	}
	
	
	/**
	 * Same swap as swapViews but reattaches the cached view; page.pageView is left as it was.
	 */
	protected void swapViewsWithView(Page page, View view, PageContext context, int trans) {
		// remove 0 and add new view to 1
		removeViewAt(0);
		ViewGroup newView=(ViewGroup) view;
		addView(newView, 1, page.onCreateLayoutParams());
		page.onPreparePage(context);
		newView.setEnabled(false);
		// set views
		oldPage=curPage;
		curPage=page;
		oldView=curView;
		curView=newView;
		// start animation
		setInAnimation(createInAnimation(trans,false));
		setOutAnimation(createOutAnimation(trans,true));
		showNext();
	}
	
	protected void onAnimationEnded() {
		LogUtils.d("PAGEENGINE", "onAnimationEnded");
		// Re-enables the new view, allows navigation again and only then calls onShowPage.
		curView.setEnabled(true);
		jumping=false;
		Log.d("ENC", "MEMORY: "+getUsedMemorySize());
		curPage.onShowPage();
	}
	
	// end application
	public void endPages(){
		// Tells the current page it is being left and forgets it; history is untouched.
		if(curPage!=null) {
			// end of application
			curPage.onLeavePage(PAGENAME_ONBACK);
			curPage=null;
		}
	}
	
	// utilities
	public boolean inPage(String pageName) {
		return (curPage!=null && curPage.pageName!=null && curPage.pageName.equals(pageName));
	}
	
	public Page getCurPage() {
		return curPage;
	}
	
	// history utilities
	public int historyCount() {
		return history.size();
	}
	
	/**
	 * Entries and any views they cache are dropped without calling cleanUpCache.
	 */
	public void clearHistory() {
		history.clear();
	}
	
	/**
	 * Drops the cached view of any entry cached more than HISTORY_PAGEVIEW_TIMEOUT ago or at stack
	 * index above HISTORY_PAGEVIEW_CACHE; with 13 entries, indexes 11 and 12 lose their views
	 * whatever their age. Entries themselves stay, so going back to them rebuilds the page.
	 */
	private void clearHistoryCache() {
		// cleanup cache leaking if too much item cached
		// or if item too old
		for(int i=0; i<history.size(); i++) {
			PageHistoryItem item=history.get(i);
			if(item.cache!=null && item.cache.get()!=null) {
				PageHistoryItem.CacheInfo cinfo=item.cache.get();
				if(System.currentTimeMillis()-cinfo.timestamp > HISTORY_PAGEVIEW_TIMEOUT  || i>HISTORY_PAGEVIEW_CACHE) {
					item.cleanUpCache();
				}
			}
		}
	}
	
	/**
	 * Every entry keeps its name and context, so going back rebuilds each page from scratch.
	 */
	public void invalidateHistoryCache() {
		for(int i=0; i<history.size(); i++) {
			PageHistoryItem item=history.get(i);
			if(item.cache!=null && item.cache.get()!=null) {
				item.cleanUpCache();
			}
		}
	}
	
	public void forEachItemInHistory(OnEachHistoryItemListener listener) {
		for(int i=0; i<history.size(); i++) {
			PageHistoryItem item=history.get(i);
			listener.onEachHistoryItem(this, item);
		}		
	}
	
	/**
	 * Pushes an entry with no cached view, ignoring jumping; a null params becomes an empty
	 * context. goBack resolves it by name, so an unregistered name makes goBack do nothing.
	 */
	public void injectHistoryItem(String pageName, PageContext params, int backTransition) {
		PageHistoryItem item=new PageHistoryItem();
		PageContext context=params==null ? new PageContext() : params;
		item.pageName=pageName;
		item.pageContext=context;
		item.pageTransition=backTransition;
		history.push(item);
	}
	
	public void notifySoftKeyboardStatus(boolean shown) {
		if(curPage!=null) curPage.onSoftKeyboard(shown);
	}

	// animation utilities...
	private Animation createInAnimation(int trans, boolean callbackOnAnimationEnd) {
		Animation animation=null;
		switch(trans) {
			case TRANS_NONE:
				animation=inFromRightAnimation(1, callbackOnAnimationEnd);
				break;
			case TRANS_ADVANCE:
				animation=inFromRightAnimation(TRANSITION_DURATION, callbackOnAnimationEnd);
				break;
			case TRANS_BACK:
				animation=inFromLeftAnimation(TRANSITION_DURATION, callbackOnAnimationEnd);
				break;
		}
		return animation;		
	}
	
	private Animation createOutAnimation(int trans, boolean callbackOnAnimationEnd) {
		Animation animation=null;
		switch(trans) {
		case TRANS_NONE:
			animation=outToLeftAnimation(1, callbackOnAnimationEnd);
			break;
		case TRANS_ADVANCE:
			animation=outToLeftAnimation(TRANSITION_DURATION, callbackOnAnimationEnd);
			break;
		case TRANS_BACK:
			animation=outToRightAnimation(TRANSITION_DURATION, callbackOnAnimationEnd);
			break;
		}
		return animation;		
	}
	
	/**
	 * Slides horizontally from one parent width right (+1.0) to 0 at constant speed; the listener
	 * is attached only when asked.
	 */
	private Animation inFromRightAnimation(int duration, boolean callbackOnAnimationEnd) {
		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  +0.0f,
				Animation.RELATIVE_TO_PARENT,  0.0f,  Animation.RELATIVE_TO_PARENT,   0.0f);
		inFromRight.setDuration(duration);
		inFromRight.setInterpolator(new LinearInterpolator());
		if(callbackOnAnimationEnd) {
			inFromRight.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation){}
				public void onAnimationRepeat(Animation animation){}
				public void onAnimationEnd(Animation animation) {
					onAnimationEnded();
				}
			});
		}
		return inFromRight;
	}
	private Animation outToLeftAnimation(int duration, boolean callbackOnAnimationEnd) {
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,  +0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
				Animation.RELATIVE_TO_PARENT,  0.0f,  Animation.RELATIVE_TO_PARENT,   0.0f);
		outtoLeft.setDuration(duration);
		outtoLeft.setInterpolator(new LinearInterpolator());
		if(callbackOnAnimationEnd) {
			outtoLeft.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation){}
				public void onAnimationRepeat(Animation animation){}
				public void onAnimationEnd(Animation animation) {
					onAnimationEnded();
				}
			});
		}
		return outtoLeft;
	}
	private Animation inFromLeftAnimation(int duration, boolean callbackOnAnimationEnd) {
		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  +0.0f,
				Animation.RELATIVE_TO_PARENT,  0.0f,  Animation.RELATIVE_TO_PARENT,   0.0f);
		inFromLeft.setDuration(duration);
		inFromLeft.setInterpolator(new LinearInterpolator());
		if(callbackOnAnimationEnd) {
			inFromLeft.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation){}
				public void onAnimationRepeat(Animation animation){}
				public void onAnimationEnd(Animation animation) {
					onAnimationEnded();
				}
			});
		}
		return inFromLeft;
	}
	private Animation outToRightAnimation(int duration, boolean callbackOnAnimationEnd) {
		Animation outtoRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,  +0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
				Animation.RELATIVE_TO_PARENT,  0.0f,  Animation.RELATIVE_TO_PARENT,   0.0f);
		outtoRight.setDuration(duration);
		outtoRight.setInterpolator(new LinearInterpolator());
		if(callbackOnAnimationEnd) {
			outtoRight.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation){}
				public void onAnimationRepeat(Animation animation){}
				public void onAnimationEnd(Animation animation) {
					onAnimationEnded();
				}
			});
		}
		return outtoRight;
	}
	
	/**
	 * Needs globalActivity, set by the constructor. Swaps the sides so width is the shorter one
	 * for VERTICAL and the longer one otherwise: a VERTICAL engine reporting 1920 x 1080 stores
	 * 1080 x 1920 and takes density from ydpi.
	 */
	public void initPageEngineMetrics(View baseView) {
		globalActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		dpiDensity=displayMetrics.densityDpi;
		if(orientation==VERTICAL ) {
			if(screenWidth>screenHeight) {
				int sTmp=screenWidth;
				screenWidth=screenHeight;
				screenHeight=sTmp;
				density= displayMetrics.ydpi ; 
			} else {
				density=displayMetrics.xdpi;
			}
		} else {
			if(screenHeight>screenWidth) {
				int sTmp=screenWidth;
				screenWidth=screenHeight;
				screenHeight=sTmp;
				density=displayMetrics.ydpi;
			} else {
				density=displayMetrics.xdpi;
			}			
		}
		LogUtils.d("ENC", "PAGEENGINE METRICS: SCREEN ["+screenWidth+" x "+screenHeight+"]");
	}
	
	/**
	 * Heap in use is total minus free runtime memory; returns -1 if reading it throws.
	 */
	public long getUsedMemorySize() {
		long freeSize = 0L;
		long totalSize = 0L;
		long usedSize = -1L;
		try {
			Runtime info = Runtime.getRuntime();
			freeSize = info.freeMemory();
			totalSize = info.totalMemory();
			usedSize = totalSize - freeSize;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return usedSize;
	}
	
	//utilities
	public static Bitmap loadBitmapFromResource(int resourceId) {
		BitmapFactory.Options options=new BitmapFactory.Options();
		// Decodes at the resource's pixel size, without Android's density scaling.
		options.inScaled=false;
	    return BitmapFactory.decodeResource(globalActivity.getResources(), resourceId, options);
	}
	
	/**
	 * Multiplies PageEngine.density by bitmap width over target width: density 320, an 800 px
	 * bitmap and width 400 give prop 2.0 and bitmap density 640, truncated to int.
	 */
	public static void scaleBitmapToWidth(Bitmap bitmap, int width) {
		float prop  = (float) bitmap.getWidth() / width ;
		double density = PageEngine.density * prop ;
		bitmap.setDensity((int)density) ;
	}
	
	public static void scaleBitmapToHeight(Bitmap bitmap, int height) {
		float prop = (float) bitmap.getHeight() / height ;
		double density = PageEngine.density * prop ;
		bitmap.setDensity((int)density) ;
	}
	
	/**
	 * An 800 x 600 image at final width 400 gives prop 2.0 and height 300, truncated.
	 */
	public static int getBitmapScaledHeight( int imageWidth, int imageHeight, int finalWidth ) {
		float prop = (float) imageWidth / finalWidth ;
		int finalHeight = (int) (imageHeight/prop) ;
		return finalHeight ;
	}
	
	public static int getBitmapScaledWidth( int imageWidth, int imageHeight, int finalHeight ) {
		float prop = (float) imageHeight / finalHeight ;
		int finalWidth = (int) (imageWidth/prop) ;
		return finalWidth ;	
	}
	
	// get size in pixels from a percentage of the screen
	public static int getPercentSizeX(double percent) {
		return (int)(screenWidth*percent/100.0);
	}
	
	public static int getPercentSizeY(double percent) {
		return (int)(screenHeight*percent/100.0);
	}
	
	/**
	 * Uses the system's logical density factor, not PageEngine.density: 16 dp at factor 3.0 gives
	 * 48 px.
	 */
	public static int getPixelsFromDps(int dp) {
		return (int)(dp*Resources.getSystem().getDisplayMetrics().density);
	}
	
	public static int getDpsFromPixels(int px) {
		return (int) (px/Resources.getSystem().getDisplayMetrics().density);
	}
	
	/**
	 * Scales refSize from virtualWidth to screenWidth with a floor of 10: 20 at virtual 720 on a
	 * 1080 screen gives prop 0.667 and 30.
	 */
	public static int getFontScaledSize(int refSize, int virtualWidth) {
		float prop=((float) virtualWidth/(float)screenWidth);
		int resSize=(int)(refSize/prop);
		if(resSize<10) resSize=10;
		return resSize;
	}

	//same as getFontScaledSize, without the minimum size
	public static int getFontScaledSizeNoLimit(int refSize, int virtualWidth) {
		float prop=((float) virtualWidth/(float)screenWidth);
		int resSize=(int)(refSize/prop);
		return resSize;
	}

	
	public static int getWebViewScale() {
		
		// Density 240 gives 24000/240 = 100; on a 400 px wide screen that becomes 100*400/480,
		// truncated to 83.
		int scale=(int)(160.0f*150.0f/density);
		if(screenWidth<480) {
			if(density>=240) {
				scale=(int)((float)scale*(float)screenWidth/480.0f);
			}
		}
	  
		return scale;
	}
	
}
