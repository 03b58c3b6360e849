/*
 * Drives the device-API bridge the way page script does, through DeviceApiRun.exec with an object
 * id, a plugin name, a method name and a JSON argument or null. Results are read from the plugin
 * manager, from EngineRecord and from the messages logged under the JavaScriptInterface tag. Calls
 * that reach no plugin show up only in that log. The before hook starts the bridge again for each
 * test.
 */
package com.talrifen.plugin;

import static com.talrifen.deviceAPI.DeviceApiRun.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrifen.deviceAPI.DeviceApiRun;
import com.talrifen.deviceAPI.NetworkCheck;
import com.talrifen.engine.EngineRecord;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class JavaScriptInterfaceTest {

	@Before
	public void start() {
		DeviceApiRun.start();
	}

	/**
	 * Throws an index error if nothing has been logged under the tag yet, so it is only called
	 * after an exec that logs.
	 */
	private static String lastLog() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("JavaScriptInterface");
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void constructorRegistersThePluginAndDestroyReleasesAndRemovesIt() {
		TalrifenPluginManager manager = TalrifenPluginManager.getInstance();
		exec("n1", "NetworkCheck", "constructor", null);
		NetworkCheck plugin = (NetworkCheck) manager.getPluginObject("n1");
		assertEquals("n1", plugin.getObjectId());
		// Watching is started so that the destroy below has a live timer to release. The await
		// waits for the first success event, so the timer is known to be running before destroy.
		exec("n1", "NetworkCheck", "watchStart", "{\"target\":\"60000\"}");
		// the first check runs at once on the plugin's timer thread
		DeviceApiRun.await("n1", "_onrecvsuccess");

		exec("n1", "NetworkCheck", "destroy", null);
		assertNull(plugin.timer);
		assertNull(manager.getPluginObject("n1"));

		// The record is cleared so that the empty check below shows the call to the destroyed id
		// reached no engine method.
		EngineRecord.clear();
		exec("n1", "NetworkCheck", "watchStop", null);
		assertEquals("Not found PO[n1@NetworkCheck]", lastLog());
		assertTrue(EngineRecord.calls().isEmpty());
	}

	@Test
	public void unknownNameAndUnknownIdAreLoggedOnly() {
		exec("x1", "Teleport", "constructor", null);
		assertEquals("NOT MATCH DIV!!!!!", lastLog());

		exec("x2", "Vibrate", "destroy", null);
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("JavaScriptInterface");
		// The not-found line is the second newest here, so at least one more line is logged after
		// it when an unknown id is destroyed.
		assertEquals("Not found PO[x2@Vibrate]", logs.get(logs.size() - 2).msg);
		assertTrue(EngineRecord.calls().isEmpty());
	}
}
