/*
 * Stand-in for the native engine (libtalrifen17): the natives declared in TalrifenActivity.
 */
package com.talrifen;

import com.talrifen.engine.EngineRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(TalrifenActivity.class)
public class ShadowTalrifenActivity extends ShadowActivity {

	@Implementation
	protected void pausePlatform() {
		EngineRecord.record("pausePlatform");
	}

	@Implementation
	protected void resumePlatform() {
		EngineRecord.record("resumePlatform");
	}
}
