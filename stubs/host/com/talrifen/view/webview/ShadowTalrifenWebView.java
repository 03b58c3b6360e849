/*
 * Stand-in for the native engine (libtalrifen17): the native declared in view/webview/TalrifenWebView.
 */
package com.talrifen.view.webview;

import com.talrifen.engine.EngineRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(TalrifenWebView.class)
public class ShadowTalrifenWebView extends ShadowWebView {

	@Implementation
	protected void sendWebviewEvent(int type) {
		EngineRecord.record("sendWebviewEvent", type);
	}
}
