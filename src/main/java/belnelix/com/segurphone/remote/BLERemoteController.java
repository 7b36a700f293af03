/*
 * Finds and hands off a Bluetooth LE remote for one command at a time. checkHardware walks through
 * the feature check, location permission and adapter enabling, and reports through the hardware
 * listener either at once or later from onPermissionResult and onActivityResult, which the host
 * Activity must forward. executeCommand needs an earlier successful check, marks the controller
 * busy and starts a timed scan. Each scan result is moved to the UI thread and compared by name
 * with the command's device id; a match stops the scan and passes the device to the command's
 * connect. The adapter and the permission flag are static, so all instances share them.
 */
package belnelix.com.segurphone.remote;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import belnelix.com.segurphone.data.ErrorLog;

import java.util.ArrayList;
import java.util.List;

@TargetApi(23)
public class BLERemoteController implements RemoteController {
	/**
	 * Milliseconds the scan runs before it is stopped; the no-remote error follows 200 ms later,
	 * so it arrives about 5.2 s after executeCommand.
	 */
	private final static long SCAN_PERIOD = 5000;
	/**
	 * While this is false, mLESEnabled is false, so the legacy startLeScan and stopLeScan path is
	 * taken on every API level.
	 */
	private static boolean USE_NEW_API = false;

	private static String[]			PERMISSIONS_COARSE_LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION};
	private static boolean 			hasBLEPermission = false;
	private static BluetoothAdapter BLEAdapter = null;
	/**
	 * The host Activity's callbacks must pass these request codes back unchanged, or
	 * onPermissionResult and onActivityResult ignore the result.
	 */
	private static int 				REQUEST_PERMISSION = 30264;
	private static int 				REQUEST_ENABLE_BT = 30265;

	private Activity				mAppActivity;
	private RemoteControllerHwListener mHwListener;
	/**
	 * Created in the constructor, so it posts to the Looper of the thread that built this
	 * controller.
	 */
	private Handler 				mHandler = null;
	private Runnable				mScanRunnable = null;
	private BluetoothLeScanner		mLEScanner = null;

	private BLERemoteCommand		mCommand;
	/**
	 * Set from a started command until its success or error listener fires; while it is set,
	 * executeCommand returns ERROR_BUSY.
	 */
	private boolean 				busy;
	private List<BluetoothDevice> 	deviceList;
	private boolean 				mLESEnabled = USE_NEW_API;

	public BLERemoteController(Activity act)
	{
		mAppActivity = act;
		mHwListener = null;
		mCommand = null;
		mHandler = new Handler();
		busy = false;
		deviceList = new ArrayList<BluetoothDevice>();
	}

	@Override
	public boolean checkHardware(RemoteControllerHwListener listener) 
	{
		boolean success;
		
		success = false;
		// Kept so the later permission and enable-Bluetooth results can report to the same
		// listener.
		mHwListener = listener;
		
		if (!mAppActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{	// Missing BLE Hardware
			if (listener != null)
			{	// Return false directly
				ErrorLog.addError(RemoteControllerCommand.ERROR_NO_HARDWARE, "Bluetooth disabled or not present");
				listener.onResult(false, ERROR_CHECKHARDWARE_NOBLUETOOTH);
			}
			success = false;
		}
		else
		{	// BLE Hardware available
			// hasBLEPermission is static, so once permission is granted in this process, later
			// checks go straight to the adapter check.
			if (!hasBLEPermission)
			{	// Check permissions
				success = checkBLEPermission();
			}
			else
			{	// Has permission, so check if BLE is enabled
				success = checkBLEEnabled();
			}
		}
		
		// True only when every step succeeded at once; false may still be followed by a success
		// callback after the user answers a prompt.
		return success;
	}
	
	private boolean checkBLEPermission()
	{
		boolean permitted = false;

		// Check BLE Permissions
		int access = ActivityCompat.checkSelfPermission(mAppActivity, Manifest.permission.ACCESS_COARSE_LOCATION);
		if (access != PackageManager.PERMISSION_GRANTED)
		{	// Does not have permission, request it
			// The answer arrives through onPermissionResult, so permitted stays false here.
			ActivityCompat.requestPermissions(mAppActivity, PERMISSIONS_COARSE_LOCATION, REQUEST_PERMISSION);
		}
		else
		{	// Already has permission, so try to enable the bluetooth
			hasBLEPermission = true;
			permitted = checkBLEEnabled();
		}
		
		return permitted;
	}
	
	public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == REQUEST_PERMISSION)
		{
			// Exactly one permission was requested, so a single granted entry is required; an
			// empty array counts as denied.
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{	//Success: Permission granted
				hasBLEPermission = true;
				// Its outcome goes to the listener, not back to this caller.
				checkBLEEnabled();
			}
			else
			{	// Failed: Permission denied
				if (mHwListener != null)
				{
					ErrorLog.addError(RemoteControllerCommand.ERROR_NO_HARDWARE, "Bluetooth not permitted");
					mHwListener.onResult(false, ERROR_CHECKHARDWARE_NOGPSPERMISSION);
				}
			}
		}
	}

	private boolean checkBLEEnabled()
	{
		boolean ready = true;
		final BluetoothManager bluetoothManager = (BluetoothManager)mAppActivity.getSystemService(Context.BLUETOOTH_SERVICE);
		// Stored in the static field even when the adapter is disabled; executeCommand treats any
		// non-null adapter as checked.
		BLEAdapter = bluetoothManager.getAdapter();

		Log.d("BTLib", "BLEAdapter: " + BLEAdapter);

		if (BLEAdapter == null || !BLEAdapter.isEnabled())
		{	// Request to enable BLE
			ready = false;
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// The outcome comes back through onActivityResult with REQUEST_ENABLE_BT.
			mAppActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
		else
		{
			ready = true;
			if (mHwListener != null)
			{
				mHwListener.onResult(true, 0);
			}
		}
		
		return ready;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (requestCode == REQUEST_ENABLE_BT) 
		{
			// Any result code other than RESULT_CANCELED counts as enabled.
			if (resultCode == Activity.RESULT_CANCELED)
			{	// Cancelled (disallowed to turn on the Bluetooth)
				// With the adapter cleared, executeCommand returns ERROR_HW_NOT_CHECKED until a
				// later check succeeds.
				BLEAdapter = null;
				if (mHwListener != null)
				{
					ErrorLog.addError(RemoteControllerCommand.ERROR_NO_HARDWARE, "Bluetooth disabled or not present");
					mHwListener.onResult(false, ERROR_CHECKHARDWARE_NOBLUETOOTH);
				}
			}
			else
			{	// Bluetooth succesfully activated
				if (mHwListener != null)
				{
					mHwListener.onResult(true, 0);
				}
			}
			// The listener gets one answer per enable prompt; later results need a new
			// checkHardware call to reach anyone.
			mHwListener = null;
		}
	}
	
	@Override
	public int executeCommand(RemoteControllerCommand cmd) 
	{
		int result;
		
		if (this.busy)
		{	// Busy, abort command
			result = RemoteControllerCommand.ERROR_BUSY;
		}
		else
		{
			if (BLEAdapter == null)
			{	// Hardware not checked, abort
				result = RemoteControllerCommand.ERROR_HW_NOT_CHECKED;
			}
			else
			{	// Ready to use
				result = RemoteControllerCommand.SUCCESS;
				// Only BLERemoteCommand instances are accepted; any other RemoteControllerCommand
				// fails this cast with ClassCastException.
				mCommand = (BLERemoteCommand)cmd;
				this.busy = true;
				// The command's terminal report runs this on the UI thread and frees the
				// controller for the next executeCommand; progress reports leave it busy.
				mCommand.addListener(new RemoteControllerCommandListener() {
					
					@Override
					public void onSuccess() 
					{
						BLERemoteController.this.busy = false;
						BLERemoteController.this.mCommand = null;
					}
					
					@Override
					public void onProgress(int progress) 
					{
					}
					
					@Override
					public void onError(int code, String message) 
					{
						BLERemoteController.this.busy = false;
						BLERemoteController.this.mCommand = null;
					}
				});
				startScan();
			}
		}
		return result;
	}

	// Scan for device
	private void startScan()
	{
		long millis = SCAN_PERIOD;
		// Each scan looks at every device again, including one an earlier command found.
		deviceList.clear();
		
		// Runs after SCAN_PERIOD unless stopScan removes it because the target was found.
		mScanRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				if (Build.VERSION.SDK_INT < 21 || !mLESEnabled)
				{
					BLEAdapter.stopLeScan(mLeScanCallback);
				}
				// The error is posted 200 ms after the scan stops and is skipped if the command
				// has already ended and cleared mCommand.
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mCommand != null) {
							//Report error: No device detected within the scan period
							mCommand.reportError(RemoteControllerCommand.ERROR_NO_REMOTE, "Error Scan timeout");
						}
					}
				}, 200);
			}
		};

		mHandler.postDelayed(mScanRunnable, millis);

		if (Build.VERSION.SDK_INT < 21 || !mLESEnabled)
		{
			Log.d("BTLib", "BLEAdapter Enabled: " + BLEAdapter.isEnabled());
			Log.d("BTLib", "BLEAdapter State: " + BLEAdapter.getState());
			BLEAdapter.startLeScan(mLeScanCallback);
		}
	}

	/**
	 * Called on a name match; it removes the pending timeout so no ERROR_NO_REMOTE follows, then
	 * stops the legacy scan.
	 */
	private void stopScan()
	{
		if (mScanRunnable != null)
		{
			mHandler.removeCallbacks(mScanRunnable);
			mScanRunnable = null;
		}
		
		if (Build.VERSION.SDK_INT < 21 || !mLESEnabled)
		{
			BLEAdapter.stopLeScan(mLeScanCallback);
		}
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback =
	new BluetoothAdapter.LeScanCallback()
	{
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Scan results are moved to the UI thread, so connectToDevice runs on the same thread
			// as the command listeners that clear mCommand.
			mAppActivity.runOnUiThread(new Runnable()
							{
								@Override
								public void run() {
									Log.i("onLeScan", device.toString());
									connectToDevice(device);
								}
							});
		}
	};

	private void connectToDevice(BluetoothDevice device)
	{
		String deviceName;
		String targetDeviceName;
		BluetoothDevice remoteDevice;
		boolean deviceFound;
		
		deviceFound = false;
		// Each address is handled once per scan. For example, a device first seen without a name
		// is recorded and is not checked again in this scan, even if a later report carries its
		// name.
		for (BluetoothDevice listDev : deviceList)
		{
			if (listDev.getAddress().equals(device.getAddress())) 
			{
				deviceFound = true;
				break;
			}
		}
		
		if (!deviceFound)
		{
			deviceList.add(device);

			deviceName = device.getName();
			targetDeviceName = mCommand.getDeviceId();
			// An exact, case-sensitive match against the command's device id; unnamed devices
			// never match.
			if ((deviceName != null) && (deviceName.equals(targetDeviceName)))
			{
				stopScan();
				// Looks the device up again by address through the adapter before handing it to
				// the command.
				remoteDevice = BLEAdapter.getRemoteDevice(device.getAddress());
				mCommand.connect(remoteDevice);
			}
		}
	}

}
