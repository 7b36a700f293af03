/*
 * Receives the Android GATT client callbacks for one connection and hands each relevant event to a
 * BLEGattListener, posting every call to the activity's main thread with runOnUiThread. Connection
 * state changes become onConnected or onDisconnected, and service discovery becomes
 * onServicesDiscovered. Reads and notifications of the TX characteristic become onDataReceived
 * with a copied byte array. Both single and reliable write completions become onWriteDataResult,
 * while descriptor reads, RSSI and MTU events are ignored.
 */
package belnelix.com.segurphone.remote;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.UUID;

public class BLEGattCallback extends BluetoothGattCallback {
    Activity mAppActivity;
    private BLEGattListener mListener;

    /**
     * CCCD is the standard client characteristic configuration descriptor. These UUIDs repeat the
     * values declared in BLERemoteCommand, which is the class that uses them to find the service
     * and enable notifications.
     */
    public final static UUID CCCD =  UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    public BLEGattCallback(Activity activity, BLEGattListener listener)  {
        mAppActivity = activity;
        mListener = listener;
    }

    /**
     * The status argument is only logged and the decision uses newState alone, so a disconnect
     * caused by an error reaches the listener the same way as a normal one. Intermediate states
     * such as connecting only reach the log.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, final int status, int newState) {
         Log.d("BTLib", "onConnectionStateChange Status: " + status);

        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                Log.d("BTLib", "STATE_CONNECTED");
                mAppActivity.runOnUiThread(new Runnable () {
                    @Override public void run() {
                        mListener.onConnected();
                    }} );
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                Log.d("BTLib", "STATE_DISCONNECTED");
                mAppActivity.runOnUiThread(new Runnable () {
                    @Override public void run() {
                        mListener.onDisconnected();
                    }} );
                break;
            default:
                Log.d("BTLib", "STATE_OTHER");
        }

    }

    /**
     * The listener is called whatever the status is, so it is told discovery finished even when
     * discovery failed, and it must check for the services itself.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.i("onServicesDiscovered", gatt.getServices().toString());
        mAppActivity.runOnUiThread(new Runnable () {
            @Override public void run() {
                mListener.onServicesDiscovered();
            }} );
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic,
                                     int status) {
        Log.i("onCharacteristicRead", characteristic.toString());
        // Only successful reads of the TX characteristic are forwarded; reads of other
        // characteristics and failed reads are logged and dropped.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
                Log.d("BTLib", "Received (read) TX: " + characteristic.getValue());
                byte [] data = characteristic.getValue();
                // The value is cloned because the characteristic object is reused by the stack,
                // and a later notification could overwrite its array before the posted Runnable
                // runs.
                final byte[] finalData = data.clone();
                mAppActivity.runOnUiThread(new Runnable () {
                    @Override public void run() {
                        mListener.onDataReceived(finalData);
                    }} );
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic
                                              characteristic, final int status) {
        Log.d("BTLib", "onCharacteristicWrite: " + status);
        // The write status is reduced to a boolean, so any code other than GATT_SUCCESS reads as a
        // failure.
        mAppActivity.runOnUiThread(new Runnable () {
            @Override public void run() {
                mListener.onWriteDataResult(status == BluetoothGatt.GATT_SUCCESS);
            }} );
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic
                                                characteristic) {
        // Characteristic notification
        if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
            // Notifications on TX carry the device's replies during the handshake and are the main
            // path incoming data takes. The array is cloned for the same reason as in
            // onCharacteristicRead.
            Log.d("BTLib", "Received (changed) TX: " + characteristic.getValue());
            byte [] data = characteristic.getValue();
            final byte[] finalData = data.clone();
            mAppActivity.runOnUiThread(new Runnable () {
                @Override public void run() {
                    mListener.onDataReceived(finalData);
                }} );
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor
            descriptor, int status) {

    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor
            descriptor, int status) {
        // This is only logged: no listener event marks the end of the notification-enable write,
        // so callers cannot wait for it through this class.
        Log.d("BTLib", "DESCRIPTOR WRITE RESULT: " +status);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, final int status) {
        Log.d("BTLib", "onReliableWriteCompleted: " +status);
        // A reliable-write completion is reported through the same onWriteDataResult as a single
        // write.
        mAppActivity.runOnUiThread(new Runnable () {
            @Override public void run() {
                mListener.onWriteDataResult(status == BluetoothGatt.GATT_SUCCESS);
            }} );
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {

    }
}
