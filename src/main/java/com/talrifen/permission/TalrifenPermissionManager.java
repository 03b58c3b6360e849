/*
 * Decides which Android runtime permissions a component needs, requests them, and routes the
 * platform's answer back to that component. A caller sets the component class with setClazz and
 * stores the plugin and JSON parameters with execute. hasPermissions derives the permission type
 * and permission array from the class's simple name and checks each permission.
 * permissionrunUiThread then asks the platform under the type's request code.
 * onRequestPermissionsResult calls onPermissionGranted on a plugin, the map manager, a singleton
 * component or a reflectively built class, or else shows a toast or throws. All this state lives
 * in fields of the manager, so overlapping requests on one instance overwrite each other's class,
 * parameters and type.
 */
package com.talrifen.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.ConditionVariable;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talrifen.TalrifenAppHelper;
import com.talrifen.common.SystemManager;
import com.talrifen.component.FileDownload;
import com.talrifen.component.FileUpload;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.ThreadUtils;
import com.talrifen.view.googlemap.TalrifenMapManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONObject;

public class TalrifenPermissionManager {
	public Class<?> getClazz() {
		return clazz;
	}

	/**
	 * Must be called before hasPermissions, because getManifestPermission reads the class name.
	 * The grant dispatch for call, download and upload also checks this value.
	 */
	public void setClazz(Class<?> clazz) {
		this.clazz = clazz;
	}

	private static final String LOG_TAG 						= "NXPermissionManager";

	/**
	 * Used for permission checks, toasts and the exception text; while it is null, hasPermissions
	 * skips every check and reports true.
	 */
	private Context mContext									= null;
	
	/**
	 * Holds the last code computed by getRequestCode and is overwritten on each request.
	 */
	private int requestCode									= 0;
	
	/** 추가적인 권한 실행 */
	private static final int REQUEST_AUDIOHANDLER 				= 1;
	/**
	 * Codes 1 to 19 are distinct so onRequestPermissionsResult can tell which component asked;
	 * getRequestCode maps each PermissionType to exactly one of them.
	 */
	private static final int REQUEST_CALL						= 2;
	private static final int REQUEST_CAMERA						= 3;
	private static final int REQUEST_CONTACT					= 4;
	private static final int REQUEST_FILEDIALOG					= 5;
	private static final int REQUEST_IMAGEPICKER				= 6;
	private static final int REQUEST_SMS 						= 7;
	private static final int REQUEST_GEOLOCATION 				= 8;
	private static final int REQUEST_FILEDOWNLOAD 				= 9;
	private static final int REQUEST_FILEUPLOAD 				= 10;
	private static final int REQUEST_GOOGLEMAP 					= 11;
	private static final int REQUEST_VIBRATE 					= 12;
	private static final int REQUEST_BROWSER 					= 13;
	private static final int REQUEST_EXTERNAL 					= 14;
	private static final int REQUEST_NETWORKCHECK 				= 15;
	private static final int REQUEST_GETSDCARD 					= 16;
	private static final int REQUEST_BLUETOOTHLE 				= 17;
	private static final int REQUEST_SPEECHTOTEXT				= 18;
	private static final int REQUEST_TEXTTOSPEECH				= 19;
	
	/**
	 * Points at one of the static arrays below, chosen by getManifestPermission; this class
	 * replaces the reference and never edits an array in place.
	 */
	private String[] manifestPermission							= null;
	private static final String[] AudioHandlerPermission 		= {"android.permission.RECORD_AUDIO",
																	"android.permission.READ_EXTERNAL_STORAGE",
																	"android.permission.WRITE_EXTERNAL_STORAGE"};
	
	private static final String[] CallManiPermission 			= {"android.permission.CALL_PHONE"};
	
	private static final String[] CameraManiPermission 			= {"android.permission.CAMERA",
																	"android.permission.READ_EXTERNAL_STORAGE",
																	"android.permission.WRITE_EXTERNAL_STORAGE",
																	};
	
	/** Contacts 사용권한 */
	private static final String[] ContactManiPermission 		= {"android.permission.READ_CONTACTS",
																	"android.permission.WRITE_CONTACTS"};
	
	private static final String[] FileDialogPermission 			= {"android.permission.READ_EXTERNAL_STORAGE",
																	"android.permission.WRITE_EXTERNAL_STORAGE"};
	
	private static final String[] ImagePickerManiPermission 	= {"android.permission.READ_EXTERNAL_STORAGE",
																	"android.permission.WRITE_EXTERNAL_STORAGE"};
	
	/** SMS 사용권한 */
	private static final String[] SMSManiPermission 			= {"android.permission.READ_SMS",
																	"android.permission.SEND_SMS",
																	"android.permission.RECEIVE_SMS"};
	
	/** Geolocation 사용권한 */
	private static final String[] GeoLocationPermission  		= {"android.permission.ACCESS_FINE_LOCATION",
																	};
	
	/** FileDownload 사용권한 */
	private static final String[] FileDownloadPermission 		= {"android.permission.WRITE_EXTERNAL_STORAGE"};
	
	/** FileUpload 사용권한 */
	private static final String[] FileUploadPermission	  		= {"android.permission.WRITE_EXTERNAL_STORAGE"};
	
	/** Google Map 사용권한 */
	private static final String[] GoogleMapPermission  			= {"android.permission.ACCESS_FINE_LOCATION",
																	};
	
	/** 진동 사용권한 */
	private static final String[] VibratePermission  			= {"android.permission.VIBRATE"};
	
	/** Bluetooth LE 사용권한 */
	private static final String[] BluetoothPermission  			= {"android.permission.BLUETOOTH",
																	"android.permission.BLUETOOTH_ADMIN",
																	"android.permission.ACCESS_COARSE_LOCATION"};
	
	/** Browser 사용권한 */
	private static final String[] BrowserPermission				= {"android.permission.INTERNET"};
	
	/** External Api 사용권한 */
	private static final String[] ExternalPermission	        = {"android.permission.GET_TASKS"};
	
	/** Network check 사용권한 */
	private static final String[] NetworkPermission				= {"android.permission.INTERNET"};
	
	/** Sdcard Path 사용권한 */
	private static final String[] SDCARDPathPermission			= {"android.permission.READ_EXTERNAL_STORAGE",
																	"android.permission.WRITE_EXTERNAL_STORAGE"};
	
	/** SpeechToText 사용권한 */
	private static final String[] SpeechToTextPermission		= {"android.permission.RECORD_AUDIO", "android.permission.INTERNET"};

	/** TextToSpeech needs no permission */
	private static final String[] TextToSpeechPermission		= {};

	/** Permission Fail 상태에서 나타날 textToast */
	private static final String permissionError					= "해당 기능을 사용 하려면 권한을 허용 하세요.";
	
	/** Manifest 파일에 permission이 설정되지 않았을 경우 */
	private static final String manifestError 					= "Manifest파일에 권한 추가하거나 권한을 허용 하세요.";

	/** Permission Fail 상태에서 나타날 textToast */
	private static final String otherError						= "추가 권한 인증이 필요합니다.";

	private ConditionVariable cv;
	/**
	 * Selectors for showError, each picking one of the three toast texts above.
	 */
	private static  final int permissionErrorType				= 0;
	private static  final int manifestErrorType					= 1;
	private static  final int otherErrorType					= 2;

	/**
	 * Set by execute and passed unchanged to whichever onPermissionGranted the grant dispatch
	 * picks.
	 */
	private JSONObject paramObject;
	private String objectId;

	private Class<?> clazz = null;
	/**
	 * Constant names are the upper-cased simple names of the component classes, and
	 * getManifestPermission relies on that match through valueOf.
	 */
	private enum PermissionType {
		AUDIOHANDLER, CALL, CAMERA, CONTACT, FILEDIALOG, IMAGEPICKER, SMSMANAGER, GEOLISTENER, FILEDOWNLOAD, FILEUPLOAD,
		TALRIFENMAPMANAGER, VIBRATE, BROWSER, EXTERNALAPI, NETWORKCHECK, SYSTEMMANAGER, BLUETOOTHLE, SPEECHTOTEXT, TEXTTOSPEECHIMP};
	/**
	 * Receives grants for most request codes and supplies the object id for the reflective call
	 * component; only the two-argument execute sets it.
	 */
	TalrifenPlugin pluginObject;
	TalrifenMapManager mapManager = null;
	/**
	 * Computed just before each request and read when a refusal comes back, where it adds the
	 * toast text to the exception message.
	 */
	private boolean needsRationale = false;

	private PermissionType permissionType;
	
	/**
	 * Replaced on every createInstance, so getInstance returns the most recently created manager,
	 * or null before the first.
	 */
	private static TalrifenPermissionManager INSTANCE;

	private TalrifenPermissionManager(Context context) {
		mContext = context;
	}

	public static synchronized TalrifenPermissionManager createInstance(Context context) {
		INSTANCE = new TalrifenPermissionManager(context);
		return INSTANCE;
	}
	
	public static synchronized TalrifenPermissionManager getInstance() {
		return INSTANCE;
	}	
	
	/**
	 * Returns false at the first permission reported as denied. An empty array, such as the
	 * text-to-speech one, or a null context yields true. It must run before permissionrunUiThread,
	 * since it is the only caller that sets permissionType and manifestPermission.
	 */
	public boolean hasPermissions() {
		getManifestPermission();
		if (mContext != null && manifestPermission != null) {
			for (String permission : manifestPermission) {
				if (ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_DENIED) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Records whether a rationale is due, then requests every permission in the current array
	 * under the type's request code. The answer arrives later in onRequestPermissionsResult with
	 * that same code.
	 */
	private void shouldShowRequestPermissionRationale() {
		final Activity mainActivity = TalrifenAppHelper.getInstance().getMainActivity();
		// needsRationale ends true as soon as one permission needs a rationale, and the break
		// keeps that value. Each permission without one resets it to false, and an empty array
		// leaves the earlier value.
		for(String permission : manifestPermission) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, permission)) {
				needsRationale = true;
				break;
			}
			needsRationale = false;
		}
		ActivityCompat.requestPermissions(mainActivity, manifestPermission, getRequestCode());
	}
	
	/**
	 * Receives the platform's answer to a request made by shouldShowRequestPermissionRationale.
	 * Full success dispatches to a component; anything else ends in a toast, an exception, or only
	 * log lines.
	 */
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) throws TalrifenPermissionException {
		final Activity mainActivity = TalrifenAppHelper.getInstance().getMainActivity();
		// Every result is compared against PERMISSION_GRANTED. The length check requires
		// one result per requested permission before any component callback runs.
		boolean allGranted = true;
		for (int result : grantResults) {
			allGranted &= result == PackageManager.PERMISSION_GRANTED;
		}
		if (grantResults.length > 0 && allGranted && grantResults.length == permissions.length) {
			for (String pms : permissions) {
				Log.d(LOG_TAG, "requestCode : " + requestCode + " permission : " + pms);
			}
			try {
				// Browser and text-to-speech codes match no case, so their grants reach no
				// component.
				switch (requestCode) {
				// Download and upload go to their singletons, but only while a component class is
				// still set.
				case REQUEST_FILEDOWNLOAD:
					if (clazz != null) {
						FileDownload.getInstance().onPermissionGranted(paramObject);
					}
					break;
				case REQUEST_GETSDCARD:
					SystemManager.getInstance().onPermissionGranted(paramObject);
					break;

				// All these codes go to the plugin saved by the two-argument execute. If only the
				// one-argument execute has run, the field keeps an earlier plugin or stays null.
				case REQUEST_AUDIOHANDLER:
				case REQUEST_CAMERA:
				case REQUEST_CONTACT:
				case REQUEST_FILEDIALOG:
				case REQUEST_IMAGEPICKER:
				case REQUEST_SMS:
				case REQUEST_GEOLOCATION:
				case REQUEST_VIBRATE:
				case REQUEST_EXTERNAL:
				case REQUEST_NETWORKCHECK:
				case REQUEST_BLUETOOTHLE:
				case REQUEST_SPEECHTOTEXT:	
					pluginObject.onPermissionGranted(paramObject);
					break;

				// The map manager has to be supplied through setMapManager before a map request.
				case REQUEST_GOOGLEMAP:
					mapManager.onPermissionGranted(paramObject);
					break;

				case REQUEST_CALL:
					// the call component is created reflectively from the configured class
					if (clazz != null) {
						// The configured class needs a public constructor taking the plugin's object
						// id and a declared onPermissionGranted(JSONObject). Every grant builds a
						// fresh instance for the requesting plugin's id.
						Constructor<?> constructor = clazz.getConstructor(new Class<?>[] { String.class });
						Object component = constructor.newInstance(new Object[] { pluginObject.getObjectId() });
						Method onGranted = clazz.getDeclaredMethod("onPermissionGranted", new Class<?>[] { JSONObject.class });
						onGranted.invoke(component, paramObject);
					}
					break;

				case REQUEST_FILEUPLOAD:
					if (clazz != null) {
						FileUpload.getInstance().onPermissionGranted(paramObject);
					}
					break;
				}
			} catch (NoSuchMethodException e) {
				// Reflection failures from the call case are wrapped so callers deal with one
				// exception type.
				throw new TalrifenPermissionException(e);
			} catch (IllegalArgumentException e) {
				throw new TalrifenPermissionException(e);
			} catch (IllegalAccessException e) {
				throw new TalrifenPermissionException(e);
			} catch (InvocationTargetException e) {
				throw new TalrifenPermissionException(e);
			} catch (InstantiationException e) {
				throw new TalrifenPermissionException(e);
			}

		} else {
			// Stays empty when grantResults is empty, and the log lines below then show it that
			// way.
			String grantResult = ""; 
			String reqPermission = "require permission : ";
			// Joins the permission names with newlines and adds none after the last one. When a
			// rationale was due, the toast text follows the last name directly, with no separator.
			for(int i = 0 ; i < permissions.length; i++) {
				reqPermission += permissions[i];
				if(i < permissions.length - 1)
					reqPermission += "\n";
			}
			if (needsRationale)
				reqPermission += permissionError;
            
			// A granted first result with a later refusal or a mismatched result count only shows
			// a toast. A denied first result throws with the permission list, e.g. "require
			// permission : android.permission.CAMERA\nandroid.permission.READ_EXTERNAL_STORAGE".
			// An empty results array matches none of the branches and is only logged.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				grantResult = "PERMISSION_GRANTED";
				showError(permissionErrorType);
			} else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
				grantResult = "PERMISSION_DENIED";
				throw new TalrifenPermissionException(mContext, reqPermission);
			} else if (grantResults.length > 0) {
				grantResult = Integer.toString(grantResults[0]);
				showError(otherErrorType);
			}
			// Logs each requested permission with the first result's label; this only runs when no
			// exception was thrown above.
			for(String pms : permissions) {
				Log.e(LOG_TAG, "grantResults.length : " + grantResults.length + " grantResult : " + grantResult + " permission : " + pms );
			}
		}
	}

	/**
	 * Its run only starts the request. super.run does nothing because this thread was built
	 * without a target Runnable.
	 */
	private class Permissionrun extends Thread {
		@Override
		public void run() {
			shouldShowRequestPermissionRationale();
			super.run();
		}
	}
	
	/**
	 * Passes the request step to ThreadUtils.runOnUiThread; the answer comes back later through
	 * onRequestPermissionsResult.
	 */
	public void permissionrunUiThread() {
		ThreadUtils.runOnUiThread(new Permissionrun());
	}

	/**
	 * A type value other than the three selectors shows nothing.
	 */
	private void showError(int type) {
		switch (type) {
		case permissionErrorType:
			Toast.makeText(mContext, permissionError, Toast.LENGTH_LONG).show();
			break;
		case manifestErrorType:
			Toast.makeText(mContext, manifestError, Toast.LENGTH_LONG).show();
			break;
		case otherErrorType:
			Toast.makeText(mContext, otherError, Toast.LENGTH_LONG).show();
			break;
		}
	}
	
	/**
	 * Requires clazz to be set, because with null the substring call throws NullPointerException.
	 * A simple name matching no constant makes valueOf throw IllegalArgumentException. Example: a
	 * class whose simple name is Camera becomes CAMERA, selects the camera array, and later gets
	 * request code 3.
	 */
	private void getManifestPermission() {
		String className = null;
		
		if (clazz != null)
			className = clazz.getName();

		// the simple class name selects the permission type
		String simpleName = className.substring(className.lastIndexOf(".") + 1, className.length());
		// Locale.ROOT keeps the upper-casing independent of the device language, so an i cannot
		// become a dotted capital. A nested class keeps its $ in the name and so matches no
		// constant.
		permissionType = PermissionType.valueOf(simpleName.toUpperCase(Locale.ROOT));
		Log.d(LOG_TAG, "PermissionType : " + permissionType);
		// Every constant has a case, so manifestPermission is always replaced here.
		switch (permissionType) {
			case AUDIOHANDLER:
				manifestPermission = AudioHandlerPermission;
				break;
			case CALL:
				manifestPermission = CallManiPermission;
				break;
			case CAMERA:
				manifestPermission = CameraManiPermission;
				break;
			case CONTACT:
				manifestPermission = ContactManiPermission;
				break;
			case FILEDIALOG:
				manifestPermission = FileDialogPermission;
				break;
			case IMAGEPICKER:
				manifestPermission = ImagePickerManiPermission;
				break;
			case SMSMANAGER:
				manifestPermission = SMSManiPermission;
				break;
			case GEOLISTENER:
				manifestPermission = GeoLocationPermission;
				break;
			case FILEDOWNLOAD:
				manifestPermission = FileDownloadPermission;
				break;
			case FILEUPLOAD:
				manifestPermission = FileUploadPermission;
				break;
			case TALRIFENMAPMANAGER:
				manifestPermission = GoogleMapPermission;
				break;
			case VIBRATE:
				manifestPermission = VibratePermission;
				break;
			case BLUETOOTHLE:
				manifestPermission = BluetoothPermission;
				break;
			case EXTERNALAPI:
				manifestPermission = ExternalPermission;
				break;
			case NETWORKCHECK:
				manifestPermission = NetworkPermission;
				break;
			case SYSTEMMANAGER:
				manifestPermission = SDCARDPathPermission;
				break;
			case BROWSER:
				manifestPermission = BrowserPermission;
				break;
			case TEXTTOSPEECHIMP:
				manifestPermission = TextToSpeechPermission;
				break;

			case SPEECHTOTEXT:
				manifestPermission = SpeechToTextPermission;
				break;
		}
	}
	
	/**
	 * Needs permissionType from getManifestPermission; a null type makes this switch throw
	 * NullPointerException. Every constant has a case.
	 */
	private int getRequestCode() {
		switch(permissionType) {
			case AUDIOHANDLER:
				requestCode = REQUEST_AUDIOHANDLER;
				break;
			case CALL:
				requestCode = REQUEST_CALL;
				break;
			case CAMERA:
				requestCode = REQUEST_CAMERA;
				break;
			case CONTACT:
				requestCode = REQUEST_CONTACT;
				break;
			case FILEDIALOG:
				requestCode = REQUEST_FILEDIALOG;
				break;
			case IMAGEPICKER:
				requestCode = REQUEST_IMAGEPICKER;
				break;
			case SMSMANAGER:
				requestCode = REQUEST_SMS;
				break;
			case GEOLISTENER:
				requestCode = REQUEST_GEOLOCATION;
				break;
			case FILEDOWNLOAD:
				requestCode = REQUEST_FILEDOWNLOAD;
				break;
			case FILEUPLOAD:
				requestCode = REQUEST_FILEUPLOAD;
				break;
			case TALRIFENMAPMANAGER:
				requestCode = REQUEST_GOOGLEMAP;
				break;
			case VIBRATE:
				requestCode = REQUEST_VIBRATE;
				break;
			case BLUETOOTHLE:
				requestCode = REQUEST_BLUETOOTHLE;
				break;
			case EXTERNALAPI:
				requestCode = REQUEST_EXTERNAL;
				break;
			case NETWORKCHECK:
				requestCode = REQUEST_NETWORKCHECK;
				break;
			case SYSTEMMANAGER:
				requestCode = REQUEST_GETSDCARD;
				break;
			case BROWSER:
				requestCode = REQUEST_BROWSER;
				break;
			case TEXTTOSPEECHIMP:
				requestCode = REQUEST_TEXTTOSPEECH;
				break;

				case SPEECHTOTEXT:
				requestCode = REQUEST_SPEECHTOTEXT;
				break ;
		}
		return requestCode;
	}
	
	/**
	 * Replaces only the parameters; the plugin from an earlier call stays in place for the grant
	 * dispatch.
	 */
	public void execute(JSONObject jsonObj) {
		paramObject = jsonObj;
	}
	
	/**
	 * Stores both values that onRequestPermissionsResult reads when the grant arrives.
	 */
	public void execute(TalrifenPlugin pluginObject, JSONObject jsonObj) {
		this.pluginObject = pluginObject;
		paramObject = jsonObj;
	}

	/**
	 * Needed before a map request, since the map grant case calls this manager.
	 */
	public void setMapManager(TalrifenMapManager mapManager) {
		this.mapManager = mapManager;
	}
}
