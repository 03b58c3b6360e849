/*
 * Stand-in for the Google VR SDK's video widget listener (com.google.vr.sdk.widgets.video), which
 * no registry serves. Only the callbacks that this project overrides.
 */
package com.google.vr.sdk.widgets.video;

public class VrVideoEventListener {
	public void onLoadSuccess() {
	}

	public void onLoadError(String errorMessage) {
	}

	public void onClick() {
	}

	public void onDisplayModeChanged(int newDisplayMode) {
	}

	public void onNewFrame() {
	}

	public void onCompletion() {
	}
}
