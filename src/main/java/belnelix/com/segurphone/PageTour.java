/*
 * Builds a four-slide intro pager with a dot indicator and keeps the shown slide index in
 * pagerPosition, which is read from the incoming PageContext on entry and handed back on leaving.
 * On each activity resume, if a phone number is stored, it asks the web service for account info.
 * When a skin version comes back, it fetches the skin JSON, downloads the theme and rebuilds the
 * slides with the new colors. The last slide holds a form that is checked for empty fields and
 * email format before it is sent. onEnterPage must run before updateSkin, since it creates pager
 * and adapter.
 */
package belnelix.com.segurphone;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import belnelix.com.segurphone.data.WSDataManager;

import com.melvano.pageengine.PageContext;
import com.melvano.pageengine.PageEngine;
import com.viewpagerindicator.CirclePageIndicator;

import org.json.JSONObject;

public class PageTour extends PageBase
{
    /**
     * Created in onEnterPage and null before it, so updateSkin depends on onEnterPage having run.
     */
    ViewPager pager;
    CirclePageIndicator pageIndicator;
    /**
     * Index of the visible slide, 0 to 3: seeded from the incoming context, updated on every page
     * selection and returned from onLeavePage.
     */
    int pagerPosition;
    CustomPagerAdapter adapter;

    @Override
    public void onEnterPage(PageContext previousContext)
    {
        // A missing param defaults to 0, the first slide.
        pagerPosition = previousContext.intParamByName("pagerPosition", 0);

        // Add pager:
        pager = new ViewPager(getContext());
        // Kept in a field so updateSkin can reattach the same adapter instance.
        adapter = new CustomPagerAdapter(getContext());
        pager.setAdapter(adapter);

        RelativeLayout.LayoutParams rop = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rop.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rop.addRule(RelativeLayout.CENTER_HORIZONTAL);
        contentView.addView(pager, rop);

        // Add page indicator:
        pageIndicator = new CirclePageIndicator(getContext());
        // The indicator takes over as the pager's page-change listener and forwards events, which
        // is why the listener below is set on the indicator rather than the pager.
        pageIndicator.setViewPager(pager);

        // Converts dp to pixels: a 4dp dot radius on a density of 2.0 becomes 8px.
        float density = SegurPhone.theApp.getResources().getDisplayMetrics().density;
        // Fully transparent, so the pager shows behind the dots.
        pageIndicator.setBackgroundColor(Color.TRANSPARENT);
        pageIndicator.setRadius(4 * density);
        pageIndicator.setOnRadius(4 * density);
        pageIndicator.setPageColor(0xff808080);
        // ORing in 0xff000000 forces full opacity, so a theme color stored without alpha, such as
        // 0x3366cc, becomes 0xff3366cc.
        pageIndicator.setFillColor(0xff000000 | SegurPhone.theApp.appTheme.baseColor);
        pageIndicator.setPadding(0, MainActivity.getPixelsFromDps(5), 0, MainActivity.getPixelsFromDps(5));

        rop = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rop.bottomMargin = MainActivity.getPixelsFromDps(10);
        rop.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rop.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Added after the pager, so the RelativeLayout draws the dots on top of it at the bottom
        // edge.
        contentView.addView(pageIndicator, rop);

        // Position 0 is already the pager's default, so the jump is only made for later slides,
        // and false skips the scroll animation.
        if (pagerPosition > 0)
        {
            pager.setCurrentItem(pagerPosition, false);
        }

        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Only selections are tracked, so pagerPosition always holds the last settled
                // slide, not a partly scrolled one.
                pagerPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    @Override
    public void onShowPage()
    {
    }

    @Override
    public PageContext onLeavePage(String nextPage)
    {
        // Uses the same key that onEnterPage reads, so the slide index survives a round trip
        // through the page engine.
        return new PageContext().addParam("pagerPosition", pagerPosition);
    }

    @Override
    public void onActivityResume()
    {
        // Same file name as SegurPhone.USER_PREFERENCES. Without a stored phone no skin check is
        // made.
        final String phone = SegurPhone.theApp.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("phone", null);
        // Without a stored phone, no service call is made and the current skin stays.
        if (phone != null)
        {
            final WSDataManager wsDataManager = new WSDataManager();
            wsDataManager.ObtenerInformacionExt(SegurPhone.theApp, this, phone, new WSDataManager.ObtenerInformacionListener() {
                @Override
                public void onObtenerInformacionListenerFinished(int asCodHttp, int asCodMsg, String asMensaje, final String asVersionSkin)
                {
                    // Only HTTP 200 with message code 0 goes on, and any other result is dropped
                    // without feedback.
                    if (asCodHttp == 200 && asCodMsg == 0)
                    {
                        if (asVersionSkin != null)
                        {
                            // asVersionSkin is final so this nested callback can pass the version
                            // from the first call on to downloadTheme.
                            wsDataManager.obtenerSkin(SegurPhone.theApp, SegurPhone.theApp, phone, new WSDataManager.ObtenerSkinListener() {
                                @Override
                                public void onObtenerSkinListenerFinished(int asCodHttp, String asMensaje, JSONObject skinInfo)
                                {
                                    if (skinInfo != null)
                                    {
                                        SegurPhone.theApp.downloadTheme(skinInfo, asVersionSkin, new MainActivity.DownloadThemeListener() {
                                            @Override
                                            public void onDownloadEnded(boolean as_ok) {
                                                // The slides are rebuilt only when the download
                                                // succeeded, and a failure keeps the old colors.
                                                if (as_ok) { updateSkin(); }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Setting the adapter again makes the pager discard and rebuild its slides. Slides read theme
     * colors only when constructed, so this is what applies a new skin. The pager then goes back
     * to the slide it showed.
     */
    private void updateSkin()
    {
        pager.setAdapter(adapter);
        pager.setCurrentItem(pagerPosition, false);
    }

    /**
     * Base slide: it inflates a layout and exposes its root, and subclasses style the views after
     * this constructor has inflated them.
     */
    private class Slide
    {
        protected ViewGroup view;

        public Slide(ViewGroup collection, int resID)
        {
            // attachToRoot is false because instantiateItem adds the view to the pager itself, and
            // attaching here as well would add it twice.
            view = (ViewGroup) SegurPhone.theApp.getLayoutInflater().inflate(resID, collection, false);
        }

        public ViewGroup getView()
        {
            return view;
        }
    }

    /**
     * First slide: the heading gets the bold font and the theme color, read once at construction,
     * and the body texts get the regular font.
     */
    private class Slide1 extends Slide
    {
        public Slide1(ViewGroup collection)
        {
            super(collection, R.layout.page_portada_slide1);

            ((TextView)view.findViewById(R.id.t1)).setTypeface(SegurPhone.theApp.Exo_Bold);
            ((TextView)view.findViewById(R.id.t1)).setTextColor(SegurPhone.theApp.appTheme.baseColor);
            ((TextView)view.findViewById(R.id.t2)).setTypeface(SegurPhone.theApp.Lato_Regular);
            ((TextView)view.findViewById(R.id.t3)).setTypeface(SegurPhone.theApp.Lato_Regular);
            ((TextView)view.findViewById(R.id.t4)).setTypeface(SegurPhone.theApp.Lato_Regular);
            ((TextView)view.findViewById(R.id.t5)).setTypeface(SegurPhone.theApp.Lato_Regular);
        }
    }

    private class Slide2 extends Slide
    {
        public Slide2(ViewGroup collection)
        {
            super(collection, R.layout.page_portada_slide2);

            ((TextView)view.findViewById(R.id.t21)).setTypeface(SegurPhone.theApp.Exo_Bold);
            ((TextView)view.findViewById(R.id.t21)).setTextColor(SegurPhone.theApp.appTheme.baseColor);
            ((TextView)view.findViewById(R.id.t22)).setTypeface(SegurPhone.theApp.Lato_Regular);
        }
    }

    private class Slide3 extends Slide
    {
        public Slide3(ViewGroup collection)
        {
            super(collection, R.layout.page_portada_slide3);

            ((TextView)view.findViewById(R.id.t31)).setTypeface(SegurPhone.theApp.Exo_Bold);
            ((TextView)view.findViewById(R.id.t31)).setTextColor(SegurPhone.theApp.appTheme.baseColor);
            ((TextView)view.findViewById(R.id.t32)).setTypeface(SegurPhone.theApp.Lato_Regular);
        }
    }

    private class Slide4 extends Slide
    {
        public Slide4(ViewGroup collection)
        {
            super(collection, R.layout.page_portada_slide4);

            ((TextView)view.findViewById(R.id.t41)).setTypeface(SegurPhone.theApp.Exo_Bold);
            ((TextView)view.findViewById(R.id.t41)).setTextColor(SegurPhone.theApp.appTheme.baseColor);
            ((TextView)view.findViewById(R.id.t42)).setTypeface(SegurPhone.theApp.Lato_Regular);
            ((TextView)view.findViewById(R.id.t43)).setTypeface(SegurPhone.theApp.Lato_Regular);
            ((TextView)view.findViewById(R.id.t44)).setTypeface(SegurPhone.theApp.Lato_Regular);
            ((TextView)view.findViewById(R.id.t45)).setTypeface(SegurPhone.theApp.Lato_Regular);
            ((TextView)view.findViewById(R.id.t46)).setTypeface(SegurPhone.theApp.Lato_Regular);

            // The three buttons are looked up once, and each gets its own click action below.
            final Button btnBack = (Button)view.findViewById(R.id.go_to_begin);
            final Button btnLegal = (Button)view.findViewById(R.id.legal_advice);
            final Button btnSend = (Button)view.findViewById(R.id.send);

            // The send button's background and text color both come from the current theme.
            btnSend.setBackground(SegurPhone.theApp.appTheme.rounded_orange);
            btnSend.setTextColor(SegurPhone.theApp.appTheme.baseColor);

            btnBack.setTypeface(SegurPhone.theApp.Lato_Regular);
            btnLegal.setTypeface(SegurPhone.theApp.Lato_Regular);
            btnSend.setTypeface(SegurPhone.theApp.Lato_Regular);

            // Tapping the slide background dismisses the soft keyboard left open by the form
            // fields.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SegurPhone.theApp.hideKeyboard();
                }
            });

            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaves the tour for the previous page.
                    SegurPhone.theApp.pages.goBack();
                }
            });

            btnLegal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the LEGAL page with an empty context, using the advance and back
                    // transitions.
                    SegurPhone.theApp.pages.jumpToPage("LEGAL", new PageContext(), PageEngine.TRANS_ADVANCE, PageEngine.TRANS_BACK);
                }
            });

            btnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fields are read at click time, so the check and the send use the text as
                    // typed.
                    final TextView tname = (TextView) view.findViewById(R.id.t43);
                    final TextView txtP1 = (TextView) view.findViewById(R.id.t44);
                    final TextView txtP2 = (TextView) view.findViewById(R.id.t45);
                    final TextView temail = (TextView) view.findViewById(R.id.t46);

                    // All four fields must be non-empty, and a field of only spaces counts as
                    // filled.
                    if (tname.getText().toString().isEmpty() ||
                            txtP1.getText().toString().isEmpty() ||
                            txtP2.getText().toString().isEmpty() ||
                            temail.getText().toString().isEmpty()) {
                        Toast.makeText(SegurPhone.theApp, SegurPhone.theApp.getString(R.string.intro_slider4_error_emptyfields), Toast.LENGTH_LONG).show();
                    } else if (!MainActivity.isEmailValid(temail.getText().toString())) {
                        Toast.makeText(SegurPhone.theApp, SegurPhone.theApp.getString(R.string.intro_slider4_error_novalidemail), Toast.LENGTH_LONG).show();
                    } else {
                        WSDataManager wsDataManager = new WSDataManager();
                        wsDataManager.sendForm(SegurPhone.theApp, SegurPhone.theApp.pages.getCurPage(), tname.getText().toString(), txtP1.getText().toString(), txtP2.getText().toString(), temail.getText().toString(), new WSDataManager.SendFormListener() {
                            @Override
                            public void onSendFormListenerFinished(int asCodHttp) {
                                // Only HTTP 200 counts as success, and it also closes the tour,
                                // while any other code keeps the form open with its input.
                                if (asCodHttp == 200) {
                                    Toast.makeText(SegurPhone.theApp, SegurPhone.theApp.getString(R.string.intro_slider4_success), Toast.LENGTH_LONG).show();
                                    SegurPhone.theApp.pages.goBack();
                                } else {
                                    Toast.makeText(SegurPhone.theApp, SegurPhone.theApp.getString(R.string.intro_slider4_error_server), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Supplies the four slides, building a fresh slide view each time the pager asks for one.
     */
    private class CustomPagerAdapter extends PagerAdapter {

        private Context mContext;

        public CustomPagerAdapter(Context context) {
            mContext = context;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position)
        {
            Slide slide = null;
            // getCount returns 4, so the pager only asks for positions 0 to 3, and each maps to
            // one slide class.
            switch (position)
            {
                case 0: slide = new Slide1(collection);break;
                case 1: slide = new Slide2(collection);break;
                case 2: slide = new Slide3(collection);break;
                case 3: slide = new Slide4(collection);break;
            }

            ViewGroup layout = slide.getView();
            collection.addView(layout);
            // The view itself is returned as the page key, which is why isViewFromObject compares
            // by identity.
            return layout;
        }


        @Override
        public void destroyItem(ViewGroup collection, int position, Object view)
        {
            // Dropping the view means the slide is built again, with current theme values, when
            // the pager next needs it.
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The slides have no titles.
            return "";
        }

    }
}
