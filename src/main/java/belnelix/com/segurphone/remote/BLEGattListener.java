/*
 * Events that a GATT connection owner receives, delivered on the main thread by BLEGattCallback.
 */
package belnelix.com.segurphone.remote;

public interface BLEGattListener {
    public void onConnected();
    public void onDisconnected();
    public void onServicesDiscovered();
    public void onDataReceived(byte [] data);
    public void onWriteDataResult(boolean success);
}
