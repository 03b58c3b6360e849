/*
 * Connects the script object named by objectId to the camera and album flow. callCamera and
 * callAlbum register this manager as the TalrifenActivity's result receiver and start
 * CameraListener, and onActivityResult forwards the result back. The class also sends events of
 * its own: getImageFile and getImageData send a url-only or data-only result, and errorSend sends
 * "_onerror". m_Ctx and m_bAlbum are static and shared by all instances.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.content.Intent;

import com.talrifen.Native;
import com.talrifen.TalrifenActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraManager implements CameraListener.CameraSend {
	/**
	 * Set by the last callCamera or callAlbum. It selects "_onsuccess" or "_oncapture" and decides
	 * whether reason, width and height are included.
	 */
	private static boolean m_bAlbum = false;
	private static Context m_Ctx;
	private String objectId;
	private CameraListener mCameraListener;

	public CameraManager(Context Ctx, String strId) {
		this.m_Ctx = Ctx;
		this.objectId = strId;
		mCameraListener = new CameraListener(Ctx,this);
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String strObjectId) {
		this.objectId = strObjectId;
	}

	/**
	 * The Context must be a TalrifenActivity, and registration has to happen before launch so the
	 * result is routed back here.
	 */
	public void callCamera(String strQuality, String strWidth, String strHeight, String EncodingType, String GetType, Boolean useGallery) {
		m_bAlbum = false;
		((TalrifenActivity)m_Ctx).setCameraSendInteface(this);
		mCameraListener.doTakePhotoAction(strQuality,strWidth,strHeight,EncodingType,GetType,useGallery);
	}

	public void callAlbum(String strQuality, String strWidth, String strHeight, String EncodingType, String GetType) {
		m_bAlbum = true;
		((TalrifenActivity)m_Ctx).setCameraSendInteface(this);
		mCameraListener.doTakeAlbumAction(strQuality,strWidth,strHeight,EncodingType,GetType);
	}
	
	/**
	 * Sends the same JSON shape as CameraListener, with imagedata empty. getImageData below leaves
	 * url empty instead.
	 */
	public void getImageFile(String Url, int width, int height) {
		JSONObject parames = new JSONObject();

		try {
			if(!m_bAlbum){
				parames.put("reason", "0");
				parames.put("imagewidth", width);
				parames.put("imageheight", height);
			}
			parames.put("url", Url);
			parames.put("imagedata", "");
			if(m_bAlbum){
				Native.SendDeviceEvent(objectId, "_onsuccess",parames.toString());
			}else{
				Native.SendDeviceEvent(objectId, "_oncapture",parames.toString());
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void getImageData(String Data, int width, int height) {
		JSONObject parames = new JSONObject();

		try {
			if(!m_bAlbum){
				parames.put("reason", "0");
				parames.put("imagewidth", width);
				parames.put("imageheight", height);
			}
			parames.put("url", "");
			parames.put("imagedata", Data);
			if(m_bAlbum){
				Native.SendDeviceEvent(objectId, "_onsuccess",parames.toString());
			}else{
				Native.SendDeviceEvent(objectId, "_oncapture",parames.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * putOpt skips null values, so a null code or message leaves that key out.
	 */
	public void errorSend(String errcode, String msg) {
		JSONObject paramsObj = new JSONObject();
		try {
			paramsObj.putOpt("errorcode", errcode);
			paramsObj.putOpt("errormsg", msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Native.SendDeviceEvent(objectId, "_onerror", paramsObj.toString());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		mCameraListener.onActivityResult(requestCode, resultCode, data);
	}
}
