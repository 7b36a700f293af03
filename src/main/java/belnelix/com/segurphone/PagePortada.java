/*
 * Cover page: it shows the app version and themed images, with two buttons, one to the TOUR page
 * and one to either registration or the doors list. The second button goes to PHONE after checking
 * SMS permissions when no "identificador1" is stored in "MyPreferences", and to DOORS otherwise.
 * On resume it refreshes the theme from the server for the stored phone, using the same chain as
 * PagePhone, and reapplies it.
 */
package belnelix.com.segurphone;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import belnelix.com.segurphone.data.WSDataManager;

import com.melvano.pageengine.PageContext;
import com.melvano.pageengine.PageEngine;

import org.json.JSONObject;

public class PagePortada extends PageBase
{
    /**
     * Root of the inflated layout, reused by updateSkin, so updateSkin needs onEnterPage to have
     * run first.
     */
    View content;

    @Override
    public void onEnterPage(PageContext context)
    {
        content=SegurPhone.theApp.getLayoutInflater().inflate(R.layout.page_portada,null);
        RelativeLayout.LayoutParams rop=new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        contentView.addView(content,rop);

        try
        {
            PackageInfo pInfo=SegurPhone.theApp.getPackageManager().getPackageInfo(SegurPhone.theApp.getPackageName(), 0);
            String version=pInfo.versionName;
            int verCode=pInfo.versionCode;
            TextView lblVersion=(TextView)content.findViewById(R.id.lblIntroVersion);
            // The label reads "v. " then versionName, a dot and versionCode. If the package lookup
            // fails, the label keeps its layout text.
            lblVersion.setText("v. "+version+"."+verCode);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        ((ImageView)content.findViewById(R.id.logo)).setImageBitmap(SegurPhone.theApp.appTheme.imgTopLogo);
        ((ImageView)content.findViewById(R.id.main_image)).setImageBitmap(SegurPhone.theApp.appTheme.animOpenDoor1);

        DisplayMetrics displayMetrics=SegurPhone.theApp.getResources().getDisplayMetrics();
        // Converts the width to density-independent pixels. A 640-pixel screen at density 2.0
        // gives 320, which counts as small, while 720 pixels at 2.0 gives 360, which does not.
        float width = displayMetrics.widthPixels / displayMetrics.density;

        if(width<360) {//fomat petit
            TextView txtSlogan = (TextView) content.findViewById(R.id.slogan);
            if (txtSlogan != null)
                txtSlogan.setPadding(30, 0, 30, 0);
        }

        content.findViewById(R.id.what_is_segurphone).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SegurPhone.theApp.pages.jumpToPage("TOUR", new PageContext(), PageEngine.TRANS_ADVANCE, PageEngine.TRANS_BACK);
            }
        });
        ((Button)content.findViewById(R.id.what_is_segurphone)).setBackground(SegurPhone.theApp.appTheme.rounded_orange);
        ((Button)content.findViewById(R.id.what_is_segurphone)).setTextColor(SegurPhone.theApp.appTheme.baseColor);

        content.findViewById(R.id.already_installed).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Whether "identificador1" is present decides the route. Without it the user is
                // sent to register a phone, with it straight to DOORS.
                if (SegurPhone.theApp.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("identificador1", null)==null){
                    //not registered
                    SegurPhone.theApp.verifyReceiveSMSPermissions();
                    SegurPhone.theApp.pages.jumpToPage("PHONE", new PageContext(), PageEngine.TRANS_ADVANCE, PageEngine.TRANS_BACK);
                }else {
                    SegurPhone.theApp.pages.jumpToPage("DOORS", new PageContext(), PageEngine.TRANS_ADVANCE, PageEngine.TRANS_BACK);
                }
            }
        });
        ((Button)content.findViewById(R.id.already_installed)).setBackground(SegurPhone.theApp.appTheme.rounded_orange);
        ((Button)content.findViewById(R.id.already_installed)).setTextColor(SegurPhone.theApp.appTheme.baseColor);
    }

    @Override
    public void onShowPage()
    {
    }

    @Override
    public PageContext onLeavePage(String destPage)
    {
        // Returns an empty context, so this page saves no state to restore when it is shown again.
        return new PageContext();
    }

    @Override
    public void onActivityResume() {
        // Refresh the theme from the server for the stored phone
        String phone = SegurPhone.theApp.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("phone", null);

        // Nothing is refreshed until a phone is stored. Each step runs only if the one before
        // succeeded: info with status 200, result 0 and a skin version, then a non-null skin, then
        // a successful download, then updateSkin.
        if (phone != null) {
            final WSDataManager wsDataManager = new WSDataManager();
            wsDataManager.ObtenerInformacionExt(SegurPhone.theApp,
                    this,
                    phone,
                    new WSDataManager.ObtenerInformacionListener() {
                        public void onObtenerInformacionListenerFinished(int statusCode, int numero, String mensaje, final String versionSkin) {
                            if (statusCode == 200) {
                                if (numero == 0) {
                                    if (versionSkin != null  ) {
                                        wsDataManager.obtenerSkin(SegurPhone.theApp,
                                                SegurPhone.theApp,
                                                phone,
                                                new WSDataManager.ObtenerSkinListener() {
                                                    @Override
                                                    public void onObtenerSkinListenerFinished(int statusCode, String mensaje, JSONObject skin) {
                                                        if (skin != null) {
                                                            SegurPhone.theApp.downloadTheme(skin, versionSkin, new MainActivity.DownloadThemeListener() {
                                                                @Override
                                                                public void onDownloadEnded(boolean success) {
                                                                    if (success) {
                                                                        updateSkin();
                                                                    }
                                                                }
                                                            });

                                                        }
                                                    }
                                                });
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Reapplies the theme images and button colors set in onEnterPage. Both places must theme the
     * same views.
     */
    private void updateSkin() {
        // Update the skin values
        ((ImageView)content.findViewById(R.id.logo)).setImageBitmap(SegurPhone.theApp.appTheme.imgTopLogo);
        ((ImageView)content.findViewById(R.id.main_image)).setImageBitmap(SegurPhone.theApp.appTheme.animOpenDoor1);

        ((Button)content.findViewById(R.id.what_is_segurphone)).setBackground(SegurPhone.theApp.appTheme.rounded_orange);
        ((Button)content.findViewById(R.id.what_is_segurphone)).setTextColor(SegurPhone.theApp.appTheme.baseColor);

        ((Button)content.findViewById(R.id.already_installed)).setBackground(SegurPhone.theApp.appTheme.rounded_orange);
        ((Button)content.findViewById(R.id.already_installed)).setTextColor(SegurPhone.theApp.appTheme.baseColor);

    }
}
