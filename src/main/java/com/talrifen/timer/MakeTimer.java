/*
 * Runs one repeating native timer on an Android Handler. Each run calls Native.IntervalKickTimer
 * with the numeric timer id and window handle, then re-posts itself after the delay. stopTimer
 * sets the delay to -1 and removes pending posts. The ready flag lets TimerManager choose between
 * startTimer and stopTimer when it handles the timer's message.
 */
package com.talrifen.timer;

import android.os.Handler;

import com.talrifen.Native;
import com.talrifen.util.Constant;

public class MakeTimer implements Runnable {
	private final TimerKey timerKey;
	private Handler handler;
	private long delay;
	private final int hwnd;
	private boolean ready = false;
	
	public MakeTimer(TimerKey timerKey, long delayTime, int handle) {
		this.timerKey = timerKey;
		delay = delayTime;
		hwnd = handle;
		ready = true;
	}

	public void run() {
		// -1 marks a stopped timer, so a run that was already dequeued when stopTimer ran does
		// nothing.
		if (delay == -1) {
			return;
		}
		// A non-numeric timer id throws NumberFormatException here.
		Native.IntervalKickTimer(Integer.parseInt(timerKey.getTimer_id()), hwnd);
		// The redraw timer (id -10008) fires once and is not rescheduled.
		if (timerKey.getTimer_id().equalsIgnoreCase(String.valueOf(Constant.TIMERID_REDRAWTIMER))) {
			return;
		}
		handler.postDelayed(this, delay);
	}

	public synchronized void startTimer() {
		// The no-argument Handler binds to the calling thread's Looper, so startTimer must run on
		// a thread that has one. Every later run is posted to that thread.
		handler = new Handler();
		handler.postDelayed(this, delay);
	}

	public synchronized void stopTimer() {
		delay = -1;
		if (handler != null) {
			handler.removeCallbacks(this);
		}
	}
	
	public boolean isReady(){
		return ready;
	}
	
	public void SetReady(boolean ready){
		this.ready = ready;
	}

}
