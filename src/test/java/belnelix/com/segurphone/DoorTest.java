/*
 * Tests opening doors over Bluetooth LE from the doors page and through BLERemoteController,
 * against DoorStub devices placed in range. The tests cover the stored account's four identifiers,
 * the opening animation frames and a counter that rises with each open. They also cover retries
 * and error log entries when no door answers or the handshake fails. Finally they check the alerts
 * or system requests raised when BLE, location permission, location or Bluetooth is missing. Each
 * test starts with the permission flag reset, BLE available and on, and an account with
 * identifiers 1 to 4 stored.
 */
package belnelix.com.segurphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.ImageView;

import belnelix.com.segurphone.data.ErrorLog;
import belnelix.com.segurphone.remote.BLEOpenDoorCommand;
import belnelix.com.segurphone.remote.BLERemoteController;
import belnelix.com.segurphone.remote.RemoteControllerCommandListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.DoorStub;

/**
 * Opening doors from PageDoors over Bluetooth LE, against the door stand-in.
 */
public class DoorTest extends AppTest {

    @Before
    public void phoneWithBluetooth() throws Exception {
        // A new process: the controller keeps a granted permission in a static field.
        Field permission = BLERemoteController.class.getDeclaredField("hasBLEPermission");
        permission.setAccessible(true);
        // Passing null as the target is how reflection writes a static field.
        permission.setBoolean(null, false);
        givePhoneBluetooth();
        storeAccount("+34600000003", "1", "2", "3", "4");
    }

    private static DoorStub door(int number, int... identifiers) {
        // Giving each door the command's own MK1 and MK2 lets the handshake succeed, so only the
        // door number and identifiers vary between tests.
        DoorStub door = new DoorStub(number, identifiers, BLEOpenDoorCommand.MK1, BLEOpenDoorCommand.MK2);
        door.putInRange();
        return door;
    }

    private Bitmap animationFrame() {
        // Returns the bitmap now shown, so assertSame can compare it by identity with the theme's
        // frames.
        return ((BitmapDrawable) ((ImageView) view(R.id.animated_view)).getDrawable()).getBitmap();
    }

    /** The error log's newest entries, newest first, are count times this error. */
    private static boolean newestErrorsAre(String error, int count) {
        String[] lines = ErrorLog.getErrorLog().split("\n");
        for (int i = 0; i < count; i++)
            if (lines.length <= i || !lines[i].endsWith(": " + error)) return false;
        return true;
    }

    @Test
    public void buttonOpensItsDoorWithTheStoredIdentifiers() throws Exception {
        DoorStub door1 = door(1, 1, 2, 3, 4);
        // Two doors with the same identifiers in range show that the button's number picks door 2,
        // not just any door that answers.
        DoorStub door2 = door(2, 1, 2, 3, 4);
        launch();
        click(R.id.open_door_relative2);
        // waitCount is already 1 before any clock advance, so the click enters wait mode at once.
        assertEquals(1, app.waitCount);
        idle(500);
        // The frame changes every 500 ms of looper time: frame 2 after the first step, frame 3
        // after the second.
        assertSame(app.appTheme.animOpenDoor2, animationFrame());
        idle(500);
        assertSame(app.appTheme.animOpenDoor3, animationFrame());
        waitFor("door 2 opened", () -> door2.commands.size() == 1 && app.waitCount == 0);
        assertTrue(door2.commands.get(0).opened);
        assertArrayEquals(new int[]{1, 2, 3, 4}, door2.commands.get(0).identifiers);
        // The first open sends counter 0 and leaves 1 stored, so the stored value is the next one
        // sent; the second open below sends 1 and stores 2.
        assertEquals(0, door2.commands.get(0).counter);
        assertEquals(1, prefs().getInt("counter", 0));
        assertTrue(door1.commands.isEmpty());
        idle(600);
        // Once the open ends, the animation is back on its first frame.
        assertSame(app.appTheme.animOpenDoor1, animationFrame());

        click(R.id.open_door_relative2);
        waitFor("door 2 opened again", () -> door2.commands.size() == 2 && app.waitCount == 0);
        assertEquals(1, door2.commands.get(1).counter);
        assertEquals(2, prefs().getInt("counter", 0));
    }

    @Test
    public void oneControllerFindsTheSameDoorForASecondCommand() throws Exception {
        DoorStub door = door(1, 1, 2, 3, 4);
        launch();
        // A controller built directly, outside the page, checks that one instance can run two
        // commands in turn against the same door.
        BLERemoteController remote = new BLERemoteController(app);
        assertTrue(remote.checkHardware(null));
        final List<String> ends = new ArrayList<>();
        RemoteControllerCommandListener listener = new RemoteControllerCommandListener() {
            public void onProgress(int percent) {}
            public void onSuccess() { ends.add("opened"); }
            public void onError(int code, String message) { ends.add("error " + code); }
        };
        for (int i = 1; i <= 2; i++) {
            // Copied into a final local because the lambda cannot capture the loop variable i,
            // which changes.
            final int commands = i;
            // Waiting for each command's end before sending the next makes the two commands run
            // one after the other.
            assertEquals(0, remote.executeCommand(new BLEOpenDoorCommand(app, listener, "1", new String[]{"1", "2", "3", "4"})));
            waitFor("command " + i, () -> ends.size() == commands);
        }
        assertEquals(List.of("opened", "opened"), ends);
        assertEquals(2, door.commands.size());
    }

    @Test
    public void noDoorInRangeFailsTwiceAndTheLogShowsIt() throws Exception {
        launch();
        click(R.id.open_door_relative);
        // With no door in range, the first try is over 5300 ms in and a single retry is running
        // within the next 1000 ms. That retry is over after another 5300 ms, and 6000 ms more
        // bring no third try.
        idle(5300);
        assertEquals(0, app.waitCount);
        idle(1000);
        assertEquals("one retry", 1, app.waitCount);
        idle(5300);
        assertEquals(0, app.waitCount);
        idle(6000);
        assertEquals("no second retry", 0, app.waitCount);
        // Both tries log a scan timeout, so the two newest log lines match.
        assertTrue(newestErrorsAre("-4 (Error Scan timeout)", 2));
        String log = ErrorLog.getErrorLog();
        // Five taps on the top logo show the error log in an alert, whose text must equal the log
        // read just before.
        for (int i = 0; i < 5; i++) click(R.id.doors_top_logo);
        assertEquals(log, alertMessage());
    }

    @Test
    public void doorWithOtherIdentifiersRefuses() throws Exception {
        // Door 3 is in range but expects identifiers 9,9,9,9 while the account holds 1 to 4, so it
        // answers the command without opening.
        DoorStub door = door(3, 9, 9, 9, 9);
        launch();
        click(R.id.open_door_relative3);
        waitFor("door answered", () -> door.commands.size() == 1 && app.waitCount == 0);
        assertFalse(door.commands.get(0).opened);
    }

    @Test
    public void doorWithAnotherMasterKeyFailsTheHandshake() throws Exception {
        byte[] otherKey = new byte[24];
        // A first key that differs from the command's MK1 is meant to fail the handshake before
        // any command reaches the door.
        java.util.Arrays.fill(otherKey, (byte) 0x5a);
        DoorStub door = new DoorStub(1, new int[]{1, 2, 3, 4}, otherKey, BLEOpenDoorCommand.MK2);
        door.putInRange();
        launch();
        click(R.id.open_door_relative);
        // The failed handshake also gets one retry, so two ENCA errors are logged and the door
        // records no command.
        waitFor("two failed handshakes", () -> newestErrorsAre("-5 (Error invalid ENCA data)", 2) && app.waitCount == 0);
        idle(6000);
        assertEquals("no third try", 0, app.waitCount);
        assertTrue(door.commands.isEmpty());
    }

    @Test
    public void locationOffAsksToOpenItsSettings() throws Exception {
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are switched off because givePhoneBluetooth turned the network provider
        // on.
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        launch();
        click(R.id.open_door_relative);
        assertEquals(app.getString(R.string.error_location_PoweredOff), alertMessage());
        // Confirming the alert must start the system's location settings screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void phoneWithoutBleOrWithoutPermissionIsTold() throws Exception {
        launch();
        // Changed after launch, so the missing feature is found when the button is tapped.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        click(R.id.open_door_relative);
        assertEquals(app.getString(R.string.error_bluetooth_Unsupported), alertMessage());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        click(R.id.open_door_relative);
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        // The denial is delivered by hand with the request's own code, as the system would answer
        // its permission dialog.
        app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.error_location_Unauthorized), alertMessage());
    }

    @Test
    public void bluetoothOffIsEnabledAndTheOpenGoesOn() throws Exception {
        DoorStub door = door(4, 1, 2, 3, 4);
        // With Bluetooth off, the tap asks the system to enable it instead of opening, and no
        // command is sent yet.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        launch();
        click(R.id.open_door_relative4);
        Intent ask = shadowOf(app).getNextStartedActivityForResult().intent;
        assertNotNull(ask);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        assertTrue(door.commands.isEmpty());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Bluetooth is switched on before RESULT_OK is delivered to the activity, so the open can
        // go on from that result.
        shadowOf(app).receiveResult(ask, Activity.RESULT_OK, null);
        waitFor("door 4 opened", () -> door.commands.size() == 1 && app.waitCount == 0);
        assertTrue(door.commands.get(0).opened);
    }
}
