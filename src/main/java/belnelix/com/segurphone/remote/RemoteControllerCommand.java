/*
 * Base command whose listeners get at most one terminal callback, success or error, run on the
 * Activity's UI thread, plus any number of progress callbacks. The mEnded flag lets the first
 * terminal report win and ignores later ones. Either terminal report also cancels the 100 ms
 * ticker that startCommand starts; its ticks go to onTimeoutTicked for subclasses to act on.
 */
package belnelix.com.segurphone.remote;

import android.app.Activity;

import belnelix.com.segurphone.data.ErrorLog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class RemoteControllerCommand
{
	public static int PROGRESS_STARTING				= 1;
	public static int PROGRESS_CONNECTING			= 2;
	public static int PROGRESS_CONNECTED			= 3;
	public static int PROGRESS_VALIDATING			= 4;
	public static int PROGRESS_VALIDATED			= 5;
	public static int PROGRESS_SENDINGDATA			= 6;
	public static int PROGRESS_RETRYING				= 7;
	public static int PROGRESS_ABORTED				= 99;
	public static int PROGRESS_ENDED				= 100;

	public static int SUCCESS						= 0;
	public static int ERROR_NO_HARDWARE				= -1;
	public static int ERROR_HW_NOT_CHECKED			= -2;
	public static int ERROR_CONNECTING				= -3;
	public static int ERROR_NO_REMOTE				= -4;
	public static int ERROR_INVALID_DATA			= -5;
	public static int ERROR_LOST_CONNECTION			= -6;
	public static int ERROR_DISCONNECTED			= -7;
	public static int ERROR_BUSY					= -10;

	protected Activity mAppActivity;
	protected String mDeviceId;
	protected boolean mEnded;
	
	/**
	 * Starts with the constructor's listener; controllers append their own with addListener, and
	 * all are called in the order they were added.
	 */
	protected ArrayList<RemoteControllerCommandListener> mListeners;
	protected Timer mTimerHandler;
	
	public RemoteControllerCommand(Activity owner, RemoteControllerCommandListener listener, String deviceId)
	{
		mAppActivity = owner;
		mListeners = new ArrayList<RemoteControllerCommandListener>();
		mListeners.add(listener);
		mDeviceId = deviceId;
		mEnded = false;
	}
	
	public void addListener(RemoteControllerCommandListener listener)
	{
		mListeners.add(listener);
	}

	public String getDeviceId()
	{
		return mDeviceId;
	}
	
	public void reportSuccess()
	{
		if (!mEnded)
		{
			stopTimeout();
			mEnded = true;
			mAppActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					for (RemoteControllerCommandListener listener : mListeners)
					{
						listener.onSuccess();
					}
				}
			});
		}
	}
	
	public void reportProgress(final int progress)
	{
		mAppActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run()
			{
				for (RemoteControllerCommandListener listener : mListeners)
				{
					listener.onProgress(progress);
				}
			}
		});
	}
	
	/**
	 * Logs the error to ErrorLog on the calling thread before the listeners run.
	 */
	public void reportError(final int errorCode, final String errorMessage)
	{
		if (!mEnded)
		{
			stopTimeout();
			mEnded = true;
			ErrorLog.addError(errorCode, errorMessage);
			mAppActivity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run()
				{
					for (RemoteControllerCommandListener listener : mListeners)
					{
						listener.onError(errorCode, errorMessage);
					}
				}
			});
		}
	}
	
	/**
	 * params are not read here. Ticks run on the Timer's own background thread every 100 ms after
	 * a 100 ms delay, so onTimeoutTicked must not touch views directly.
	 */
	public void startCommand(Object[] params)
	{
		mTimerHandler = new Timer();
		mTimerHandler.scheduleAtFixedRate(new TimerTask() 
				{
					@Override
					public void run() 
					{
						onTimeoutTicked();
					}
				}, 100, 100);
	}
	
	protected void stopTimeout()
	{
		if (mTimerHandler != null)
		{
			mTimerHandler.cancel();
			mTimerHandler = null;
		}
	}
	
	/**
	 * Empty here; at the fixed rate, ten calls mark about one second for a subclass measuring a
	 * timeout.
	 */
	protected void onTimeoutTicked()
	{
		
	}

}
