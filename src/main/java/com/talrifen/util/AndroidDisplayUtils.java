/*
 * Turns dp sizes into pixels using the metrics of an Activity's default display; every helper
 * calls getDisplayMetrics anew, so the Context passed must be an Activity.
 */
package com.talrifen.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

public class AndroidDisplayUtils {
	
	private AndroidDisplayUtils() {}
	
	public static final DisplayMetrics getDisplayMetrics(Context context) {
		
		// The cast below fails with ClassCastException unless context is an Activity.
		DisplayMetrics metrics = new DisplayMetrics();
		
		((Activity)context).getWindowManager()
		  					.getDefaultDisplay()
		  					.getMetrics(metrics);
		return metrics;
		
	}
	
	public static synchronized float getScaledDensity(Context context) {
		DisplayMetrics displayMetrics = getDisplayMetrics(context);
        return displayMetrics.scaledDensity;
    }
	
	public final static float dipToPixcelFloat(Context context, float dp) {
	    DisplayMetrics metrics = getDisplayMetrics(context);
	    return metrics.density * dp;
	}
	
	public final static int dipToPixel(Context context, int dp) {
		// Rounds to the nearest pixel, e.g. 10 dp at density 1.5 gives 15.
		return Math.round(dipToPixcelFloat(context, dp));	
	}
	

}
