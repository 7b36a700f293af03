/*
 * Phone registration page: the user picks a dialing prefix and types a number, and the page asks
 * the server for an id for that phone. The prefix comes from a country table in the
 * "prefixes.json" asset, matched first against the SIM's country and then against any prefix and
 * number saved in the page context. A valid number is sent as one string, prefix then digits. A
 * success jumps to the SUCCESS page, and the server result -6 starts a confirm, SMS code and
 * reactivation flow instead. On resume, the theme is refreshed from the server for the stored
 * phone and reapplied to the views.
 */
package belnelix.com.segurphone;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import belnelix.com.segurphone.data.WSDataManager;

import com.melvano.pageengine.PageContext;
import com.melvano.pageengine.PageEngine;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagePhone extends PageBaseScroll
{
    /**
     * Shows the dialing prefix, set from the SIM, from the saved context or from the country
     * popup. Its text is placed directly before the number when the request string is built.
     */
    private TextView prefixField;
    private EditText phoneField;
    private WSDataManager wsDataManager;
    /**
     * Set to the text field of the SMS code prompt while that prompt is open. It is reset to null
     * on a server status of 600 or more, on a server error, and on any command from the prompt.
     */
    private WeakReference<EditText> promptTextField;
    /**
     * Decides whether onLeavePage saves the prefix and number. It is cleared just before jumping
     * to SUCCESS, so that jump leaves no history entry for this page.
     */
    private boolean savesHistory;

    /**
     * Country table with one object per country, read by "code" (ISO code) and "dial_code"
     * (prefix). It stays null if the asset can't be parsed.
     */
    private JSONArray prefixData;

    /**
     * Root of the inflated page layout. updateSkin finds its views through this field, so it must
     * run after onEnterPage.
     */
    View content;

    @Override
    public void onEnterPage(PageContext context)
    {
        // Reset on every entry, because an earlier successful request may have left it false.
        savesHistory = true;
        wsDataManager=new WSDataManager();

        // Load country prefixes
        try {
            // Must be loaded before getSIMCurrentCountryCode runs below, since that lookup scans
            // prefixData.
            prefixData = new JSONArray(loadJSONFromAsset(SegurPhone.theApp));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        content=SegurPhone.theApp.getLayoutInflater().inflate(R.layout.page_phone,null);
        FrameLayout.LayoutParams sop=new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        contentView.addView(content,sop);

        ((ImageView)content.findViewById(R.id.phone_top_logo)).setImageBitmap(SegurPhone.theApp.appTheme.imgTopLogo);

        ((ImageView)content.findViewById(R.id.phone_dades)).setImageBitmap(SegurPhone.theApp.appTheme.iconDades);
        ((ImageView)content.findViewById(R.id.phone_bluetooth)).setImageBitmap(SegurPhone.theApp.appTheme.iconBluetooth);

        ((TextView)content.findViewById(R.id.introduce_num)).setTypeface(SegurPhone.theApp.Lato_Bold);
        ((TextView)content.findViewById(R.id.recorda)).setTypeface(SegurPhone.theApp.Lato_Bold);
        ((TextView)content.findViewById(R.id.bluetooth_advice)).setTypeface(SegurPhone.theApp.Lato_Regular);

        prefixField = (TextView)content.findViewById(R.id.prefix_field);
        // Gives a starting prefix, or "+34" when no SIM match exists. It may be replaced at the
        // end of this method.
        prefixField.setText(getSIMCurrentCountryCode());
        prefixField.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectCountry(prefixField);
            }
        });

        Button legalButton = (Button)content.findViewById(R.id.legal_advice);
        legalButton.setTypeface(SegurPhone.theApp.Lato_Regular);
        legalButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SegurPhone.theApp.hideKeyboard();
                SegurPhone.theApp.pages.jumpToPage("LEGAL", new PageContext(), PageEngine.TRANS_ADVANCE, PageEngine.TRANS_BACK);
            }
        });

        phoneField = (EditText)content.findViewById(R.id.phone_field);
        phoneField.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning true consumes the key. Once the field holds more than 11 characters
                // (12 or more), every key except delete is swallowed, so only deletions get
                // through.
                if(keyCode==KeyEvent.KEYCODE_DEL)
                    return false;
                else
                    return phoneField.getText().length()>11;
            }
        });


        Button doneButton = (Button)content.findViewById(R.id.done_button);
        doneButton.setBackground(SegurPhone.theApp.appTheme.rounded_orange_button);
        doneButton.setTextColor(SegurPhone.theApp.appTheme.contrastColor);
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SegurPhone.theApp.hideKeyboard();

                // Numbers shorter than 9 characters only get a toast and no request is made. For
                // example, 8 digits shows error_invalid_number.
                if(phoneField.getText().length()<9){
                    Toast toast = Toast.makeText(SegurPhone.theApp, SegurPhone.theApp.getResources().getString(R.string.error_invalid_number), Toast.LENGTH_SHORT);
                    toast.show();
                }else {
                    // The phone is sent as prefix text plus number text, so "+34" and "612345678"
                    // become "+34612345678".
                    wsDataManager.requestIdWithPhone(SegurPhone.theApp, SegurPhone.theApp.pages.getCurPage(),
                            prefixField.getText().toString()+phoneField.getText().toString(), MainActivity.getSOVersion(), MainActivity.getDeviceName(), MainActivity.getAppVersion(),
                            new WSDataManager.RequestIdWithPhoneListener() {
                                @Override
                                public void onRequestIdWithPhoneListenerFinished(int statusCode, int numero, String mensaje)
                                {
                                    // Only a 200 status together with a server result of 0 counts
                                    // as success. Any other pair is routed by the result code.
                                    if (statusCode == 200 && numero == 0) {
                                        // Will exit the page, no point saving it to history
                                        savesHistory = false;
                                        // PageSuccess reads the "page" parameter and jumps on to
                                        // DOORS after its delay.
                                        SegurPhone.theApp.pages.jumpToPage("SUCCESS", new PageContext().addParam("page", "DOORS"));
                                    } else {
                                        // Result -6 leads to the change-mobile confirmation
                                        // instead of the generic error handling.
                                        if (numero==-6) {
                                            checkChangeMobile();
                                        } else {
                                            SegurPhone.theApp.manageServerError(numero, mensaje);
                                        }
                                    }

                                }
                            });
                }
            }
        });

        Button goToBegin = (Button)content.findViewById(R.id.go_to_begin);
        goToBegin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SegurPhone.theApp.hideKeyboard();
                SegurPhone.theApp.pages.goBack();
            }
        });

        // Taps on the scroll content or on the page root only hide the keyboard.
        content.findViewById(R.id.phone_fragment_scroll_content).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.d("SEGURPHONE", "1");
                SegurPhone.theApp.hideKeyboard();
            }
        });

        content.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.d("SEGURPHONE", "2");
                SegurPhone.theApp.hideKeyboard();
            }
        });

        // Runs last so values saved by onLeavePage win over the SIM-derived prefix. With no saved
        // prefix, the SIM-derived one stays.
        phoneField.setText(context.paramByName("number"));
        // When the context has no "prefix", the default argument keeps the text already in the
        // field.
        prefixField.setText(context.paramByName("prefix", prefixField.getText().toString()));
    }

    @Override
    public void onShowPage()
    {

    }

    @Override
    public PageContext onLeavePage(String destPage)
    {
        // The "prefix" and "number" saved here are what onEnterPage reads back when the page is
        // shown again. After a success, HISTORY_NOHISTORY is returned instead.
        return (savesHistory?new PageContext().addParam("prefix", prefixField.getText().toString()).addParam("number", phoneField.getText().toString()):HISTORY_NOHISTORY);
    }

    @Override
    public void onActivityResume() {
        // Refresh the theme from the server for the stored phone
        String phone = SegurPhone.theApp.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("phone", null);

        // Nothing is refreshed until a phone has been stored in "MyPreferences". Each step below
        // runs only if the one before succeeded: info with status 200, result 0 and a skin
        // version, then a non-null skin, then a successful download, then updateSkin. A failure at
        // any step simply stops the chain.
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
     * Reads the whole "prefixes.json" asset as UTF-8 text. A buffer sized by available() is filled
     * with one read call. Any exception is printed and gives null.
     */
    private String loadJSONFromAsset(Context context) {
        String json = null;
        try {
            InputStream is = context.getAssets().open("prefixes.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Gets the dialing prefix of the country of this phone's SIM card
     * @return the dialing prefix, or "+34" when it can't be found
     */
    private String getSIMCurrentCountryCode() {

        // Falls through to "+34" when there is no telephony service, no SIM country, or no table
        // entry for that country.
        TelephonyManager tm = (TelephonyManager)SegurPhone.theApp.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            String countryCode = tm.getSimCountryIso();
            if(countryCode != null) {
                String prefix=findCountryPrefix(countryCode);

                if (prefix!=null)
                    return prefix;
            }
        }
        // Default to Spain
        return "+34";

    }

    private String findCountryPrefix(String countryCode) {
        // Upper-casing lets a lowercase ISO code such as "es" match an entry whose "code" is "ES".
        countryCode=countryCode.toUpperCase();

        for (int i=0;i<prefixData.length();i++) {
            JSONObject item=prefixData.optJSONObject(i);
            // Returns the first matching entry's prefix. Entries with no "code" compare as "" and
            // never match a real code.
            if (item.optString("code", "").equals(countryCode)) {
                return item.optString("dial_code");
            }
        }

        return null;
    }

    /**
     * Adds up getTop() from this view through each parent until the parent is the root view. For
     * example, a view at 40 inside a parent at 200 directly under the root gives 240.
     */
    private int getRelativeTop(View myView)
    {
        if (myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }

    /**
     * Opens a modal list of countries under the prefix field, showing each country's localized
     * name and prefix. Choosing an entry writes its prefix into the field and closes the popup.
     */
    private void selectCountry(final TextView prefixField) {
        final ListPopupWindow pw=new ListPopupWindow(SegurPhone.theApp);

        final ArrayList<CountryInfo> cinfos=new ArrayList<CountryInfo>();

        // Build a list of countries
        String[] countries = Locale.getISOCountries();
        for (String countryCode: countries) {
            // A Locale with an empty language and only a country gives the country name in the
            // default locale's language.
            Locale locale = new Locale("", countryCode);
            CountryInfo item=new CountryInfo();
            item.isoCode=countryCode;
            item.name=locale.getDisplayCountry();

            item.prefix=findCountryPrefix(countryCode);
            // Countries with no entry in prefixData are left out, so the list holds only countries
            // the table can dial.
            if (item.prefix == null)
                continue;

            item.displayName=item.name+" ("+item.prefix+")";
            cinfos.add(item);
        }

        // Sorting by the displayed "name (prefix)" text keeps the order alphabetical as the user
        // reads it.
        Collections.sort(cinfos, new Comparator<CountryInfo>() {
            @Override
            public int compare(CountryInfo lhs, CountryInfo rhs) {
                return lhs.displayName.compareTo(rhs.displayName);
            }
        });
        // ArrayAdapter fills each row from toString(), which CountryInfo maps to displayName.
        pw.setAdapter(new ArrayAdapter<CountryInfo>(SegurPhone.theApp, R.layout.prefix_list_item, cinfos));
        pw.setAnchorView(prefixField);
        // Configure it to a reasonable size
        Display display = SegurPhone.theApp.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // The popup takes 80% of the screen width. A 1080-pixel-wide display gives 864.
        pw.setWidth(width * 8 / 10);
        // The height is the screen height minus the field's top and a 100-pixel margin. A
        // 1920-pixel screen with the field at 240 gives 1580.
        pw.setHeight(height - getRelativeTop(prefixField) - 100);
        pw.setModal(true);
        pw.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
            {
                CountryInfo item=cinfos.get(position);
                prefixField.setText(item.prefix);

                pw.dismiss();

            }
        });

        // Find the currently selected item and scroll the view to it
        for(int i=0;i<cinfos.size();i++) {
            if(cinfos.get(i).prefix.equals(prefixField.getText().toString())) {
                // The selection is posted 100 ms later so it runs after pw.show() below has
                // created the popup's list.
                Handler handler=new Handler();
                final int sel=i;
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        pw.setSelection(sel);
                    }
                }, 100);
                break;
            }
        }

        pw.show();
    }

    /**
     * Asks the user to confirm moving the registration to this phone, then asks the server to send
     * a verification SMS. The code the user types is sent with the phone to reactivate the
     * account. Success goes to SUCCESS the same way as the done button does.
     */
    private void checkChangeMobile(){
        // The phone string is fixed here, so editing the fields while the dialogs are open does
        // not change what is sent.
        final String telephone=prefixField.getText().toString()+phoneField.getText().toString();

        SegurPhone.theApp.NativeConfirm(SegurPhone.theApp.getString(R.string.server_error_6),
                SegurPhone.theApp.getString(R.string.btn_si),
                SegurPhone.theApp.getString(R.string.btn_no),
                new PopupListener(){
                    @Override
                    public void onCommand(int command, Object data)
                    {
                        // CMD_YES is the first (yes) button. Any other command ends the flow.
                        if(command==PopupListener.CMD_YES){
                            wsDataManager.EnviarSMSVerificacion(SegurPhone.theApp,
                                    SegurPhone.theApp.pages.getCurPage(),
                                    telephone,
                                    new WSDataManager.RequestIdWithPhoneListener(){
                                        @Override
                                        public void onRequestIdWithPhoneListenerFinished(int statusCode, int numero, String mensaje)
                                        {
                                            // Statuses of 600 or more end the flow with no error
                                            // message. They only clear the prompt field reference.
                                            if (statusCode >= 600) {
                                                promptTextField = null;
                                            }else {
                                                if (statusCode == 200 && numero == 0) {
                                                    // The code prompt is created inside runOnUiThread,
                                                    // and the EditText it returns is kept in
                                                    // promptTextField.
                                                    SegurPhone.theApp.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            promptTextField = SegurPhone.theApp.NativePromptWE(SegurPhone.theApp.getString(R.string.server_getsmscode_title),
                                                                    SegurPhone.theApp.getString(R.string.server_getsmscode_message),
                                                                    SegurPhone.theApp.getString(R.string.btn_aceptar),
                                                                    SegurPhone.theApp.getString(R.string.btn_cancelar),
                                                                    false,
                                                                    new PopupListener(){
                                                                        @Override
                                                                        public void onCommand(int command, Object data)
                                                                        {
                                                                            // Cleared first, so any answer to the prompt (accept
                                                                            // or cancel) leaves no reference to it.
                                                                            promptTextField=null;
                                                                            if(command==PopupListener.CMD_YES&&data!=null){
                                                                                String sms=(String)data;
                                                                                // Only a non-empty code from the accept button
                                                                                // reaches the reactivation request. An empty entry
                                                                                // ends the flow without a message.
                                                                                if(!sms.equals("")){
                                                                                    wsDataManager.ReActivarSPOnline(SegurPhone.theApp,
                                                                                            SegurPhone.theApp.pages.getCurPage(),
                                                                                            telephone, sms,
                                                                                            MainActivity.getSOVersion(), MainActivity.getDeviceName(),
                                                                                            MainActivity.getAppVersion(),
                                                                                            new WSDataManager.RequestIdWithPhoneListener(){
                                                                                                @Override
                                                                                                public void onRequestIdWithPhoneListenerFinished(int statusCode, int numero, String mensaje)
                                                                                                {
                                                                                                    // Same success rule and SUCCESS jump as the done
                                                                                                    // button. Every other result goes to
                                                                                                    // manageServerError.
                                                                                                    if (statusCode == 200 && numero == 0) {
                                                                                                        // Will exit the page, no point saving it to history
                                                                                                        savesHistory = false;
                                                                                                        SegurPhone.theApp.pages.jumpToPage("SUCCESS", new PageContext().addParam("page", "DOORS"));
                                                                                                    } else {
                                                                                                        SegurPhone.theApp.manageServerError(numero, mensaje);
                                                                                                    }
                                                                                                }
                                                                                            });

                                                                                }
                                                                            }
                                                                        }

                                                                        @Override
                                                                        public void onClose()
                                                                        {

                                                                        }
                                                                    });
                                                        }
                                                    });
                                                }else{
                                                    // Any other result from the SMS request clears the
                                                    // prompt reference and shows the server error.
                                                    promptTextField = null;
                                                    SegurPhone.theApp.manageServerError(numero, mensaje);
                                                }
                                            }
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onClose()
                    {

                    }
                });
    }

    /**
     * Reapplies the same theme images and button styling as onEnterPage. Views themed in both
     * places must be kept in step.
     */
    private void updateSkin() {
        // Update the skin values
        ((ImageView)content.findViewById(R.id.phone_top_logo)).setImageBitmap(SegurPhone.theApp.appTheme.imgTopLogo);
        ((ImageView)content.findViewById(R.id.phone_dades)).setImageBitmap(SegurPhone.theApp.appTheme.iconDades);
        ((ImageView)content.findViewById(R.id.phone_bluetooth)).setImageBitmap(SegurPhone.theApp.appTheme.iconBluetooth);

        Button doneButton = (Button)content.findViewById(R.id.done_button);
        doneButton.setBackground(SegurPhone.theApp.appTheme.rounded_orange_button);
        doneButton.setTextColor(SegurPhone.theApp.appTheme.contrastColor);
    }

    /**
     * One row of the country popup. The prefix is taken from prefixData, and displayName is the
     * row text and the sort key.
     */
    class CountryInfo {
        public String isoCode;
        public String name;

        public String prefix;
        public String displayName;

        @Override
        public String toString() {
            return displayName;
        }
    }
}
