/*
 * Each test drives MainActivity through its pages with the fields AppTest provides: app,
 * controller, and the service that answers the app's requests and logs them. Registration tests
 * type a number on the PHONE page and follow the outcome through alerts, stored preferences and
 * the page shown. Skin tests compare the theme's colours and images with what the service offers
 * and what is kept under "theme" and "versionskin". Tour tests fill the form on the fourth tour
 * slide. Wherever the app works in the background, a test waits on a condition instead of
 * asserting at once.
 */
package belnelix.com.segurphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.WebServiceStub;

/**
 * Registration, moving an account, the doors page's data, the skin and the tour's form, through
 * the pages, against the web-service stand-in.
 */
public class WebServiceTest extends AppTest {
    /**
     * These are the five image keys a skin JSON carries. Tests point every one of them at the same
     * kind of location to see how the download treats them together.
     */
    private static final String[] IMAGES = {"bkDoorButton", "animOpenDoor1", "animOpenDoor2", "animOpenDoor3", "imgTopLogo"};

    /**
     * Opens the cover page and takes its already-installed button to the PHONE page.
     */
    private void openPhonePage() throws Exception {
        openFromCoverPage(R.id.already_installed, "PHONE");
    }

    /**
     * The number is typed without a country prefix; the stored phone shows the app adds +34, so
     * 600000003 is kept as +34600000003.
     */
    private void submitNumber(String number) {
        ((EditText) view(R.id.phone_field)).setText(number);
        click(R.id.done_button);
    }

    /**
     * Returns true if any line the service logged contains the text. Tests use it both to confirm
     * a request arrived and, under assertFalse, to show that none was sent.
     */
    private boolean serviceGot(String text) {
        for (String line : service.log()) if (line.contains(text)) return true;
        return false;
    }

    /**
     * A known number leads to SUCCESS and stores the phone and the four identifiers, then moves on
     * to DOORS once the clock advances. Back from DOORS goes to PORTADA, not to PHONE or SUCCESS.
     */
    @Test
    public void knownNumberRegistersAndOpensDoors() throws Exception {
        openPhonePage();
        submitNumber("600000003");
        waitForPage("SUCCESS");
        assertEquals("+34600000003", prefs().getString("phone", null));
        assertEquals("1", prefs().getString("identificador1", null));
        assertEquals("4", prefs().getString("identificador4", null));
        idle(4100);
        waitForPage("DOORS");
        pressBack();
        waitForPage("PORTADA");
    }

    @Test
    public void registrationErrors() throws Exception {
        openPhonePage();
        // Eight digits is too short, so it is rejected before any request; the log must then hold
        // no requestIdWithPhone call.
        submitNumber("60000000");
        assertEquals(app.getString(R.string.error_invalid_number), ShadowToast.getTextOfLatestToast());
        // The sleep gives any request that was sent time to appear in the service log, so the
        // assertFalse below really shows none went out.
        Thread.sleep(200);
        assertFalse(serviceGot("requestIdWithPhone"));

        // The service does not know 600999999 and reports 600000004 as disabled; each answer is
        // matched to its own error string through alertMessage.
        submitNumber("600999999");
        waitFor("unknown number message", () -> app.getString(R.string.server_error_2).equals(alertMessage()));
        submitNumber("600000004");
        waitFor("disabled account message", () -> app.getString(R.string.server_error_7).equals(alertMessage()));
        // With the service stopped the connection fails, and the alert carries the exception's
        // text rather than a mapped message.
        service.stop();
        submitNumber("600000003");
        waitFor("no-answer message", () -> alertMessage().contains("ConnectException"));
        assertEquals("PHONE", page());
        assertNull(prefs().getString("identificador1", null));
    }

    /** Answers the -6 question yes and returns the verification prompt with the code the SMS log shows. */
    private android.support.v7.app.AlertDialog askToMoveAccount(String[] smsCode) throws Exception {
        // The service reports 600000002 as active on another phone, which is the -6 answer that
        // makes the app ask whether to move the account.
        submitNumber("600000002");
        waitFor("move question", () -> app.getString(R.string.server_error_6).equals(alertMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("code prompt", () -> latestDialog() instanceof android.support.v7.app.AlertDialog && latestDialog().isShowing());
        // The loop keeps the last match in the log. When the helper runs twice in one test,
        // smsCode[0] therefore ends up holding the newest code.
        Pattern sms = Pattern.compile("SMS to \\+34600000002: your verification code is (\\d+)");
        for (String line : service.log()) {
            Matcher m = sms.matcher(line);
            if (m.find()) smsCode[0] = m.group(1);
        }
        assertNotNull(smsCode[0]);
        return (android.support.v7.app.AlertDialog) latestDialog();
    }

    /**
     * Depth-first search that returns the first EditText in v's tree, or null if there is none. It
     * reaches the prompt's input field without relying on an id.
     */
    private static EditText editTextIn(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText found = editTextIn(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Types the code into the prompt and confirms it. The short idle lets the click's handling run
     * before the caller checks anything.
     */
    private void answerPrompt(android.support.v7.app.AlertDialog prompt, String code) {
        editTextIn(prompt.getWindow().getDecorView()).setText(code);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
    }

    /**
     * Entering the SMS code moves the account to this phone. SUCCESS appears, the identifiers the
     * service holds for this number are stored (3 as the first), and the log shows the account
     * active on this device's name.
     */
    @Test
    public void accountActiveElsewhereMovesToThisPhoneWithTheSmsCode() throws Exception {
        openPhonePage();
        String[] code = new String[1];
        answerPrompt(askToMoveAccount(code), code[0]);
        waitForPage("SUCCESS");
        assertEquals("3", prefs().getString("identificador1", null));
        assertTrue(serviceGot("+34600000002 active on " + MainActivity.getDeviceName()));
        idle(4100);
        waitForPage("DOORS");
    }

    /**
     * An empty code is stopped before any ReActivarSPOnline request. A wrong code does reach the
     * service, which answers -3. Both cases leave PHONE shown with nothing stored.
     */
    @Test
    public void wrongOrEmptyCodeDoesNotMoveTheAccount() throws Exception {
        openPhonePage();
        String[] code = new String[1];
        answerPrompt(askToMoveAccount(code), "");
        Thread.sleep(200);
        idle(50);
        assertFalse(serviceGot("ReActivarSPOnline"));

        // Picks a code that always differs from the one sent: if the SMS code is 000000 it uses
        // 000001, otherwise 000000.
        String wrong = code[0].equals("000000") ? "000001" : "000000";
        answerPrompt(askToMoveAccount(code), wrong);
        waitFor("wrong code message", () -> app.getString(R.string.server_error_3).equals(alertMessage()));
        assertEquals("PHONE", page());
        assertNull(prefs().getString("identificador1", null));
    }

    /**
     * With an account stored, the doors page fills in the distributor's name and phone from the
     * service, and the app sends the phone's OS version with its number.
     */
    @Test
    public void doorsPageShowsDistributorAndSendsPhoneData() throws Exception {
        storeAccount("+34600000003", "1", "2", "3", "4");
        launch();
        waitFor("distributor", () -> "Cerrajería Norte".equals(((TextView) view(R.id.nombre_empresa)).getText().toString()));
        assertEquals("+34910000001", ((TextView) view(R.id.telefono)).getText().toString());
        waitFor("phone data", () -> serviceGot("phone data of +34600000003: " + MainActivity.getSOVersion()));
    }

    /**
     * Account +34600000001 has a skin on the service. It is applied and saved, and a new activity
     * reloads it from preferences even with the service down. A changed VERSION_SENTINEL wipes it
     * together with the account.
     */
    @Test
    public void skinOfTheAccountIsShownSavedAndWipedByANewSentinel() throws Exception {
        storeAccount("+34600000001", "12", "34", "56", "78");
        launch();
        waitFor("skin saved", () -> prefs().getString("theme", null) != null);
        idle(100);
        // The service's colours are hex strings without alpha. OR-ing 0xff000000 makes them opaque
        // ARGB ints as the theme holds them, for example 123456 becomes 0xff123456.
        int skinBase = 0xff000000 | Integer.parseInt(WebServiceStub.BASE_COLOUR, 16);
        int skinContrast = 0xff000000 | Integer.parseInt(WebServiceStub.CONTRAST_COLOUR, 16);
        assertEquals(skinBase, app.appTheme.baseColor);
        assertEquals(skinContrast, ((Button) view(R.id.open_door_relative)).getCurrentTextColor());
        Bitmap logo = ((BitmapDrawable) ((ImageView) view(R.id.doors_top_logo)).getDrawable()).getBitmap();
        assertEquals(200, logo.getWidth());
        assertEquals("2", prefs().getString("versionskin", null));

        // With the service stopped, the second activity can only take the skin from saved
        // preferences, not from a new download.
        service.stop();
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(skinBase, next.appTheme.baseColor);
        assertEquals(200, next.appTheme.imgTopLogo.getWidth());

        // A sentinel one higher makes the next start clear the stored theme and identifiers and
        // fall back to the default base colour 0xffeb6e07. The finally restores the static field
        // so later tests see the original value.
        int sentinel = SegurPhone.VERSION_SENTINEL;
        try {
            SegurPhone.VERSION_SENTINEL = sentinel + 1;
            MainActivity upgraded = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(0xffeb6e07, upgraded.appTheme.baseColor);
            assertFalse(prefs().contains("theme"));
            assertFalse(prefs().contains("identificador1"));
        } finally {
            SegurPhone.VERSION_SENTINEL = sentinel;
        }
    }

    /**
     * A skin whose images cannot be had, or whose colour does not parse, leaves the default theme
     * in place, saves no versionskin and leaves waitCount at 0.
     */
    @Test
    public void skinThatCannotBeHadLeavesTheTheme() throws Exception {
        // At start-up, a stored theme that points at a missing image file is ignored.
        storePrefs("theme", "{\"baseColor\":\"123456\",\"contrastColor\":\"654321\",\"bkDoorButton\":\"/nowhere.png\"}");
        launch();
        assertEquals(0xffeb6e07, app.appTheme.baseColor);

        final List<Boolean> results = new ArrayList<>();
        JSONObject skin = new JSONObject().put("baseColor", "123456").put("contrastColor", "654321");
        // Every image URL names a path the service does not serve, so the download starts (returns
        // true) and later reports false once.
        for (String key : IMAGES) skin.put(key, service.url().replace(WebServiceStub.PATH, "/skin/missing.png"));
        assertTrue(app.downloadTheme(skin, "3", results::add));
        waitFor("download ended", () -> results.size() == 1);
        // With no active network, downloadTheme returns false at once. It also reports false to
        // the callback before returning, which gives the second false checked right after.
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        assertFalse(app.downloadTheme(skin, "3", results::add));
        assertEquals(List.of(false, false), results);
        assertEquals(0xffeb6e07, app.appTheme.baseColor);
        assertFalse(prefs().contains("versionskin"));
        assertEquals(0, app.waitCount);

        // Images that are there, with a colour that does not parse, change nothing either.
        for (String key : IMAGES) skin.put(key, app.getFilesDir().getPath());
        storePrefs("theme", skin.put("contrastColor", "no colour").toString());
        assertEquals(0xffeb6e07, Robolectric.buildActivity(MainActivity.class).setup().get().appTheme.baseColor);
    }

    @Test
    public void skinThatArrivesAfterTheAppClosedIsStillSaved() throws Exception {
        openCoverPage();
        JSONObject skin = new JSONObject().put("baseColor", "123456").put("contrastColor", "654321");
        for (String key : IMAGES) skin.put(key, service.url().replace(WebServiceStub.PATH, "/skin/" + key + ".png"));
        final List<Boolean> results = new ArrayList<>();
        assertTrue(app.downloadTheme(skin, "3", results::add));
        controller.pause().stop().destroy();
        waitFor("skin saved", () -> "3".equals(prefs().getString("versionskin", null)));
        assertTrue(results.isEmpty());
    }

    /**
     * Opens the tour and jumps without animation to item 3, the fourth slide that holds the form;
     * the idle lets the pager settle.
     */
    private void openTourForm() throws Exception {
        openFromCoverPage(R.id.what_is_segurphone, "TOUR");
        ((PageTour) app.pages.getCurPage()).pager.setCurrentItem(3, false);
        idle(100);
    }

    /**
     * The four fields are filled in the order the service logs them (name, phone, town, email),
     * then send submits.
     */
    private void fillForm(String name, String p1, String p2, String email) {
        ((EditText) view(R.id.t43)).setText(name);
        ((EditText) view(R.id.t44)).setText(p1);
        ((EditText) view(R.id.t45)).setText(p2);
        ((EditText) view(R.id.t46)).setText(email);
        click(R.id.send);
    }

    /**
     * A valid form reaches the service with all four values, a success toast confirms it, and the
     * app goes back to PORTADA.
     */
    @Test
    public void tourFormReachesTheServiceAndGoesBack() throws Exception {
        openTourForm();
        fillForm("Ana", "600111222", "Bilbao", "ana@example.com");
        waitFor("success toast", () -> app.getString(R.string.intro_slider4_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(serviceGot("form received: Ana, 600111222, Bilbao, ana@example.com"));
        waitForPage("PORTADA");
    }

    /**
     * Empty fields and an email like ana@example are caught locally, with no sendForm request. A
     * failing service gives an error toast and keeps the tour open.
     */
    @Test
    public void tourFormChecksItsFieldsAndReportsServerErrors() throws Exception {
        openTourForm();
        fillForm("Ana", "", "Bilbao", "ana@example.com");
        assertEquals(app.getString(R.string.intro_slider4_error_emptyfields), ShadowToast.getTextOfLatestToast());
        fillForm("Ana", "600111222", "Bilbao", "ana@example");
        assertEquals(app.getString(R.string.intro_slider4_error_novalidemail), ShadowToast.getTextOfLatestToast());
        Thread.sleep(200);
        assertFalse(serviceGot("sendForm"));

        service.stop();
        fillForm("Ana", "600111222", "Bilbao", "ana@example.com");
        waitFor("server error toast", () -> app.getString(R.string.intro_slider4_error_server).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("TOUR", page());
    }
}
