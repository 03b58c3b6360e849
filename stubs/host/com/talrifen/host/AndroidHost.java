/*
 * Stand-in for Android's own part where Robolectric (the host here) does not play it: a bound
 * service is created and its binder handed to the binder, as Android would; the normal
 * permissions the manifest asks for are granted, as Android does at install; the app's own task
 * is listed as running, with TalrifenActivity on top; the active network, a connected mobile one,
 * carries its type name; the host's contacts, SMS, MMS and media providers (ContactsStandIn,
 * SmsStandIn, MediaStoreStandIn) are registered; the media framework's part (MediaStandIn) is
 * set up; the device has a default input method, a keyboard id of the host's own; and its
 * external storage is mounted.
 */
package com.talrifen.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;

import com.talrifen.TalrifenActivity;
import com.talrifen.deviceAPI.BluetoothLEAdapterService;

import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public final class AndroidHost {

	private AndroidHost() {
	}

	/** Call before an activity of the project starts. */
	public static void prepare() {
		Application app = RuntimeEnvironment.getApplication();
		BluetoothLEAdapterService service = Robolectric.setupService(BluetoothLEAdapterService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothLEAdapterService.class), service.onBind(null));

		shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
				"android.permission.ACCESS_WIFI_STATE", "android.permission.VIBRATE", "android.permission.BLUETOOTH",
				"android.permission.BLUETOOTH_ADMIN", "android.permission.GET_TASKS");

		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = task.topActivity = new ComponentName(app, TalrifenActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);

		Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
		ShadowContentResolver.registerProviderInternal("mms", Robolectric.setupContentProvider(SmsStandIn.class, "sms"));

		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		MediaStandIn.prepare();

		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
				"com.talrifen.host/.Keyboard");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}
}
