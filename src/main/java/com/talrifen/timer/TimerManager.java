package com.talrifen.timer;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Singleton that starts and stops MakeTimer objects on its own looper thread, so their handlers
 * post to that thread.
 */
public class TimerManager {
	// singleton instance
	private static TimerManager INSTANCE = null;

	// message
	private static final int TIMER_MESSAGE = 1;

	private Handler handler;
	// Opened once the current worker has assigned handler.
	private final ConditionVariable handlerReady = new ConditionVariable();

	private static class TimerHandler extends Handler {
		public void handleMessage(Message msg) {
			if (msg.what == TIMER_MESSAGE) {
				MakeTimer timer = (MakeTimer) msg.obj;
				
				// Ready timers are started and others stopped, both on the worker thread.
				if(timer.isReady() == true){
					timer.startTimer();
				}else{
					timer.stopTimer();
				}
			}
		}
	}

	// constructor
	private TimerManager() {
		// start handling not ui message 
		startWorker();
	}

	/**
	 * Must be called before getInstance, which returns null until then.
	 */
	public static synchronized TimerManager createInstance() {
		if (INSTANCE == null) {
			INSTANCE = new TimerManager();
		}
		return INSTANCE;
	}

	public static synchronized TimerManager getInstance() {
		return INSTANCE;
	}

	// private worker
	private TimerWorker worker;

	class TimerWorker extends Thread {
		public void run() {
			Looper.prepare();
			
			try {
				// The handler belongs to this thread's looper, so every queued timer message runs
				// here.
				handler = new TimerHandler();
				handlerReady.open();
				Looper.loop();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				Looper looper = Looper.myLooper();
				if (looper != null) {
					looper.quit();
				}
			}
		}
	}

	private synchronized void startWorker() {
		// Starts a new worker if none exists or the previous one has ended, and waits for its
		// handler, so no message goes to a missing or dead one.
		if (worker == null || worker.isAlive() == false) {
			handlerReady.close();
			worker = new TimerWorker();
			worker.start();
			handlerReady.block();
		}
	}

	public void execute(MakeTimer command) throws TimerException {
		try {
			startWorker();
			
			Message msg = Message.obtain(handler);
			msg.what = TIMER_MESSAGE;
			msg.obj = command;
			msg.sendToTarget();
		} catch (Exception e) {
			// Any failure while posting the message is wrapped in TimerException.
			throw new TimerException(e);
		}
	}
}
