/*
 * Success page: it shows themed success images, then jumps after 4000 ms to the page named by the
 * "page" parameter it was entered with. It returns HISTORY_NOHISTORY when left, so it is never
 * saved in history.
 */
package belnelix.com.segurphone;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvano.pageengine.Page;
import com.melvano.pageengine.PageContext;

public class PageSuccess extends Page
{
    /**
     * Kept so the delayed jump can read "page". PagePhone passes "DOORS".
     */
    PageContext ctx;
    @Override
    public void onEnterPage(PageContext context)
    {
        ctx=context;
        View content=SegurPhone.theApp.getLayoutInflater().inflate(R.layout.page_success,null);
        RelativeLayout.LayoutParams rop=new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        contentView.addView(content, rop);

        ((TextView)content.findViewById(R.id.succes_msg)).setTypeface(SegurPhone.theApp.Lato_Bold);

        ((ImageView)content.findViewById(R.id.success_toplogo)).setImageBitmap(SegurPhone.theApp.appTheme.imgTopLogo);
        ((ImageView)content.findViewById(R.id.success_logo)).setImageBitmap(SegurPhone.theApp.appTheme.imgSuccess);
        Handler handler=new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The destination comes entirely from the entry context and is opened with an
                // empty context.
                SegurPhone.theApp.pages.jumpToPage(ctx.paramByName("page"), new PageContext());
            }
        }, 4000);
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
