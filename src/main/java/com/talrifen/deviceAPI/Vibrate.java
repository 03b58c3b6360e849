/*
 * Plays and cancels vibration patterns described by JSON commands. execute checks permissions,
 * then executeVibrate reads "method" and dispatches either "play", with the "turn" and "delay"
 * strings, or "stop"; onPermissionGranted runs the same dispatch. play_native turns the
 * comma-separated delay list into a long[] pattern repeated per turn. It keeps the Vibrator in a
 * static field that stop later cancels, and it reports _onplay and _onstop to native code.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.os.Vibrator;

import com.talrifen.Native;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Vibrate extends TalrifenPlugin {
	private static final String LOG_TAG = "Vibrator";

	/**
	 * Set only by play_native, so a stop before any play sends _onstop without cancelling
	 * anything.
	 */
	private static Vibrator vibrator = null;

	public Vibrate(String objectId) {
        super(objectId);
	}

	@Override
	public void init(JSONObject paramObject){
	}
	@Override
	public void release(JSONObject paramObject){
	}
	@Override
	public void execute(String method, JSONObject paramObject){
		TalrifenPermissionManager permissionManager = TalrifenPermissionManager.getInstance();
		permissionManager.setClazz(getClass());
		if(!permissionManager.hasPermissions()){
			permissionManager.permissionrunUiThread();
		}else {
			executeVibrate(paramObject);
		}
	}

	private void executeVibrate(JSONObject paramObject) {
		Log.d(LOG_TAG, "execute paramObject:" + paramObject.toString());
		try {
			String method = paramObject.getString("method");
			if (method.equals("play")) {
				String turn = "";
				String delay = "";
				// A missing params, turn or delay is only printed, and play then runs with
				// whatever strings were read, possibly empty.
				try {
					JSONObject params = paramObject.getJSONObject("params");
					turn = params.getString("turn");
					delay = params.getString("delay");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				play(turn, delay);
			} else if (method.equals("stop")) {
				stop();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPermissionGranted(JSONObject paramObject) {
		executeVibrate(paramObject);
	}

	private void play(String turn, String delay) {
		Log.d(LOG_TAG, "play turn:" + turn + " delay :");
		play_native(turn, delay);
	}

	/**
	 * _onplay is sent before any parsing, so it is reported even when every pattern entry ends up
	 * 0.
	 */
	public void play_native(String turn, String delay) {
		vibrator = (Vibrator)getManager().getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		Native.SendDeviceEvent(getObjectId(), "_onplay", "{}");
		if((turn != null) && (delay != null)){
			// A turn that is not an integer leaves the count at 1.
			int repeatcount = 1;
			try{
				repeatcount = Integer.valueOf(turn.trim());
			}catch (NumberFormatException e){}

			// repeat the delay pattern once per turn
			StringBuilder delayString = new StringBuilder(delay);
			for(int i=0; i<repeatcount-1; i++) {
				delayString.append(",");
				delayString.append(delay);
			}

			// For example, turn "2" with delay "0,500,200" gives "0,500,200,0,500,200", which
			// becomes six entries alternating wait and vibrate milliseconds.
			String[] patternsString = delayString.toString().split(",");
			long[] patterns = new long[patternsString.length];
			for(int i=0; i<patterns.length; i++){
				String value = patternsString[i];
				// An entry that does not parse stays 0, including the single empty entry produced
				// by an empty delay.
				patterns[i] = 0;
				try{
					patterns[i] = Long.valueOf(value.trim());
				}catch (NumberFormatException e){}
			}
			// a non-positive turn count repeats the pattern until stopped
			if (repeatcount > 0) {
				// Repeat index -1 plays the pattern once; index 0 loops from its start until
				// cancel is called.
				vibrator.vibrate(patterns, -1);
			}else {
				vibrator.vibrate(patterns, 0);
			}
		}
    }

    public void stop() {
	    if(vibrator != null){
		    vibrator.cancel();
        }
	    Native.SendDeviceEvent(getObjectId(), "_onstop", "{}");
    }
}
