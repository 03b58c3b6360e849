/*
 * Shows a borderless, non-cancelable progress dialog over a TalrifenUpdatorActivity. The
 * constructor prepares the window and the default text. createWaitDialog then builds a fresh view
 * tree for the chosen mode, positions the window from the application config and shows it.
 * setCount only works after createWaitDialog, because that is where mTextView is created.
 */
package com.talrifen;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrifen.util.AndroidDisplayUtils;
import com.talrifen.util.ResourceUtils;

public class LoadingDialog extends Dialog {

	private Context mContext;
	protected TextView mTextView;

	protected ProgressBar mProgressBar;

	/**
	 * 0 builds a spinner and 1 builds a horizontal bar; any other value builds no content but
	 * still shows the dialog.
	 */
	protected int mMode = 0;

	protected int maxCount = 0;

	protected int curCount = 1;

	private String mUpdateTxt;
	private TalrifenUpdatorActivity mUpdatorActivity = null;

	public String getUpdateTxt() {
		return mUpdateTxt;
	}

	public void setUpdateTxt(String updateTxt) {
		mUpdateTxt = updateTxt;
	}

	public int getMode() {
		return mMode;
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	/**
	 * The feature request must come before any setContentView call, which happens later in
	 * createWaitDialog. A context of any other type throws at the cast below.
	 */
	public LoadingDialog(Context context) {
		super(context);
		mContext = context;

		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		// The context must be a TalrifenUpdatorActivity, otherwise this cast throws
		// ClassCastException.
		mUpdatorActivity = (TalrifenUpdatorActivity) mContext;
		setUpdateTxt(ResourceUtils.getInstance().getStringFromResourceName("BeingUpdated"));
		setCanceledOnTouchOutside(false);
	}

	/**
	 * Writes the text, a line break, then the percent and count; e.g. current 3, max 10, percent
	 * 30 gives "30%..(3/10)" on the second line. Only percent is shown as a percentage and is not
	 * computed from current and max. mTextView is null until createWaitDialog has run.
	 */
	public void setCount(int current, int max, int percent) {
		mTextView.setText(mUpdateTxt+"\r\n" + percent + "%..(" +current + "/" + max+")");
	}

	@SuppressLint("NewApi")
	public void createWaitDialog(int type) {
		// The dialog is dismissed before its content is replaced, and show() at the end redisplays
		// it, so calling this again switches the mode in place.
		mMode = type;
		if (this != null)
			this.dismiss();


		switch (mMode) {
		case 0: {
			LinearLayout mainLayout = new LinearLayout(mContext);
			mainLayout.setOrientation(LinearLayout.VERTICAL);
			mainLayout.setGravity(Gravity.CENTER);

			// This overwrites mUpdateTxt, so a later mode 1 call shows this text unless
			// setUpdateTxt is called again.
			setUpdateTxt(ResourceUtils.getInstance().getStringFromResourceName("checkforupdates"));
			mTextView = new TextView(mContext);
			mTextView.setText(getUpdateTxt());
			mTextView.setTextColor(Color.WHITE);
			mTextView.setGravity(Gravity.CENTER_HORIZONTAL);

			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			mProgressBar = new ProgressBar(mContext);
			mProgressBar.setIndeterminate(true);

			mProgressBar.setBackgroundColor(Color.TRANSPARENT);
			LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
					AndroidDisplayUtils.dipToPixel(mContext, 50), AndroidDisplayUtils.dipToPixel(mContext, 50));
			progressParams.setMargins(0, AndroidDisplayUtils.dipToPixel(mContext, 17), 0, 0);

			LinearLayout subLayout = new LinearLayout(mContext);
			subLayout.setOrientation(LinearLayout.VERTICAL);
			subLayout.setGravity(Gravity.CENTER);
			// With empty text the backing panel is fully transparent; otherwise it is black at
			// alpha 136 of 255, about 53% opaque.
			if (mTextView.getText().toString().equalsIgnoreCase("")) {	
				// setBackground exists only from API 16, so older devices take the deprecated
				// setBackgroundDrawable path.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
					@SuppressWarnings("deprecation")
					Drawable temp = new ColorDrawable(Color.TRANSPARENT);
					subLayout.setBackgroundDrawable(temp);
				}
				else	
					subLayout.setBackground(new ColorDrawable(Color.TRANSPARENT));
			} else {
				subLayout.setBackgroundColor(Color.argb(136, 0, 0, 0));
			}
			
			LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(
					AndroidDisplayUtils.dipToPixel(mContext, 150),
					AndroidDisplayUtils.dipToPixel(mContext, 100));
			subLayout.addView(mTextView, textParams);
			subLayout.addView(mProgressBar, progressParams);

			mainLayout.addView(subLayout, subParams);

			setContentView(mainLayout);
		}break;
			
		case 1:{
			LinearLayout mainLayout = new LinearLayout(mContext);
			mainLayout.setOrientation(LinearLayout.VERTICAL);
			
			mTextView = new TextView(mContext);
			mTextView.setText(getUpdateTxt());
			mTextView.setTextColor(Color.WHITE);
			mTextView.setGravity(Gravity.CENTER_HORIZONTAL);

			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			// This style gives a determinate horizontal bar. No progress value is set here.
			mProgressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
			
			mProgressBar.setBackgroundColor(Color.TRANSPARENT);
			LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			progressParams.setMargins(0, AndroidDisplayUtils.dipToPixel(mContext, 20), 0, 0);

			LinearLayout subLayout = new LinearLayout(mContext);
			subLayout.setOrientation(LinearLayout.VERTICAL);
			subLayout.setGravity(Gravity.CENTER);
			if (mTextView.getText().toString().equalsIgnoreCase("")) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
					@SuppressWarnings("deprecation")
					Drawable temp = new ColorDrawable(Color.TRANSPARENT);
					subLayout.setBackgroundDrawable(temp);
				}
				else	
					subLayout.setBackground(new ColorDrawable(Color.TRANSPARENT));
			} else {
				subLayout.setBackgroundColor(Color.argb(136, 0, 0, 0));
			}
			
			// The 20dp side padding keeps the full-width bar from touching the panel's edges.
			subLayout.setPadding(AndroidDisplayUtils.dipToPixel(mContext, 20), 0,
					AndroidDisplayUtils.dipToPixel(mContext, 20), 0);
			
			LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(
					AndroidDisplayUtils.dipToPixel(mContext, 150),
					AndroidDisplayUtils.dipToPixel(mContext, 100));
			subLayout.addView(mTextView, textParams);
			subLayout.addView(mProgressBar, progressParams);

			mainLayout.addView(subLayout, subParams);

			setContentView(mainLayout);			
		}break;
		}

		// With no resource manager, the window keeps its default gravity.
		TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
		if (rm != null) {
			int position = rm.getConfig().getApplicationConfig().getDialogPosition();
			// 0: shifted up by a third of the screen, 2: shifted down by a quarter, otherwise centered
			switch (position) {
			case TalrifenConfig.APPLICATION_DIALOGPOSITION_TOP:
				getWindow().setGravity(Gravity.CENTER);
				WindowManager.LayoutParams params = getWindow().getAttributes();
				// y is an offset from the centered position; e.g. 1920 px of screen height gives y
				// = -640, moving the dialog up.
				params.y = -(getContext().getResources().getDisplayMetrics().heightPixels / 3);
				break;
			case TalrifenConfig.APPLICATION_DIALOGPOSITION_BOTTOM:
				getWindow().setGravity(Gravity.CENTER);
				WindowManager.LayoutParams params2 = getWindow().getAttributes();
				// e.g. 1920 px of screen height gives y = 480, moving the dialog down.
				params2.y = getContext().getResources().getDisplayMetrics().heightPixels / 4;
				break;
			default:
				getWindow().setGravity(Gravity.CENTER);
				break;
			}
		}

		show();
		
	}

	public Dialog getDialog() {
		return this;
	}


	/**
	 * Empty on purpose: together with setCanceledOnTouchOutside(false), the user cannot dismiss
	 * the dialog.
	 */
	@Override
	public void onBackPressed() {
	}
}
