/*
 * Declares static JNI entry points through which Java code passes device, file, system,
 * application and UI events to native code. It also drives a native push connection that is
 * identified by a long handle. Each call needs its native implementation loaded first, otherwise
 * it throws UnsatisfiedLinkError.
 */
package com.talrifen;

public class Native {

	public static native void SendDeviceEvent(String type, String deviceid, String type2);
	public static native void SendFileUpDownEvent(String type, String path, String statusCode);
	/**
	 * objPtr is passed through unchanged as the long handle the native side expects.
	 */
	public static native void SendWapperEvent(long objPtr, String type, String data, String arrayData);
	public static native void SendWapperDeviceEvent(String type, String data);
	public static native void SendSystemEvent(String type, String Data);
	public static native void SendApplicationEvent(String type, String reason);
	public static native void SendTalrifenEvent(String talrifenId, String type, String event);
    public static native void SendSystemUIEvent(String type, String data);
    public static native void IntervalKickTimer(int time, int timerId);
	public static native void GetMimeType(String filepath);
	public static native void ShowErrorMsg();
	public static native void GetSDcardPath(String cachepath);
	public static native void DesktopMode();
	
	/**
	 * These methods report success or state as a boolean from native code, keyed by the same
	 * objPtr handle.
	 */
	public static native boolean  XPushNativeIsConnected(long objPtr);
	public static native boolean XPushNativeConnect(long objPtr, String id, String passwd);
	public static native boolean XPushNativeDisconnect(long objPtr, boolean reconnect);

	public static native boolean XPushNativeCommand(long objPtr, String arg1, String arg2);
	public static native boolean XPushNativeRequestMessage(long objPtr, String arg1, Object[] pair);
	

}
