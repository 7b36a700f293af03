/*
 * Stand-in for a door's Bluetooth LE controller, a device that isn't rebuilt: it plays the door's
 * side over Robolectric's Bluetooth shadows. It advertises as "SegurPhone<n>" to the app's LE
 * scans, offers the RX/TX service, runs the door's half of the handshake from what the app sends,
 * checks the open command against the identifiers it was set up with, records the open or the
 * refusal and disconnects. Like a device, it answers later than the write that caused it.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class DoorStub {
    static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final long ADVERTISING_INTERVAL = 100, ANSWER_DELAY = 20;

    /** One command the door took: its number, the identifiers and counter it carried, and whether it opened. */
    public static class Open {
        public final int door, counter;
        public final int[] identifiers;
        public final boolean opened;

        Open(int door, int[] identifiers, int counter, boolean opened) {
            this.door = door;
            this.identifiers = identifiers;
            this.counter = counter;
            this.opened = opened;
        }
    }

    public final List<Open> commands = new ArrayList<>();
    private final int number;
    private final int[] identifiers;
    private final byte[] masterKey1, masterKey2;
    private final byte[] serial = new byte[8];
    private final SecureRandom random = new SecureRandom();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private byte[] rndA, rndB;

    /** A door "SegurPhone<number>" set up with four identifiers and the two master keys. */
    public DoorStub(int number, int[] identifiers, byte[] masterKey1, byte[] masterKey2) {
        this.number = number;
        this.identifiers = identifiers;
        this.masterKey1 = masterKey1;
        this.masterKey2 = masterKey2;
        random.nextBytes(serial);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(String.format("D0:0D:00:00:00:%02X", number));
        shadowOf(device).setName("SegurPhone" + number);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Starts advertising to whatever LE scan the phone runs. */
    public void putInRange() {
        handler.post(this::advertise);
    }

    private void advertise() {
        byte[] name = ("SegurPhone" + number).getBytes();
        byte[] record = new byte[name.length + 2];
        record[0] = (byte) (name.length + 1);
        record[1] = 0x09; // complete local name
        System.arraycopy(name, 0, record, 2, name.length);
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()))
            scan.onLeScan(device, -60, record);
        handler.postDelayed(this::advertise, ADVERTISING_INTERVAL);
    }

    /** A new GATT connection from the phone: offer the service, then connect. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(tx);
        final BluetoothGattCallback app = shadow.getGattCallback();
        rndA = rndB = null;
        shadow.setGattCallback(new ForwardingCallback(app) {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                super.onCharacteristicWrite(g, c, status);
                if (RX.equals(c.getUuid())) {
                    final byte[] data = c.getValue().clone();
                    handler.postDelayed(() -> received(g, app, tx, data), ANSWER_DELAY);
                }
            }
        });
        handler.postDelayed(() -> shadow.notifyConnection(device.getAddress()), ANSWER_DELAY);
    }

    private void received(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic tx, byte[] data) {
        byte[] dk1 = diversify(masterKey1), dk2 = diversify(masterKey2);
        if (rndA == null && data.length == 8) {
            rndA = data;
            rndB = new byte[8];
            random.nextBytes(rndB);
            notify(app, gatt, tx, serial, 1);
            notify(app, gatt, tx, des(Cipher.ENCRYPT_MODE, rndA, dk1), 2);
            notify(app, gatt, tx, rndB, 3);
        } else if (rndB != null && data.length == 16) {
            byte[] sessionKey = concat(des(Cipher.ENCRYPT_MODE, rndB, dk1), des(Cipher.ENCRYPT_MODE, rndA, dk2), des(Cipher.ENCRYPT_MODE, rndB, dk1));
            byte[] command = des(Cipher.DECRYPT_MODE, Arrays.copyOfRange(data, 8, 16), sessionKey);
            int sum = 0;
            for (byte b : command) sum += b;
            int[] ids = {command[1] & 0xff, command[2] & 0xff, command[3] & 0xff, command[4] & 0xff};
            boolean opened = Arrays.equals(Arrays.copyOf(data, 8), des(Cipher.ENCRYPT_MODE, rndB, dk2))
                    && command[0] == 0x02 && (sum & 0xff) == 0 && Arrays.equals(ids, identifiers);
            commands.add(new Open(number, ids, (command[5] & 0xff) << 8 | (command[6] & 0xff), opened));
            System.out.println("[door " + number + "] " + (opened ? "opened" : "refused") + " for " + Arrays.toString(ids));
            rndA = rndB = null;
            handler.postDelayed(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()), ANSWER_DELAY);
        }
    }

    /** Sends a value on TX after step answer delays, if the phone enabled notifications. */
    private void notify(BluetoothGattCallback app, BluetoothGatt gatt, BluetoothGattCharacteristic tx, byte[] value, int step) {
        handler.postDelayed(() -> {
            if (!Arrays.equals(tx.getDescriptor(CCCD).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return;
            tx.setValue(value);
            app.onCharacteristicChanged(gatt, tx);
        }, step * ANSWER_DELAY);
    }

    /** The door's key from its serial number: E(SN, MK) | E(SN, MK') | E(SN, MK), MK' swapping MK's halves. */
    private byte[] diversify(byte[] masterKey) {
        byte[] swapped = concat(Arrays.copyOfRange(masterKey, 8, 16), Arrays.copyOfRange(masterKey, 0, 8), Arrays.copyOfRange(masterKey, 8, 16));
        return concat(des(Cipher.ENCRYPT_MODE, serial, masterKey), des(Cipher.ENCRYPT_MODE, serial, swapped), des(Cipher.ENCRYPT_MODE, serial, masterKey));
    }

    private static byte[] des(int mode, byte[] block, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "DESede"));
            return cipher.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] concat(byte[]... parts) {
        byte[] all = new byte[parts.length * 8];
        for (int i = 0; i < parts.length; i++) System.arraycopy(parts[i], 0, all, i * 8, 8);
        return all;
    }

    /**
     * Passes every callback the phone's app registered on to it; connection changes later, as the
     * phone's Bluetooth stack delivers them, never inside the app's own disconnect().
     */
    private class ForwardingCallback extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        ForwardingCallback(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            handler.post(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(gatt, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(gatt, d, status);
        }
    }
}
