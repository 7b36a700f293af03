/*
 * Runs the door-opening page. Four buttons each send a Bluetooth LE open command with a door
 * number from 1 to 4, along with the four identifiers stored in shared preferences, and a
 * three-frame door animation plays while the command runs. On entry the layout is inflated, themed
 * through updateSkin and filled with the distributor name and phone from preferences. Each time
 * the page is shown or the activity resumes, the page asks the web service for fresh info,
 * refreshes those labels, may download and reapply a new theme, and reports device data. mRemote
 * holds the controller of the attempt in progress so activity and permission results reach it.
 */
package belnelix.com.segurphone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import belnelix.com.segurphone.data.ErrorLog;
import belnelix.com.segurphone.data.WSDataManager;
import belnelix.com.segurphone.remote.BLEOpenDoorCommand;
import belnelix.com.segurphone.remote.BLERemoteController;
import belnelix.com.segurphone.remote.RemoteController;
import belnelix.com.segurphone.remote.RemoteControllerCommandListener;
import belnelix.com.segurphone.remote.RemoteControllerHwListener;

import com.melvano.pageengine.PageContext;
import com.melvano.pageengine.PageEngine;

import org.json.JSONObject;

public class PageDoors extends PageBaseScroll {

    /**
     * Inflated page layout. Every view lookup in the class goes through it, so onEnterPage must
     * set it before updateSkin or any callback runs.
     */
    View content;
    /**
     * Steps the door animation frames. It is created with new Handler(), so it posts to the looper
     * of the thread that calls onEnterPage.
     */
    Handler mAnimationHandler;
    /**
     * Controller of the current open attempt, kept so activity and permission results can be
     * forwarded to it. It is set to null on success, on error and on a failed hardware check.
     */
    BLERemoteController mRemote;
    /**
     * Retries already made for the current button press. openDoorButtonPressedNew resets it to 0,
     * so each press gets its own single retry.
     */
    int mRetryCount;

    @Override
    public void onEnterPage(PageContext enterContext) {
        mAnimationHandler = new Handler();

        LayoutInflater inf = SegurPhone.theApp.getLayoutInflater();
        content = inf.inflate(R.layout.page_doors, null);

        FrameLayout.LayoutParams sop = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        contentView.addView(content, sop);


        try {
            // The label shows versionName followed by versionCode, so name 1.4 with code 12 gives
            // "v. 1.4.12". If the package lookup fails, the label keeps its layout text.
            PackageInfo pInfo = SegurPhone.theApp.getPackageManager().getPackageInfo(SegurPhone.theApp.getPackageName(), 0);
            String version = pInfo.versionName;
            int verCode = pInfo.versionCode;
            TextView lblVersion = (TextView) content.findViewById(R.id.lblMainVersion);
            lblVersion.setText("v. " + version + "." + verCode);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ImageView topLogo = (ImageView) content.findViewById(R.id.doors_top_logo);
        topLogo.setOnClickListener(new View.OnClickListener() {

            // The tap counter state lives in this listener, so it survives across taps but starts
            // over each time the page is entered.
            private int count = 0;
            private long startMillis = 0;

            // Cinco pulsaciones en menos de 5 segundos muestran el registro de errores
            @Override
            public void onClick(View v) {
                final long time = System.currentTimeMillis();
                // A tap opens a new window when none is open or more than 5000 ms have passed
                // since the window's first tap. Taps at 0, 1, 2, 3 and 4.9 s reach a count of 5,
                // but a tap at 5.1 s resets the count to 1.
                if (startMillis == 0 || time - startMillis > 5000) {
                    startMillis = time;
                    count = 1;
                } else {
                    count++;
                }
                // Only the fifth tap shows the log. A sixth or later tap in the same window does
                // nothing until the window expires and the count restarts.
                if (count == 5) {
                    SegurPhone.theApp.MessageBox(ErrorLog.getErrorLog());
                }
            }

        });

        // The theme is applied after the layout is attached, because updateSkin finds its views
        // through content.
        updateSkin();



        Button openButton = (Button) content.findViewById(R.id.open_door_relative);
        openButton.setTypeface(SegurPhone.theApp.Lato_Black);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Each button passes its door number as a string, and that same string goes into
            	// the BLE command.
            	openDoorButtonPressedNew("1");
            }
        });


        Button openButton2 = (Button) content.findViewById(R.id.open_door_relative2);
        openButton2.setTypeface(SegurPhone.theApp.Lato_Black);
        openButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	openDoorButtonPressedNew("2");
            }
        });


        Button openButton3 = (Button) content.findViewById(R.id.open_door_relative3);
        openButton3.setTypeface(SegurPhone.theApp.Lato_Black);
        openButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	openDoorButtonPressedNew("3");
            }
        });

        Button openButton4 = (Button) content.findViewById(R.id.open_door_relative4);
        openButton4.setTypeface(SegurPhone.theApp.Lato_Black);
        openButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	openDoorButtonPressedNew("4");
            }
        });

        // The distributor name and phone are read from stored preferences on entry and refreshed
        // later by onActivityResume. A missing key passes null to setText.
        SharedPreferences prefs = SegurPhone.theApp.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        TextView nombreEmpresa = (TextView) content.findViewById(R.id.nombre_empresa);
        nombreEmpresa.setTypeface(SegurPhone.theApp.Lato_Black);
        nombreEmpresa.setText(prefs.getString("distribuidor", null));

        TextView telEmpresa = (TextView) content.findViewById(R.id.telefono);
        telEmpresa.setText(prefs.getString("tel_distribuidor", null));

        ImageView animatedView = (ImageView) content.findViewById(R.id.animated_view);
        animatedView.setImageBitmap(SegurPhone.theApp.appTheme.animOpenDoor1);

        // Tapping the phone view starts a direct call to the stored distributor number. The number
        // is read again at tap time, so a value refreshed by onActivityResume is used.
        Button phoneButton = (Button) content.findViewById(R.id.telefono);
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                SharedPreferences prefs = SegurPhone.theApp.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                callIntent.setData(Uri.parse("tel:"+prefs.getString("tel_distribuidor", null)));

                // ACTION_CALL needs the call permission. Any failure to start the call, including
                // a refused permission, is caught and nothing is shown.
                try {
                    SegurPhone.theApp.startActivity(callIntent);
                } catch (Exception ex) {
                }
            }
        });

        Button btnVolver = (Button) content.findViewById(R.id.main_go_to_begin);
        btnVolver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SegurPhone.theApp.pages.goBack();
            }
        });

        //GESTIÓN LEGAL
        Button legalButton=(Button) content.findViewById(R.id.legal_advice);
        legalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("SEGURPHONE", "HIDE KEYBOARD");
                SegurPhone.theApp.hideKeyboard();
                SegurPhone.theApp.pages.jumpToPage("LEGAL", new PageContext(), PageEngine.TRANS_ADVANCE, PageEngine.TRANS_BACK);
            }
        });
    }

    @Override
    public void onShowPage() {
        // Showing the page runs the same refresh as an activity resume, so server data is fetched
        // each time the page becomes visible.
        onActivityResume();
    }

    @Override
    public PageContext onLeavePage(String nextPage) {
        return new PageContext();
    }

    @Override
    public void onActivityResume() {
        final SharedPreferences prefs = SegurPhone.theApp.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        final String num_phone = prefs.getString("phone", null);
        // Without a stored phone number, nothing is requested and the labels keep their stored
        // values.
        if (num_phone != null) {

            final WSDataManager wsDataManager = new WSDataManager();
            // On a 200 response with code 0, the callback rereads the distributor keys from
            // preferences rather than taking them from the response arguments.
            wsDataManager.ObtenerInformacionExt(SegurPhone.theApp, this, num_phone, new WSDataManager.ObtenerInformacionListener() {
                @Override
                public void onObtenerInformacionListenerFinished(int http_code, int infCodigo, String infMensaje, final String versionSkin) {
                    if (http_code == 200) {
                        if (infCodigo == 0) {
                            if (SegurPhone.theApp != null && SegurPhone.theApp.alive && SegurPhone.theApp.pages.getCurPage() != null && SegurPhone.theApp.pages.getCurPage().pageName.equals("DOORS")) { // Solo se actualiza si la página de puertas sigue visible
                                final SharedPreferences prefs = SegurPhone.theApp.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                                TextView nombreEmpresa = (TextView) content.findViewById(R.id.nombre_empresa);
                                nombreEmpresa.setText(prefs.getString("distribuidor", null));
                                TextView telEmpresa = (TextView) content.findViewById(R.id.telefono);
                                telEmpresa.setText(prefs.getString("tel_distribuidor", null));
                            }

                            // A non-null skin version triggers a skin fetch and then a theme
                            // download. updateSkin runs when the download ends, whatever its
                            // boolean result.
                            if (versionSkin != null) {
                                wsDataManager.obtenerSkin(SegurPhone.theApp, SegurPhone.theApp, num_phone, new WSDataManager.ObtenerSkinListener() {
                                    @Override
                                    public void onObtenerSkinListenerFinished(int http_code, String infMensaje, JSONObject skinJSON) {
                                        if (skinJSON != null) {
                                            SegurPhone.theApp.downloadTheme(skinJSON, versionSkin, new MainActivity.DownloadThemeListener() {
                                                @Override
                                                public void onDownloadEnded(boolean b) {
                                                    updateSkin();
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

            Log.d("ENC", "Info Teléfono: " + num_phone);
            // Device data is reported right after the info request is started, without waiting for
            // it, and the result is ignored.
            wsDataManager.actualizarDatosPhone(SegurPhone.theApp, this, num_phone, MainActivity.getSOVersion(), MainActivity.getDeviceName(), MainActivity.getAppVersion(), new WSDataManager.ActualizarDatosPhoneListener() {
                @Override
                public void onActualizarDatosPhoneListenerFinished(int code, String infMensaje) {
                }
            });
        }
    }

    ////////////////////// BEGIN OPEN DOOR BLE

    public void openDoorButtonPressedNew(final String command) {
        // The counter is reset here and not in sendOpenDoorCommand, so the retry path can call
        // sendOpenDoorCommand again without granting a second retry.
        mRetryCount = 0;
        sendOpenDoorCommand( command );
    }

    private void sendOpenDoorCommand(final String command) {
        //checkhw first
        if (Build.VERSION.SDK_INT < 21 || checkIfLocationActive()) {
            // A new controller is built for each attempt, including the retry, and stored in
            // mRemote so activity and permission results reach this one.
            final BLERemoteController remote = new BLERemoteController(SegurPhone.theApp);
            mRemote = remote;
            remote.checkHardware(new RemoteControllerHwListener() {
                @Override
                public void onResult(boolean ok, int code) {
                    if (ok) {
                        // Shows frames 2, 3 and then 1 at 500, 1000 and 1500 ms after the hardware
                        // check passes, whether or not the door command later succeeds.
                        ImageView animatedView = (ImageView) content.findViewById(R.id.animated_view);
                        mAnimationHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                animatedView.setImageBitmap(SegurPhone.theApp.appTheme.animOpenDoor2);
                                mAnimationHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        animatedView.setImageBitmap(SegurPhone.theApp.appTheme.animOpenDoor3);
                                        mAnimationHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                animatedView.setImageBitmap(SegurPhone.theApp.appTheme.animOpenDoor1);
                                            }
                                        }, 500);
                                    }
                                }, 500);
                            }
                        }, 500);



                        // Wait mode stays on until the command listener reports success or error.
                        SegurPhone.theApp.setWaitMode(true);

                        final SharedPreferences prefs = SegurPhone.theApp.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                        // All four stored identifiers are sent with every command, whatever the
                        // door number. Any missing key is sent as null.
                        String[] identificadores = new String[4];
                        identificadores[0] = prefs.getString("identificador1", null);
                        identificadores[1] = prefs.getString("identificador2", null);
                        identificadores[2] = prefs.getString("identificador3", null);
                        identificadores[3] = prefs.getString("identificador4", null);

                        BLEOpenDoorCommand cmd = new BLEOpenDoorCommand(SegurPhone.theApp, new RemoteControllerCommandListener() {
                            @Override
                            public void onProgress(int percent) {
                            }

                            @Override
                            public void onSuccess() {
                                // Clearing mRemote stops later activity or permission results from
                                // reaching a finished controller.
                                mRemote = null;
                                SegurPhone.theApp.setWaitMode(false);
                                Log.d("ABCD", "REMOTE SUCCESS");
                            }

                            @Override
                            public void onError(int code, String message) {
                                SegurPhone.theApp.setWaitMode(false);
                                mRemote = null;
                                // Un único reintento tras el primer fallo
                                if ( mRetryCount == 0) {
                                    mRetryCount++;
                                    // The retry is posted on the main looper after 500 ms and
                                    // re-enters sendOpenDoorCommand, so it builds a fresh
                                    // controller and repeats the location and hardware checks. A
                                    // second failure only logs the code.
                                    Handler mainHandler = new Handler(Looper.getMainLooper());
                                    mainHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendOpenDoorCommand(command);
                                        }
                                    }, 500);
                                } else {
                                    Log.d("ABCD", "REMOTE ERROR: " + code);
                                }
                            }
                        }, command, identificadores);

                        remote.executeCommand(cmd);
                    } else {
                        Log.d("ABCD", "ERROR!!!!");
                        mRemote = null;
                        // A refused location permission is reported as missing location
                        // authorization, and every other hardware failure as Bluetooth unsupported.
                        if (code == RemoteController.ERROR_CHECKHARDWARE_NOGPSPERMISSION) {
                            SegurPhone.theApp.NativeMessageBox(SegurPhone.theApp.getString(R.string.error_location_Unauthorized));
                        } else {
                            SegurPhone.theApp.NativeMessageBox(SegurPhone.theApp.getString(R.string.error_bluetooth_Unsupported));
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive when no attempt is pending are dropped.
        if (mRemote != null) {
            mRemote.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onActivityRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (mRemote != null) {
            mRemote.onPermissionResult(requestCode, permissions, grantResults);
        }
    }

    private boolean checkIfLocationActive() {
        boolean active = false;
        LocationManager locationManager = (LocationManager) SegurPhone.theApp.getSystemService( Context.LOCATION_SERVICE );
        // Either the GPS provider or the network provider being enabled counts as location being
        // on.
        active = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) || locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );

        if (!active) {
            SegurPhone.theApp.QueryMessage(SegurPhone.theApp.getString(R.string.error_location_PoweredOff), new PopupListener() {
                @Override
                public void onCommand(int command, Object param) {
                    // Only CMD_YES opens the location settings. The check has already returned
                    // false by then, so enabling location does not resend the command.
                    if (command == PopupListener.CMD_YES) {
                        SegurPhone.theApp.startActivity(new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                }

                @Override
                public void onClose() {}
            });
        }

        return active;
    }

    ////////////////////// END OPEN DOOR BLE



    private void updateSkin() {

        // Reapplies the current theme bitmaps and contrast colour to the logo, the animation view
        // and all four buttons. It runs on entry and again after each theme download, building new
        // button backgrounds from the theme each time.
        ImageView topLogo = (ImageView) content.findViewById(R.id.doors_top_logo);
        topLogo.setImageBitmap(SegurPhone.theApp.appTheme.imgTopLogo);

        ImageView animatedView = (ImageView) content.findViewById(R.id.animated_view);
        animatedView.setImageBitmap(SegurPhone.theApp.appTheme.animOpenDoor1);

        Button openButton = (Button) content.findViewById(R.id.open_door_relative);
        openButton.setBackground( new BitmapDrawable(SegurPhone.theApp.appTheme.bkDoorButton));
        openButton.setTextColor( SegurPhone.theApp.appTheme.contrastColor );


        Button openButton2 = (Button) content.findViewById(R.id.open_door_relative2);
        openButton2.setBackground( new BitmapDrawable(SegurPhone.theApp.appTheme.bkDoorButton));
        openButton2.setTextColor( SegurPhone.theApp.appTheme.contrastColor );

        Button openButton3 = (Button) content.findViewById(R.id.open_door_relative3);
        openButton3.setBackground( new BitmapDrawable(SegurPhone.theApp.appTheme.bkDoorButton));
        openButton3.setTextColor( SegurPhone.theApp.appTheme.contrastColor );

        Button openButton4 = (Button) content.findViewById(R.id.open_door_relative4);
        openButton4.setBackground( new BitmapDrawable(SegurPhone.theApp.appTheme.bkDoorButton));
        openButton4.setTextColor( SegurPhone.theApp.appTheme.contrastColor );

        ImageView animatedView2 = (ImageView) content.findViewById(R.id.animated_view);
        animatedView2.setImageBitmap(SegurPhone.theApp.appTheme.animOpenDoor1);
    }
}
