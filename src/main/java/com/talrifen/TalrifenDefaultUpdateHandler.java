/*
 * Works out which update resources a device needs, by comparing a stored archive definition with a
 * new one read from an HTTP URL, a local file or a bundled bootstrap asset, and downloads each
 * chosen resource to disk. The three sync methods follow the same order: fire SYNCHRONIZE at 0,
 * load the current definition when archive info exists, load the new definition, register it with
 * the resource manager, look up resources for the manager's OS and device type, then append each
 * new resource that has no stored match or whose version isOutdated reports as newer. Their
 * finally blocks fire SYNCHRONIZE at 100 whether they succeed or fail. download retries
 * download_internal, which streams the response into a file kept inside the target directory and
 * fires DOWNLOAD progress events at size-based steps.
 */
package com.talrifen;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.talrifen.TalrifenUpdateStateEvent.StateType;
import com.talrifen.util.Constant;
import com.talrifen.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

public class TalrifenDefaultUpdateHandler implements TalrifenUpdateHandler {

	private static final String LOG_TAG = "TalrifenDefaultUpdateHandler";

	protected TalrifenTypeDefinition currentTypeDefinition;
	protected TalrifenTypeDefinition newTypeDefinition;

	/**
	 * Network timeout in seconds; sync multiplies it by 1000 for the connect and read timeouts,
	 * and overwrites it from the stored definition before connecting.
	 */
	protected int timeout = 30;

	public TalrifenDefaultUpdateHandler() {
	}

	/**
	 * network timeout
	 * 
	 * @param timeout
	 */
	@Override
	public void setTimeout(int timeout) {
		// Takes seconds, not milliseconds; sync also calls this itself, so a value set here is
		// replaced whenever the stored definition has an update item.
		this.timeout = timeout;
	}

	/**
	 * check version
	 * 
	 * @param currentVersion
	 * @param newVersion
	 */
	protected boolean isOutdated(String currentVersion, String newVersion) {
		// A missing current version always counts as outdated, and a missing new version never
		// does; the null checks run in that order, so two nulls give true.
		if (currentVersion == null)
			return true;
		else if (newVersion == null)
			return false;

		// Versions are compared numerically segment by segment, so "1.2.3" against "1.10" gives
		// true at the second segment because 10 > 2.
		String[] cverStr = currentVersion.split("\\.");
		String[] nverStr = newVersion.split("\\.");

		int nver = 0, cver = 0;
		String currentStr, newStr;

		int i, j;
		for (i = 0, j = 0; i < cverStr.length && j < nverStr.length;) {

			nver = 0;
			cver = 0;

			currentStr = cverStr[i];
			newStr = nverStr[j];

			try {
				// A segment that is not an integer leaves its value at the 0 set just above, so
				// "1.a" compares like "1.0".
				cver = Integer.parseInt(currentStr);
			} catch (NumberFormatException nfe) {
			}
			try {
				nver = Integer.parseInt(newStr);
			} catch (NumberFormatException nfe) {
			}

			if (nver > cver)
				return true;
			else if (nver < cver)
				return false;

			++i;
			++j;
		}

		if (nverStr.length > cverStr.length) {
			for (int k = i; k < nverStr.length; k++) {
				nver = 0;
				newStr = nverStr[k];
				try {
					nver = Integer.parseInt(newStr);
				} catch (NumberFormatException nfe) {
				}
				if (nver > 0)
					return true;
			}
		}
		return false;
	}

	@Override
	public List<TalrifenUpdateResource> sync(String updateURL, List<TalrifenUpdateResource> resources) throws TalrifenUpdateException {

		// These locals shadow the fields of the same name, so each sync call works only on its own
		// pair of definitions.
		TalrifenTypeDefinition currentTypeDefinition = new TalrifenTypeDefinition();
		TalrifenTypeDefinition newTypeDefinition = new TalrifenTypeDefinition();

		// HTTP 연결 수행
		HttpURLConnection conn = null;

		try {
			TalrifenUpdateManager.getInstance().fireUpdateState(
					new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE, null, 0));
			// Without archive info the current definition stays empty; the null checks on
			// getUpdateItem below cover a definition that has no update item.
			if (TalrifenResourceManager.getInstance().existArchiveInfo()) {
				currentTypeDefinition.load(new File(TalrifenResourceManager.getInstance().getArchiveInfoPath()));
			}

			if (currentTypeDefinition.getUpdateItem() != null) {
				// The stored definition's timeout replaces the field before the connection opens,
				// so this request already uses it.
				setTimeout(currentTypeDefinition.getUpdateItem().getTimeout());
			}

			URL url = new URL(updateURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(timeout * 1000);
			conn.setReadTimeout(timeout * 1000);

			conn.connect();

			// The new definition is parsed straight from the response stream; a parse or network
			// failure is wrapped in TalrifenUpdateException by the catch blocks below.
			newTypeDefinition.load(conn.getInputStream());

			conn.disconnect();
			// The new definition is registered before any comparison or download, so the resource
			// manager holds it even if later steps fail.
			TalrifenResourceManager.getInstance().setTypeDefinition(newTypeDefinition);

			// 기존리소스 리스트
			List<TalrifenUpdateResource> currentResources = new ArrayList<TalrifenUpdateResource>();
			if (currentTypeDefinition.getUpdateItem() != null) {
				// lookup receives the empty list and its return value is kept, giving the stored
				// resources for this OS and device type.
				currentResources = currentTypeDefinition.getUpdateItem().lookup(
						TalrifenUpdateManager.getInstance().getOsType(), TalrifenUpdateManager.getInstance().getDeviceType(),
						currentResources);
			}
			// 신규 리소스 리스트
			List<TalrifenUpdateResource> newResources = new ArrayList<TalrifenUpdateResource>();
			if (newTypeDefinition.getUpdateItem() != null) {
				newResources = newTypeDefinition.getUpdateItem().lookup(
						TalrifenUpdateManager.getInstance().getOsType(), TalrifenUpdateManager.getInstance().getDeviceType(),
						newResources);
			}
			// 리소스 분석하여 목록 추가
			TalrifenUpdateResource newResource;
			TalrifenUpdateResource currentResource;

			int i;
			int j;

			// Each new resource is matched to a stored one by exact file name with a linear
			// search, and the first match wins.
			for (i = 0; i < newResources.size(); i++) {
				newResource = newResources.get(i);
				currentResource = null;

				for (j = 0; j < currentResources.size(); j++) {
					if (newResource.getFile().equals(currentResources.get(j).getFile())) {
						currentResource = currentResources.get(j);
						Log.i(
								LOG_TAG,
								currentResources.get(j).getFile()
										+ " currentVersion = " + currentResource.getVersion() + " newVersion = " + newResource.getVersion());
						break;
					}
				}
				// 기존 파일이 없는 경우
				if (currentResource == null) {
					// A file with no stored entry is always queued, whatever its version.
					resources.add(newResource);
				}
				// 새로운 리소스 파일과 버젼 비교하여 새로운 버젼일 경우
				else {
					if (isOutdated(currentResource.getVersion(), newResource.getVersion())) {
						resources.add(newResource);
					}
				}
			}
			// The caller's list is returned with the chosen resources appended; entries it already
			// held stay, and duplicates are not filtered.
			return resources;
		} catch (IOException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (SAXException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} finally {
			// Disconnecting here also releases the connection when loading or parsing threw before
			// the disconnect above.
			if (conn != null) {
				conn.disconnect();
			}
			TalrifenUpdateManager.getInstance().fireUpdateState(
					new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE, null, 100));
		}
	}

	@Override
	public List<TalrifenUpdateResource> syncFromLocal(String local, List<TalrifenUpdateResource> resources) throws TalrifenUpdateException {

		TalrifenTypeDefinition currentTypeDefinition = new TalrifenTypeDefinition();
		TalrifenTypeDefinition newTypeDefinition = new TalrifenTypeDefinition();

		try {
			TalrifenUpdateManager.getInstance().fireUpdateState(
					new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE, null, 0));
			if (TalrifenResourceManager.getInstance().existArchiveInfo()) {
				currentTypeDefinition.load(new File(TalrifenResourceManager.getInstance().getArchiveInfoPath()));
			}

			// The new definition comes from the file at the given path; no timeout is read or set
			// because no connection is made.
			newTypeDefinition.load(new File(local));

			TalrifenResourceManager.getInstance().setTypeDefinition(newTypeDefinition);
			// 기존리소스 리스트
			List<TalrifenUpdateResource> currentResources = new ArrayList<TalrifenUpdateResource>();
			if (currentTypeDefinition.getUpdateItem() != null) {
				currentResources = currentTypeDefinition.getUpdateItem().lookup(
						TalrifenUpdateManager.getInstance().getOsType(), TalrifenUpdateManager.getInstance().getDeviceType(),
						currentResources);
			}
			// 신규 리소스 리스트
			List<TalrifenUpdateResource> newResources = new ArrayList<TalrifenUpdateResource>();
			if (newTypeDefinition.getUpdateItem() != null) {
				newResources = newTypeDefinition.getUpdateItem().lookup(
						TalrifenUpdateManager.getInstance().getOsType(), TalrifenUpdateManager.getInstance().getDeviceType(),
						newResources);
			}
			// 리소스 분석하여 목록 추가
			TalrifenUpdateResource newResource;
			TalrifenUpdateResource currentResource;

			int i;
			int j;

			for (i = 0; i < newResources.size(); i++) {
				newResource = newResources.get(i);
				currentResource = null;

				for (j = 0; j < currentResources.size(); j++) {
					if (newResource.getFile().equals(currentResources.get(j).getFile())) {
						currentResource = currentResources.get(j);
						Log.i(
								LOG_TAG,
								currentResources.get(j).getFile()
										+ " currentVersion = " + currentResource.getVersion() + " newVersion = " + newResource.getVersion());
						break;
					}
				}
				// 기존 파일이 없는 경우
				if (currentResource == null) {
					resources.add(newResource);
				}
				// 새로운 리소스 파일과 버젼 비교하여 새로운 버젼일 경우
				else {
					if (isOutdated(currentResource.getVersion(), newResource.getVersion())) {
						resources.add(newResource);
					}
				}
			}
			return resources;
		} catch (IOException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (SAXException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} finally {
			TalrifenUpdateManager.getInstance().fireUpdateState(
					new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE, null, 100));
		}
	}

	@Override
	public List<TalrifenUpdateResource> syncFromAsset(String bootstrapName, List<TalrifenUpdateResource> resources)
			throws TalrifenUpdateException {
		TalrifenTypeDefinition currentTypeDefinition = new TalrifenTypeDefinition();
		TalrifenTypeDefinition newTypeDefinition = new TalrifenTypeDefinition();

		try {
			TalrifenUpdateManager.getInstance().fireUpdateState(
					new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE, null, 0));
			if (TalrifenResourceManager.getInstance().existArchiveInfo()) {
				currentTypeDefinition.load(new File(TalrifenResourceManager.getInstance().getArchiveInfoPath()));
			}

			// The bootstrap is read from the asset file under "archive/" rather than from the
			// network or the file system.
			InputStream in = TalrifenResourceManager.getInstance().getAssetManager()
					.open("archive/" + Constant.BOOTSTRAP_ANDROID_FILENAME);
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			File appDir = new File(TalrifenResourceManager.getInstance().getAppPath());
			if (!appDir.exists()) {
				// mkdir creates only the last directory level, so the app path's parent must
				// already exist.
				appDir.mkdir();
			}
			// A copy of the asset is also written to a temporary file in the app directory while
			// it is read into memory.
			File bootstrap = new File(appDir, Constant.BOOTSTRAP_TEMPORARY_FILENAME);
			bootstrap.createNewFile();
			FileOutputStream bout = new FileOutputStream(bootstrap);

			byte[] buff = new byte[8192];
			int readSize = 0;
			int totalReadSize = 0;

			// Each chunk goes both to the in-memory buffer used for parsing and to the temporary
			// file.
			while ((readSize = in.read(buff)) != -1) {

				totalReadSize += readSize;

				out.write(buff, 0, readSize);
				bout.write(buff, 0, readSize);
			}
			bout.flush();
			bout.close();

			// The bytes are decoded as UTF-8 before fromBootstrap parses them; its JSONException
			// is one of the exceptions wrapped below.
			newTypeDefinition.fromBootstrap(new String(out.toByteArray(), "utf-8"));

			TalrifenResourceManager.getInstance().setTypeDefinition(newTypeDefinition);
			// 기존리소스 리스트
			List<TalrifenUpdateResource> currentResources = new ArrayList<TalrifenUpdateResource>();
			if (currentTypeDefinition.getUpdateItem() != null) {
				currentResources = currentTypeDefinition.getUpdateItem().lookup(
						TalrifenUpdateManager.getInstance().getOsType(), TalrifenUpdateManager.getInstance().getDeviceType(),
						currentResources);
			}
			// 신규 리소스 리스트
			List<TalrifenUpdateResource> newResources = new ArrayList<TalrifenUpdateResource>();
			if (newTypeDefinition.getUpdateItem() != null) {
				newResources = newTypeDefinition.getUpdateItem().lookup(
						TalrifenUpdateManager.getInstance().getOsType(), TalrifenUpdateManager.getInstance().getDeviceType(),
						newResources);
			}

			// "updatetype"의 설정값 읽기
			TalrifenUpdateItem updateItem = newTypeDefinition.getUpdateItem();
			// The bootstrap's own update type takes precedence; the manager's current update type
			// is used only when the new definition has no update item.
			String updateType = updateItem != null ? updateItem.getUpdatetype() : TalrifenUpdateManager.getInstance().getUpdateType();

			Log.d("NexacroDefaultHandler2", "syncFromAsset :: updateType=" + updateType);

			// 리소스 분석하여 목록 추가
			TalrifenUpdateResource newResource;
			TalrifenUpdateResource currentResource;

			int i;
			int j;

			for (i = 0; i < newResources.size(); i++) {
				newResource = newResources.get(i);
				currentResource = null;

				for (j = 0; j < currentResources.size(); j++) {
					if (newResource.getFile().equals(currentResources.get(j).getFile())) {
						currentResource = currentResources.get(j);
						Log.i(
								LOG_TAG,
								currentResources.get(j).getFile()
										+ " currentVersion = " + currentResource.getVersion() + " newVersion = " + newResource.getVersion());
						break;
					}
				}

				String pkgName = "";
				String pkgVersion = "";
				// Engine resources are compared with the installed app's versionName instead of
				// the stored definition; with no context pkgVersion stays "", which parses as 0,
				// so "1.0" counts as newer.
				if (newResource.isEngine()) {
					Context context = TalrifenResourceManager.getInstance().getContext();
					if (context != null) {
						pkgName = context.getPackageName();
						PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
						pkgVersion = packageInfo.versionName;
					}

					// newResource, pkg 비교
					Log.d("TalrifenDefaultUpdateHandler", "pkg.Version=" + pkgVersion + ", newRes.Version=" + newResource.getVersion());
					// A null versionName also counts as outdated, because isOutdated treats a null
					// current version that way.
					if (isOutdated(pkgVersion, newResource.getVersion()) == true)
						resources.add(newResource);
				} else {
					// 기존 파일이 없는 경우 ; updateType=="server"일 경우 처리하지 않음
					if (currentResource == null && !updateType.equals("server")) {
						resources.add(newResource);
					}
					// 새로운 리소스 파일과 버젼 비교하여 새로운 버젼일 경우 ; updateType=="server"일 경우 처리하지 않음
					else if (!updateType.equals("server")) {
						// Reaching this branch means update type is not "server", so the previous
						// condition failed only because a stored match exists and currentResource
						// is non-null.
						if (isOutdated(currentResource.getVersion(), newResource.getVersion()) == true) {
							resources.add(newResource);
						}
					}
				}
			}

			// 업데이트 타입 설정
			TalrifenUpdateManager.getInstance().setUpdateType(updateType);

			return resources;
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
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} finally {
			TalrifenUpdateManager.getInstance().fireUpdateState(
					new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE, null, 100));
		}
	}

	@Override
	public boolean download(TalrifenUpdateResource resource, String path) throws TalrifenUpdateException {

		// The retry count comes from the resource's OS entry; zero or less means a single attempt.
		int retry = resource.getUpdateOS().getRetry();

		if (retry > 0) {
			// There are retry + 1 attempts: with retry 2, tries 0 and 1 swallow their failure and
			// the exception from try 2 is rethrown, while any success returns at once.
			for (int i = 0; i < retry + 1; i++) {
				try {
					return download_internal(resource, path);

				} catch (TalrifenUpdateException e) {
					if (i == retry) {
						throw e;
					}
				}
			}
		} else {
			return download_internal(resource, path);
		}
		return false;
	}

	private boolean download_internal(TalrifenUpdateResource resource, String path) throws TalrifenUpdateException {
		HttpURLConnection conn = null;
		InputStream in = null;
		String etag = null;
		
		try {
			TalrifenUpdateManager.getInstance().fireUpdateState(
					new TalrifenUpdateStateEvent(this, StateType.DOWNLOAD, resource, 0));
			URL url = new URL(resource.getURL());
			conn = (HttpURLConnection) url.openConnection();

			conn.setRequestMethod("GET");
			// The per-resource timeout is also in seconds and is independent of the handler's
			// timeout field.
			conn.setConnectTimeout(resource.getUpdateOS().getTimeout() * 1000);
			conn.setReadTimeout(resource.getUpdateOS().getTimeout() * 1000);

			conn.connect();

			in = conn.getInputStream();
			// getContentLength returns -1 when the server sends no length, which leads to the
			// unknown-size branch in the read loop.
			int contentLength = conn.getContentLength();

			conn.getHeaderFields();

			int status = 0;

			// fsz is the number of bytes between progress events, chosen from the total size tsz.
			long fsz = 0, tsz = contentLength;

			if (tsz > 0) {
				if (tsz < 100000) {
					// Under 100,000 bytes the step is half the size, giving about two events;
					// 300,000 bytes gives a 60,000 step and about five; 800,000 gives an 80,000
					// step and about ten.
					fsz = Math.round(tsz / 2.0);
				} else if (tsz >= 100000 && tsz < 500000) {
					fsz = Math.round(tsz / 5.0);
				} else if (tsz >= 500000 && tsz < 1000000) {
					fsz = Math.round(tsz / 10.0);
				} else {
					// 약 100만바이트 이상의 파일일 경우 100K 바이트가 넘어가는 기점으로 산정
					double cnt = tsz / 102400L;
					fsz = Math.round(tsz / cnt);
				}
			}

			TalrifenUtils.createDirectory(path, true);
			File file = new File(path, resource.getFile());
			// Canonical paths reject a resource name such as "../x" that would resolve outside the
			// target directory.
			if (!isInsideDirectory(new File(path, ""), file)) {
				throw new IOException("Invalid resource file name: " + resource.getFile());
			}
			// The old file is removed first because RandomAccessFile in "rw" mode does not
			// truncate, so a shorter download would otherwise keep stale trailing bytes.
			TalrifenUtils.removeFile(file);

			RandomAccessFile random = new RandomAccessFile(file, "rw");

			random.seek(0);

			byte[] buff = new byte[8192];
			int readSize = 0;
			long totalReadSize = 0;
			int ft = 0;

			while ((readSize = in.read(buff)) != -1) {

				totalReadSize += readSize;
				random.write(buff, 0, readSize);
				if (fsz > 0) {
					// ft counts events already fired; an event fires when the bytes read reach the
					// next multiple of fsz, and status is the percentage of tsz read so far.
					if (totalReadSize / fsz > ft) {
						ft++;

						status = (int) ((totalReadSize * 100) / tsz);

						TalrifenUpdateManager.getInstance().fireUpdateState(
								new TalrifenUpdateStateEvent(this, StateType.DOWNLOAD, resource, status));
					}
				} else {
					// 크기를 알 수 없는 경우
					if (totalReadSize > ft) {
						ft++;
						TalrifenUpdateManager.getInstance().fireUpdateState(
								new TalrifenUpdateStateEvent(this, StateType.DOWNLOAD, resource, ft));
					}
					// Tracking the bytes read makes the size comparison after the loop succeed
					// when the length was unknown.
					contentLength = (int) totalReadSize;
				}
			}
			// A final 100 event fires when the last step stayed below 100; in the unknown-size
			// branch status stays 0, so that event always fires.
			if (status < 100) {
				TalrifenUpdateManager.getInstance().fireUpdateState(
						new TalrifenUpdateStateEvent(this, StateType.DOWNLOAD, resource, 100));
			}
			random.close();

			// 다운로드 한 파일과 얻어온 사이즈가 맞는지 비교한다.
			if (contentLength == totalReadSize) {
				Log.d("LO", "완료파일 : " + file.getName());
			}

			return true;

		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} finally {
			// The stream is closed and the connection released on both the success and the failure
			// paths.
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Appending a separator to the base path stops a sibling such as "/data/app2" from passing a
	 * prefix test against "/data/app"; canonical paths resolve ".." and symbolic links before the
	 * comparison.
	 */
	private static boolean isInsideDirectory(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Nothing needs doing after a successful download, so this hook is empty.
	 */
	@Override
	public void success(TalrifenUpdateResource resource) throws TalrifenUpdateException {

	}
}
