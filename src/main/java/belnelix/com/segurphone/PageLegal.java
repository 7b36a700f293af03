/*
 * Shows the legal page. It inflates its layout into the base content view, fills the top area with
 * the theme's base colour, and returns HISTORY_NOHISTORY when left.
 */
package belnelix.com.segurphone;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.melvano.pageengine.PageContext;

public class PageLegal extends PageBase {
    @Override
    public void onEnterPage(PageContext enterContext) {
        LayoutInflater inf = SegurPhone.theApp.getLayoutInflater();
        View content = inf.inflate(R.layout.page_legal, null);
        RelativeLayout.LayoutParams rop = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        contentView.addView(content, rop);

        View v = content.findViewById(R.id.legal_top);

        // The colour is applied once, on entry, and onShowPage does nothing further.
        v.setBackgroundColor( SegurPhone.theApp.appTheme.baseColor);
    }

    @Override
    public void onShowPage() {

    }

    @Override
    public PageContext onLeavePage(String nextPage) {
        return HISTORY_NOHISTORY;
    }



}
