package com.talrifen.view.videoplayer;

import android.content.Context;
import android.hardware.SensorEvent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.talrifen.Native;

import java.io.IOException;

/**
 * The 360-degree video surface of TalrifenVrVideoView, tied to an engine element by handle. It
 * plays the video through MediaPlayer in the states below and tells the engine of each change as
 * PlayStateChange (1 stopped, 2 paused, 3 playing, 8 ended, 10 ready, the codes the SDK listener
 * of TalrifenVrVideoView sends) and of a failure as MediaError (MediaPlayer's error code). Touch
 * and, in VR mode, the gyroscope steer the view angle (yaw, pitch in degrees). The frames go to
 * this surface as decoded; drawing them onto a sphere at the view angle is the GL renderer's part.
 */
public class VrVideoGLSurfaceView extends SurfaceView implements SurfaceHolder.Callback,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private static final String LOG_TAG = "VrVideoGLSurfaceView";

	public static final int STATE_ERROR = -1;
	public static final int STATE_IDLE = 0;
	public static final int STATE_PREPARING = 1;
	public static final int STATE_PREPARED = 2;
	public static final int STATE_PLAYING = 3;
	public static final int STATE_PAUSED = 4;
	public static final int STATE_PLAYBACK_COMPLETED = 5;

	private static final float DEGREES_PER_PIXEL = 0.1f;

	private long handle;
	private int currentState = STATE_IDLE;
	private int targetState = STATE_IDLE;

	private MediaPlayer mediaPlayer = null;
	private SurfaceHolder surfaceHolder = null;
	private float volume = 1.0f;
	private boolean mute = false;
	private boolean loop = false;
	private int seekWhenPrepared = 0;

	private boolean vrMode = false;
	private float yaw = 0;
	private float pitch = 0;
	private float touchX;
	private float touchY;
	private long sensorTimestamp = 0;

	public VrVideoGLSurfaceView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public void setHandle(long handle) {
		this.handle = handle;
	}

	/**
	 * Drops the current player and prepares the new source; setTargetState(STATE_PLAYING) starts
	 * it once prepared.
	 */
	public void setVideoURI(Uri uri) {
		seekWhenPrepared = 0;
		release();
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setDataSource(getContext(), uri);
			if (surfaceHolder != null) {
				mediaPlayer.setDisplay(surfaceHolder);
			}
			mediaPlayer.prepareAsync();
			currentState = STATE_PREPARING;
		} catch (IOException e) {
			Log.e(LOG_TAG, "Unable to open " + uri, e);
			onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (IllegalArgumentException e) {
			Log.e(LOG_TAG, "Unable to open " + uri, e);
			onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	public void setTargetState(int state) {
		targetState = state;
	}

	public int getCurrentState() {
		return currentState;
	}

	private boolean isInPlaybackState() {
		return mediaPlayer != null && currentState != STATE_ERROR && currentState != STATE_IDLE
				&& currentState != STATE_PREPARING;
	}

	public void start() {
		if (isInPlaybackState()) {
			mediaPlayer.start();
			currentState = STATE_PLAYING;
			sendPlayState(3);
		}
		targetState = STATE_PLAYING;
	}

	public void pause() {
		if (isInPlaybackState() && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			currentState = STATE_PAUSED;
			sendPlayState(2);
		}
		targetState = STATE_PAUSED;
	}

	public void stopPlayback() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			release();
			targetState = STATE_IDLE;
			sendPlayState(1);
		}
	}

	private void release() {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		currentState = STATE_IDLE;
	}

	/** In milliseconds, or -1 before the video is prepared. */
	public int getDuration() {
		return isInPlaybackState() ? mediaPlayer.getDuration() : -1;
	}

	/** 0.0 (silent) to 1.0 (full). */
	public void setVolume(float volume) {
		this.volume = volume;
		applyVolume();
	}

	public void setMute(boolean mute) {
		this.mute = mute;
		applyVolume();
	}

	private void applyVolume() {
		if (isInPlaybackState()) {
			float level = mute ? 0.0f : volume;
			mediaPlayer.setVolume(level, level);
		}
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
		if (isInPlaybackState()) {
			mediaPlayer.setLooping(loop);
		}
	}

	/** Seeks to that many seconds, at once or when the video is prepared. */
	public void setCurrentTime(float seconds) {
		int msec = (int) (seconds * 1000);
		if (isInPlaybackState()) {
			mediaPlayer.seekTo(msec);
		} else {
			seekWhenPrepared = msec;
		}
	}

	/** In VR mode the gyroscope turns the view with the device. */
	public void set360VRMode(boolean vrMode) {
		this.vrMode = vrMode;
		sensorTimestamp = 0;
	}

	public void setTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			yaw += (touchX - event.getX()) * DEGREES_PER_PIXEL;
			pitch = Math.max(-90, Math.min(90, pitch + (event.getY() - touchY) * DEGREES_PER_PIXEL));
			// fall through
		case MotionEvent.ACTION_DOWN:
			touchX = event.getX();
			touchY = event.getY();
			break;
		}
	}

	/**
	 * The gyroscope gives the angular speed in rad/s about the device's x and y axes; its time
	 * integral turns the view.
	 */
	public void setSensorEvent(SensorEvent event) {
		if (!vrMode) {
			return;
		}
		if (sensorTimestamp != 0) {
			float seconds = (event.timestamp - sensorTimestamp) * 1.0e-9f;
			pitch = Math.max(-90, Math.min(90, pitch + (float) Math.toDegrees(event.values[0] * seconds)));
			yaw += (float) Math.toDegrees(event.values[1] * seconds);
		}
		sensorTimestamp = event.timestamp;
	}

	private void sendPlayState(int state) {
		Native.SendWapperEvent(handle, "_on_plugin_event", "PlayStateChange", Integer.toString(state));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		currentState = STATE_PREPARED;
		mp.setLooping(loop);
		applyVolume();
		if (seekWhenPrepared != 0) {
			mp.seekTo(seekWhenPrepared);
		}
		sendPlayState(10);
		if (targetState == STATE_PLAYING) {
			start();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		currentState = STATE_PLAYBACK_COMPLETED;
		targetState = STATE_PLAYBACK_COMPLETED;
		sendPlayState(8);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(LOG_TAG, "Error: " + what + "," + extra);
		currentState = STATE_ERROR;
		targetState = STATE_ERROR;
		Native.SendWapperEvent(handle, "_on_plugin_event", "MediaError", Integer.toString(what));
		return true;
	}

	/**
	 * The player goes with the view (TalrifenVrVideoView's close removes it).
	 */
	@Override
	protected void onDetachedFromWindow() {
		release();
		super.onDetachedFromWindow();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		if (mediaPlayer != null) {
			mediaPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceHolder = null;
		if (mediaPlayer != null) {
			mediaPlayer.setDisplay(null);
		}
	}
}
