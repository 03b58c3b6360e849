/*
 * Works out which update resources need downloading by comparing a new bootstrap definition
 * against the archive info already saved on the device. sync fetches the bootstrap over HTTP or
 * HTTPS, using a timeout taken from the saved definition, and keeps a copy in a temporary file
 * under the app path. syncFromLocal reads the bootstrap from a given file instead. Both register
 * the new definition with TalrifenResourceManager and match resources by file name for the
 * manager's OS and device type. Both append what they select to the caller's list and fire
 * SYNCHRONIZE events at 0 and 100, the second from a finally block.
 */
package com.talrifen;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.talrifen.util.Constant;
import com.talrifen.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

/**
 * 업데이트 요청을 직접 처리해 줍니다.<br>
 * bootstrap.info 파일을 다운로드, 업데이트 타입 구조들을 생성하고 sync 요청 처리 결과를 반환합니다.<br>
 * <pre>
 * TalrifenUpdateManager.getInstance().setUpdateHandler(new TalrifenDefaultUpdateHandler2());
 * </pre>
 *
 */
public class TalrifenDefaultUpdateHandler2 extends TalrifenDefaultUpdateHandler {
    /**
     * Tag for the per-file version logs written while matching resources.
     */
    private static final String LOG_TAG = "NexacroDefaultUpdateHandler2";

	/**
	 * 서버에 업데이트 정보(bootstrap.info)를 요청
	 * @param updateURL 서버 URL
	 * @return 업데이트 리스트
	 * @throws TalrifenUpdateException
	 */
	@Override
	public List<TalrifenUpdateResource> sync(String updateURL, List<TalrifenUpdateResource> resources)
			throws TalrifenUpdateException {
		// Both definitions start empty, so a missing archive info file or bootstrap item leaves
		// getUpdateItem() null and each lookup step below is skipped.
		TalrifenTypeDefinition currentTypeDefinition = new TalrifenTypeDefinition();
		TalrifenTypeDefinition newTypeDefinition = new TalrifenTypeDefinition();
		HttpURLConnection conn = null;
		try {
			TalrifenUpdateManager.getInstance().fireUpdateState(
					new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.SYNCHRONIZE, null, 0));

			// Without saved archive info the current definition stays empty, every new resource
			// finds no match, and outside "server" mode every non-engine resource is added.
			if (TalrifenResourceManager.getInstance().existArchiveInfo()) {
				currentTypeDefinition.load(new File(TalrifenResourceManager.getInstance().getArchiveInfoPath()));
			}

			// A "common" OS entry's timeout takes precedence over the item-level timeout. With no
			// saved item, the handler's existing timeout is kept.
			if (currentTypeDefinition.getUpdateItem() != null) {
				if (currentTypeDefinition.getUpdateItem().getUpdateOSs().containsKey("common")) {
					TalrifenUpdateOS updateOS = currentTypeDefinition.getUpdateItem().getUpdateOSs().get("common");
					setTimeout(updateOS.getTimeout());
				} else {
					setTimeout(currentTypeDefinition.getUpdateItem().getTimeout());
				}
			}

			URL url = new URL(updateURL);
			
			HttpURLConnection https;
			conn = (HttpURLConnection)url.openConnection();
			// For an https URL the connection is replaced by one typed as HttpsURLConnection. Both
			// are handled through the HttpURLConnection reference afterwards.
			if (url.getProtocol().toLowerCase().equals("https")) {
				https = (HttpsURLConnection)url.openConnection();
				conn = https;
			}
			// timeout is in seconds, so a value of 30 gives 30000 ms for both connecting and
			// reading.
			conn.setConnectTimeout(timeout * 1000);
			conn.setReadTimeout(timeout * 1000);
			conn.connect();
			
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
            // 다운로드한 bootstrap 정보를 임시 파일에도 저장
            File appDir = new File(TalrifenResourceManager.getInstance().getAppPath());
            // mkdir creates only the last directory level, so the parent of the app path must
            // already exist.
            if (!appDir.exists()) {
                appDir.mkdir();
            }
            
            // A FileOutputStream opened without append truncates the file, so an older temporary
            // bootstrap is overwritten rather than extended.
            File bootstrap = new File(appDir, Constant.BOOTSTRAP_TEMPORARY_FILENAME);
            bootstrap.createNewFile();
            FileOutputStream bout = new FileOutputStream(bootstrap);
            
			byte[] buff = new byte[8192];
			int readSize = 0;
			int totalReadSize = 0;
			// Each chunk goes both to memory, for parsing, and to the temporary file. The text is
			// decoded only after the stream ends.
			while ((readSize = in.read(buff)) != -1) {
				totalReadSize += readSize;
				out.write(buff, 0, readSize);
				bout.write(buff, 0, readSize);
			}
			
			bout.flush();
			bout.close();
			// The whole response is decoded as UTF-8 before parsing. Parse errors surface as the
			// XML or JSON exceptions caught below.
			newTypeDefinition.fromBootstrap(new String(out.toByteArray(),"utf-8"));
			
			conn.disconnect();

			// The new definition is registered before any comparison, so it is set even when no
			// resource turns out to need an update.
			TalrifenResourceManager.getInstance().setTypeDefinition(newTypeDefinition);

			List<TalrifenUpdateResource> currentResources = new ArrayList<TalrifenUpdateResource>();
			// lookup fills the passed list with the entries for the manager's OS and device type,
			// and its result replaces the local list.
			if (currentTypeDefinition.getUpdateItem() != null) {
				currentResources = currentTypeDefinition.getUpdateItem().lookup(
						TalrifenUpdateManager.getInstance().getOsType(), TalrifenUpdateManager.getInstance()
								.getDeviceType(), currentResources);
			}
			List<TalrifenUpdateResource> newResources = new ArrayList<TalrifenUpdateResource>();
			if (newTypeDefinition.getUpdateItem() != null) {
				newResources = newTypeDefinition.getUpdateItem().lookup(
						TalrifenUpdateManager.getInstance().getOsType(), TalrifenUpdateManager.getInstance()
								.getDeviceType(), newResources);
			}
			TalrifenUpdateItem updateItem = newTypeDefinition.getUpdateItem();
			// The bootstrap's own update type wins. Without a bootstrap item the manager's current
			// value is used, and it is written back at the end.
			String updateType = updateItem != null ? updateItem.getUpdatetype() : TalrifenUpdateManager.getInstance().getUpdateType();
			Log.d("NexacroDefaultHandler2", "sync :: updateType="+updateType);
			
			for (int i = 0; i < newResources.size(); i++) {
				TalrifenUpdateResource newResource = newResources.get(i);
				TalrifenUpdateResource currentResource = null;
				// The match is by exact file name and the first match wins. Version strings are
				// only logged here.
				for (int j = 0; j < currentResources.size(); j++) {
					if (newResource.getFile().equals(currentResources.get(j).getFile())) {
						currentResource = currentResources.get(j);
						Log.i(LOG_TAG, currentResources.get(j).getFile() + 
								" currentVersion = " + currentResource.getVersion()+
								" newVersion = " + newResource.getVersion());
						break;
					}
				}
				// Engine resources are compared with the installed package's versionName, not with
				// the saved archive entry. Without a context the empty pkgVersion is passed as is.
				if(newResource.isEngine()){
					String pkgName = "";
					String pkgVersion = "";
					
					Context context = TalrifenResourceManager.getInstance().getContext();
					if(context != null){
						pkgName = context.getPackageName();
						PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
						pkgVersion = packageInfo.versionName;
					}					
					Log.d("NexacroDefaultUpdateHandler2", "pkg.Version="+pkgVersion+", newRes.Version="+newResource.getVersion());
					
					if (isOutdated(pkgVersion, newResource.getVersion())) {
						resources.add(newResource);
					}
				}
				else{
					// For non-engine resources, "server" mode adds nothing. Otherwise an unmatched
					// file is always added, and a matched one is added when isOutdated reports its
					// saved version as older.
					if (currentResource == null && !updateType.equals("server")) {
						resources.add(newResource);
					} else if (!updateType.equals("server")
							&& isOutdated(currentResource.getVersion(), newResource.getVersion())) {
						resources.add(newResource);
					}
				}
			}
			
			// The chosen type is stored on the manager only when the whole sync succeeds.
			TalrifenUpdateManager.getInstance().setUpdateType(updateType);
			
		} catch (IOException e) {
			// Each checked failure is printed and rethrown wrapped in TalrifenUpdateException, so
			// callers handle a single exception type.
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (SAXException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} finally {
			// This covers failure paths that skipped the earlier disconnect.
			if (conn != null) {
				conn.disconnect();
			}
			// Runs even after an exception, so listeners always see the 100 event that ends the
			// sync.
			TalrifenUpdateManager.getInstance().fireUpdateState(
					new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.SYNCHRONIZE, null, 100));
		}
		// The caller's list is returned with the new entries appended after whatever it already
		// held.
		return resources;
	}


	
	/**
	 * 로컬 파일로 업데이트 정보(bootstrap.info)를 요청
	 * @param local bootstrap.info 파일 위치
	 * @return 업데이트 리스트
	 * @throws TalrifenUpdateException
	 */
	@Override
	public List<TalrifenUpdateResource> syncFromLocal(String local, List<TalrifenUpdateResource> resources)
            throws TalrifenUpdateException {
        // Current comes from the saved archive info and new comes from the local file. Both start
        // empty, as in sync.
        TalrifenTypeDefinition currentTypeDefinition = new TalrifenTypeDefinition();
        TalrifenTypeDefinition newTypeDefinition = new TalrifenTypeDefinition();
        try {
            TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.SYNCHRONIZE, null, 0));

            if (TalrifenResourceManager.getInstance().existArchiveInfo()) {
                currentTypeDefinition.load(new File(TalrifenResourceManager.getInstance().getArchiveInfoPath()));
            }

            // Parses straight from the file. No network timeout applies here, and no temporary
            // copy is written.
            newTypeDefinition.fromBootstrap(new File(local));
            TalrifenResourceManager.getInstance().setTypeDefinition(newTypeDefinition);

            List<TalrifenUpdateResource> currentResources = new ArrayList<TalrifenUpdateResource>();
            if (currentTypeDefinition.getUpdateItem() != null) {
                currentResources = currentTypeDefinition.getUpdateItem().lookup(TalrifenUpdateManager.getInstance().getOsType(), TalrifenUpdateManager.getInstance().getDeviceType(), currentResources);
            }
            List<TalrifenUpdateResource> newResources = new ArrayList<TalrifenUpdateResource>();
            if (newTypeDefinition.getUpdateItem() != null) {
                newResources = newTypeDefinition.getUpdateItem().lookup(TalrifenUpdateManager.getInstance().getOsType(), TalrifenUpdateManager.getInstance().getDeviceType(), newResources);
            }
            
            // 업데이트가 필요한 파일만 sync
            for (int i = 0; i < newResources.size(); i++) {
                TalrifenUpdateResource newResource = newResources.get(i);
                TalrifenUpdateResource currentResource = null;
                for (int j = 0; j < currentResources.size(); j++) {
                    if (newResource.getFile().equals(currentResources.get(j).getFile())) {
                        currentResource = currentResources.get(j);
                        Log.i(LOG_TAG, currentResources.get(j).getFile() + 
                        		" currentVersion = " + currentResource.getVersion()+
                        		" newVersion = " + newResource.getVersion());
                        break;
                    }
                }
                // Unlike sync, there is no engine or "server" special case: any unmatched or
                // outdated resource is added.
                if (currentResource == null) {
                    resources.add(newResource);
                } else if (isOutdated(currentResource.getVersion(), newResource.getVersion())) {
                    resources.add(newResource);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new TalrifenUpdateException(e);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            throw new TalrifenUpdateException(e);
        } catch (SAXException e) {
            e.printStackTrace();
            throw new TalrifenUpdateException(e);
        } catch (JSONException e) {
        	e.printStackTrace();
        	throw new TalrifenUpdateException(e);
        } finally {
            // Fired on success and failure alike, mirroring sync.
            TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.SYNCHRONIZE, null, 100));
        }
        return resources;
	}

}
