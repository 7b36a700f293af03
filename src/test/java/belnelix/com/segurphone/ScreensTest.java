/*
 * Walks the app's pages from launch with the service running: the cover page with its version and
 * theme colours, the tour, the phone page's country prefix picker and the doors page's distributor
 * call. It also covers the legal page reached from the tour, phone and doors pages, and the back
 * key. Then it exercises MainActivity's dialog helpers and its nested wait and dim modes. Legal is
 * entered and left only through checkLegalFrom, after which callers check that the page they
 * returned to kept its state.
 */
package belnelix.com.segurphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

/**
 * The screens and MainActivity's helpers, from the app's start.
 */
public class ScreensTest extends AppTest {

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Opens LEGAL with the page's legal button, checks it and comes back. */
    private void checkLegalFrom(String pageName) throws Exception {
        click(R.id.legal_advice);
        waitForPage("LEGAL");
        assertEquals(app.appTheme.baseColor, ((ColorDrawable) view(R.id.legal_top).getBackground()).getColor());
        ArrayList<View> notice = new ArrayList<>();
        // The legal text is found by its content and must be shown, not just present in the
        // layout; notice.get(0) throws if no view holds it.
        app.pages.getCurPage().pageView.findViewsWithText(notice, app.getString(R.string.legal_text), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(notice.get(0).isShown());
        pressBack();
        waitForPage(pageName);
    }

    @Test
    public void coverPageShowsVersionAndLeadsToTourAndPhone() throws Exception {
        openCoverPage();
        assertEquals("v. 1.0.1", text(R.id.lblIntroVersion));
        for (int id : new int[]{R.id.what_is_segurphone, R.id.already_installed}) {
            // assertSame checks that the button uses the theme's own drawable instance, not an
            // equal copy.
            assertSame(app.appTheme.rounded_orange, view(id).getBackground());
            assertEquals(app.appTheme.baseColor, ((Button) view(id)).getCurrentTextColor());
        }
        click(R.id.what_is_segurphone);
        waitForPage("TOUR");
        pressBack();
        waitForPage("PORTADA");
        click(R.id.already_installed);
        // With no account stored, already_installed first requests RECEIVE_SMS and then goes to
        // PHONE.
        assertEquals(Manifest.permission.RECEIVE_SMS, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        waitForPage("PHONE");
    }

    @Test
    public void coverPageOpensDoorsWhenRegistered() throws Exception {
        storeAccount("+34600000003", "1", "2", "3", "4");
        launch();
        // With an account stored the app does not open on the cover page, so main_go_to_begin is
        // used to reach it.
        click(R.id.main_go_to_begin);
        waitForPage("PORTADA");
        click(R.id.already_installed);
        waitForPage("DOORS");
        // With an account, the same button goes straight to DOORS and requests no permission.
        assertNull(shadowOf(app).getLastRequestedPermission());
    }

    @Test
    public void tourKeepsItsSlideAcrossLegalAndGoesBackFromTheLast() throws Exception {
        openFromCoverPage(R.id.what_is_segurphone, "TOUR");
        PageTour tour = (PageTour) app.pages.getCurPage();
        assertEquals(4, tour.pager.getAdapter().getCount());
        assertTrue(tour.pageIndicator.isShown());
        // Jumps without animation to the last of the four slides, so the trip to LEGAL can show
        // that the slide survives it.
        tour.pager.setCurrentItem(3, false);
        idle(100);
        checkLegalFrom("TOUR");
        assertEquals(3, ((PageTour) app.pages.getCurPage()).pager.getCurrentItem());
        click(R.id.go_to_begin);
        waitForPage("PORTADA");
    }

    @Test
    public void countryPickerSetsThePrefixThatLegalDoesNotLose() throws Exception {
        // A French SIM makes the phone page start with +33 as its prefix.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso("fr");
        openFromCoverPage(R.id.already_installed, "PHONE");
        assertEquals("+33", text(R.id.prefix_field));
        click(R.id.prefix_field);
        ListPopupWindow picker = ShadowListPopupWindow.getLatestListPopupWindow();
        assertTrue(picker.isShowing());
        ListAdapter countries = picker.getListView().getAdapter();
        int portugal = -1;
        for (int i = 0; i < countries.getCount(); i++) {
            String row = countries.getItem(i).toString();
            // Rows must be in strictly rising string order, so a duplicate row fails too.
            if (i > 0) assertTrue(row, countries.getItem(i - 1).toString().compareTo(row) < 0);
            if (row.equals("Portugal (+351)")) portugal = i;
            assertFalse(row, row.startsWith("Antarctica"));
        }
        // More than 200 rows shows the picker lists a full set of countries.
        assertTrue(countries.getCount() > 200);
        picker.performItemClick(portugal);
        assertEquals("+351", text(R.id.prefix_field));
        ((EditText) view(R.id.phone_field)).setText("912345678");
        // Both the chosen prefix and the typed number must survive the trip to LEGAL and back.
        checkLegalFrom("PHONE");
        assertEquals("+351", text(R.id.prefix_field));
        assertEquals("912345678", text(R.id.phone_field));
    }

    @Test
    public void doorsCallsTheDistributorShowsLegalAndGoesBack() throws Exception {
        storeAccount("+34600000003", "1", "2", "3", "4");
        launch();
        // The number shows up only after the background service call returns, so the test waits
        // for it instead of reading it at once.
        waitFor("distributor's phone", () -> text(R.id.telefono).equals("+34910000001"));
        click(R.id.telefono);
        Intent call = shadowOf(app).getNextStartedActivity();
        // ACTION_CALL places the call directly, and its data is a tel: URI holding the number as
        // shown.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+34910000001", call.getDataString());
        checkLegalFrom("DOORS");
        click(R.id.main_go_to_begin);
        waitForPage("PORTADA");
    }

    @Test
    public void backKeyStepsBackThenLeaves() throws Exception {
        openFromCoverPage(R.id.what_is_segurphone, "TOUR");
        pressBack();
        waitForPage("PORTADA");
        assertFalse(app.isFinishing());
        // The first back went from TOUR to PORTADA; a second back on PORTADA finishes the
        // activity.
        pressBack();
        assertTrue(app.isFinishing());
    }

    @Test
    public void dialogsReportTheUsersChoice() throws Exception {
        launch();
        final List<String> got = new ArrayList<>();
        PopupListener listener = new PopupListener() {
            @Override
            public void onCommand(int nCommand, Object extra) {
                // Each result is recorded as command:extra, so the final list shows the button or
                // item index and any text.
                got.add(nCommand + ":" + extra);
            }

            @Override
            public void onClose() {
            }
        };
        app.MessageBox("message", listener);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        app.QueryMessage("question", listener);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(50);
        app.Prompt("title", "typed", "ok", "cancel", listener);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        app.Menu("title", new String[]{"a", "b", "c"}, true, listener);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Position 2 picks "c", the menu's third item.
        menu.getListView().performItemClick(null, 2, 2);
        idle(50);
        WeakReference<EditText> field = app.NativePromptWE("title", "message", "ok", "cancel", false, listener);
        field.get().setText("123");
        ((android.support.v7.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        // The false argument gave a dialog the user cannot cancel; the next call passes true.
        assertFalse(shadowOf(latestDialog()).isCancelable());
        app.NativePromptWE("title", "message", "ok", "cancel", true, listener);
        assertTrue(shadowOf(latestDialog()).isCancelable());
        ((android.support.v7.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(50);
        // MessageBox's OK gives 0 and QueryMessage's negative button 1. Prompt's OK gives 0 with
        // its default text, and the menu's third item gives 2. NativePromptWE's OK gives 0 with
        // the typed text, and its cancel gives 1.
        assertEquals(List.of("0:null", "1:null", "0:typed", "2:null", "0:123", "1:null"), got);
    }

    @Test
    public void waitAndDimModesCountNestedCalls() throws Exception {
        launch();
        app.setWaitMode(true);
        app.setWaitMode(true);
        // Nesting is counted: two true calls need two false calls before waitPopup is dismissed
        // and set to null. An extra false does not stop the next true from showing it again.
        app.setWaitMode(false);
        assertTrue(app.waitPopup.isShowing());
        app.setWaitMode(false);
        assertNull(app.waitPopup);
        app.setWaitMode(false);
        app.setWaitMode(true);
        assertTrue(app.waitPopup.isShowing());

        app.setDimMode(true);
        app.setDimMode(true);
        // Dim mode counts the same way, with the layer staying visible until the second false and
        // showing again on the next true.
        app.setDimMode(false);
        assertEquals(View.VISIBLE, app.dimLayer.getVisibility());
        app.setDimMode(false);
        assertEquals(View.INVISIBLE, app.dimLayer.getVisibility());
        app.setDimMode(false);
        app.setDimMode(true);
        assertEquals(View.VISIBLE, app.dimLayer.getVisibility());
    }
}
