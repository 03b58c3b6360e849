/*
 * Tests NetworkCheck against a local HttpServer on a system-chosen port. /up answers 200 at once,
 * /slow answers only after the test releases a latch, and any other path gets the server's 404.
 * isReachable answers success with the network type or error 6001, watchStart reports repeatedly
 * until watchStop, and an empty or zero watch target is error "00001".
 */
package com.talrifen.deviceAPI;

import static com.talrifen.deviceAPI.DeviceApiRun.await;
import static com.talrifen.deviceAPI.DeviceApiRun.exec;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.talrifen.engine.EngineRecord;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkCheckTest {

	private HttpServer server;
	private String base;
	/**
	 * A one-count latch holds back /slow's answer until the test counts it down.
	 */
	private final CountDownLatch slowAnswer = new CountDownLatch(1);

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/up", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.createContext("/slow", exchange -> {
			try {
				slowAnswer.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		base = "127.0.0.1:" + server.getAddress().getPort();
		DeviceApiRun.start();
		exec("n1", "NetworkCheck", "constructor", null);
	}

	@After
	public void stop() {
		// stop(0) waits no time for open exchanges before closing the server.
		server.stop(0);
	}

	@Test
	public void isReachableAnswersSuccessFor200AndErrorOtherwise() throws Exception {
		exec("n1", "NetworkCheck", "isReachable", "{\"url\":\"" + base + "/up\"}");
		// Robolectric's active network is a mobile one
		assertEquals(1, new JSONObject(await("n1", "_onrecvsuccess")).getInt("availabletype"));

		exec("n1", "NetworkCheck", "isReachable", "{\"url\":\"http://" + base + "/missing\"}");
		assertEquals("6001", new JSONObject(await("n1", "_onrecverror")).getString("errorcode"));
	}

	@Test
	public void watchReportsUntilStopped() throws Exception {
		exec("n1", "NetworkCheck", "watchStart", "{\"target\":\"100\"}");
		// Skipping one reply waits for the second success, which shows that the watch repeats.
		await("n1", "_onrecvsuccess", 1);
		exec("n1", "NetworkCheck", "watchStop", null);
		// Lets a report already under way land before clearing, then expects none over the next
		// 300 ms.
		Thread.sleep(200);
		EngineRecord.clear();
		Thread.sleep(300);
		assertEquals(0, EngineRecord.all("SendDeviceEvent").size());
	}

	@Test
	public void isReachableWaitsOffTheUiThreadAndABadWatchTargetIsAnError() throws Exception {
		// the call returns while the server is still answering
		exec("n1", "NetworkCheck", "isReachable", "{\"url\":\"" + base + "/slow\"}");
		// If exec waited for the reply, the test would hang here, because /slow answers only after
		// this countDown.
		slowAnswer.countDown();
		assertEquals(1, new JSONObject(await("n1", "_onrecvsuccess")).getInt("availabletype"));

		exec("n1", "NetworkCheck", "watchStart", "{\"target\":\"\"}");
		assertEquals("00001", new JSONObject(await("n1", "_onrecverror")).getString("errorcode"));
		exec("n1", "NetworkCheck", "watchStart", "{\"target\":\"0\"}");
		// Skip 1 is needed because the error from the empty target is still in the record.
		assertEquals("00001", new JSONObject(await("n1", "_onrecverror", 1)).getString("errorcode"));
	}
}
