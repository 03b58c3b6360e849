/*
 * Stand-in for the Google VR SDK's 360-degree video widget (com.google.vr.sdk.widgets.video),
 * a renderer that no registry serves. It draws and plays nothing: it checks that a local video
 * exists and reports the load to its listener. Only the members this project calls.
 */
package com.google.vr.sdk.widgets.video;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class VrVideoView extends FrameLayout {

	public static class Options {
		public static final int TYPE_MONO = 1;
		public int inputType = TYPE_MONO;
	}

	private VrVideoEventListener listener = new VrVideoEventListener();

	public VrVideoView(Context context) {
		super(context);
	}

	public void setEventListener(VrVideoEventListener listener) {
		this.listener = listener;
	}

	public void setFullscreenButtonEnabled(boolean enabled) {
	}

	public void setStereoModeButtonEnabled(boolean enabled) {
	}

	public void setTouchTrackingEnabled(boolean enabled) {
	}

	public void setInfoButtonEnabled(boolean enabled) {
	}

	public void setTransitionViewEnabled(boolean enabled) {
	}

	public void setDisplayMode(int mode) {
		listener.onDisplayModeChanged(mode);
	}

	/**
	 * A local file that does not exist throws; otherwise the load is reported on the UI thread
	 * (the widget shows itself full screen, so it need not be in a window).
	 */
	public void loadVideo(Uri uri, Options options) throws IOException {
		String path = uri.getPath();
		if (("file".equals(uri.getScheme()) || uri.getScheme() == null) && (path == null || !new File(path).exists())) {
			throw new FileNotFoundException(String.valueOf(uri));
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onLoadSuccess();
			}
		});
	}

	public void playVideo() {
	}

	public void pauseVideo() {
	}

	public void pauseRendering() {
	}

	public void shutdown() {
	}
}
