package com.talrifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talrifen.engine.EngineRecord;
import com.talrifen.util.ResourceUtils;
import com.talrifen.view.TalrifenLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void reset() {
		Singletons.reset();
	}

	@Test
	public void startReachesEngineStartupInitializeLoadInOrder() {
		TalrifenActivity activity = Robolectric.buildActivity(TalrifenActivity.class).setup().get();
		EngineRecord.settle();

		List<String> names = EngineRecord.names();
		int startup = names.indexOf("nativeStartupPlatform");
		int initialize = names.indexOf("nativeInitializeApplication");
		int load = names.indexOf("nativeLoadApplication");
		assertTrue(names.toString(), startup >= 0 && startup < initialize && initialize < load);

		TalrifenLayout layout = (TalrifenLayout) activity.findViewById(ResourceUtils.getInstance().getResourceID(4, "id"));
		assertNotNull(layout);
		assertEquals(layout, layout.getMainView().getParent());
	}
}
