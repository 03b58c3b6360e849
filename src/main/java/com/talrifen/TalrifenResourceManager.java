package com.talrifen;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;

import com.talrifen.util.Constant;
import com.talrifen.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds the application's configuration (res/xml/talrifen_config.xml), its URLs and content
 * paths, the current type definition and the parameter string handed to the engine at start.
 */
public class TalrifenResourceManager {
	private static final String LOG_TAG = "TalrifenResourceManager";

	private static TalrifenResourceManager INSTANCE;

	private final Context context;
	private final TalrifenConfig config = new TalrifenConfig();
	private TalrifenTypeDefinition typeDefinition = new TalrifenTypeDefinition();

	private String startupURL;
	private String projectURL;
	private String adlURL;
	private String startupFilename;
	private String bootstrapURL;
	private boolean direct = false;
	private int threadCount;
	private String screenid;

	private TalrifenResourceManager(Context context) {
		this.context = context;
		int id = context.getResources().getIdentifier("talrifen_config", "xml", context.getPackageName());
		if (id != 0) {
			XmlResourceParser parser = context.getResources().getXml(id);
			try {
				config.load(parser);
			} catch (Exception e) {
				Log.e(LOG_TAG, "talrifen_config.xml", e);
			} finally {
				parser.close();
			}
		}
	}

	public static synchronized TalrifenResourceManager createInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new TalrifenResourceManager(context.getApplicationContext());
		}
		return INSTANCE;
	}

	public static synchronized TalrifenResourceManager getInstance() {
		return INSTANCE;
	}

	public static TalrifenResourceManager getInstance(Context context) {
		return createInstance(context);
	}

	public Context getContext() {
		return context;
	}

	public AssetManager getAssetManager() {
		return context.getAssets();
	}

	public TalrifenConfig getConfig() {
		return config;
	}

	public String getStartupURL() {
		return startupURL;
	}

	public void setStartupURL(String startupURL) {
		this.startupURL = startupURL;
	}

	public String getProjectURL() {
		return projectURL;
	}

	public void setProjectURL(String projectURL) {
		this.projectURL = projectURL;
	}

	public String getAdlURL() {
		return adlURL;
	}

	public void setAdlURL(String adlURL) {
		this.adlURL = adlURL;
	}

	public String getStartupFilename() {
		return startupFilename;
	}

	public void setStartupFilename(String startupFilename) {
		this.startupFilename = startupFilename;
	}

	public String getBootstrapURL() {
		return bootstrapURL;
	}

	public void setBootstrapURL(String bootstrapURL) {
		this.bootstrapURL = bootstrapURL;
	}

	/**
	 * @param direct true when the bootstrap is read straight from the server (update type
	 *            "server")
	 */
	public void setBootstrapURL(String bootstrapURL, boolean direct) {
		this.bootstrapURL = bootstrapURL;
		this.direct = direct;
	}

	public boolean isDirect() {
		return direct;
	}

	public void setDirect(boolean direct) {
		this.direct = direct;
	}

	/**
	 * The bootstrap's URL (the item's updateurl) for a start without a bootstrap URL: from the
	 * current type definition, or before a sync has set one, from the installed ArchiveInfo.xml.
	 */
	public String getUpdateURL() {
		TalrifenUpdateItem item = typeDefinition.getUpdateItem();
		if (item == null && existArchiveInfo()) {
			TalrifenTypeDefinition installed = new TalrifenTypeDefinition();
			try {
				installed.load(new File(getArchiveInfoPath()));
			} catch (Exception e) {
				Log.e(LOG_TAG, "ArchiveInfo.xml", e);
			}
			item = installed.getUpdateItem();
		}
		return item == null ? null : item.getUpdateURL();
	}

	/**
	 * The folder of the bootstrap URL: resource files without a URL of their own lie there.
	 */
	public String getContentsURL() {
		String url = bootstrapURL != null ? bootstrapURL : getUpdateURL();
		if (url == null) {
			return null;
		}
		int slash = url.lastIndexOf('/');
		return slash > url.indexOf("//") + 1 ? url.substring(0, slash + 1) : url;
	}

	/**
	 * The application's key: the file name of the ADL URL without its extension.
	 */
	public String getKeyName() {
		if (adlURL == null) {
			return null;
		}
		String name = adlURL.substring(adlURL.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setScreenid(String screenid) {
		this.screenid = screenid;
	}

	public String getScreenid() {
		return screenid;
	}

	/**
	 * The start parameters for the engine, as a JSON object of the values that are set.
	 */
	public String getParameterString() {
		JSONObject parameters = new JSONObject();
		try {
			parameters.putOpt("StartupURL", startupURL);
			parameters.putOpt("ProjectURL", projectURL);
			parameters.putOpt("StartupFilename", startupFilename);
			parameters.putOpt("BootstrapURL", bootstrapURL);
			parameters.putOpt("AdlURL", adlURL);
			parameters.put("AppPath", getAppPath());
			if (threadCount > 0) {
				parameters.put("ThreadCount", threadCount);
			}
			parameters.putOpt("ScreenId", screenid);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "getParameterString", e);
		}
		return parameters.toString();
	}

	public boolean isTablet() {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public boolean isTelevision() {
		UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
	}

	/**
	 * Where the application's contents are installed: the user app folder that the plugins name
	 * %USERAPP%.
	 */
	public String getAppPath() {
		return context.getFilesDir() + "/TALRIFEN/";
	}

	/**
	 * Where downloaded archives wait to be unpacked.
	 */
	public String getTmpPath() {
		return TalrifenUtils.completePath(context.getCacheDir().getAbsolutePath(), "tmp");
	}

	/**
	 * Where a downloaded engine APK is put for the system installer.
	 */
	public String getExternalStoragePath() {
		File dir = context.getExternalFilesDir(null);
		return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
	}

	public String getArchiveInfoPath() {
		return TalrifenUtils.completePath(getAppPath(), "ArchiveInfo.xml");
	}

	public boolean existArchiveInfo() {
		return new File(getArchiveInfoPath()).exists();
	}

	/**
	 * True when the application ships its bootstrap (assets/archive/start_android.json), so the
	 * first start installs from the assets.
	 */
	public boolean isExistArchive() {
		try {
			context.getAssets().open(Constant.ASSETS_ARCHIVE_DIRNAME + "/" + Constant.BOOTSTRAP_ANDROID_FILENAME).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public TalrifenTypeDefinition getTypeDefinition() {
		return typeDefinition;
	}

	public void setTypeDefinition(TalrifenTypeDefinition typeDefinition) {
		this.typeDefinition = typeDefinition;
	}

	/**
	 * Reads the installed bootstrap ({appPath}/start.json) again as the current type definition.
	 */
	public void fromBootstrap() throws JSONException, IOException {
		TalrifenTypeDefinition definition = new TalrifenTypeDefinition();
		definition.fromBootstrap(new File(getAppPath(), Constant.BOOTSTRAP_FILENAME));
		setTypeDefinition(definition);
	}

	public Resource newResource() {
		return new Resource();
	}

	/**
	 * Reads resource.xml.
	 */
	public Resource parseResource(File file) throws Exception {
		Resource resource = new Resource();
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		NodeList themes = document.getElementsByTagName(Constant.THEME_FILES);
		for (int i = 0; i < themes.getLength(); i++) {
			Element theme = (Element) themes.item(i);
			resource.themeFiles.add(new String[] { theme.getAttribute(Constant.ARCHIVE_FILENAME),
					theme.getAttribute(Constant.PATH), theme.getAttribute(Constant.SIZE) });
		}
		NodeList apps = document.getElementsByTagName(Constant.APP_FILES);
		for (int i = 0; i < apps.getLength(); i++) {
			Element app = (Element) apps.item(i);
			resource.appFiles.add(new String[] { app.getAttribute(Constant.ARCHIVE_FILENAME),
					app.getAttribute(Constant.PATH) });
		}
		return resource;
	}

	/**
	 * What the installed archives hold (resource.xml): the theme files with their sizes, and the
	 * application files that the archives' include lists name.
	 */
	public class Resource {
		/** archive, entry path, size */
		private final List<String[]> themeFiles = new ArrayList<String[]>();
		/** archive, file path */
		private final List<String[]> appFiles = new ArrayList<String[]>();

		public void newThemeResourceFile(String archiveFile, String entryName, long size) {
			removeEntries(themeFiles, archiveFile, entryName);
			themeFiles.add(new String[] { archiveFile, entryName, String.valueOf(size) });
		}

		/**
		 * Each non-empty line of the include list is an application file of the archive.
		 */
		public void appendAppFilesFromTextFile(String archiveFile, File includeFile) throws IOException {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(includeFile), "UTF-8"));
			try {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					line = line.trim();
					if (line.length() > 0) {
						removeEntries(appFiles, archiveFile, line);
						appFiles.add(new String[] { archiveFile, line });
					}
				}
			} finally {
				in.close();
			}
		}

		private void removeEntries(List<String[]> entries, String archiveFile, String path) {
			for (int i = entries.size() - 1; i >= 0; i--) {
				if (entries.get(i)[1].equals(path)) {
					entries.remove(i);
				}
			}
		}

		/**
		 * archivefiles.js: the application files, xfdl and xadl apart, for the engine's scripts.
		 */
		public void buildJavaScript2(File file) throws IOException {
			PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
			try {
				out.println("var archivefiles = {");
				out.println("\t\"" + Constant.XFDL + "\": [" + joinFiles("." + Constant.XFDL, true) + "],");
				out.println("\t\"" + Constant.XADL + "\": [" + joinFiles("." + Constant.XADL, true) + "],");
				out.println("\t\"" + Constant.APP_FILES + "\": [" + joinFiles(null, false) + "]");
				out.println("};");
			} finally {
				out.close();
			}
		}

		private String joinFiles(String extension, boolean match) {
			StringBuilder sb = new StringBuilder();
			for (String[] app : appFiles) {
				boolean matches = extension != null && app[1].toLowerCase().endsWith(extension);
				if (extension == null || matches == match) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(JSONObject.quote(app[1]));
				}
			}
			return sb.toString();
		}

		public void writeTo(File file) throws IOException {
			PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
			try {
				out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				out.println("<" + Constant.RESOURCES + ">");
				for (String[] theme : themeFiles) {
					out.println("\t<" + Constant.THEME_FILES + " " + Constant.ARCHIVE_FILENAME + "=\"" + xml(theme[0]) + "\" "
							+ Constant.PATH + "=\"" + xml(theme[1]) + "\" " + Constant.SIZE + "=\"" + theme[2] + "\"/>");
				}
				for (String[] app : appFiles) {
					out.println("\t<" + Constant.APP_FILES + " " + Constant.ARCHIVE_FILENAME + "=\"" + xml(app[0]) + "\" "
							+ Constant.PATH + "=\"" + xml(app[1]) + "\"/>");
				}
				out.println("</" + Constant.RESOURCES + ">");
			} finally {
				out.close();
			}
		}
	}

	static String xml(String text) {
		return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
