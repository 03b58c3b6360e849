/*
 * Process-wide singleton that connects Firebase Cloud Messaging to the configured handler and to
 * the native layer. startup initialises Firebase from the notification config. It then reports a
 * pending token, resends a known one, or asks Firebase for a new one. Incoming messages go through
 * the handleMessage overloads, which filter and wrap them. If events are enabled, they go to the
 * handler and are forwarded asynchronously as native events; otherwise the handler posts a
 * notification. The token and an "updated" flag live in a private preferences file shared by
 * startup, onRegistered and storeRegistrationId. Native events carry reason codes 100, 110, 200 or
 * 300.
 */
package com.talrifen.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;
import com.talrifen.Native;
import com.talrifen.TalrifenActivity;
import com.talrifen.TalrifenConfig;
import com.talrifen.TalrifenResourceManager;
import com.talrifen.util.ThreadUtils;

import org.json.JSONObject;

public class TalrifenNotificationManager
{
	private static final String LOG_TAG							= "NXNotificationManager";

	private static final String PROPERTY_REG_ID					= "registration_id";
	/**
	 * True while a stored token still has to be reported through onRegistered. storeRegistrationId
	 * and updateRegistrationId can set it, and a successful onRegistered clears it.
	 */
	private static final String PROPERTY_REG_ID_UPDATED			= PROPERTY_REG_ID + "_updated";

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST	= 9000;

	private Context context;

	private static TalrifenNotificationManager INSTANCE = null;

	private TalrifenConfig config;
	/**
	 * When true, messages go to the handler's message callback and are forwarded as native events.
	 * When false, the handler's notify posts a notification instead. Starts false.
	 */
	private boolean enableEvents;

	private TalrifenNotificationManager(Context context, TalrifenConfig config)
	{
		this.context = context;
		this.config = config;
		this.enableEvents = false;
	}

	/**
	 * Only the first call builds the instance; later calls return it and ignore their config
	 * argument. Keeping the application context rather than the passed one stops the singleton
	 * from holding on to an activity.
	 */
	public static synchronized TalrifenNotificationManager createInstance(Context context, TalrifenConfig config)
	{
		if (INSTANCE == null)
		{
			INSTANCE = new TalrifenNotificationManager(context.getApplicationContext(), config);
		}
		return INSTANCE;
	}

	/**
	 * Returns null until createInstance or getInstance(Context) has run.
	 */
	public static synchronized TalrifenNotificationManager getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Works like createInstance but takes the config from TalrifenResourceManager. The resource
	 * manager is fetched even when the instance already exists.
	 */
	public static TalrifenNotificationManager getInstance(Context context)
	{
		synchronized (TalrifenNotificationManager.class)
		{
			TalrifenResourceManager resourceManager = TalrifenResourceManager.getInstance(context);
			if (INSTANCE == null)
			{
				INSTANCE = new TalrifenNotificationManager(context.getApplicationContext(), resourceManager.getConfig());
			}
		}
		return INSTANCE;
	}

	public TalrifenConfig getConfig()
	{
		return this.config;
	}

	public boolean isEnableEvents()
	{
		return enableEvents;
	}

	public void setEnableEvents(boolean enableEvents)
	{
		this.enableEvents = enableEvents;
	}

	@Deprecated
	public String getProjectId()
	{
		return this.config.getNotificationConfig().getProjectId();
	}

	@Deprecated
	public String getProjectNumber()
	{
		return this.config.getNotificationConfig().getProjectNumber();
	}

	@Deprecated
	public String getApiKey()
	{
		return this.config.getNotificationConfig().getApiKey();
	}

	public boolean isEnable()
	{
		return config.enableNotification();
	}

	public TalrifenNotificationHandler getHandler()
	{
		return config.getNotificationHandler();
	}

	public void startup() throws TalrifenNotificationException
	{
		// When notifications are disabled in the config nothing happens, not even Firebase setup.
		if(!config.enableNotification())
			return;

		// Firebase starts from the config: the project number is the sender id, and
		// Firebase also takes an application id not of the form "1:..." as that number.
		if (FirebaseApp.getApps(context).isEmpty())
		{
			// Runs only when no Firebase app exists yet, so a second startup call reuses the first
			// initialisation.
			FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
					.setProjectId(getProjectId())
					.setGcmSenderId(getProjectNumber())
					.setApplicationId(getProjectNumber())
					.setApiKey(getApiKey())
					.build());
		}

		// There are three cases. A token flagged as pending is reported through onRegistered. A
		// stored, already reported token is only resent to the native layer. With no stored token,
		// a new one is requested from Firebase.
		if (isUpdated())
		{
			String regId = getRegistrationId();
			onRegistered(regId);
		}
		else
		{
			String regId = getRegistrationId();
			if (regId != null)
			{
				callRegisterationMethod(regId);
			}
			else
			{
				FirebaseInstanceId.getInstance().getInstanceId()
				.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>()
				{
					@Override
					public void onComplete(@NonNull Task<InstanceIdResult> task)
					{
						if (!task.isSuccessful())
						{
							// A failed fetch stores nothing, so the next startup asks Firebase
							// again.
							onError(new TalrifenNotificationException("getInstanceId failed", task.getException()));
							return;
						}

						String newRegId = task.getResult().getToken();
						// The token is saved with the flag cleared before it is reported. If
						// onRegistered throws, the token is saved again with the flag set, so the
						// next startup retries the report.
						storeRegistrationId(newRegId, false);

						try
						{
							onRegistered(newRegId);
						}
						catch (TalrifenNotificationException e)
						{
							storeRegistrationId(newRegId, true);
							onError(e);
						}
					}
				});
			}
		}
	}

	/**
	 * Every overload returns false for null input or a message with no fields, and returns true
	 * once the event has been queued.
	 */
	protected boolean fireNotificationEvent(Intent intent)
	{
		if(intent == null)
			return false;
		return fireNotificationEvent(intent.getExtras());
	}

	protected boolean fireNotificationEvent(Bundle extras)
	{
		if(extras == null)
			return false;
		TalrifenNotificationMessage message = new TalrifenNotificationMessage(extras);
		if(message.getMessages().size() > 0)
			return fireNotificationEvent(message);
		return false;
	}

	protected boolean fireNotificationEvent(TalrifenNotificationMessage message)
	{
		Log.d(LOG_TAG, "fireNotificationEvent: message -> " + message.toJSONString());

		if(message.getMessages().size() <= 0)
			return false;

		// The native call runs on an AsyncTask background thread, so a true result means queued,
		// not delivered.
		new AsyncTask<TalrifenNotificationMessage, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(TalrifenNotificationMessage... args)
			{
				TalrifenNotificationMessage message = args[0];
				callNotificationEventMethod(message);

				return true;
			}
		}.execute(message);

		return true;
	}

	/**
	 * Get registration ID from shared preferences.
	 *
	 * @return Registration ID
	 */
	public String getRegistrationId()
	{
		final SharedPreferences prefs = getPreferences();

		String registrationId = prefs.getString(PROPERTY_REG_ID, null);
		return registrationId;
	}

	/**
	 * Marks the given token as pending, so the next startup passes it to onRegistered.
	 */
	public void updateRegistrationId(String regId)
	{
		storeRegistrationId(regId, true);
	}

	/**
	 * Firebase Messaging MessageService 로 부터 전달된 Message 를 처리한다.
	 *
	 * @param remoteMessage Firebase에서 전달하는 message
	 * @return message가 처리된 경우 return true,
	 * 그렇지 않을 경우 return false.
	 */
	public boolean handleMessage(RemoteMessage remoteMessage)
	{
		if(!isEnable())
			return false;

		return handleMessage(new TalrifenNotificationMessage(remoteMessage));
	}

	/**
	 * Only intents made for this feature pass: an action starting with ACTION, as DefaultHandler
	 * sets, or a true KEY extra, as toBundle adds. Anything else returns false without reaching
	 * the handler.
	 */
	public boolean handleMessage(Intent intent)
	{
		if(!isEnable())
			return false;

		if(intent == null)
			return false;
		Bundle extras = intent.getExtras();
		if(extras == null)
			return false;

		// Filters for Message
		boolean available = false;
		String action = intent.getAction();
		if(action != null && action.startsWith(TalrifenNotificationMessage.ACTION))
		{
			available = true;
		}
		else
		{
			boolean value = intent.getExtras().getBoolean(TalrifenNotificationMessage.KEY, false);
			if(value)
			{
				available = true;
			}
		}

		if(!available)
			return false;
		return handleMessage(new TalrifenNotificationMessage(extras));
	}

	/**
	 * Returns false for an empty message, or when the handler throws, after onError has run. With
	 * events enabled, the handler sees the message first and the result is that of
	 * fireNotificationEvent. Otherwise the result is true once the handler's notify returns.
	 */
	public boolean handleMessage(TalrifenNotificationMessage message)
	{
		if(message.getMessages().size() <= 0)
			// Invalid message
			return false;

		if(isEnableEvents())
		{
			try
			{
				onMessage(message);
			}
			catch (TalrifenNotificationException e)
			{
				onError(e);
				return false;
			}
			return fireNotificationEvent(message);
		}
		else
		{
			try
			{
				onNotify(context, message);
			}
			catch (TalrifenNotificationException e)
			{
				onError(e);
				return false;
			}
			return true;
		}
	}



	private void callNotificationEventMethod(TalrifenNotificationMessage message)
	{
		// Reason 200 puts the message fields as a JSON object under messages, for example
		// {"reason":200,"messages":{"alert":"Hi"}}.
		Native.SendApplicationEvent
		(
			"on_fire_onnotification",
			"{\"reason\":200,"
			+ "\"messages\":" + message.toJSONString() + "}"
		);
	}

	private void callRegisterationMethod(String regId)
	{
		// Resends a known token to the native layer as a system event. Unlike onRegistered, it
		// neither calls the handler nor touches the flag.
		Native.SendSystemEvent("_setNotificationToken", regId);
	}

	private boolean isUpdated()
	{
		final SharedPreferences prefs = getPreferences();

		boolean isUpdated = prefs.getBoolean(PROPERTY_REG_ID_UPDATED, false);

		return isUpdated;
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices()
	{
		// Returns true only when Play services report SUCCESS. For a user-resolvable problem, the
		// error dialog is shown on the UI thread, and only if a TalrifenActivity instance exists.
		int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

		if (resultCode != ConnectionResult.SUCCESS)
		{
			if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode))
			{
				final TalrifenActivity activity = TalrifenActivity.getInstance();
				if (activity != null)
					ThreadUtils.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							GoogleApiAvailability.getInstance()
							.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
							.show();
						}
					});
			}
			else
			{
				Log.e(LOG_TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	/**
	 * Notification 관련 SharedPreferences를 반환한다.
	 * @return
	 */
	private SharedPreferences getPreferences()
	{
		// This file is separate from the "talrifen" preferences used by TalrifenNotificationUtils.
		return context.getSharedPreferences("talrifen-notification", Context.MODE_PRIVATE);
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private int getAppVersion()
	{
		try
		{
			// A lookup failure for the app's own package is reported through onError and then
			// rethrown unchecked, so callers never get a fallback value.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			onError(new TalrifenNotificationException(e));
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private void storeRegistrationId(String regId)
	{
		storeRegistrationId(regId, true);
	}

	/**
	 * commit writes synchronously, so the token and flag are on disk before the caller goes on,
	 * for example before onRegistered runs.
	 */
	private void storeRegistrationId(String regId, boolean isUpdated)
	{
		final SharedPreferences prefs = getPreferences();

		SharedPreferences.Editor editor = prefs.edit();

		editor.putString(PROPERTY_REG_ID, regId);
		editor.putBoolean(PROPERTY_REG_ID_UPDATED, isUpdated);
		editor.commit();
	}

	/**
	 * Logs the exception and passes it to the handler if one is configured. It then sends reason
	 * 300 with the message JSON-quoted; a null message becomes the text "null" through
	 * String.valueOf.
	 */
	protected void onError(TalrifenNotificationException e)
	{
		Log.e(LOG_TAG, "onError: " + e.getLocalizedMessage(), e);

		TalrifenNotificationHandler handler = config.getNotificationHandler();
		if (handler != null)
			handler.error(e);

		// fire notification event
		String errorMessage = e.getLocalizedMessage();
		Native.SendApplicationEvent
		(
			"on_fire_onnotification",
			"{\"reason\":300,"
			+ "\"messages\":\"\","
			+ "\"error\":" + JSONObject.quote(String.valueOf(errorMessage)) + "}"
		);
	}

	/**
	 * If the handler throws, the method exits before the native event and before the flag is
	 * cleared, so the token stays pending. On success it sends reason 100 with the token and
	 * clears the flag.
	 */
	protected void onRegistered(String regId) throws TalrifenNotificationException
	{
		TalrifenNotificationHandler handler = config.getNotificationHandler();
		if(handler != null)
			handler.registered(regId);

		// fire notification event
		Native.SendApplicationEvent("on_fire_onnotification", "{\"reason\":100,"
				+ "\"messages\":\"\","
				+ "\"token\":\"" + regId + "\"}");
		final SharedPreferences prefs = getPreferences();

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PROPERTY_REG_ID_UPDATED, false);
		editor.commit();
	}

	/**
	 * Sends reason 110 with a null token after the handler's unregistered callback. The stored
	 * token is left as it is.
	 */
	@Deprecated
	protected void onUnregistered(String regId) throws TalrifenNotificationException
	{
		TalrifenNotificationHandler handler = config.getNotificationHandler();
		if (handler != null)
			handler.unregistered(regId);

		// fire notification event
		Native.SendApplicationEvent
		(
			"on_fire_onnotification",
			"{\"reason\":110,"
			+"\"messages\":\"\","
			+ "\"token\":null}"
		);
	}

	protected void onMessage(TalrifenNotificationMessage message) throws TalrifenNotificationException
	{
		TalrifenNotificationHandler handler = config.getNotificationHandler();
		if (handler != null)
			handler.message(message);
	}

	/**
	 * Without a configured handler nothing is posted and no error is raised.
	 */
	protected void onNotify(Context context, TalrifenNotificationMessage message) throws TalrifenNotificationException
	{
		TalrifenNotificationHandler handler = config.getNotificationHandler();
		if (handler != null)
			handler.notify(context, message);
	}
}
