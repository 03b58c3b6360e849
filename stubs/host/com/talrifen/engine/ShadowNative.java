/*
 * Stand-in for the native engine (libtalrifen17): com.talrifen.Native, the engine's event entry
 * points. Each call is recorded; the XPush natives keep a connection state per handle.
 */
package com.talrifen.engine;

import com.talrifen.Native;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each engine entry point of Native is replaced here by a record of its name and arguments in
 * EngineRecord, and the XPush calls also keep a connected flag per handle there: Connect sets it
 * and returns true, Disconnect clears it and returns its previous value, and IsConnected, Command
 * and RequestMessage return it.
 */
@Implements(Native.class)
public class ShadowNative {

	@Implementation
	protected static void SendDeviceEvent(String type, String deviceid, String type2) {
		EngineRecord.record("SendDeviceEvent", type, deviceid, type2);
	}

	@Implementation
	protected static void SendFileUpDownEvent(String type, String path, String statusCode) {
		EngineRecord.record("SendFileUpDownEvent", type, path, statusCode);
	}

	@Implementation
	protected static void SendWapperEvent(long objPtr, String type, String data, String arrayData) {
		EngineRecord.record("SendWapperEvent", objPtr, type, data, arrayData);
	}

	@Implementation
	protected static void SendWapperDeviceEvent(String type, String data) {
		EngineRecord.record("SendWapperDeviceEvent", type, data);
	}

	@Implementation
	protected static void SendSystemEvent(String type, String data) {
		EngineRecord.record("SendSystemEvent", type, data);
	}

	@Implementation
	protected static void SendApplicationEvent(String type, String reason) {
		EngineRecord.record("SendApplicationEvent", type, reason);
	}

	@Implementation
	protected static void SendTalrifenEvent(String talrifenId, String type, String event) {
		EngineRecord.record("SendTalrifenEvent", talrifenId, type, event);
	}

	@Implementation
	protected static void SendSystemUIEvent(String type, String data) {
		EngineRecord.record("SendSystemUIEvent", type, data);
	}

	@Implementation
	protected static void IntervalKickTimer(int time, int timerId) {
		EngineRecord.record("IntervalKickTimer", time, timerId);
	}

	@Implementation
	protected static void GetMimeType(String filepath) {
		EngineRecord.record("GetMimeType", filepath);
	}

	@Implementation
	protected static void ShowErrorMsg() {
		EngineRecord.record("ShowErrorMsg");
	}

	@Implementation
	protected static void GetSDcardPath(String cachepath) {
		EngineRecord.record("GetSDcardPath", cachepath);
	}

	@Implementation
	protected static void DesktopMode() {
		EngineRecord.record("DesktopMode");
	}

	@Implementation
	protected static boolean XPushNativeIsConnected(long objPtr) {
		EngineRecord.record("XPushNativeIsConnected", objPtr);
		return EngineRecord.isConnected(objPtr);
	}

	@Implementation
	protected static boolean XPushNativeConnect(long objPtr, String id, String passwd) {
		EngineRecord.record("XPushNativeConnect", objPtr, id, passwd);
		EngineRecord.setConnected(objPtr, true);
		return true;
	}

	@Implementation
	protected static boolean XPushNativeDisconnect(long objPtr, boolean reconnect) {
		EngineRecord.record("XPushNativeDisconnect", objPtr, reconnect);
		boolean wasConnected = EngineRecord.isConnected(objPtr);
		EngineRecord.setConnected(objPtr, false);
		return wasConnected;
	}

	/** Commands and message requests succeed only on a connected handle. */
	@Implementation
	protected static boolean XPushNativeCommand(long objPtr, String arg1, String arg2) {
		EngineRecord.record("XPushNativeCommand", objPtr, arg1, arg2);
		return EngineRecord.isConnected(objPtr);
	}

	@Implementation
	protected static boolean XPushNativeRequestMessage(long objPtr, String arg1, Object[] pair) {
		EngineRecord.record("XPushNativeRequestMessage", objPtr, arg1, pair);
		return EngineRecord.isConnected(objPtr);
	}
}
