/*
 * Runs a startup screen that checks a server for updated resources, downloads them with progress
 * on screen, and then launches the runtime activity with its URLs and script as intent extras. The
 * first pre-draw after onResume posts a delayed message to UpdateStartHandler. On Android M and
 * later that message first passes through the storage-permission check; then updateProcess calls
 * um.sync(), and its callback chooses between a confirmation dialog, an immediate download, or
 * starting the runtime. download() hands um to DownloadAsyncManager, whose
 * OnDownloadResultListener calls come back to onStart, onDownloading, onError and onResult here.
 * Progress and messages go through the UpdatorStatusHandler interface, which is implemented by the
 * view chosen from the configured style. State shared along the way lives in fe and in the update
 * and resource manager singletons.
 */
package com.talrifen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.talrifen.download.DownloadAsyncManager;
import com.talrifen.download.OnDownloadResultListener;
import com.talrifen.util.Constant;
import com.talrifen.util.FileLog;
import com.talrifen.util.FirstExecution;
import com.talrifen.util.ResourceUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.Timer;
import java.util.TimerTask;

public class TalrifenUpdatorActivity extends Activity implements OnDownloadResultListener {
	/**
	 * Contract between the update flow and its on-screen view. updatorView is always cast to this
	 * type, so any view returned by createUpdatorView must implement it. In updateStatus the views
	 * compute 100 × (current − 1) + status, so current counts files from 1 and status is the
	 * progress within that file.
	 */
	public interface UpdatorStatusHandler {
		public void updateStyle(boolean indeterminate);

		public void updateStatus(int current, int max, int status);

		public void updateMessage(String message);

		/**
		 * Called from onDestroy to take down whatever progress UI the view put up.
		 */
		public void updateEnd();

		/**
		 * hideDialog and showDialog are used by the permission flow to move the progress UI out of
		 * the way while a Snackbar is shown, and to bring it back when the user retries.
		 */
		public void hideDialog();

		public void showDialog();
	}
	
	private static final String LOG_TAG = "TalrifenUpdatorActivity";
	
	/*			====		Application Permission	====			*/
	private final static int REQUEST_APPDOWNLOAD = 200;
	/**
	 * Permissions asked for before updating. hasPermission and the rationale check look only at
	 * index 0, while the whole array goes to requestPermissions; onRequestPermissionsResult
	 * therefore expects exactly one grant result.
	 */
	private static final String[] AppDownloadManiPermission = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	/**
	 * Snackbar text shown when the system reports that a rationale is due, before the permission
	 * is asked for again.
	 */
	private static final String permissionRationaleError = "엔진 업데이트의 정상적인 기능을 위해 해당 권한이 반드시 필요하니 권한을 허용하세요.";
	/**
	 * Shown as a Toast or Snackbar when the permission flow ends by closing the activity.
	 */
	private static final String permissionError = "엔진 업데이트 권한거부로 종료합니다.";
	/**
	 * Shown when a direct request is denied while both permission keys in fe are set. Its OK
	 * action opens the app's settings page.
	 */
	private static final String permissionSetting = "어플리케이션 설정의 앱 권한에서 *저장공간* 권한을 허용하세요.";
	/*			====		Application Permission	====			*/
	
	private TalrifenUpdateManager um = null;
	private TalrifenResourceManager rm = null;
	private SharedPreferences pref = null;
	/**
	 * fe carries the first-execution, update-type, engine-update, auto-update and
	 * runtime-permission flags that the flow reads and writes.
	 */
	private FirstExecution fe = null;
	private ResourceUtils ru = null;

    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog. Each
     * value must stay distinct.
     */
    private final int UPDATE = 4096;
    private final int DOWNLOAD_FAIL = 4097;
    private final int NO_EXIST_RUN_FILE = 4098;
    private final int FORCE_CLOSE = 4099;

	/**
	 * Root content view built by createUpdatorView. Every use casts it to UpdatorStatusHandler.
	 */
	private View updatorView;
	
	private String updateURL = null;
    /**
     * These values are forwarded to the runtime activity as intent extras by startRuntime. The
     * setters also push non-null values into the TalrifenResourceManager singleton.
     */
    private String startupURL = null;
    private String projectURL = null;
    private String startupFilename = null;
    private String bootstrapURL = null;
    private String script = null;

	/**
	 * Activity launched by startRuntime once updating is done or skipped. Defaults to
	 * TalrifenActivity.
	 */
	private Class<? extends Activity> startupClass = TalrifenActivity.class;
	/**
	 * Guards the pre-draw listener so the start message is posted only once, even though onResume
	 * adds a new listener each time it runs.
	 */
	private boolean mFirstDraw = true;
	
	/**
	 * Message.what value that tells UpdateStartHandler to begin. It is static so the static
	 * handler class can compare against it.
	 */
	private static int UPDATA_START = 0x00;
	
	/**
	 * Progress units per file. The bar's max is file count × 100, so with 5 files the max is 500.
	 */
	private final int MAX_PERCENT = 100;

	public String getStartupFilename() {
		return startupFilename;
	}	

	/**
	 * Stores the name, and copies it into the resource manager only when the name is non-null and
	 * the singleton already exists. A null value changes only this field.
	 */
	public void setStartupFilename(String startupFilename) {
		this.startupFilename = startupFilename;

		if (startupFilename != null) {
			if (TalrifenResourceManager.getInstance() != null)
				TalrifenResourceManager.getInstance().setStartupFilename(startupFilename);
		}
	}	

	public String getStartupURL() {
		return startupURL;
	}

	public void setStartupURL(String startupURL) {
		this.startupURL = startupURL;

		if(startupURL != null) {
			if (TalrifenResourceManager.getInstance() != null)
				TalrifenResourceManager.getInstance().setStartupURL(startupURL);
		}
		
	}

	public String getProjectURL() {
		return projectURL;
	}

	public void setProjectURL(String projectURL) {
		this.projectURL = projectURL;

		if (projectURL != null) {
			if (TalrifenResourceManager.getInstance() != null)
				TalrifenResourceManager.getInstance().setProjectURL(projectURL);
		}
	}

	public String getBootstrapURL() {
		return bootstrapURL;
	}

	/**
	 * Same pattern as the other setters, but it passes the resource manager's current isDirect
	 * value back in, so only the URL changes.
	 */
	public void setBootstrapURL(String bootstrapURL) {
		this.bootstrapURL = bootstrapURL;

		if (bootstrapURL != null) {
			if (TalrifenResourceManager.getInstance() != null)
				TalrifenResourceManager.getInstance().setBootstrapURL(bootstrapURL, TalrifenResourceManager.getInstance().isDirect());
		}
	}

	public String getScript() {
		return script;
	}

	/**
	 * Only stored here; startRuntime passes it on as the "script" extra.
	 */
	public void setScript(String script) {
		this.script = script;
	}

	public Class<? extends Activity> getStartupClass() {
		return startupClass;
	}

	public void setStartupClass(Class<? extends Activity> startupClass) {
		this.startupClass = startupClass;
	}
	
	/**
	 * Creates the singletons, sets up the window and theme, then builds the view. The update
	 * itself does not start here; it starts after the first draw (see onResume).
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Creates the app helper and registers this activity with it as the updator activity.
		TalrifenAppHelper appHelper = TalrifenAppHelper.createInstance(this);
		appHelper.setUpdatorActivity(this);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			try {
				Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
				m.invoke(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		FileLog.getInstance(this);
		
		Log.e(LOG_TAG, LOG_TAG + " onCreate");
		
		// These singletons must exist before the setters, updateProcess and the dialogs call
		// getInstance() on them.
		TalrifenUpdateManager.createInstance(this);
		TalrifenResourceManager.createInstance(this);
		
		// A permit-all thread policy stops StrictMode from flagging network or disk work done on
		// this (main) thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		// ResourceUtils must be created before createUpdatorView, because the views look up their
		// strings and drawables through ru.
		ResourceUtils.createInstance(this);
		ru = ResourceUtils.getInstance();
		
		// requestWindowFeature must run before setContentView, which is why it comes ahead of
		// building the view below.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);			// 타이틀 바 제거
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		// FirstExecution is bound to this activity. Its engine-update flag is cleared here before
		// it is read back.
		fe = new FirstExecution(this);
		fe.setFirstExe_updateEngine(false);
		if (fe.getFirstExe_updateEngine()) {
			
			um = TalrifenUpdateManager.getInstance();
			
			um.setFirstExe_updateEngine(true);
		}
		
		// rm keeps the instance returned by createInstance. The URL fields are applied only if
		// they were assigned before onCreate ran.
		rm = TalrifenResourceManager.createInstance(this);
		if (projectURL != null) {
			rm.setProjectURL(projectURL);
		}

		if (bootstrapURL != null) {
			rm.setBootstrapURL(bootstrapURL, rm.isDirect());
		}

		setStartupClass(startupClass);
		
		// The theme is set before setContentView so that the view and the dialogs pick it up. Each
		// branch chooses by API level; for example, the dark theme gives Theme_Material on API 21
		// and later and Theme_Holo on 11 to 20. Any other theme value keeps the manifest theme.
		if(rm.getConfig().getApplicationConfig().getTheme() == TalrifenConfig.APPLICATION_THEME_DARK) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
				setTheme(android.R.style.Theme_Material);
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				setTheme(android.R.style.Theme_Holo); 
			else setTheme(android.R.style.Theme_Black);
		}
		else if(rm.getConfig().getApplicationConfig().getTheme() == TalrifenConfig.APPLICATION_THEME_LIGHT) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				setTheme(android.R.style.Theme_Material_Light);
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				setTheme(android.R.style.Theme_Holo_Light); 
			else setTheme(android.R.style.Theme_Light);
		}
		updatorView = createUpdatorView();
		setContentView(updatorView);
	}
    
	/**
	 * Builds the view for the configured style. APPLICATION_STYLE_OLD gives OldUpdatorView2; the
	 * default style and any unknown value give UpdatorView. Whatever is returned must implement
	 * UpdatorStatusHandler.
	 */
	public View createUpdatorView() {
		TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
		View createdView;
		
		switch (rm.getConfig().getApplicationConfig().getStyle()) {
		case TalrifenConfig.APPLICATION_STYLE_DEFAULT:
			createdView = new UpdatorView(this);
			break;
		case TalrifenConfig.APPLICATION_STYLE_OLD:
			createdView = new OldUpdatorView2(this);
			break;
		default:
			createdView = new UpdatorView(this);
			break;
			
		}
		
		return createdView;
	}
	
	/**
	 * Starts the runtime and closes this activity after delay milliseconds. The TimerTask runs on
	 * the Timer's own background thread, not the main thread, and each call creates a new Timer.
	 */
	private void setTimerUpdate(long delay) {
        TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				startRuntime();
                finish();
			}
		};

		Timer timer = new Timer();
		timer.schedule(timerTask, delay);
	}
    
	/**
	 * On first execution it always syncs, then downloads, or shows DOWNLOAD_FAIL if the check or
	 * sync fails. On later runs, with auto update on or fe's enableAutoUpdate flag set, it syncs.
	 * If resources are outdated it either asks through the UPDATE dialog or, when the updator
	 * config is force, downloads at once. Otherwise, including sync errors, it starts the runtime
	 * after 200 ms. With neither option set, the runtime starts immediately.
	 */
	private void updateProcess() {
		um = TalrifenUpdateManager.getInstance();
		// um receives the update type stored in fe before any sync is made.
		um.setUpdateType(fe.getFirstExe_updateType());

		((UpdatorStatusHandler)updatorView).updateStyle(true);
		if (fe.isFirstExe()) {
			um.setFirstExe(true);

			/* 서버에 update 대상 파일의 존재 유무를 Check */
			TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb callback = new TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb() {
				@Override
				public void onCheckUpdateResourceFromServer(boolean isOk) {
					// Reads um's update type. Only when the check succeeded and the new type
					// definition has an update item is that type saved in fe, where a later
					// updateProcess reads it back.
					String updatetype = um.getUpdateType();		// origin type
					TalrifenTypeDefinition newTypeDefinition = TalrifenResourceManager.getInstance().getTypeDefinition();
					
					if (isOk) {
						if (newTypeDefinition != null && newTypeDefinition.getUpdateItem() != null) {
							fe.setFirstExe_updateType(updatetype);
						}
					}
					
					/* 서버와 통신에러가 발생한 경우 */
					if (isOk) {
						// On first execution, a successful check always leads to a download,
						// whatever the number of outdated resources.
						download();
					} else {
						showDialog(DOWNLOAD_FAIL);
					}
				}
			};

			// The callback must be registered before sync(), because sync reports its result
			// through it.
			um.setOnCheckUpdateServerCb(callback);

			try {			
				((UpdatorStatusHandler)updatorView).updateMessage(ru.getStringFromResourceName("checkforupdates"));
				
				um.sync();
				
			} catch (TalrifenUpdateException e) {
				e.printStackTrace();
				// The message is stored with a leading newline, so the DOWNLOAD_FAIL dialog
				// appends it on its own line when error messages are enabled.
				um.setErrorMsg("\n" + e.getMessage());
				showDialog(DOWNLOAD_FAIL);
			}
		} else {
			
			um.getResources();		// set Resources in um
			um.setFirstExe(false);
			
			if (um.isAutoUpdate()) {
				/* autoUpdate 설정 시 서버에 update 된 파일이 존해하면 update */

				TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb callback = new TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb() {
					@Override
					public void onCheckUpdateResourceFromServer(boolean isOk) {
						String updatetype = um.getUpdateType();			// origin type
						TalrifenTypeDefinition newTypeDefinition = TalrifenResourceManager.getInstance().getTypeDefinition();
						
						if (isOk) {
							if (newTypeDefinition != null && newTypeDefinition.getUpdateItem() != null) {
								fe.setFirstExe_updateType(updatetype);
							}
						}
						
						/* 서버와 통신에러가 발생한 경우 또는 서버에 변경된 파일이 없는 경우 */
						if (isOk && um.getOutdatedResources().size() > 0) {
							Log.i(LOG_TAG, "AutoUpdate 서버에 update된 파일이 [" + um.getOutdatedResources().size() + "] 개 있습니다.");
							// Force skips the confirmation dialog. Otherwise the user chooses in
							// the UPDATE dialog; for example, 3 outdated resources with isForce()
							// false shows the dialog.
							if (!TalrifenResourceManager.getInstance().getConfig().getUpdatorConfig().isForce()) {
								showDialog(UPDATE);
							} else {
								download();
							}
						} else {
							// No outdated resources, or a failed check: the runtime starts after
							// 200 ms without any update.
							setTimerUpdate(200);
						}
					}
				};

				um.setOnCheckUpdateServerCb(callback);

				try {
		            ((UpdatorStatusHandler)updatorView).updateMessage(ru.getStringFromResourceName("checkforupdates"));
					
					um.sync();
					
				} catch (TalrifenUpdateException e) {
					e.printStackTrace();
					// A sync error here does not block the user. The runtime starts as if nothing
					// were outdated.
					setTimerUpdate(200);
				}				
			} else if (!um.isAutoUpdate()) {
				
				// fe's enableAutoUpdate flag runs the same check as auto update even when auto
				// update is off. onResult later calls reset_enableAutoUpdate.
				if (fe.isFirstExe_enableAutoUpdate()) {
					Log.i(LOG_TAG, "fe.isFirstExe_enableAutoUpdate() : " + fe.isFirstExe_enableAutoUpdate());

					TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb callback = new TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb() {
						@Override
						public void onCheckUpdateResourceFromServer(boolean isOk) {
							String updatetype = um.getUpdateType();			// origin type
							TalrifenTypeDefinition newTypeDefinition = TalrifenResourceManager.getInstance().getTypeDefinition();
							
							if (isOk) {
								if (newTypeDefinition != null && newTypeDefinition.getUpdateItem() != null) {
									fe.setFirstExe_updateType(updatetype);
								}
							}

							/* 서버와 통신에러가 발생한 경우 또는 서버에 변경된 파일이 없는 경우 */
							if (isOk && um.getOutdatedResources().size() > 0) {
								Log.i(LOG_TAG, "AutoUpdate 서버에 update된 파일이 [" + um.getOutdatedResources().size() + "] 개 있습니다.");
								if (!TalrifenResourceManager.getInstance().getConfig().getUpdatorConfig().isForce()) {
									showDialog(UPDATE);
								} else {
									download();
								}
							} else {
								setTimerUpdate(200);
							}
						}
					};

					um.setOnCheckUpdateServerCb(callback);

					try {	
				        ((UpdatorStatusHandler)updatorView).updateMessage(ru.getStringFromResourceName("checkforupdates"));
						um.sync();
					
					} catch (TalrifenUpdateException e) {
						e.printStackTrace();
						setTimerUpdate(200);
					}
				} else {
					Log.i(LOG_TAG, "fe.isFirstExe_enableAutoUpdate() : " + fe.isFirstExe_enableAutoUpdate());

					// Nothing to check: launch the runtime straight away and close.
					startRuntime();
					finish();
				}	
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		Log.e(LOG_TAG, LOG_TAG + " onStart");
	}
	
	/**
	 * Starts getStartupClass() with the URLs, start file name and script as extras under the keys
	 * StartupURL, ProjectURL, StartupFilename, BootstrapURL and script. The receiving activity
	 * must read these exact keys, and null fields travel as null extras.
	 */
	protected void startRuntime() {
		Intent intent = new Intent(this, getStartupClass());
		
		// CLEAR_TOP removes any activities above an existing instance of the startup class in the
		// task.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Log.i(LOG_TAG, "startupURL : " + startupURL);
		Log.i(LOG_TAG, "projectURL : " + projectURL);
		Log.i(LOG_TAG, "startupFilename : " + startupFilename);
		Log.i(LOG_TAG, "bootstrapURL : " + bootstrapURL);
		Log.i(LOG_TAG, "startupClass : " + getStartupClass().toString());

		intent.putExtra("StartupURL", getStartupURL());
		intent.putExtra("ProjectURL", getProjectURL());
		intent.putExtra("StartupFilename", getStartupFilename());
		intent.putExtra("BootstrapURL", getBootstrapURL());
		intent.putExtra("script", getScript());
		
		startActivity(intent);
	}
	
	public void updateRuntimeEngine(String filePath, String fileName) {
		Log.d(LOG_TAG, "engineProcess apk=file://" + filePath + "/" + fileName);
		fe.setFirstExe_updateEngine(true);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			try {
				Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
				m.invoke(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Uri uri = Uri.parse("file://" + filePath + "/" + fileName);
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		install.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivity(install);
	}
	
	/**
	 * Lets the view dismiss its progress dialog or remove its status overlay as the activity goes
	 * away.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (updatorView != null) {
			((UpdatorStatusHandler)updatorView).updateEnd();
		}
		Log.e(LOG_TAG, LOG_TAG + " onDestroy");
	}

	/**
	 * Waits for the first draw so the splash view is on screen before the update starts, then
	 * delays the start message by a further second. Returning true lets every draw proceed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		updatorView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				if (mFirstDraw) {
					Message msg = new Message();
					msg.what = UPDATA_START;
					mHandler.sendMessageDelayed(msg, 1000);
					mFirstDraw = false;
				}
				return true;
			}
		});
		
		Log.e(LOG_TAG, LOG_TAG + " onResume");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		Log.e(LOG_TAG, LOG_TAG + " onPause");
	}
	
	/**
	 * Activity calls this only the first time each id is shown and reuses that dialog afterwards,
	 * so changeable text is set again in onPrepareDialog. Every dialog built here ignores touches
	 * outside it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case UPDATE: {
			Log.e(LOG_TAG, LOG_TAG + " onCreateDialog UPDATE");
			AlertDialog dlg;
			// Defaults to cancelable when the resource manager is missing.
			boolean cancelable = true;
			
			String confirmationMessage = null;
			
			TalrifenUpdateManager updateManager = TalrifenUpdateManager.getInstance();
			
			if (updateManager != null) {
				confirmationMessage = updateManager.getConfirmationMessage();
			}
			
			TalrifenResourceManager resourceManager = TalrifenResourceManager.getInstance();
			
			if(resourceManager != null) {
				cancelable = resourceManager.getConfig().getUpdatorConfig().isCancelable();
			}
			
			// When cancelable, the negative button and the back key both skip the update and start
			// the runtime. When not cancelable, the negative button is Exit, which finishes
			// without starting the runtime, and the back key does nothing.
			if(cancelable) {
				dlg = new AlertDialog.Builder(this).setMessage(confirmationMessage != null ? confirmationMessage : ru.getStringFromResourceName("needupdate"))
						.setPositiveButton(ru.getStringFromResourceName("ok"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								download();
							}
						}).setNegativeButton(ru.getStringFromResourceName("cancel"), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								startRuntime();
								finish();
							}
						}).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								startRuntime();
								finish();
							}
						}).create();
				dlg.setCanceledOnTouchOutside(false);
				dlg.setCancelable(true);
			} else {
				dlg = new AlertDialog.Builder(this).setMessage(confirmationMessage != null ? confirmationMessage : ru.getStringFromResourceName("needupdate"))
				.setPositiveButton(ru.getStringFromResourceName("ok"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						download();
					}
				}).setNegativeButton(ru.getStringFromResourceName("exit", "Exit"), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				}).setCancelable(false).create();
				dlg.setCanceledOnTouchOutside(false);
				dlg.setCancelable(false);
			}
			
			return dlg;
		}
		// On first execution the text is loadingFail, on later runs updateFail. With the
		// error-message option on, um's stored error text is appended. The only button finishes
		// the activity, so the runtime cannot be reached from here.
		case DOWNLOAD_FAIL:
			String alertMsg = "";
			AlertDialog dlg;
			if (fe.isFirstExe()) {
				alertMsg = ru.getStringFromResourceName("loadingFail");
			} else {
				alertMsg = ru.getStringFromResourceName("updateFail");
			}
			if (TalrifenResourceManager.getInstance().getConfig().getUpdatorConfig().isErrormsg()) {
				alertMsg += um.getErrorMsg();
			}
			dlg = new AlertDialog.Builder(this).setMessage(alertMsg).setPositiveButton(ru.getStringFromResourceName("ok"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						finish();
				}
			}).create();
			dlg.setCanceledOnTouchOutside(false);
			dlg.setCancelable(false);
			
			return dlg;
		// NO_EXIST_RUN_FILE and FORCE_CLOSE each show a single OK button that finishes the
		// activity.
		case NO_EXIST_RUN_FILE:
			String notExistMessage = "";
			AlertDialog notExistDialog;

			notExistMessage = ru.getStringFromResourceName("notexist");
			notExistDialog = new AlertDialog.Builder(this).setMessage(notExistMessage)
					.setPositiveButton(ru.getStringFromResourceName("ok"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							finish();
						}
					}).create();
			notExistDialog.setCanceledOnTouchOutside(false);
			notExistDialog.setCancelable(false);

			return notExistDialog;			
		// Shown by onResult after an update that needs a restart, when this was not the first
		// execution.
		case FORCE_CLOSE:
			String forceCloseMessage = "";
			AlertDialog forceCloseDialog;

			forceCloseMessage = ru.getStringFromResourceName("force_close");
			forceCloseDialog = new AlertDialog.Builder(this).setMessage(forceCloseMessage)
					.setPositiveButton(ru.getStringFromResourceName("ok"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							finish();
						}
					}).create();
			forceCloseDialog.setCanceledOnTouchOutside(false);
			forceCloseDialog.setCancelable(false);

			return forceCloseDialog;
		}
		
		return super.onCreateDialog(id);
	}

	/**
	 * Runs before each showing of a managed dialog. For UPDATE it sets the message again, because
	 * um's confirmation text may differ from when the dialog was first built.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		String confirmationMessage = null;
		switch (id) {
		case UPDATE:
			TalrifenUpdateManager updateManager = TalrifenUpdateManager.getInstance();
			if (updateManager != null) {
				confirmationMessage = updateManager.getConfirmationMessage();
			}
			AlertDialog alert = (AlertDialog)dialog;
			
			alert.setMessage(ru.getStringFromResourceName("needupdate"));
			alert.setMessage(confirmationMessage != null ? confirmationMessage : ru.getStringFromResourceName("needupdate"));
			super.onPrepareDialog(id, alert);
			break;
		default:
			super.onPrepareDialog(id, dialog);
			break;
		}
	}
	
	/**
	 * Starts the download by constructing DownloadAsyncManager with um, using this activity as
	 * both context and listener. Results come back through onStart, onDownloading, onError and
	 * onResult.
	 */
	private void download() {
		checkWifi();
		Log.i(LOG_TAG, "=========download Start=========");
		new DownloadAsyncManager(this, um, this);
	}
	
	/**
	 * Reads the Wi-Fi MAC address and saves it under uniqueID in the macPre preferences; commit()
	 * writes it before returning. A SecurityException is printed and nothing is saved.
	 */
	private void checkWifi() {
		pref = getSharedPreferences("macPre", Context.MODE_PRIVATE);
		getSharedPreferences("macPref", Context.MODE_PRIVATE);
		try {
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			String macAddress = wifiInfo.getMacAddress();

			SharedPreferences.Editor editor = pref.edit();
			editor.putString("uniqueID", macAddress);
			editor.commit();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This is the download listener's start callback, not the lifecycle onStart. It switches the
	 * view to a determinate bar and resets it to file 0 of downloadCount. With current 0 the
	 * progress works out to 100 × (0 − 1) = −100, which the ProgressBar clamps to 0.
	 */
	@Override
	public void onStart(int requestCode, int downloadCount) {
		((UpdatorStatusHandler)updatorView).updateStyle(false);
		
		((UpdatorStatusHandler)updatorView).updateStatus(0, downloadCount, 0);
	}

	/**
	 * The message follows progressType: DOWNLOAD shows the downloading text, DECOMPRESS the
	 * installing text, and any other value keeps the current message. The views add status to 100
	 * × (count − 1), so status reads as a per-file percentage.
	 */
	@Override
	public void onDownloading(int requestCode, int status, int count, int downloadCount, String progressType) {
		Log.i(LOG_TAG, "[Download] onDownloading: " + requestCode + ", Count: " + count + ", Status=" + status);
		
		if (progressType.equals("DOWNLOAD")) {
			((UpdatorStatusHandler)updatorView).updateMessage(ru.getStringFromResourceName("downloadingforupdates"));
		} else if (progressType.equals("DECOMPRESS")) {
			((UpdatorStatusHandler)updatorView).updateMessage(ru.getStringFromResourceName("installforupdates"));
		}
		
		((UpdatorStatusHandler)updatorView).updateStyle(false);
		
		((UpdatorStatusHandler)updatorView).updateStatus(count, downloadCount, status);
	}
	
	/**
	 * Skips the dialog when the activity is already finishing, so no dialog is shown on an
	 * activity that is going away.
	 */
	@Override
	public void onError(int requestCode, int errorCode) {
		Log.i(LOG_TAG, "[Download] onError: " + requestCode + ", ErrorCode: " + errorCode);
		
		if (!isFinishing()) {
			showDialog(DOWNLOAD_FAIL);
		}
	}
	
	/**
	 * If an engine update is pending and not yet marked as applied, it is marked and the activity
	 * closes without starting the runtime. Otherwise, a restart-required update on a later run
	 * shows FORCE_CLOSE, and every other case starts the runtime. In all branches the
	 * first-execution flag is cleared and the auto-update flag reset afterwards.
	 */
	@Override
	public void onResult(int requestCode) {
		boolean needRestart = TalrifenResourceManager.getInstance().getConfig().getUpdatorConfig().isRestart();

		Log.d(LOG_TAG, "onResult :: needRestart=" + needRestart + ", fe.isFirstExe()=" + fe.isFirstExe()
				+ ", fe.getFirstExe_updateRuntimeEngine()=" + fe.getFirstExe_updateEngine());
		
		if (fe.getFirstExe_updateEngine() && !fe.isFirstExe_updatedEngine()) {
			fe.setFirstExe_updatedEngine(true);
			finish();
		} else {
			if (needRestart) {
				if (!fe.isFirstExe()) {
					Log.i(LOG_TAG, "=========update..=========");
					showDialog(FORCE_CLOSE);
				} else {
					startRuntime();
					finish();
				}
			} else {
				startRuntime();
				finish();
			}
		}
		
		fe.setFirstExe(false);
		fe.reset_enableAutoUpdate();
	}
	
	/**********************************************************
	 * Handler 생성
	 */
	private static class UpdateStartHandler extends Handler {
		/**
		 * Holds the activity through a WeakReference, so the queued start message does not keep
		 * the activity strongly reachable.
		 */
		private final WeakReference<TalrifenUpdatorActivity> mActivity;
		
		public UpdateStartHandler(TalrifenUpdatorActivity activity) {
            mActivity = new WeakReference<TalrifenUpdatorActivity>(activity);
        }
        
        /**
         * On UPDATA_START, Android M and later go through the storage permission check first; that
         * check calls updateProcess itself once permission is held. Earlier versions update at
         * once.
         */
        @Override
        public void handleMessage(Message msg) {
            TalrifenUpdatorActivity activity = mActivity.get();
            if (msg.what == UPDATA_START) {
            	/*			====		Application Permission	====			*/				
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            		activity.checkAppDownloadPermission();
            	} else {
    				activity.updateProcess();
            	}
            	/*			====		Application Permission	====			*/				
			}
        }
    };
    
    /**
     * Created during construction of the activity, so the handler binds to the looper of the
     * thread that builds the activity and handleMessage runs there.
     */
    private final UpdateStartHandler mHandler = new UpdateStartHandler(this);    
    /****************************************************/

		/*			====		Application Permission	====			*/
	    private boolean hasPermission(@NonNull String permissionRequest) {
	    		// false is returned only on M and later with a DENIED result. Below M there are no
	    		// runtime permissions, so the install-time grant counts as held.
	    		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (ContextCompat.checkSelfPermission(this, permissionRequest) == PackageManager.PERMISSION_DENIED)) {
	    				return false;
	    		}
	    		// SDK 23 버전 미만 일때는 True가 return 되어야 한다.
	    		return true;
	    }

	    /**
	     * On M and later there are three outcomes. If permission is held, updateProcess runs. If a
	     * rationale is due, an indefinite Snackbar appears whose OK asks again and whose other
	     * dismissals close the activity. Otherwise the permission is requested directly. fe's
	     * permission keys record which path made the request, for onRequestPermissionsResult.
	     */
	    private void checkAppDownloadPermission() {
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    		if (!hasPermission(AppDownloadManiPermission[0])) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, AppDownloadManiPermission[0])) {
						Log.d(LOG_TAG, "checkAppDownloadPermission :: shouldShowRequestPermissionRationale called ~~");
						((UpdatorStatusHandler)updatorView).hideDialog();
						Snackbar snackbar =
								Snackbar.make(updatorView, permissionRationaleError,	// ==> 권한 설명 안내되는 error 문구
								Snackbar.LENGTH_INDEFINITE);
						snackbar.setCallback( new Snackbar.Callback() {
							@Override
							public void onDismissed(Snackbar snackbar, int event) {
								super.onDismissed(snackbar, event);
								Log.d(LOG_TAG, "checkAppDownloadPermission :: setCallback.onDismissed ~~ event=" + event);
								// Any dismissal other than pressing OK, such as a swipe, counts as
								// refusal.
								if (event != DISMISS_EVENT_ACTION) {
									Toast.makeText(TalrifenUpdatorActivity.this, permissionError, Toast.LENGTH_LONG).show();
								    // finish is called from a Timer thread 200 ms after the Toast
								    // is shown.
								    TimerTask timerTask = new TimerTask() {
										@Override
										public void run() {
											finish();
										}
									};
									Timer timer = new Timer();
									timer.schedule(timerTask, 200);
								}
							}
						});
						snackbar.setAction("OK", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								((UpdatorStatusHandler)updatorView).showDialog();
								Log.d(LOG_TAG, "checkAppDownloadPermission :: setAction.onClick ~~");
								// Marks this request as a retry after a rationale: perm key false,
								// retry key true.
								fe.setRuntimePermKey(false);
								fe.setRuntimePermRetryKey(true);
								ActivityCompat.requestPermissions(TalrifenUpdatorActivity.this, AppDownloadManiPermission, REQUEST_APPDOWNLOAD);
							}
						});
						snackbar.show();
					} else {
						Log.d(LOG_TAG, "checkAppDownloadPermission :: requestPermissions called ~~");
						// Direct request: perm key set to true, while the retry key keeps whatever
						// value it already had.
						fe.setRuntimePermKey(true);
						ActivityCompat.requestPermissions(this, AppDownloadManiPermission, REQUEST_APPDOWNLOAD);
					}
	    		} else {
	    			Log.d(LOG_TAG, "checkAppDownloadPermission :: onResume 이미권한이 있는 경우 ~~  mFirstDraw=" + mFirstDraw);
	    			updateProcess();
    			}
	    	}
		}

	    /**
	     * updateProcess runs only when exactly one result came back and it is granted; an empty
	     * result array counts as denial. A denial with both retry and perm keys set offers the app
	     * settings page, and any other denial offers only closing.
	     */
	    @Override
	    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
	    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    	    switch (requestCode) {
					case REQUEST_APPDOWNLOAD:
						if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
							Log.d(LOG_TAG, "onRequestPermissionsResult SUCC ~~ grantResults[0]=" + grantResults[0] + ", mFirstDraw=" + mFirstDraw);
							updateProcess();
						} else {
							// 권한이 부여되지 않았으니 어플리케이션을 종료한다.
							Log.d(LOG_TAG, "onRequestPermissionsResult FAIL ~~ ==> grantResults=" + java.util.Arrays.toString(grantResults)
									+ ", ==> fe.isRuntimePermKey()=" + fe.isRuntimePermKey()
									+ ", ==> fe.isRuntimePermRetryKey()=" + fe.isRuntimePermRetryKey());
							if (fe.isRuntimePermRetryKey() && fe.isRuntimePermKey()) {
								((UpdatorStatusHandler)updatorView).hideDialog();
								Snackbar snackbar =
										Snackbar.make(updatorView, permissionSetting,	// ==> 권한 설정 안내 문구
										Snackbar.LENGTH_INDEFINITE);
								snackbar.setAction("OK", new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Log.d(LOG_TAG, "onRequestPermissionsResult :: setAction.onClick finish() called ~~");
										// finish() is requested first, then the settings screen is
										// launched from the same activity.
										finish();
										Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + getPackageName()));
										startActivity(intent);
									}
								});
								snackbar.show();
							} else {
								((UpdatorStatusHandler)updatorView).hideDialog();
								Snackbar snackbar =
										Snackbar.make(updatorView, permissionError,	// ==> 권한 거부 종료 안내 문구
										Snackbar.LENGTH_INDEFINITE);
								snackbar.setAction("OK", new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Log.d(LOG_TAG, "onRequestPermissionsResult :: setAction.onClick finish() called ~~");
										finish();
									}
								});
								snackbar.show();
							}
						}
						break;
					default:
	    	    }	
	    }
	    /*			====		Application Permission	====			*/

	    protected class OldUpdatorView2 extends FrameLayout implements UpdatorStatusHandler {
			/**
			 * OldUpdatorView2 shows the splash image full screen and reports progress in a
			 * ProgressDialog on top of it. The fields keep the last values passed to updateStatus
			 * and updateMessage.
			 */
			private int portraitImageId;
			private int landscapeImageId;

			private int max = 0;
			private int current = 0;
			private int status = 0;
			
			private String message;
			
			private ImageView backgroundView;
			private ProgressDialog progressDialog;

			public OldUpdatorView2(Context context) {
				super(context);

				setup();
			}

			public OldUpdatorView2(Context context, @Nullable AttributeSet attrs) {
				super(context, attrs);

				setup();
			}
			
			/**
			 * Picks the splash drawable for the current orientation and stretches it to fill the
			 * view; FIT_XY ignores the aspect ratio.
			 */
			protected void setup() {
				message = ru.getStringFromResourceName("BeingUpdated");
				
				portraitImageId = ru.getResourceID(Constant.SPLASH_PHONE_PORTRAIT, "drawable");
				landscapeImageId = ru.getResourceID(Constant.SPLASH_PHONE_LANDSCAPE, "drawable");
				
				backgroundView = new ImageView(getContext());
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					this.backgroundView.setImageResource(this.portraitImageId);
				} else {
					this.backgroundView.setImageResource(this.landscapeImageId);
				}
				
				this.backgroundView.setAdjustViewBounds(false);
				this.backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
				this.addView(backgroundView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
			
			/**
			 * Reads the orientation now held in the resources, not newConfig, and swaps the splash
			 * image to match.
			 */
			public void onConfigurationChanged(Configuration newConfig) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					this.backgroundView.setImageResource(this.portraitImageId);
				} else {
					this.backgroundView.setImageResource(this.landscapeImageId);
				}
			}

			/**
			 * Does nothing in quiet mode. Builds the ProgressDialog on the first call and rebuilds
			 * it when the requested mode differs, because the spinner or horizontal style is set
			 * only while the dialog is built. Position is an offset from the centre: on a screen
			 * 1920 px tall, TOP sets y = −640 and BOTTOM sets y = 480.
			 */
			@Override
			public void updateStyle(boolean indeterminate) {
				TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
				if (rm.getConfig().getUpdatorConfig().isQuiet())
					return;

				if (progressDialog == null) {
					progressDialog = new ProgressDialog(getContext());
					progressDialog.setProgressStyle(indeterminate ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setIndeterminate(indeterminate);
					progressDialog.setCancelable(false);
					progressDialog.setMessage(message);
					// The number format is set only above HONEYCOMB. "0/0" shows until
					// updateStatus fills it in.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) progressDialog.setProgressNumberFormat("0/0");
					
					int position = rm.getConfig().getApplicationConfig().getDialogPosition();
					WindowManager.LayoutParams layoutparams;
					switch (position) {
					case TalrifenConfig.APPLICATION_DIALOGPOSITION_TOP:
						progressDialog.getWindow().setGravity(Gravity.CENTER);
						layoutparams = progressDialog.getWindow().getAttributes();
						layoutparams.width = LayoutParams.WRAP_CONTENT;
						layoutparams.height = LayoutParams.WRAP_CONTENT;
						layoutparams.y = -(getResources().getDisplayMetrics().heightPixels / 3);
						break;
					case TalrifenConfig.APPLICATION_DIALOGPOSITION_CENTER:
						progressDialog.getWindow().setGravity(Gravity.CENTER);
						layoutparams = progressDialog.getWindow().getAttributes();
						layoutparams.width = LayoutParams.WRAP_CONTENT;
						layoutparams.height = LayoutParams.WRAP_CONTENT;
						break;
					case TalrifenConfig.APPLICATION_DIALOGPOSITION_BOTTOM:
						progressDialog.getWindow().setGravity(Gravity.CENTER);
						layoutparams = progressDialog.getWindow().getAttributes();
						layoutparams.width = LayoutParams.WRAP_CONTENT;
						layoutparams.height = LayoutParams.WRAP_CONTENT;
						layoutparams.y = getResources().getDisplayMetrics().heightPixels / 4;
						break;
					default:
						progressDialog.getWindow().setGravity(Gravity.CENTER);
						layoutparams = progressDialog.getWindow().getAttributes();
						layoutparams.width = LayoutParams.WRAP_CONTENT;
						layoutparams.height = LayoutParams.WRAP_CONTENT;
						break;
					}
					
					progressDialog.show();
				} else if (progressDialog.isIndeterminate() != indeterminate) {
					progressDialog.dismiss();
					progressDialog = null;
					progressDialog = new ProgressDialog(getContext());
					progressDialog.setProgressStyle(indeterminate ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setIndeterminate(indeterminate);
					progressDialog.setCancelable(false);
					progressDialog.setMessage(message);
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) progressDialog.setProgressNumberFormat("0/0");
					
					int position = rm.getConfig().getApplicationConfig().getDialogPosition();
					WindowManager.LayoutParams layoutparams;
					switch (position) {
					case TalrifenConfig.APPLICATION_DIALOGPOSITION_TOP:
						progressDialog.getWindow().setGravity(Gravity.CENTER);
						layoutparams = progressDialog.getWindow().getAttributes();
						layoutparams.y = -(getResources().getDisplayMetrics().heightPixels / 3);
						break;
					case TalrifenConfig.APPLICATION_DIALOGPOSITION_CENTER:
						progressDialog.getWindow().setGravity(Gravity.CENTER);
						layoutparams = progressDialog.getWindow().getAttributes();
						break;
					case TalrifenConfig.APPLICATION_DIALOGPOSITION_BOTTOM:
						progressDialog.getWindow().setGravity(Gravity.CENTER);
						layoutparams = progressDialog.getWindow().getAttributes();
						layoutparams.y = getResources().getDisplayMetrics().heightPixels / 4;
						break;
					default:
						progressDialog.getWindow().setGravity(Gravity.CENTER);
						layoutparams = progressDialog.getWindow().getAttributes();
						break;
					}
					
					progressDialog.show();
				}
			}

			/**
			 * Scales the dialog's max to files × 100 and places the current file's status inside
			 * its slot. For example, current 3, max 5 and status 40 give max 500 and progress 240,
			 * shown as 3/5.
			 */
			@Override
			public void updateStatus(int current, int max, int status) {
				this.current = current;
				this.max = max;
				this.status = status;
				if (progressDialog != null) {
					if (progressDialog.getMax() != this.max * MAX_PERCENT) progressDialog.setMax(this.max * MAX_PERCENT);
					progressDialog.setProgress((this.current - 1) * MAX_PERCENT + status);
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) progressDialog.setProgressNumberFormat(this.current + "/" + this.max);
				}
			}

			@Override
			public void updateMessage(String message) {
				this.message = message;
				if (progressDialog == null) return;
				progressDialog.setMessage(message);
			}

			/**
			 * Dismisses the dialog. hideDialog only hides it, so that showDialog can bring it
			 * back.
			 */
			@Override
			public void updateEnd() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void hideDialog() {
				if (progressDialog != null) {
					progressDialog.hide();
				}
			}

			@Override
			public void showDialog() {
				if (progressDialog != null) {
					progressDialog.show();
				}
			}
		}

		/**
		 * Same splash-and-progress view as OldUpdatorView2, but with a LoadingDialog whose mMode 0
		 * is the spinner and 1 the horizontal bar.
		 */
		protected class OldUpdatorView extends FrameLayout implements UpdatorStatusHandler {
			private int portraitImageId;
			private int landscapeImageId;

			private int max = 0;
			private int current = 0;
			private int status = 0;
			
			private String message;
			
			private ImageView backgroundView;
			private LoadingDialog loadingDialog;

			public OldUpdatorView(Context context) {
				super(context);

				setup();
			}

			public OldUpdatorView(Context context, @Nullable AttributeSet attrs) {
				super(context, attrs);

				setup();
			}
			
			protected void setup() {
				message = ru.getStringFromResourceName("BeingUpdated");
				
				portraitImageId = ru.getResourceID(Constant.SPLASH_PHONE_PORTRAIT, "drawable");
				landscapeImageId = ru.getResourceID(Constant.SPLASH_PHONE_LANDSCAPE, "drawable");
				
				backgroundView = new ImageView(getContext());
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					this.backgroundView.setImageResource(this.portraitImageId);
				} else {
					this.backgroundView.setImageResource(this.landscapeImageId);
				}
				
				this.backgroundView.setAdjustViewBounds(false);
				this.backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
				this.addView(backgroundView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
			
			public void onConfigurationChanged(Configuration newConfig) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					this.backgroundView.setImageResource(this.portraitImageId);
				} else {
					this.backgroundView.setImageResource(this.landscapeImageId);
				}
			}

			/**
			 * The first call always builds mode 0, whatever indeterminate is. A later call whose
			 * wanted mode differs from mMode dismisses that dialog and builds a new one in the
			 * matching mode.
			 */
			@Override
			public void updateStyle(boolean indeterminate) {
				TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
				if (rm.getConfig().getUpdatorConfig().isQuiet())
					return;
				
				// mode 0: spinner, mode 1: horizontal progress
				if (loadingDialog == null) {
					loadingDialog = new LoadingDialog(getContext());
					loadingDialog.createWaitDialog(0);
				} else if ((loadingDialog.mMode == 0) != indeterminate) {
					loadingDialog.dismiss();
					loadingDialog = null;
					loadingDialog = new LoadingDialog(getContext());
					if (indeterminate) loadingDialog.createWaitDialog(0);
					else loadingDialog.createWaitDialog(1);
				}
			}

			/**
			 * Uses the same bar scaling as OldUpdatorView2. setCount also receives progress
			 * divided by the file count, with integer division; for example, 240 over 5 files
			 * gives 48.
			 */
			@Override
			public void updateStatus(int current, int max, int status) {
				this.current = current;
				this.max = max;
				this.status = status;
				if (loadingDialog != null) {
					if (loadingDialog.mProgressBar.getMax() != this.max * MAX_PERCENT) loadingDialog.mProgressBar.setMax(this.max * MAX_PERCENT);
					loadingDialog.setCount(this.current, this.max, ((this.current - 1) * MAX_PERCENT + status) / (this.max));
					loadingDialog.mProgressBar.setProgress(((this.current - 1) * MAX_PERCENT) + status);
				}
			}

			@Override
			public void updateMessage(String message) {
				this.message = message;
				if (loadingDialog == null) return;
				loadingDialog.setUpdateTxt(message);
			}

			@Override
			public void updateEnd() {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
			}

			@Override
			public void hideDialog() {
				if (loadingDialog != null) {
					loadingDialog.hide();
				}		
			}

			@Override
			public void showDialog() {
				if (loadingDialog != null) {
					loadingDialog.show();
				}
			}
		}
		
		/**
		 * Default view: the splash image with a StatusView overlay that holds a horizontal
		 * ProgressBar and, unless quiet, a text line showing the message plus percent and file
		 * count. No dialog is involved, so hideDialog and showDialog do nothing.
		 */
		protected class UpdatorView extends FrameLayout implements UpdatorStatusHandler {
			/**
			 * Vertical overlay that places the bar in a centred column below a weighted spacer.
			 */
			protected class StatusView extends LinearLayout {
				protected ProgressBar progressView;
				protected TextView messageView;

				/**
				 * The mode the bar was built with; only setup writes it.
				 */
				protected boolean indeterminate = true;

				public StatusView(Context context) {
					super(context);
				}

				public StatusView(Context context, @Nullable AttributeSet attrs) {
					super(context, attrs);
				}

				/**
				 * All three columns are MATCH_PARENT wide, so the spare width is negative (W − 3W)
				 * and is shared by weight over 2.8. On 1000 px the sides get about 286 px each and
				 * the middle about 429 px. Vertically, the leftover height splits 0.2 : 1.0, which
				 * puts the bar about a sixth of the way down.
				 */
				protected void setup(boolean indeterminate, String message) {
					this.indeterminate = indeterminate;
					TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
					boolean quiet = rm.getConfig().getUpdatorConfig().isQuiet();
					setOrientation(LinearLayout.VERTICAL);

					LinearLayout vframe = new LinearLayout(getContext());
					vframe.setOrientation(LinearLayout.VERTICAL);
					vframe.setBackgroundColor(Color.TRANSPARENT);

					progressView = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
					progressView.setIndeterminate(indeterminate);
					progressView.setBackgroundColor(Color.TRANSPARENT);
					
					vframe.addView(progressView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

					// In quiet mode there is no messageView, so updateMessage and the percent text
					// in updateStatus skip it.
					if (!quiet) {
						messageView = new TextView(getContext());
						messageView.setText(message);
						messageView.setTextColor(Color.LTGRAY);
						messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
						messageView.setGravity(Gravity.CENTER_HORIZONTAL);
						messageView.setBackgroundColor(Color.TRANSPARENT);
						vframe.addView(messageView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					}

					LinearLayout hframe = new LinearLayout(getContext());
					hframe.setOrientation(LinearLayout.HORIZONTAL);
					hframe.setBackgroundColor(Color.TRANSPARENT);

					hframe.addView(new View(getContext()), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
					hframe.addView(vframe, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.8f));
					hframe.addView(new View(getContext()), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));

					addView(new View(getContext()), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.2f));
					addView(hframe, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
				}
			}

			private int portraitImageId;
			private int landscapeImageId;

			private int max = 0;
			private int current = 0;
			private int status = 0;
			
			private String message;
			
			private ImageView backgroundView;
			private StatusView statusView;
			private NumberFormat percentFormat;

			public UpdatorView(Context context) {
				super(context);

				setup();
			}

			public UpdatorView(Context context, @Nullable AttributeSet attrs) {
				super(context, attrs);

				setup();
			}

			/**
			 * percentFormat shows whole percents, for example 0.48 as 48%.
			 */
			protected void setup() {
				percentFormat = NumberFormat.getPercentInstance();
				percentFormat.setMaximumFractionDigits(0);
				
				message = ru.getStringFromResourceName("BeingUpdated");

				portraitImageId = ru.getResourceID(Constant.SPLASH_PHONE_PORTRAIT, "drawable");
				landscapeImageId = ru.getResourceID(Constant.SPLASH_PHONE_LANDSCAPE, "drawable");

				backgroundView = new ImageView(getContext());
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					this.backgroundView.setImageResource(this.portraitImageId);
				} else {
					this.backgroundView.setImageResource(this.landscapeImageId);
				}

				this.backgroundView.setAdjustViewBounds(false);
				this.backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
				
				this.addView(backgroundView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}

			public void onConfigurationChanged(Configuration newConfig) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					this.backgroundView.setImageResource(this.portraitImageId);
				} else {
					this.backgroundView.setImageResource(this.landscapeImageId);
				}
			}

			/**
			 * The overlay is added on the first call, on top of the splash image. Later calls only
			 * switch the existing bar between indeterminate and determinate.
			 */
			@Override
			public void updateStyle(boolean indeterminate) {
				if (statusView == null) {
					statusView = new StatusView(getContext());
					
					statusView.setup(indeterminate, message);

					this.addView(statusView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				} else if (statusView.indeterminate != indeterminate) {
					statusView.progressView.setIndeterminate(indeterminate);
				}
			}

			/**
			 * The values are stored even before the overlay exists. For example, current 3, max 5
			 * and status 40 set max 500 and progress 240, and the text becomes the message, a line
			 * break, then 48% (3/5). The percent line is skipped while the bar's max is 0.
			 */
			@Override
			public void updateStatus(int current, int max, int status) {
				this.current = current;
				this.max = max;
				this.status = status;

				if (statusView == null) return;

				if (statusView.progressView != null) {
					if (statusView.progressView.getMax() != this.max * MAX_PERCENT) statusView.progressView.setMax(this.max * MAX_PERCENT);
					statusView.progressView.setProgress(MAX_PERCENT * (this.current - 1) + this.status);
				}
				
				if (statusView.messageView != null && statusView.progressView.getMax() > 0) {
					double percent = (double)statusView.progressView.getProgress() / (double)statusView.progressView.getMax();
					statusView.messageView.setText(message + "\n" + percentFormat.format(percent) + " (" + this.current + "/" + this.max + ")");
				}
			}

			/**
			 * Replaces the text outright, which drops any percent line until the next
			 * updateStatus.
			 */
			@Override
			public void updateMessage(String message) {
				this.message = message;

				if (statusView == null) return;

				if (statusView.messageView != null) {
					statusView.messageView.setText(message);
					statusView.messageView.setGravity(Gravity.CENTER_HORIZONTAL);
				}
			}

			/**
			 * Removes the overlay and leaves the splash image; statusView keeps its reference.
			 */
			@Override
			public void updateEnd() {
				if (statusView != null) {
					this.removeView(statusView);
				}
			}

			/**
			 * This view uses no dialog, so there is nothing to hide or show.
			 */
			@Override
			public void hideDialog() {
				
			}

			@Override
			public void showDialog() {
				
			}
		}
	}
