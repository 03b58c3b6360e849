/*
 * Drives AudioHandler with JSON commands for object "au" through the reflective exec helper, and
 * checks the SendDeviceEvent calls that come back through event(). start() grants audio and
 * storage permissions and records every MediaPlayer Robolectric creates. It then builds the
 * activity, makes the TALRIFEN folder under the files dir, and constructs the handler. Local
 * sounds are written by write() as LENGTH-ms MP4 data; remote ones come from a loopback HttpServer
 * that stop() shuts down. Some events are sent from the handler's own timer threads, so waitFor
 * and the repeat test poll with real sleeps as well as advancing the main looper.
 */
package com.talrifen.deviceAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.talrifen.Singletons;
import com.talrifen.TalrifenActivity;
import com.talrifen.TalrifenAppHelper;
import com.talrifen.engine.EngineRecord;
import com.talrifen.host.MediaStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * AudioHandler through the engine's entry point (TalrifenAppHelper.execDeviceAPI), with the host's
 * media framework (MediaStandIn); the sound files are MP4 movies of LENGTH ms.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioHandlerTest {

	/**
	 * Duration in ms of every movie written or served here; load reports it back as playtime.
	 */
	private static final int LENGTH = 3000;

	private TalrifenActivity activity;
	private File home;
	/**
	 * Filled by the create listener in creation order; players.get(0) is the first player created
	 * after the listener was set.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private HttpServer server;

	@Before
	public void start() {
		Singletons.reset();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO",
				"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		activity = Robolectric.buildActivity(TalrifenActivity.class).setup().get();
		EngineRecord.settle();
		// Targets given with EnvironmentPath "1" are looked up in this folder and reported with a
		// %USERAPP% prefix, as the load assertions show.
		home = new File(activity.getFilesDir(), "TALRIFEN");
		home.mkdirs();
		exec("{\"id\":\"au\",\"div\":\"AudioHandler\",\"method\":\"constructor\"}");
	}

	@After
	public void stop() {
		// Only the HTTP test sets server, so the null check keeps teardown of the other tests from
		// failing.
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Reached through reflection with setAccessible, so the method's access modifier does not
	 * matter. Any failure, including an exception thrown inside the handler and wrapped in
	 * InvocationTargetException, becomes an AssertionError that carries the cause. CameraTest
	 * reuses this and event().
	 */
	static void exec(String json) {
		try {
			Method m = TalrifenAppHelper.class.getDeclaredMethod("execDeviceAPI", String.class);
			m.setAccessible(true);
			m.invoke(TalrifenAppHelper.getInstance(), json);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The last event of that name sent for the object, or null. */
	static JSONObject event(String id, String name) {
		List<EngineRecord.Call> calls = EngineRecord.all("SendDeviceEvent");
		// Walks from the newest call back, so the latest matching event wins; arg 0 is the object
		// id, arg 1 the event name, arg 2 the JSON payload.
		for (int i = calls.size() - 1; i >= 0; i--) {
			if (id.equals(calls.get(i).arg(0)) && name.equals(calls.get(i).arg(1))) {
				try {
					return new JSONObject((String) calls.get(i).arg(2));
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		}
		return null;
	}

	private static String call(String method, String params) {
		// params is spliced in unquoted, so it must already be JSON text.
		return "{\"id\":\"au\",\"div\":\"AudioHandler\",\"method\":\"" + method + "\",\"params\":" + params + "}";
	}

	/**
	 * Every value goes as a string; playingeventtime 100 and intervaltimestate 0 are the same for
	 * every play in these tests.
	 */
	private static String play(String count, String start, String end) {
		return "{\"repeatcount\":\"" + count + "\",\"repeatstartpos\":\"" + start + "\",\"repeatstoppos\":\""
				+ end + "\",\"playingeventtime\":\"100\",\"intervaltimestate\":\"0\"}";
	}

	private void write(File file) throws Exception {
		// Parent folders are created so that the temp-folder test can write too.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(MediaStandIn.movie("M4A ", LENGTH));
		out.close();
	}

	/** Waits for the handler's timer threads: the last such event, once it has the reason given. */
	private static JSONObject waitFor(String name, int reason) throws Exception {
		// At most 50 tries 20 ms apart, about one second. It keeps waiting while there is no event
		// or while its reason differs, and returns the last event even on timeout, so the caller's
		// assertion shows the reason that actually arrived.
		for (int i = 0; i < 50 && (event("au", name) == null || event("au", name).getInt("reason") != reason); i++) {
			Thread.sleep(20);
		}
		return event("au", name);
	}

	@Test
	public void localFilePlaysWithEventsUntilStopped() throws Exception {
		write(new File(home, "a.mp3"));
		exec(call("load", "{\"target\":\"a.mp3\",\"EnvironmentPath\":\"1\"}"));
		JSONObject load = event("au", "_onload");
		// The app folder is replaced by %USERAPP% in the reported url.
		assertEquals("%USERAPP%a.mp3", load.getString("url"));
		assertEquals(LENGTH, load.getLong("playtime"));

		exec(call("play", play("1", "-1", "-1")));
		assertEquals(1, event("au", "_onplay").getInt("reason"));
		// The player itself is checked, so play must really start the MediaPlayer, not only send
		// the event.
		MediaPlayer player = players.get(0);
		assertTrue(player.isPlaying());
		// The reason-3 _onplaying comes from a timer thread, hence the wait.
		assertEquals(3, waitFor("_onplaying", 3).getInt("reason"));

		exec(call("movePos", "{\"desttime\":\"1000\"}"));
		// movePos echoes desttime back as curtime, here 1000.
		assertEquals(1000, event("au", "_onmovepos").getLong("curtime"));
		exec(call("pause", "{}"));
		assertEquals(6, event("au", "_onstop").getInt("reason"));
		exec(call("resume", "{}"));
		assertEquals(2, event("au", "_onplay").getInt("reason"));

		// Volume goes to the device's music stream through AudioManager rather than to the player,
		// so it is read back there.
		exec(call("setvolum", "{\"volume\":\"0.5\"}"));
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Pan splits the player's channel volumes as left = 1 − pan and right = pan, so 0.8 gives
		// 0.2 and 0.8.
		exec(call("setpan", "{\"pan\":\"0.8\"}"));
		assertEquals(0.2f, shadowOf(player).getLeftVolume(), 0.001f);
		assertEquals(0.8f, shadowOf(player).getRightVolume(), 0.001f);

		exec(call("stop", "{}"));
		// Stop reports reason 5, unlike pause's 6 above and play-to-end's 4 in the HTTP test.
		assertEquals(5, event("au", "_onstop").getInt("reason"));
		assertTrue(!player.isPlaying());
	}
	@Test
	public void httpUrlLoadsAndPlaysToItsEnd() throws Exception {
		final int[] gets = new int[1];
		// Port 0 lets the OS choose a free port, which is read back to build the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/s.mp3", exchange -> {
			// Counts requests, so the test can show that load fetched the URL at least once.
			gets[0]++;
			byte[] body = MediaStandIn.movie("M4A ", LENGTH);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/s.mp3";

		exec(call("load", "{\"target\":\"" + url + "\",\"EnvironmentPath\":\"1\"}"));
		// Remote URLs are reported as given, with no prefix.
		assertEquals(url, event("au", "_onload").getString("url"));
		assertTrue(gets[0] > 0);

		exec(call("play", play("1", "-1", "-1")));
		assertEquals(1, event("au", "_onplay").getInt("reason"));
		// Idling the main looper 100 ms past LENGTH lets the completion run, which sends _onstop
		// with reason 4.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 100));
		JSONObject end = event("au", "_onstop");
		assertNotNull(end);
		assertEquals(4, end.getInt("reason"));
	}

	@Test
	public void missingFileSendsItsErrorNumberAndAnUnreadableOneNoLength() throws Exception {
		exec(call("load", "{\"target\":\"none.mp3\",\"EnvironmentPath\":\"1\"}"));
		JSONObject error = event("au", "_onerror");
		assertEquals("1001", error.getString("errorcode"));
		assertEquals("%USERAPP%none.mp3", error.getString("url"));
		// A missing file gives _onerror 1001 with the prefixed url and no _onload at all.
		assertEquals(null, event("au", "_onload"));

		// a file that the player cannot prepare loads without a length
		Files.write(new File(home, "notes.mp3").toPath(), "no sound".getBytes(StandardCharsets.US_ASCII));
		exec(call("load", "{\"target\":\"notes.mp3\",\"EnvironmentPath\":\"1\"}"));
		// A file that exists but cannot be prepared still loads, reporting playtime -3 instead of
		// a length.
		assertEquals(-3, event("au", "_onload").getLong("playtime"));
	}

	@Test
	public void playerErrorReachesEngine() throws Exception {
		// From here on, every new player reports a length of LENGTH and fails at 500 ms with these
		// two codes.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
			info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
			return info;
		});
		write(new File(home, "bad.mp3"));
		exec(call("shotplay", "{\"filePath\":\"bad.mp3\",\"EnvironmentPath\":\"1\"}"));
		assertEquals(1, event("au", "_onplay").getInt("reason"));
		// 600 ms passes the scheduled error; its two codes come back as errorcode and errormsg,
		// followed by _onstop with reason 4.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		JSONObject error = event("au", "_onerror");
		assertNotNull(error);
		assertEquals(MediaPlayer.MEDIA_ERROR_UNKNOWN, error.getInt("errorcode"));
		assertEquals(MediaPlayer.MEDIA_ERROR_MALFORMED, error.getInt("errormsg"));
		assertEquals(4, event("au", "_onstop").getInt("reason"));
	}

	@Test
	public void recordingWritesIntoAppStorageAndReportsItsLength() throws Exception {
		// Taken before the start, so the elapsed time measured later bounds any recorded length.
		long begun = System.nanoTime();
		exec(call("recordingStart", "{\"audiofile\":\"memo.wav\",\"samplerate\":\"8000\",\"channelconfig\":\"1\","
				+ "\"audioFormat\":\"AMR_NB\",\"EnvironmentPath\":\"1\",\"intervaltimestate\":\"0\","
				+ "\"playingeventtime\":\"100\"}"));
		JSONObject started = event("au", "_onrecording");
		assertEquals(1, started.getInt("reason"));
		// The handler reports the file as memo.mp3 although memo.wav was asked for.
		assertEquals("%USERAPP%memo.mp3", started.getString("url"));
		assertEquals(3, waitFor("_onrecording", 3).getInt("reason"));

		exec(call("recordingStop", "{}"));
		long recorded = (System.nanoTime() - begun) / 1000000;
		JSONObject stop = event("au", "_onstop");
		assertNotNull(stop);
		assertEquals(5, stop.getInt("reason"));
		// curtime must be positive and no more than the wall time since before the start; for
		// example, if 150 ms elapsed, curtime must lie in 1..150.
		assertTrue(stop.getLong("curtime") + " of " + recorded, stop.getLong("curtime") > 0 && stop.getLong("curtime") <= recorded);
		assertTrue(new File(home, "memo.mp3").isFile());
		assertEquals("%USERAPP%memo.mp3", stop.getString("url"));
	}

	@Test
	public void repeatplayPlaysTheSectionCountTimes() throws Exception {
		write(new File(home, "a.mp3"));
		exec(call("load", "{\"target\":\"a.mp3\",\"EnvironmentPath\":\"1\"}"));
		exec(call("repeatplay", play("2", "500", "1500")));
		// repeatplay starts at the section start, 500.
		assertEquals(500, event("au", "_onplay").getLong("curtime"));
		// The section end is checked on the handler's own timer thread, against the player's clock.
		long played = 0;
		// Each round advances the player clock 50 ms through the main looper, then sleeps 60 ms of
		// real time so the handler's timer thread can see it; the loop stops at 4000 ms.
		while (event("au", "_onstop") == null && played < 4000) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			played += 50;
			Thread.sleep(60);
		}
		assertEquals(5, event("au", "_onstop").getInt("reason"));
		// The section is 1500 − 500 = 1000 ms, played 2 times for about 2000 ms, so the stop must
		// land between 2000 and 3000 ms of player clock.
		assertTrue("played " + played, played > 2000 && played < 3000);
	}

	@Test
	public void resumeStartsOnlyAPausedPlayer() throws Exception {
		write(new File(home, "a.mp3"));
		exec(call("load", "{\"target\":\"a.mp3\",\"EnvironmentPath\":\"1\"}"));
		exec(call("play", play("1", "-1", "-1")));
		exec(call("stop", "{}"));
		// The player was stopped, not paused, so resume must not restart it; the last _onplay
		// stays the reason-1 one from play.
		exec(call("resume", "{}"));
		assertEquals(1, event("au", "_onplay").getInt("reason"));
	}

	@Test
	public void anEmptyPrefixTakesTheNameAsGiven() throws Exception {
		// A unique folder under the JVM temp dir, outside app storage.
		File dir = new File(System.getProperty("java.io.tmpdir"), "au" + System.nanoTime());
		write(new File(dir, "a.mp3"));
		// With EnvironmentPath "0", the target is used as the full path with no prefix.
		exec(call("load", "{\"target\":\"" + dir + "/a.mp3\",\"EnvironmentPath\":\"0\"}"));
		assertEquals(LENGTH, event("au", "_onload").getLong("playtime"));

		// The length is kept so the test can later show that recording left the loaded file
		// untouched.
		long size = new File(dir, "a.mp3").length();
		exec(call("recordingStart", "{\"audiofile\":\"" + dir + "/a.wav\",\"samplerate\":\"8000\",\"channelconfig\":\"1\","
				+ "\"audioFormat\":\"AMR_NB\",\"EnvironmentPath\":\"0\",\"intervaltimestate\":\"0\",\"playingeventtime\":\"100\"}"));
		// Since recording reports .wav targets as .mp3 (see the recording test), a.wav names the
		// a.mp3 just loaded; the start sends _onerror 1306 instead.
		assertEquals("1306", event("au", "_onerror").getString("errorcode"));
		exec(call("recordingStop", "{}"));
		assertEquals(size, new File(dir, "a.mp3").length());
	}
}
