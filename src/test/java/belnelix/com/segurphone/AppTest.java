/*
 * Base for the app's Robolectric tests. Before each test it starts WebServiceStub on port 0 with
 * an accounts file and points WSDataManager at its url through the system property; after each
 * test it stops the stub and clears the property. Subclasses seed preferences and device features,
 * launch MainActivity and drive it with clicks and back presses. Meanwhile the main looper's clock
 * is advanced by hand, and waits are repeated until conditions that hang on background threads
 * hold.
 */
package belnelix.com.segurphone;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;

import belnelix.com.segurphone.data.WSDataManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.WebServiceStub;

/**
 * Runs the app from MainActivity as a user does, with the web-service stand-in on a loopback
 * port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected WebServiceStub service;
    protected ActivityController<MainActivity> controller;
    protected MainActivity app;

    @Before
    public void startService() throws Exception {
        service = WebServiceStub.start(0, "stubs/service/accounts.txt");
        // WSDataManager reads this property on every request, so setting it before any launch is
        // enough.
        System.setProperty(WSDataManager.URL_PROPERTY, service.url());
    }

    @After
    public void stopService() {
        service.stop();
        // Cleared so a later test in the same JVM does not post to a stopped service.
        System.clearProperty(WSDataManager.URL_PROPERTY);
    }

    /** Stores preferences as an earlier run of this version would have left them. */
    protected static void storePrefs(String... keysAndValues) {
        SharedPreferences.Editor ed = prefs().edit();
        ed.putInt("versionSentinel", SegurPhone.VERSION_SENTINEL);
        // Arguments alternate key and value and must be even in number; every value is stored as a
        // string.
        for (int i = 0; i < keysAndValues.length; i += 2) ed.putString(keysAndValues[i], keysAndValues[i + 1]);
        ed.commit();
    }

    protected static void storeAccount(String phone, String... identifiers) {
        // Needs at least four identifiers; fewer throws ArrayIndexOutOfBoundsException, and any
        // beyond four are ignored.
        storePrefs("phone", phone, "identificador1", identifiers[0], "identificador2", identifiers[1],
                "identificador3", identifiers[2], "identificador4", identifiers[3]);
    }

    /** A phone with Bluetooth LE, switched on, location on and permitted. */
    protected static void givePhoneBluetooth() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(SegurPhone.USER_PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Launches the app and lets it reach its first page. */
    protected void launch() {
        // setup() takes the activity through create, start and resume to visible. The idle after
        // it lets delayed main-thread work, such as the first page change, run.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get();
        idle(600);
    }

    /** Launches a fresh install and waits past the splash for the cover page. */
    protected void openCoverPage() throws InterruptedException {
        launch();
        // With launch's 600 ms, 2700 ms of looper time pass before the wait for PORTADA starts.
        idle(2100);
        waitForPage("PORTADA");
    }

    /** From a fresh install's cover page, taps one of its buttons. */
    protected void openFromCoverPage(int button, String pageName) throws InterruptedException {
        openCoverPage();
        click(button);
        waitForPage(pageName);
    }

    protected static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the clock and the stand-ins' threads run until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Each of up to 1000 rounds sleeps 10 ms of real time for worker threads and advances the
        // looper 50 ms. A wait therefore gives up after about 10 s real and 50 s of looper time.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(50);
        }
        // Checked once more after the loop, so a condition met in the last round passes and one
        // never met fails with the label.
        assertTrue("waited for " + what, condition.getAsBoolean());
    }

    protected void waitForPage(String name) throws InterruptedException {
        // Also requires the page view to be enabled, so the wait holds until the page accepts
        // input, not merely once it is current.
        waitFor("page " + name, () -> app.pages.inPage(name) && app.pages.getCurPage().pageView.isEnabled());
    }

    protected String page() {
        return app.pages.getCurPage().pageName;
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) app.pages.getCurPage().pageView.findViewById(id);
    }

    protected void click(int id) {
        // performClick returns false when the view has no click listener, so a dead button fails
        // the test here.
        assertTrue(view(id).performClick());
        idle(50);
    }

    protected void pressBack() {
        // Both down and up are sent, as a real key press produces.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(400);
    }

    /** The message of the newest android.app.AlertDialog, or null. */
    protected static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
