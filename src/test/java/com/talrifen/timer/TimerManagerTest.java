/*
 * Checks that a timer inserted for a window handle and a timer id kicks the engine once per
 * period, counted as IntervalKickTimer calls in EngineRecord, and that it stops after it is
 * deleted. The timer runs on its own thread against Robolectric's shadow clock. Each period
 * therefore advances that clock by 100 ms and then polls in real time until the kick arrives. The
 * short real sleeps after insert and delete let the timer thread take up the change before the
 * clock moves.
 */
package com.talrifen.timer;

import static org.junit.Assert.assertEquals;

import com.talrifen.Singletons;
import com.talrifen.engine.EngineRecord;
import com.talrifen.view.RunningApp;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class TimerManagerTest {

	private RunningApp app;

	@Before
	public void start() throws Exception {
		app = new RunningApp();
	}

	/**
	 * Matches the first kick argument to the timer id and the second to the handle, while
	 * insertNewTimer takes the handle first. So insertNewTimer(3, 7, ...) is counted as kicks(7,
	 * 3).
	 */
	private static int kicks(int timerId, int hwnd) {
		int count = 0;
		for (EngineRecord.Call call : EngineRecord.all("IntervalKickTimer")) {
			if (call.arg(0).equals(timerId) && call.arg(1).equals(hwnd)) {
				count++;
			}
		}
		return count;
	}

	/** Lets one period of 100 ms pass and waits (at most 2 s) for the timer thread to kick the engine. */
	private static void period(int timerId, int hwnd, int expectedKicks) throws InterruptedException {
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		// Polls up to 200 times at 10 ms, about 2 s in all. The extra 20 ms afterwards gives a
		// surplus kick time to appear, so the exact count catches too many kicks as well as too
		// few.
		for (int i = 0; i < 200 && kicks(timerId, hwnd) < expectedKicks; i++) {
			Thread.sleep(10);
		}
		Thread.sleep(20);
		assertEquals(expectedKicks, kicks(timerId, hwnd));
	}

	@Test
	public void insertedTimerKicksTheEngineUntilDeleted() throws Exception {
		app.layout.insertNewTimer(3, 7, 100);
		Thread.sleep(100);
		for (int i = 1; i <= 3; i++) {
			period(7, 3, i);
		}
		app.layout.deleteTimer(3, 7);
		Thread.sleep(100);
		// 300 ms of clock after the delete would be three more periods. The count stays at 3, and
		// the size of all kick calls shows that no other timer kicked.
		ShadowSystemClock.advanceBy(Duration.ofMillis(300));
		Thread.sleep(100);
		assertEquals(3, kicks(7, 3));
		assertEquals(3, EngineRecord.all("IntervalKickTimer").size());
	}

	@Test
	public void aTimerStartsOnceAndTimer10008KicksOnce() throws Exception {
		app.layout.insertNewTimer(3, 7, 100);
		app.layout.insertNewTimer(3, 7, 100);
		// The repeated insert for id 7 must not start a second timer, since two periods give 2
		// kicks, not 4. Id -10008 kicks once, and id 8, given interval -1, never kicks in these
		// periods.
		app.layout.insertNewTimer(3, -10008, 100);
		app.layout.insertNewTimer(3, 8, -1);
		Thread.sleep(100);
		period(7, 3, 1);
		period(7, 3, 2);
		assertEquals(1, kicks(-10008, 3));
		assertEquals(0, kicks(8, 3));
		app.layout.deleteTimer(3, 7);
	}

	@Test
	public void aTimerGivenRightAfterTheManagerIsCreatedStartsAndStops() throws Exception {
		Singletons.reset();
		// The manager is created fresh from reset singletons and handed the timer at once, which
		// checks that a timer arriving right after creation is still started. After
		// SetReady(false), the same execute call stops it, leaving 1 kick.
		MakeTimer timer = new MakeTimer(new TimerKey("9", 3), 100, 3);
		TimerManager.createInstance().execute(timer);
		Thread.sleep(100);
		period(9, 3, 1);
		timer.SetReady(false);
		TimerManager.getInstance().execute(timer);
		Thread.sleep(100);
		ShadowSystemClock.advanceBy(Duration.ofMillis(300));
		Thread.sleep(100);
		assertEquals(1, kicks(9, 3));
	}
}
