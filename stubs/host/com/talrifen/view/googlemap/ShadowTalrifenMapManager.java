/*
 * Stand-in for the native engine (libtalrifen17): the native declared in view/googlemap/TalrifenMapManager.
 */
package com.talrifen.view.googlemap;

import com.talrifen.engine.EngineRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TalrifenMapManager.class)
public class ShadowTalrifenMapManager extends ShadowViewGroup {

	@Implementation
	protected void sendWebviewEvent(int nEventCode) {
		EngineRecord.record("sendWebviewEvent", nEventCode);
	}
}
