/*
 * Full-screen splash ImageView that shows a portrait or landscape drawable according to the
 * current orientation. show adds it to the layout, and destroy removes it and clears its image.
 * While shown it is registered for component callbacks, so a configuration change swaps the
 * drawable; once destroyed, the mDestroyed flag blocks any further swap.
 */
package com.talrifen.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.widget.ImageView;

/**
 * Splash image overlay. The context must be the Activity holding the "talrifen_layout" view,
 * because show and destroy cast it.
 */
@SuppressLint("NewApi")
public class TalrifenIntroView extends ImageView implements ComponentCallbacks{
	/**
	 * Drawable ids are looked up by name at construction; getIdentifier returns 0 when a name is
	 * not found.
	 */
	private int mPortraitImageId = 0;
	private int mLandscapeImageId = 0;
	private Context mAppContext;
	private boolean mDestroyed;
	private static TalrifenIntroView sInstance;
	
	/**
	 * Lazily creates one shared instance; the context of the first call is kept, and contexts
	 * passed later are ignored.
	 */
	public static TalrifenIntroView getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new TalrifenIntroView(context);
		}
		return sInstance;
	}
	
	public TalrifenIntroView(Context context) {
		super(context);
		mAppContext = context;
		mPortraitImageId = getResources().getIdentifier("splashimage_phone_portrait", "drawable", context.getPackageName());
		mLandscapeImageId = getResources().getIdentifier("splashimage_phone_landscape", "drawable", context.getPackageName());
	}
	public void show() {
		setResource();
		setAdjustViewBounds(false);
		setScaleType(ScaleType.FIT_XY);
		
		int resID = getResources().getIdentifier("talrifen_layout", "id", mAppContext.getPackageName());
		TalrifenLayout layout = ((Activity)mAppContext).findViewById(resID);
		layout.addView(this);
		// Context.registerComponentCallbacks exists from API 14, so older versions get no
		// orientation updates.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			mAppContext.registerComponentCallbacks(this);
		}
	}
	
	public void destroy() {
		mDestroyed = true;
		
		int resID = getResources().getIdentifier("talrifen_layout", "id", mAppContext.getPackageName());
		TalrifenLayout layout = ((Activity)mAppContext).findViewById(resID);
		layout.removeView(this);	
		setImageDrawable(null);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			mAppContext.unregisterComponentCallbacks(this);
		}
	}
				
	public void setResource(){
		if(mDestroyed){
			return;
		}
		// Any orientation other than portrait, including undefined, takes the landscape image.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.setImageResource(mPortraitImageId);
		} else {
			this.setImageResource(mLandscapeImageId);
		}
	}
	
	public void onConfigurationChanged(Configuration newConfig){
		this.setResource();
	}
	
	public void onLowMemory(){
	}
}
