/*
 * Base for scrolling pages: onCreateView returns an outer RelativeLayout to the engine but sets
 * contentView to a full-size ScrollView inside it, so subclass content scrolls. A ScrollView
 * accepts only one direct child, so subclasses add a single container to contentView.
 */
package belnelix.com.segurphone;

import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.melvano.pageengine.Page;

// ***************************************************
// *** PageBaseScroll                             ****
// ***************************************************

public abstract class PageBaseScroll extends Page {
    @Override
    public ViewGroup onCreateView() {
        RelativeLayout newview = new RelativeLayout(getContext());

        ScrollView sView = new ScrollView(getContext());
        RelativeLayout.LayoutParams spar = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        newview.addView(sView, spar);


        contentView = sView;
        return newview;
    }

    @Override
    public ViewGroup.LayoutParams onCreateLayoutParams() {
        return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    }
}
