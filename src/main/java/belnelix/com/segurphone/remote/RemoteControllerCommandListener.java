/*
 * Callbacks a command delivers on the Activity's UI thread.
 */
package belnelix.com.segurphone.remote;

public interface RemoteControllerCommandListener 
{
	public void onSuccess();
	public void onProgress(int progress);
	public void onError(int errorCode, String errorMessage);
}
