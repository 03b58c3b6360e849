/*
 * Robolectric tests drive the VR video plugin view through setProperty and callMethod, then check
 * what it reports to the engine and what happens to its MediaPlayer and the gyroscope. start()
 * builds the activity with a gyroscope present and creates the view, so each test begins with an
 * empty record. Each MediaPlayer the code creates is caught as it is made. playStates() reduces
 * the recorded SendWapperEvent calls to "name:value" strings. player() reads the newest shadow
 * player, which is the live one after a stop has released the old one and play has loaded the URL
 * again.
 */
package com.talrifen.view.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.talrifen.Singletons;
import com.talrifen.TalrifenActivity;
import com.talrifen.engine.EngineRecord;
import com.talrifen.host.MediaStandIn;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.util.ResourceUtils;
import com.talrifen.view.TalrifenLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class TalrifenVrVideoViewTest {
	/**
	 * Handle the plugin view is created with; playStates() asserts that every recorded event
	 * carries it.
	 */
	private static final long HANDLE = 0x61L;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Filled by the create listener in creation order: index 0 is the first player, the last is
	 * the current one.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private TalrifenPluginView video;
	private ShadowSensorManager sensors;

	@Before
	public void start() throws Exception {
		Singletons.reset();
		// Registered before the activity and view are built, so no player created while they start
		// is missed.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		TalrifenActivity activity = Robolectric.buildActivity(TalrifenActivity.class).setup().get();
		// Waits for the engine's start-up work before the layout is read.
		EngineRecord.settle();
		// a phone with a gyroscope
		sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
		// Added before the plugin view is created; the gyroscope test relies on it to see the view
		// registered as a listener.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
		TalrifenLayout layout = (TalrifenLayout) activity.findViewById(ResourceUtils.getInstance().getResourceID(4, "id"));
		video = layout.createPluginView("TalrifenVrVideoView", HANDLE, layout.getMainView().getHandle(),
				new Rect(0, 0, 320, 180), layout.getMainView());
		// Drops the records made while starting, so playStates() lists only calls made by the test
		// itself.
		EngineRecord.clear();
	}

	/** A 360 video file as a camera writes it, here only its MP4 movie header: 3 s long. */
	private String video360(String name) throws IOException {
		// The TemporaryFolder rule deletes this file after each test; the returned string is a
		// file: URI.
		File file = folder.newFile(name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(MediaStandIn.movie("isom", 3000));
		out.close();
		return Uri.fromFile(file).toString();
	}

	private List<String> playStates() {
		List<String> states = new ArrayList<String>();
		// Argument 2 is the event name and argument 3 its value, joined as in
		// "PlayStateChange:10".
		for (EngineRecord.Call call : EngineRecord.all("SendWapperEvent")) {
			assertEquals(HANDLE, call.arg(0));
			assertEquals("_on_plugin_event", call.arg(1));
			states.add(call.arg(2) + ":" + call.arg(3));
		}
		return states;
	}

	private ShadowMediaPlayer player() {
		return Shadow.extract(players.get(players.size() - 1));
	}

	@Test
	public void playsPausesEndsAndStopsALocalVideoWithItsProperties() throws Exception {
		video.setProperty("URL", video360("dive.mp4"));
		video.setProperty("repeat", "false");
		EngineRecord.settle();
		assertEquals("[PlayStateChange:10]", playStates().toString());

		video.setProperty("volume", "0.5");
		assertEquals(0.5f, player().getLeftVolume(), 0);
		video.setProperty("mute", "true");
		assertEquals(0f, player().getLeftVolume(), 0);
		// currenttime is given in seconds: "1.5" becomes a player position of 1500 ms.
		video.setProperty("currenttime", "1.5");
		EngineRecord.settle();
		assertEquals(1500, players.get(0).getCurrentPosition());

		assertEquals("true", video.callMethod("play", ""));
		assertEquals("true", video.callMethod("pause", ""));
		video.callMethod("play", "");
		// The position is 1500 ms into a 3000 ms movie, so 1500 ms of looper time plays it to its
		// end and the last event is recorded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals("[PlayStateChange:10, PlayStateChange:3, PlayStateChange:2, PlayStateChange:3, PlayStateChange:8]",
				playStates().toString());

		video.callMethod("stop", "");
		// stop adds the sixth event, index 5, and releases the player.
		assertEquals("PlayStateChange:1", playStates().get(5));
		assertEquals(ShadowMediaPlayer.State.END, player().getState());

		// from idle, play loads the URL again and starts it once prepared
		video.callMethod("play", "");
		EngineRecord.settle();
		assertEquals("[PlayStateChange:10, PlayStateChange:3]", playStates().subList(6, 8).toString());
		// The released player stays in END, so the STARTED state read here belongs to a newer
		// player.
		assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());

		video.hide();
		assertEquals(View.INVISIBLE, ((View) video).getVisibility());
		video.show();
		assertEquals(View.VISIBLE, ((View) video).getVisibility());
		video.callMethod("close", "");
		assertEquals(ShadowMediaPlayer.State.END, player().getState());
	}

	@Test
	public void closeWhilePlayingLetsGoOfTheGyroscopeAndThePlayer() throws Exception {
		video.setProperty("URL", video360("dive.mp4"));
		EngineRecord.settle();
		video.callMethod("play", "");
		// The view itself is the SensorEventListener: play registers it and close unregisters it.
		assertTrue(sensors.hasListener((SensorEventListener) video));
		video.callMethod("close", "");
		assertFalse(sensors.hasListener((SensorEventListener) video));
		assertEquals(ShadowMediaPlayer.State.END, player().getState());
	}

	@Test
	public void vr360FullScreenHandsTheVideoToTheVrWidget() throws Exception {
		// no video yet: nothing to hand over
		assertEquals("false", video.callMethod("vr360fullScreen", "360mono"));
		video.setProperty("URL", video360("dive.mp4"));
		EngineRecord.settle();
		video.callMethod("play", "");
		// Cleared so that only the events raised by the hand-over are checked.
		EngineRecord.clear();

		assertEquals("true", video.callMethod("vr360fullScreen", "360mono"));
		EngineRecord.settle();
		assertEquals("[PlayStateChange:2, PlayStateChange:10]", playStates().toString());
	}

	@Test
	public void aVideoThatDoesNotExistIsAMediaError() throws Exception {
		video.setProperty("URL", Uri.fromFile(new File(folder.getRoot(), "missing.mp4")).toString());
		EngineRecord.settle();
		// The file was never written, so loading the URL reports one MediaError carrying
		// MEDIA_ERROR_UNKNOWN.
		assertEquals("[MediaError:" + MediaPlayer.MEDIA_ERROR_UNKNOWN + "]", playStates().toString());

		assertEquals("true", video.callMethod("play", ""));
		EngineRecord.settle();
		// play still answers "true", but it adds no event and creates no second player.
		assertEquals(1, playStates().size());
		assertTrue(players.size() == 1);
	}
}
