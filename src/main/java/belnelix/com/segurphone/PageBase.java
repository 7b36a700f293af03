/*
 * Base for pages whose content is a plain full-size RelativeLayout: onCreateView builds it and
 * stores it in contentView, where subclasses add their views, and the page fills its parent.
 */
package belnelix.com.segurphone;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.melvano.pageengine.Page;

// ***************************************************
// *** PageBase                                   ****
// ***************************************************

public abstract class PageBase extends Page {
    @Override
    public ViewGroup onCreateView() {
        RelativeLayout newview = new RelativeLayout(getContext());
        contentView = newview;
        return newview;
    }

    @Override
    public ViewGroup.LayoutParams onCreateLayoutParams() {
        return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    }
}
