/*
 * Receives checkHardware's outcome; errorCode is 0 on success.
 */
package belnelix.com.segurphone.remote;

public interface RemoteControllerHwListener 
{
	void onResult(boolean success, int errorCode);
}
