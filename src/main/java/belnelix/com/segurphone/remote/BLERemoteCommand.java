/*
 * Owns one GATT connection for a remote command. connect starts a CONNECT_TIMEOUT timer and opens
 * the link, onConnected starts service discovery, and onServicesDiscovered cancels the timer,
 * enables TX notifications and calls startCommand. Subclasses write through writeData and track
 * progress in mCommStatus, and onDisconnected turns that status into the final outcome. mGatt is
 * shared with subclasses and set to null once it is closed.
 */
package belnelix.com.segurphone.remote;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.UUID;

public class BLERemoteCommand extends RemoteControllerCommand implements BLEGattListener {

    public static final UUID CCCD =  UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * COMM_ENDED means the outcome has already been decided and reported, so a later disconnect
     * reports nothing more.
     */
    public static final int COMM_START = 1;
    public static final int COMM_ENDED = 1000;
    public static final int COMM_SUCCESS = 999;

    public static final int CONNECT_TIMEOUT = 3000;

    protected int mCommStatus = COMM_START;
    private Handler mConnectHandler = null;
    private Runnable mConnectRunnable = null;

    protected BluetoothGatt mGatt = null;


    public BLERemoteCommand(Activity appActivity, RemoteControllerCommandListener listener, String id) {
        super(appActivity, listener, id);
    }

    public BluetoothGatt connect(BluetoothDevice remoteDevice) {

        // start a timer
        mConnectHandler = new Handler();
        mConnectRunnable = new Runnable() {
            @Override public void run() {
                mCommStatus = COMM_ENDED;

                // Cancel connection.
                if (mGatt != null) {
                    mGatt.disconnect();
                    mGatt.close();
                    mGatt = null;
                }
                onConnectTimeout();
            }};
        mConnectHandler.postDelayed(mConnectRunnable, CONNECT_TIMEOUT);


        // Connect
        BLEGattCallback gattCallback = new BLEGattCallback(mAppActivity, this);
        // autoConnect false asks for a direct connection attempt. Callbacks go to a new
        // BLEGattCallback, which posts them back to this object on the main thread.
        mGatt =remoteDevice.connectGatt(mAppActivity,false,gattCallback);
        refreshDeviceCache(mGatt);

        return mGatt;
    }
    /**
     * Calls the hidden BluetoothGatt refresh method by reflection to clear cached services; any
     * failure, including the method's absence, is logged and yields false.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt){
        boolean isRefreshed = false;
        try {
            BluetoothGatt localBluetoothGatt = gatt;
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh", new Class[0]);
            if (localMethod != null) {
                isRefreshed = ((Boolean) localMethod.invoke(localBluetoothGatt, new Object[0])).booleanValue();
            }
        }
        catch (Exception localException) {
            Log.e("BTLib", "An exception occured while refreshing device");
        }
        return isRefreshed;
    }

    // BLEGattListener implementation

    @Override
    public void onConnected() {
        // Start discovering remote services
        mGatt.discoverServices();
    }

    @Override
    public void onDisconnected() {
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }

        // mConnectHandler is only created in connect, so this relies on connect having run first.
        mConnectHandler.removeCallbacks(mConnectRunnable);

        // A finished command disconnects as a success, an outcome already decided stays silent,
        // and any other state counts as a lost connection.
        if (mCommStatus == COMM_SUCCESS) {
            mCommStatus = COMM_ENDED;
            reportSuccess();
        } else if (mCommStatus != COMM_ENDED) {
            reportError(ERROR_LOST_CONNECTION, "Error disconnected");
        }
    }

    @Override
    public void onServicesDiscovered() {
        mConnectHandler.removeCallbacks(mConnectRunnable);

        initGattServices();

        // Notifications are requested before startCommand so that the device's replies to the
        // first write can arrive through onCharacteristicChanged.
        startCommand(null);
    }

    @Override
    public void onDataReceived(byte [] data) {

    }

    @Override
    public void onWriteDataResult(boolean success) {

    }

    public void onConnectTimeout() {
        // Error connecting.
        mCommStatus = COMM_ENDED;
        reportError(ERROR_CONNECTING, "Error connecting");
    }

    private void initGattServices() {

        BluetoothGattService RxService = mGatt.getService(RX_SERVICE_UUID);
        if (RxService != null) {
            BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(TX_CHAR_UUID);
            if (TxChar != null) {
                mGatt.setCharacteristicNotification(TxChar, true);
                // The TX characteristic is assumed to carry the CCCD descriptor; a missing service
                // or characteristic skips the setup silently.
                BluetoothGattDescriptor descriptor = TxChar.getDescriptor(CCCD);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mGatt.writeDescriptor(descriptor);
            }
        }
    }

    protected boolean writeData(byte [] value) {
        boolean status = false;
        if (mGatt == null) {
            Log.e("ERROR", "writeRXCharacteristic error");
        } else {
            BluetoothGattService RxService = mGatt.getService(RX_SERVICE_UUID);
            if (RxService != null) {
                BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(RX_CHAR_UUID);
                if (RxChar != null) {
                    RxChar.setValue(value);
                    // A true result only means the write was started; its outcome arrives later
                    // through onWriteDataResult.
                    status = mGatt.writeCharacteristic(RxChar);
                    Log.d("ABCD", "write TXchar - status="+status);
                }
            }
        }
        return status;
    }

}
