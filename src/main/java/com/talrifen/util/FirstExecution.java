/*
 * Keeps a few boolean flags and one update-type string in the private SharedPreferences file
 * com.talrifen.exe, one key per setting. Each getter reads its key with a fixed default, and each
 * setter puts one value and commits it before returning. The preferences and editor are static, so
 * all instances share the pair opened by the latest constructor.
 */
package com.talrifen.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 각각 상태에 대한 설정
 * KEY = 1회 실행 판별
 * ENABLE_KEY = 초기 자동 업데이트 여부에 대한 판별 값
 * UPDATE_KEY = 업데이트 관련 상태값
 * PERM_KEY = 업데이트 권한 획득 여부 판별 값
 * PERMR_KEY = 업데이트 권한 획득 여부 재시도 판별 값
 */

public class FirstExecution {

	/**
	 * Shared by all instances; each constructor replaces both, and they always name the same
	 * preferences file.
	 */
	static SharedPreferences pref = null;
	static SharedPreferences.Editor edit= null;
	
	private static final String NAME = "com.talrifen.exe";
	private static final String KEY = "com.talrifen.exe.key";
	private static final String ENABLE_KEY = "enableautoUpdate.key";
	private static final String UPDATE_KEY = "updateType.key";
	private static final String UPDATE_ENGINE_KEY = "updateRuntimeEngine.key";
	private static final String UPDATED_ENGINE_KEY = "updatedRuntimeEngine.key";
	private static final String PERM_KEY = "updateRuntimePerm.key";
	private static final String PERMR_KEY = "retryRuntimePerm.key";
	
	public FirstExecution(Context context ){
		pref=context.getSharedPreferences(NAME, Context.MODE_PRIVATE);  
		edit=pref.edit();
	}
	
	public  boolean isFirstExe(){
		// Defaults to true, so a fresh install or a reset() reads as the first run until
		// setFirstExe(false) is stored.
		return pref.getBoolean(KEY, true);
	}

	public  boolean isFirstExe_enableAutoUpdate(){
		return pref.getBoolean(ENABLE_KEY, false);
	}
	
	public  void setFirstExe(boolean isFirstExe){
		edit.putBoolean(KEY, isFirstExe);
		// commit writes synchronously and blocks the calling thread until the preferences are
		// saved; every setter here does the same.
		edit.commit();
	}

	public  boolean isRuntimePermKey(){
		return pref.getBoolean(PERM_KEY, false);
	}
	
	public  void setRuntimePermKey(boolean result){
		edit.putBoolean(PERM_KEY, result);
		edit.commit();
	}
	
	public  boolean isRuntimePermRetryKey(){
		return pref.getBoolean(PERMR_KEY, false);
	}
	
	public  void setRuntimePermRetryKey(boolean result){
		edit.putBoolean(PERMR_KEY, result);
		edit.commit();
	}	
	
	public  void setFirstExe_enableAutoUpdate(boolean enableAutoUpdate){
		edit.putBoolean(ENABLE_KEY, enableAutoUpdate);
		edit.commit();
	}

	public  void setFirstExe_updateType(String updateType){
		edit.putString(UPDATE_KEY, updateType);
		edit.commit();
	}

	public  String getFirstExe_updateType(){
		// Returns "update" when no type has been stored.
		return pref.getString(UPDATE_KEY, "update");
	}

	
	public  void setFirstExe_updateEngine(boolean updateEngine){
		
		edit.putBoolean(UPDATE_ENGINE_KEY, updateEngine);
		edit.commit();
	}

	public  boolean getFirstExe_updateEngine(){
		return pref.getBoolean(UPDATE_ENGINE_KEY, false);
	}
	
	public  void setFirstExe_updatedEngine(boolean updatedEngine){
		edit.putBoolean(UPDATED_ENGINE_KEY, updatedEngine);
		edit.commit();
	}

	public  boolean isFirstExe_updatedEngine(){
		return pref.getBoolean(UPDATED_ENGINE_KEY, false);
	}
	
	public  void reset(){
		// Removes every key in this file, so each getter falls back to its default; for example,
		// isFirstExe becomes true again.
		edit.clear();
		edit.commit();
	}

	public  void reset_enableAutoUpdate(){
		// Touches only ENABLE_KEY; false is also the getter's default, so this key afterwards
		// reads the same as after reset().
		edit.putBoolean(ENABLE_KEY, false);
		edit.commit();
	}	
	
	
}
