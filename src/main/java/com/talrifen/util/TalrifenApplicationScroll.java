/*
 * One lazily created, process-wide holder of viewport values that callers push in through setters.
 * Each setter stores its argument as given, without checking it against the others, and every
 * value stays false or 0.0 until set.
 */
package com.talrifen.util;

/**
 * Holds the engine's viewport: whether the user may scale, the scale limits, the current zoom and
 * the scroll offsets.
 */
public class TalrifenApplicationScroll {

	private static TalrifenApplicationScroll INSTANCE;

	private boolean mUserScalable;
	private double mInitScale;
	private double mMaxScale;
	private double mMinScale;
	private double mCurZoom;
	private double mRealOffsetX;
	private double mRealOffsetY;

	/**
	 * Synchronized so that concurrent first calls still create a single instance.
	 */
	public static synchronized TalrifenApplicationScroll getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new TalrifenApplicationScroll();
		}
		return INSTANCE;
	}

	public void setmUserScalable(boolean userScalable) {
		mUserScalable = userScalable;
	}

	public void setmInitScale(double initScale) {
		mInitScale = initScale;
	}

	public void setmMaxScale(double maxScale) {
		mMaxScale = maxScale;
	}

	public void setmMinScale(double minScale) {
		mMinScale = minScale;
	}

	/**
	 * The zoom is stored as given; nothing here keeps it between the minimum and maximum scale.
	 */
	public void setmCurZoom(double curZoom) {
		mCurZoom = curZoom;
	}

	public void setmRealOffsetX(double realOffsetX) {
		mRealOffsetX = realOffsetX;
	}

	public void setmRealOffsetY(double realOffsetY) {
		mRealOffsetY = realOffsetY;
	}
}
