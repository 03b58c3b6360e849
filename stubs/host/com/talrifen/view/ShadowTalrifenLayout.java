/*
 * Stand-in for the native engine (libtalrifen17): the native declared in view/TalrifenLayout.
 */
package com.talrifen.view;

import com.talrifen.engine.EngineRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TalrifenLayout.class)
public class ShadowTalrifenLayout extends ShadowViewGroup {

	@Implementation
	protected void setupJNI() {
		EngineRecord.record("setupJNI");
	}
}
