/*
 * Stand-in for Android's own part where Robolectric (the host here) does not play it: a bound
 * service is created and its binder handed to the binder, as Android would; the normal
 * permissions the manifest asks for are granted, as Android does at install; the app's own task
 * is listed as running, with TalrifenActivity on top; the active network, a connected mobile one,
 * carries its type name; the host's contacts, SMS and MMS providers (ContactsStandIn, SmsStandIn)
 * are registered; and the media framework opens a local video for MediaPlayer: a file that
 * exists plays for the duration its MP4 movie header (moov/mvhd) gives, any other source cannot
 * be opened.
 */
package com.talrifen.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;

import com.talrifen.TalrifenActivity;
import com.talrifen.deviceAPI.BluetoothLEAdapterService;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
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

		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				return openVideo(dataSource);
			}
		});
	}

	/** null (MediaPlayer cannot open it) unless the source is a local MP4 file. */
	private static ShadowMediaPlayer.MediaInfo openVideo(DataSource dataSource) {
		try {
			Field source = DataSource.class.getDeclaredField("dataSource");
			source.setAccessible(true);
			Uri uri = Uri.parse((String) source.get(dataSource));
			File file = new File(uri.getScheme() == null || "file".equals(uri.getScheme()) ? uri.getPath() : "");
			return file.isFile() ? new ShadowMediaPlayer.MediaInfo(mp4Duration(file), 0) : null;
		} catch (IOException e) {
			return null;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The duration in ms from the movie header box, moov/mvhd (version 0 or 1). */
	private static int mp4Duration(File file) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			while (true) {
				long size = in.readInt() & 0xffffffffL;
				String type = new String(new byte[] { in.readByte(), in.readByte(), in.readByte(), in.readByte() }, "US-ASCII");
				if (type.equals("mvhd")) {
					int version = in.readInt() >>> 24;
					in.skipNBytes(version == 1 ? 16 : 8);
					long timescale = in.readInt() & 0xffffffffL;
					long duration = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
					return (int) (duration * 1000 / timescale);
				} else if (!type.equals("moov")) {
					in.skipNBytes(size - 8);
				}
			}
		} finally {
			in.close();
		}
	}
}
