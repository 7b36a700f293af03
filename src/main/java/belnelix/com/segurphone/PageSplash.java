/*
 * Splash page: it shows the theme's large logo, then jumps to PORTADA after 2000 ms. It returns
 * HISTORY_NOHISTORY when left, so it is never saved in history.
 */
package belnelix.com.segurphone;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melvano.pageengine.Page;
import com.melvano.pageengine.PageContext;

public class PageSplash extends Page {
	@Override
	public void onEnterPage(PageContext context)
	{
		View content=SegurPhone.theApp.getLayoutInflater().inflate(R.layout.page_splash,null);
		RelativeLayout.LayoutParams rop=new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		contentView.addView(content, rop);

		((ImageView)content.findViewById(R.id.splash_logo)).setImageBitmap(SegurPhone.theApp.appTheme.imgBigLogo);

		Handler handler=new Handler();
		// A Handler made here posts to the thread that entered the page. After two seconds it
		// moves on, and the splash page stays out of history.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				SegurPhone.theApp.pages.jumpToPage("PORTADA", new PageContext());
			}
		}, 2000);
	}

	@Override
	public void onShowPage()
	{

	}

	@Override
	public PageContext onLeavePage(String destPage)
	{
		return HISTORY_NOHISTORY;
	}
}
