/*
 * Hosts the app's single screen: onCreate loads fonts and the saved theme, builds a RelativeLayout
 * holding a PageEngine with the named pages and a dim layer above it, then after 200 ms jumps to
 * DOORS or SPLASH depending on stored data. Lifecycle, back-key, activity-result and permission
 * callbacks go to the engine's current page. Pages reach the activity through SegurPhone.theApp,
 * set in onCreate and cleared in onDestroy, to use the dialog helpers, the counted wait spinner
 * and dim layer, the SMS permission check and theme download. Static helpers build device, OS and
 * app version text.
 */
package belnelix.com.segurphone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import belnelix.com.segurphone.data.SkinDownloader;

import com.melvano.pageengine.LogUtils;
import com.melvano.pageengine.Page;
import com.melvano.pageengine.PageContext;
import com.melvano.pageengine.PageEngine;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    // ******* ZONA DE CONSTANTES *******
    private static final int REQUEST_RECEIVE_SMS_PERMISSIONS = 2;
    /**
     * Passed with REQUEST_RECEIVE_SMS_PERMISSIONS to requestPermissions; that code is what
     * onRequestPermissionsResult matches to update hasSMSPermission.
     */
    private static String[] PERMISSIONS_RECEIVE_SMS = {android.Manifest.permission.RECEIVE_SMS};
    // ******* ZONA DE VARIABLES ********
    public RelativeLayout baseLayout;
    public PageEngine pages;
    public AppTheme appTheme;
    public boolean initialized = false;
    /**
     * True from onCreate until onDestroy; pause, resume, activity-result forwarding and the theme
     * download callback check it.
     */
    public boolean alive = false;
    /**
     * True between onPause and onResume of a live activity.
     */
    public boolean paused = false;
    /**
     * Last keyboard state sent to the pages, so notifySoftKeyboardStatus fires only when the state
     * flips.
     */
    public boolean keyboardVisible = false;
    // FONTS
    public Typeface Exo_Bold, Exo_Regular, Exo_Semibold, Exo_Black;
    public Typeface Lato_Bold, Lato_Regular, Lato_Black;
    /**
     * waitLayout and waitPopup exist only while waitCount is above zero.
     */
    RelativeLayout waitLayout;
    PopupWindow waitPopup;
    View dimLayer;
    /**
     * Open setWaitMode(true) and setDimMode(true) calls not yet matched by a false call; the
     * overlay shows while the count is above zero and the count is clamped at zero.
     */
    int waitCount = 0;
    int dimCount = 0;
    /**
     * Cached once the grant is seen, so later checks skip the system query.
     */
    private boolean hasSMSPermission = false;

    // **********************************************
    // ***** MAIN ACTIVITY                      *****
    // **********************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the pages are built so they and later callbacks can reach this activity.
        SegurPhone.theApp = this;
        alive = true;

        Exo_Bold = Typeface.createFromAsset(getAssets(), "Exo-Bold.ttf");
        Exo_Regular = Typeface.createFromAsset(getAssets(), "Exo-Regular.ttf");
        Exo_Semibold = Typeface.createFromAsset(getAssets(), "Exo-SemiBold.ttf");
        Exo_Black = Typeface.createFromAsset(getAssets(), "Exo-Black.ttf");
        Lato_Bold = Typeface.createFromAsset(getAssets(), "Lato-Bold.ttf");
        Lato_Regular = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
        Lato_Black = Typeface.createFromAsset(getAssets(), "Lato-Black.ttf");

        // *** BORRAR TODOS LOS SHARED PREFERENCES SI CAMBIA LA VERSION ***
        SharedPreferences prefs = this.getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        // When the stored sentinel differs from SegurPhone.VERSION_SENTINEL every key is wiped,
        // including identificador1 and theme, so the code below starts with the default theme and
        // the SPLASH page.
        if (prefs.getInt("versionSentinel", 0) != SegurPhone.VERSION_SENTINEL) {     // new installation version
            SharedPreferences.Editor ed = prefs.edit();
            ed.clear();
            ed.putInt("versionSentinel", SegurPhone.VERSION_SENTINEL);
            // commit writes synchronously, so the clear is done before the theme and
            // identificador1 are read.
            ed.commit();
        }

        // *** CARGAR EL SKIN ***
        appTheme = new AppTheme();
        appTheme.initialize(this);
        // The theme key is written by downloadTheme only after loadFromSkin accepted the skin.
        if (prefs.contains("theme")) {
            JSONObject jskin = null;
            try {
                // If the stored text is not valid JSON the exception is ignored and jskin stays
                // null, and that null is what loadFromSkin receives.
                jskin = new JSONObject(prefs.getString("theme", ""));    // the default value can't be used
            } catch (JSONException e) {
            }
            appTheme.loadFromSkin(SegurPhone.theApp, jskin);
        }

        baseLayout = new RelativeLayout(this);

        // *** INICIAR EL MOTOR DE PAGINAS ***
        pages = new PageEngine(this, PageEngine.VERTICAL);
        pages.setBackgroundColor(0xffd9d9d9);
        // The names given here are the keys that jumpToPage and injectHistoryItem use below.
        pages.addPage(new PageSplash(), "SPLASH");
        pages.addPage(new PagePortada(), "PORTADA");
        pages.addPage(new PageTour(), "TOUR");
        pages.addPage(new PagePhone(), "PHONE");
        pages.addPage(new PageSuccess(), "SUCCESS");
        pages.addPage(new PageDoors(), "DOORS");
        pages.addPage(new PageLegal(), "LEGAL");

        baseLayout.addView(pages, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // MOSTRADOR DE DIMMER PARA HACER TRANSPARENCIAS EN LOS POPUPS
        dimLayer = new View(this);
        // Half-transparent grey; added after pages so it draws above them, and shown only while
        // setDimMode keeps dimCount above zero.
        dimLayer.setBackgroundColor(0x80808080);
        dimLayer.setVisibility(View.INVISIBLE);
        baseLayout.addView(dimLayer, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        setContentView(baseLayout, new ViewGroup.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // RECONOCEMOS CUANDO APARECE Y DESAPARECE EL TECLADO
        final View activityRootView = baseLayout;
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A gap over 125 px between screen height and root height counts as keyboard
                // shown, e.g. screenHeight 1920 with root height 1200 leaves 720, so popup is
                // true; a gap of 100 from a status bar is not.
                boolean popup = !(PageEngine.screenHeight - activityRootView.getHeight() <= 125);
                if (keyboardVisible != popup) {
                    keyboardVisible = popup;
                    pages.notifySoftKeyboardStatus(popup);
                }
            }
        });

        // Picks the first page once the layout exists.
        Runnable jumper = new Runnable() {
            @Override
            public void run() {
                LogUtils.d("ENC", "SALTANDO...");

                pages.initPageEngineMetrics(baseLayout);
                SharedPreferences settings = getSharedPreferences("MyPreferences", MODE_PRIVATE);
                // With identificador1 stored, DOORS opens with PORTADA injected behind it, so back
                // from DOORS returns to PORTADA instead of leaving the app; otherwise SPLASH
                // opens.
                if (settings.getString("identificador1", null) != null) {
                    pages.injectHistoryItem("PORTADA", new PageContext(), PageEngine.TRANS_BACK);
                    pages.jumpToPage("DOORS", new PageContext());
                } else {
                    pages.jumpToPage("SPLASH", new PageContext());
                }
            }
        };

        LogUtils.d("ENC", "TODO LISTO PARA SALTAR A LA PAGINA PRINCIPAL");
        Handler handler = new Handler();
        // Runs on the main thread 200 ms later, after onCreate has returned and baseLayout is the
        // content view, so initPageEngineMetrics gets a layout that is attached.
        handler.postDelayed(jumper, 200); // ENtreamos en MainScreen...
    }

    // ********************************************************
    // *** Main Activity Methods                            ***
    // ********************************************************

    @Override
    public void onDestroy() {
        this.alive = false;
        // Anything reading SegurPhone.theApp after this, such as getAppVersion, sees null.
        SegurPhone.theApp = null;
        if (pages != null)
            pages.endPages();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        LogUtils.d("ENC", "ON PAUSE");
        if (alive) {
            paused = true;
            // While the activity is finishing the current page is not told of the pause.
            if (!isFinishing()) {
                Page cpage = pages.getCurPage();
                if (cpage != null) cpage.onActivityPause();
            }
            super.onPause();
            LogUtils.d("ENC", "END ON PAUSE");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.d("ENC", "ON RESUME");
        if (alive) {
            paused = false;
            LogUtils.d("ENC", "ON RESUME - CALL PAGE onActivityResume");
            Page cpage = pages.getCurPage();
            // The page may be null before the delayed jump in onCreate has run.
            if (cpage != null) cpage.onActivityResume();
            LogUtils.d("ENC", "END ON RESUME");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LogUtils.d("ENC", "ON SAVE INSTANCE");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.d("ENC", "ON ACTIVITY RESULT");
        if (alive) {
            super.onActivityResult(requestCode, resultCode, data);

            Page cpage = pages.getCurPage();
            // Results of activities started by a page go back to whichever page is current now.
            if (cpage != null) cpage.onActivityResult(requestCode, resultCode, data);
            LogUtils.d("ENC", "END ON ACTIVITY RESULT");
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtils.d("ENC", "END ON ACTIVITY NEW INTENT");
    }

    protected void dumpIntentExtras(Intent intent) {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();
            while (it.hasNext()) {
                String key = it.next();
                LogUtils.d("ENC", "INTENT EXTRA: " + key + " = " + bundle.get(key));
            }
        } else
            LogUtils.d("ENC", "INTENT NO EXTRAS");
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtils.d("ENC", "ON START");
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtils.d("ENC", "ON STOP");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        // The first back press is consumed and tracked so onKeyUp can act on it; repeated events
        // from a held key go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result;

        // Back is handled here only for a tracked, uncancelled press with history left; the
        // current page decides in onHardBackButton whether to go back.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()
                && pages != null && pages.historyCount() > 0) {
            Page cpage = pages.getCurPage();
            if (cpage != null) cpage.onHardBackButton();
            else pages.goBack();
            result = true;
        } else {
            // With no history left the default back handling runs, which finishes the activity.
            result = super.onKeyUp(keyCode, event);
        }

        return result;
    }

    // **********************************************
    // *** Common used                          *****
    // **********************************************

    public static int getPixelsFromDps(int dps) {
        // The result is truncated: at density 2.0, 24 dp gives 48 px; at density 1.5, 5 dp gives
        // 7.5 and returns 7.
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        int pixels = (int) (dps * scale);
        return pixels;
    }

    /**
     * Scales each axis on its own, so the aspect ratio is not kept: 200x100 to 50x50 uses factors
     * 0.25 and 0.5.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREACION DE MATRIZ PARA LA MANIPULACION
        Matrix matrix = new Matrix();
        // RESIZE DEL BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);
        // "RECREANDO " LA NUEVA BIT MAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);
        // The source bitmap is recycled, so callers must not draw or read bm after this call.
        bm.recycle();
        return resizedBitmap;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);

            // With no focused view getCurrentFocus() returns null; the resulting exception is
            // swallowed, so the call just does nothing.
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {

        }
    }

    public void showKeyboard(View view) {
        // showSoftInput acts on the view that has focus, so focus is requested first.
        view.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public void NativeMessageBox(String message) {
        AlertDialog alertDialog;
        // Information only: OK and cancel both just close the dialog.
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("SegurPhone");
        alertDialog.setMessage(message);
        alertDialog.setButton(getString(R.string.btn_aceptar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        alertDialog.show();
    }

    public void NativeMessageBox(String message, final PopupListener listener) {
        AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("SegurPhone");
        alertDialog.setMessage(message);
        alertDialog.setButton(getString(R.string.btn_aceptar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // OK and cancel both report CMD_YES, so the listener cannot tell them apart.
                if (listener != null) listener.onCommand(PopupListener.CMD_YES, null);
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) listener.onCommand(PopupListener.CMD_YES, null);
            }
        });

        alertDialog.show();
    }

    /**
     * Not cancelable, so the listener gets exactly one call: CMD_YES for si_text, CMD_NO for
     * no_text.
     */
    public void NativeConfirm(String message, String si_text, String no_text, final PopupListener listener) {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("SegurPhone")
                .setMessage(message)
                .setPositiveButton(si_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (listener != null) listener.onCommand(PopupListener.CMD_YES, null);
                    }
                })
                .setNegativeButton(no_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (listener != null) listener.onCommand(PopupListener.CMD_NO, null);
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Not cancelable, so the listener gets exactly one call, with defaultText or the user's edit
     * on CMD_YES.
     */
    public void NativePrompt(String title, String defaultText, String si_text, String no_text, final PopupListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(defaultText);
        builder.setView(input);
        builder.setPositiveButton(si_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // CMD_YES carries the typed text; CMD_NO carries null.
                if (listener != null) listener.onCommand(PopupListener.CMD_YES, input.getText().toString());
            }
        });
        builder.setNegativeButton(no_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) listener.onCommand(PopupListener.CMD_NO, null);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * With canSkipIt true, back or a tap outside closes the dialog with no listener call, since no
     * cancel listener is set.
     */
    public WeakReference<EditText> NativePromptWE(String title, String message, String si_text, String no_text, boolean canSkipIt, final PopupListener listener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(canSkipIt);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton(si_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (listener != null) listener.onCommand(PopupListener.CMD_YES, input.getText().toString());
            }
        });
        builder.setNegativeButton(no_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) listener.onCommand(PopupListener.CMD_NO, null);
            }
        });
        builder.show();

        // The caller can read or change the field while the dialog is open without the reference
        // keeping the view alive after it closes.
        return new WeakReference<EditText>(input);
    }

    /**
     * The listener gets the index of the tapped entry in optionList as its command; when autoClose
     * lets the user cancel, no call is made.
     */
    public void NativeMenu(String title, String[] optionList, boolean autoClose, final PopupListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setCancelable(autoClose);
        builder.setItems(optionList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) listener.onCommand(which, null);
            }
        });
        builder.show();
    }

    /**
     * MessageBox, QueryMessage, Prompt and Menu pass through to the Native dialogs; QueryMessage
     * without labels uses the btn_si and btn_no strings.
     */
    public void MessageBox(String message) {
        NativeMessageBox(message);
    }

    public void MessageBox(String message, final PopupListener listener) {
        NativeMessageBox(message, listener);
    }

    public void QueryMessage(String message, final PopupListener listener) {
        NativeConfirm(message, getString(R.string.btn_si), getString(R.string.btn_no), listener);
    }

    public void QueryMessage(String message, String si_text, String no_text, final PopupListener listener) {
        NativeConfirm(message, si_text, no_text, listener);
    }

    public void Prompt(String title, String defaultText, String si_text, String no_text, final PopupListener listener) {
        NativePrompt(title, defaultText, si_text, no_text, listener);
    }

    public void Menu(String title, String[] optionList, boolean autoClose, final PopupListener listener) {
        NativeMenu(title, optionList, autoClose, listener);
    }

    /**
     * Calls nest by count: true, true, false keeps the spinner (count 2 to 1), and the next false
     * dismisses it (1 to 0); an extra false leaves the count at 0.
     */
    public void setWaitMode(boolean wait) {
        if (wait) {
            if (waitCount == 0) {
                waitLayout = new RelativeLayout(MainActivity.this);
                waitLayout.setBackgroundColor(Color.TRANSPARENT);
                LinearLayout view = new LinearLayout(MainActivity.this);
                LinearLayout.LayoutParams parms;
                view.setOrientation(LinearLayout.HORIZONTAL);
                ProgressBar waitSpinner = new ProgressBar(MainActivity.this);
                waitSpinner.setIndeterminate(true);
                parms = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                view.addView(waitSpinner, parms);
                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                p.addRule(RelativeLayout.CENTER_HORIZONTAL);
                p.addRule(RelativeLayout.CENTER_VERTICAL);
                waitLayout.addView(view, p);
                waitLayout.setClickable(true);
                waitLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                // A focusable full-screen popup whose clickable layout has an empty listener
                // consumes touches, so the page below cannot be used while waiting.
                waitPopup = new PopupWindow(waitLayout, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT, true);
                waitPopup.showAtLocation(baseLayout, Gravity.CENTER, 0, 0);
            }
            waitCount++;
        } else {
            if (waitCount <= 1) {
                // Dismiss is skipped once the activity is finishing or destroyed, but the
                // references are cleared anyway so the next wait builds a new popup.
                if (waitPopup != null && !isFinishing() && alive)   // EVITAR ERRORES DE LAYOUT NO ATTACHADO
                    waitPopup.dismiss();
                waitPopup = null;
                waitLayout = null;
            }
            waitCount--;
            if (waitCount < 0)
                waitCount = 0;
        }
    }

    /**
     * Same counting as setWaitMode: the dim layer shows on the first true call and hides when the
     * last open call is closed.
     */
    public void setDimMode(boolean dim) {
        if (dim) {
            if (dimCount == 0)
                dimLayer.setVisibility(View.VISIBLE);
            dimCount++;
        } else {
            if (dimCount <= 1)
                dimLayer.setVisibility(View.INVISIBLE);
            dimCount--;
            if (dimCount < 0)
                dimCount = 0;
        }
    }

    /**
     * Returns true when RECEIVE_SMS is already granted; otherwise it starts the system request and
     * returns false.
     */
    public boolean verifyReceiveSMSPermissions() {
        if (!hasSMSPermission) {
            // Check if we have receive SMS permission
            int SMSPermission = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.RECEIVE_SMS);
            if (SMSPermission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                        this,
                        PERMISSIONS_RECEIVE_SMS,
                        REQUEST_RECEIVE_SMS_PERMISSIONS
                );
                // The answer arrives later in onRequestPermissionsResult, so the caller has to
                // check again after that.
                return false;
            }
            else {
                hasSMSPermission = true;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The current page sees every permission result first, then the SMS flag is updated.
        Page cpage = pages.getCurPage();
        if (cpage != null) cpage.onActivityRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_RECEIVE_SMS_PERMISSIONS:
                // An interrupted request gives an empty grantResults array, which leaves the flag
                // false.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    hasSMSPermission = true;
                break;
            default:
                break;
        }
    }

    /**
     * Codes -1 to -7 show fixed string resources, and only -1 appends the server message; any
     * other code shows the message as is.
     */
    public void manageServerError(int ident, String message) {
        switch (ident) {
            case -1:
                MessageBox(getString(R.string.server_error_1) + " " + message);
                break;
            case -2:
                MessageBox(getString(R.string.server_error_2));
                break;
            case -3:
                MessageBox(getString(R.string.server_error_3));
                break;
            case -4:
                MessageBox(getString(R.string.server_error_4));
                break;
            case -5:
                MessageBox(getString(R.string.server_error_5));
                break;
            case -6:
                MessageBox(getString(R.string.server_error_6));
                break;
            case -7:
                MessageBox(getString(R.string.server_error_7));
                break;
            default:
                MessageBox(message);
                break;
        }
    }

    public static boolean isEmailValid(String email) {
        boolean isValid = false;
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        CharSequence inputStr = email;
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Returns false with the listener already called with false when there is no network; returns
     * true once the download starts, and the listener then hears the outcome later.
     */
    public boolean downloadTheme(final JSONObject skin, final String skinVersion, final DownloadThemeListener listener) {
        if (!isNetworkAvailable()) {
            listener.onDownloadEnded(false);
        } else {
            String path = getFilesDir().getPath();
            if (!path.endsWith("/")) {
                path += "/";
            }
            // Slashes in skinVersion become underscores so it names a single folder: version 2/1
            // downloads into files/2_1/.
            path += skinVersion.replace('/', '_');

            File f = new File(path);
            if (!f.exists()) {
                f.mkdirs();
            }

            path += "/";

            // Balanced by setWaitMode(false) at the start of the finish callback, whether or not
            // the download succeeded.
            SegurPhone.theApp.setWaitMode(true);

            SkinDownloader skinDownloader = new SkinDownloader(skin, path, new SkinDownloader.SkinDownloaderListener() {
                @Override
                public void onFinishDownloads(boolean success) {
                    MainActivity.this.setWaitMode(false);
                    if (success) {
                        // The skin is saved only if loadFromSkin accepts it; the saved theme is
                        // what onCreate loads on the next start. If it is refused, success becomes
                        // false and nothing is stored.
                        if (appTheme.loadFromSkin(MainActivity.this, skin)) {
                            SharedPreferences prefs = MainActivity.this.getSharedPreferences(
                                    "MyPreferences", Context.MODE_PRIVATE);
                            SharedPreferences.Editor ed = prefs.edit();
                            ed.putString("versionskin", skinVersion);
                            ed.putString("theme", skin.toString());
                            ed.commit();
                        } else {
                            success = false;
                        }
                    }
                    // A skin that ends after onDestroy is still saved, but its pages are gone.
                    if (alive) listener.onDownloadEnded(success);
                }
            });
            skinDownloader.execute();
            return true;
        }
        return false;
    }

    public interface DownloadThemeListener {
        void onDownloadEnded(boolean success);
    }

    // **********************************************
    // *** Info Utilities                        *****
    // **********************************************

    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * The maker is added only when the model does not start with it: maker abc and model abc 9
     * give Abc 9, maker abc and model Z5 give Abc Z5.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static String getSOVersion() {
        String ver = "" + Build.VERSION.SDK_INT;
        // Release 8.1.0 with SDK level 27 gives 8.1.0 (27).
        String versionName = "" + Build.VERSION.RELEASE;
        if (versionName != null)
            versionName += " (" + ver + ")";
        else versionName = "? (" + ver + ")";
        return versionName;
    }

    /**
     * Joins name and code as v. name.code, e.g. name 1.2 and code 5 give v. 1.2.5; if the package
     * lookup fails the result is "". Needs SegurPhone.theApp set, as it is from onCreate on.
     */
    public static String getAppVersion() {
        String version = "";
        PackageInfo pInfo = null;

        try {
            pInfo = SegurPhone.theApp.getPackageManager().getPackageInfo(SegurPhone.theApp.getPackageName(), 0);
            version = pInfo.versionName;
            int verCode = pInfo.versionCode;
            version = "v. " + version + "." + verCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }
}
