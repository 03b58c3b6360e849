package com.talrifen.view.videoplayer;

import android.content.Context;
import android.hardware.SensorEvent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.SurfaceView;

/**
 * The 360-degree video surface of TalrifenVrVideoView, tied to an engine element by handle,
 * steered by touch and gyroscope, with a VR mode switch.
 */
public class VrVideoGLSurfaceView extends SurfaceView {
	public static final int STATE_ERROR = -1;
	public static final int STATE_IDLE = 0;
	public static final int STATE_PREPARING = 1;
	public static final int STATE_PREPARED = 2;
	public static final int STATE_PLAYING = 3;
	public static final int STATE_PAUSED = 4;
	public static final int STATE_PLAYBACK_COMPLETED = 5;

	private long handle;
	private int currentState = STATE_IDLE;
	private int targetState = STATE_IDLE;

	public VrVideoGLSurfaceView(Context context) {
		super(context);
	}

	public void setHandle(long handle) {
		this.handle = handle;
	}

	public void setVolume(float volume) {
	}

	public void setMute(boolean mute) {
	}

	public void setLoop(boolean loop) {
	}

	public void setCurrentTime(float seconds) {
	}

	public void set360VRMode(boolean vrMode) {
	}

	public int getCurrentState() {
		return currentState;
	}

	public void setVideoURI(Uri uri) {
	}

	public void setTargetState(int state) {
		targetState = state;
	}

	public void start() {
	}

	public void pause() {
	}

	public void stopPlayback() {
	}

	public int getDuration() {
		return 0;
	}

	public void setTouchEvent(MotionEvent event) {
	}

	public void setSensorEvent(SensorEvent event) {
	}
}
