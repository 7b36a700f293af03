/*
 * Contract for a remote hardware controller; the negative codes are the errorCode values that
 * checkHardware's listener receives.
 */
package belnelix.com.segurphone.remote;

public interface RemoteController 
{
	public static int ERROR_CHECKHARDWARE_NOBLUETOOTH				= -1;
	public static int ERROR_CHECKHARDWARE_NOBLUETOOTHPERMISSION		= -2;
	public static int ERROR_CHECKHARDWARE_NOGPS						= -3;
	public static int ERROR_CHECKHARDWARE_NOGPSPERMISSION			= -4;
	
	boolean checkHardware(RemoteControllerHwListener listener);
	int executeCommand(RemoteControllerCommand cmd);
}
