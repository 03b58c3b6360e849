/*
 * Serves the device contacts to the calling script as JSON text. After permissions are granted,
 * init starts a background load (dbOpen), which opens one Data cursor per kind of detail and turns
 * each raw contact found there into a JSON object string, cached in m_hmConList under its
 * raw_contact_id. A query is parsed by FineContact and matched by getFine with LIKE queries on the
 * Data table; the matching ids then go one by one to getList, which adds photos to the cached
 * text, buffers it, and sends the whole array when m_bContactFine marks the last one. Remove sends
 * the cached record, drops it from the cache and deletes the raw contact, while append and update
 * are handed to helper objects. Query, remove and the reload overload of getFine poll m_Task every
 * 100 or 500 ms and proceed only once it is null, so none of them starts while a load tracked
 * there is running.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.talrifen.Native;
import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.plugin.TalrifenPluginManager;
import com.talrifen.util.Log;
import com.talrifen.util.ThreadUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talrifen plugin for the device contacts. It handles the methods query, append, update, remove and
 * init. Results go back through Native.SendDeviceEvent as _onsuccess and errors as _onerror. Most
 * state is static, so every instance shares one cache, one set of buffers and one m_Task.
 */
public class Contact extends TalrifenPlugin implements TalrifenPermissionListener {
	private static final String LOG_TAG = "Contact";
	/**
	 * Passed as the first argument of every DebugLog call; DebugLog prints only when it is 1, so
	 * at 0 all those traces are silent.
	 */
	private static int DebugFuntion = 0;
	
	private static Context mCtx; /* DB에 접속하기 위한 Context */
	/**
	 * Raw contact id currently being worked on, as text. dbOpen, getFine and DelContact set it,
	 * and getContactList, getList and every get* helper compare cursor rows against it, so it must
	 * hold the target id before any of them runs.
	 */
	private static String m_strFine = "";
	/**
	 * Set to the last id that getContactList or getList handled, so a call for the same id
	 * straight after is skipped. It is reset to empty after each result is sent and at the start
	 * of each getFine search.
	 */
	private static String m_strTmpUniqueid = ""; /* Uniqueid가 1인 반복을 막기위한 변수 */
	private static String m_strId = "";
	/**
	 * Either OR (set for an all: search) or AND (any other search); getFine uses it to choose how
	 * the ids from several filters are combined.
	 */
	private static String m_strFineManner = "";
	/**
	 * Public; in this class it is read only by getFine's single-filter path, which retries a
	 * search with m_strTempFilter as the filter and this as the term when a new-contact lookup
	 * finds nothing.
	 */
	public static String m_strTempName = "";
	public static String m_strTempFilter = "";

	/* DB에서 정보를 읽어들이기 위한 변수들 */
	private String strUniqueid[] = null;
	private String strPhone[] = null;
	private String strStructuredName[] = null;
	private String strNickname[] = null;
	private String strIms[] = null;
	private String strOrgan[] = null;
	private String strNote[] = null;
	private String strWeb[] = null;
	private String strEmail[] = null;
	private String strStructuredPostal[] = null;
	private String strBirthday[] = null;
	/**
	 * Projection for photo rows, filled by ContactInit during dbOpen and used by getList, so
	 * getList expects dbOpen to have run on this instance first.
	 */
	private String strPhotos[] = null;
	private String strCategoties[] = null;
	private String strCategoties2[] = null;

	/* DB정보를 담고있는 Cursor */
	private Cursor contacts_Uniqueid = null;
	private Cursor contacts_Phone = null;
	private Cursor contacts_Name = null;
	private Cursor contacts_Nickname = null;
	private Cursor contacts_Ims = null;
	private Cursor contacts_Organ = null;
	private Cursor contacts_Note = null;
	private Cursor contacts_Web = null;
	private Cursor contacts_Email = null;
	private Cursor contacts_Address = null;
	private Cursor contacts_Birthday = null;
	/**
	 * Opened and closed inside each getList call rather than by dbOpen, so dataClose does not
	 * touch it.
	 */
	private Cursor contacts_Photo = null;
	private Cursor contacts_Categotie = null;
	/**
	 * Membership cursor that getCategories opens and closes once for every group row.
	 */
	private Cursor contacts_Categotie2 = null;

	/* 각 정보별로 JSON형태로 저장하고 있는 StringBuilder */
	private static StringBuilder m_strJSAContact = new StringBuilder(100 * 1024);
	/**
	 * Holds the one contact object that getContactList is building; m_strJSAContact above instead
	 * collects finished contacts for getList, each followed by a comma and a space, until they are
	 * sent.
	 */
	private static StringBuilder m_strJSContact = new StringBuilder(100 * 1024);
	private static StringBuilder m_strJSPhone = new StringBuilder(100 * 1024);
	private static StringBuilder m_strJSName = new StringBuilder(100 * 1024);
	private static StringBuilder m_strJSNickname = new StringBuilder(100 * 1024);
	private static StringBuilder m_strJSIms = new StringBuilder(100 * 1024);
	private static StringBuilder m_strJSOrgan = new StringBuilder(100 * 1024);
	private static StringBuilder m_strJSNote = new StringBuilder(100 * 1024);
	private static StringBuilder m_strJSWeb = new StringBuilder(100 * 1024);
	private static StringBuilder m_strJSEmail = new StringBuilder(100 * 1024);
	private static StringBuilder m_strJSAddress = new StringBuilder(100 * 1024);
	private static StringBuilder m_strJSBirthday = new StringBuilder(100 * 1024);
	/**
	 * Starts at 1 MB rather than 100 KB; it receives the Base64 image data written by getPhoto.
	 */
	private static StringBuilder m_strJSPhoto = new StringBuilder(1 * 1024 * 1024);
	private static StringBuilder m_strJSCategotie = new StringBuilder(100 * 1024);

	/**
	 * Used only for the failure reply in FineContact, where it holds one reason entry and is
	 * replaced by a fresh array after sending.
	 */
	private static JSONArray Contacts_Array = null;
	private static JSONObject Contact_2 = null;

	private static ContactNew conNew = null;
	private static ContactUpdata conUpdata = null;
	private static ContactDefined conDefined = null;

	private static int m_nLastId = 0;
	/**
	 * One of the CONTACT_*_STATE values below. The running operation sets it, getList writes it
	 * into each result as reason, and getContactList adds categories only when it is not
	 * CONTACT_INIT_STATE.
	 */
	private static int m_nContactState = 0;
	/**
	 * Maximum number of contacts a query returns, taken from nResultCnt; -1 means no limit. With a
	 * limit n, the result loops stop at index n and mark index n-1 as the last.
	 */
	private int m_nResultCnt = -1;
	private int m_nFine = 0;
	/**
	 * Number of filters in the current search; contactIDCheck accepts an id once it occurs this
	 * many times in the hit list.
	 */
	private int m_nMatchidCount = 0;
	/**
	 * When true, the next getList call closes the buffered array and sends it; the result loops
	 * set it on the last contact to be sent.
	 */
	private static boolean m_bContactFine = false;

	/* Contact State */
	private static final int CONTACT_INIT_STATE = 0;
	/**
	 * These numbers are what the reason field carries back: 0 during the init load, 1 for query, 2
	 * for append, 3 for update, 4 for remove.
	 */
	private static final int CONTACT_QUERY_STATE = 1;
	private static final int CONTACT_NEW_STATE = 2;
	private static final int CONTACT_UPDATE_STATE = 3;
	private static final int CONTACT_DELETE_STATE = 4;

	/**
	 * Distinct matching raw ids collected by getFine or contactIDCheck, in first-seen order;
	 * cleared after each result loop.
	 */
	List<String> m_strMatchID = new ArrayList<String>();

	/**
	 * Cache of raw_contact_id to the contact's JSON object text, filled by getContactList. getList
	 * and DelContact read only this map, so a contact added to the provider after the last dbOpen
	 * is not found until a reload.
	 */
	private static HashMap<String, String> m_hmConList = new HashMap<String, String>();

	/**
	 * Busy marker for background loads: non-null from the moment a load task is created until its
	 * onPostExecute or onCancelled runs. Fine, DelContact and getFine(String, String) poll it and
	 * wait for null.
	 */
	public static AsyncTask<Void, Integer, Void> m_Task;

	private TalrifenPermissionManager permissionManager = null;

	public Contact(String objectId) {
		super(objectId);
	}

	/**
	 * Runs dbOpen off the UI thread for the init method; both completion callbacks clear m_Task so
	 * that waiting timers can proceed.
	 */
	class AsyncTaskForDBOpen extends AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			Log.e(LOG_TAG, "Async Task Start.");

			dbOpen();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			m_Task = null;
		}

		@Override
		protected void onCancelled() {
			m_Task = null;
		}
	}

	@Override
	public void init(JSONObject paramObject) {
		Log.i(LOG_TAG, "init()");

		// Every provider query and delete in this class goes through this context's content
		// resolver.
		mCtx = getManager().getActivity().getApplicationContext();

		Log.d(LOG_TAG, "1. getObjectId(): " + getObjectId());
		m_strId = getObjectId();

		// The append and update helpers receive the same context; this runs on every init and
		// replaces any earlier helpers.
		conNew = new ContactNew(mCtx);
		conUpdata = new ContactUpdata(mCtx);
		conDefined = new ContactDefined();

		Contacts_Array = new JSONArray();
		Contact_2 = new JSONObject();

		m_nContactState = CONTACT_INIT_STATE;
		
		Log.d(LOG_TAG, "2. getObjectId(): " + getObjectId());
		
		// The plugin object registered under this id is handed to the permission manager together
		// with an init request.
		TalrifenPluginManager pm = TalrifenPluginManager.getInstance();
		TalrifenPlugin pluginObject = pm.getPluginObject(getObjectId());
		
		permissionManager = TalrifenPermissionManager.getInstance();
		permissionManager.setClazz(this.getClass());
		
		try {
			JSONObject initObject = new JSONObject();
			initObject.put("method", "init");
			// The init request then also goes through execute, so the cache load starts here at
			// once when permissions are already held; otherwise execute only asks for them.
			permissionManager.execute(pluginObject, initObject);
			execute("init",initObject);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		
	}

	@Override
	public void release(JSONObject paramObject) {

	}

	@Override
	public void execute(String method, JSONObject paramObject) {
		// Without permissions the request itself is not run here; only onPermissionGranted can run
		// a request later, with the parameters it is given.
		if(!permissionManager.hasPermissions()){
			permissionManager.permissionrunUiThread();
		}else{
			executeContact(paramObject);
		}
	}

	@Override
	public void onPermissionGranted(JSONObject paramObject) {
		Log.d(LOG_TAG, "onPermissionGranted()");
		executeContact(paramObject);
	}

	private void executeContact(JSONObject paramObject) {
		try {
			// Every request needs a method string; a missing method or params object throws
			// JSONException and lands in the catch below.
			String method = paramObject.getString("method");

			if (method.equals("query")) //Find
			{
				String queryinfo = "";
				String resultcnt = "";
				int nResultCnt = 0;

				JSONObject params = paramObject.getJSONObject("params");
				queryinfo = params.getString("strQueryInfo");
				resultcnt = params.getString("nResultCnt");
				// nResultCnt arrives as a string and is parsed; text that is not a number throws
				// NumberFormatException, which the JSONException catch below does not handle.
				nResultCnt = Integer.valueOf(resultcnt);

				Fine(queryinfo, nResultCnt, CONTACT_QUERY_STATE);
			} 
			else if (method.equals("append")) //New
			{
				JSONObject params = paramObject.getJSONObject("params");
				setContactNew(params);
			} 
			else if (method.equals("update")) //Update
			{
				JSONObject params = paramObject.getJSONObject("params");
				setContactUpdata(params);
			} 
			else if (method.equals("remove")) //Delete
			{
				Log.e(LOG_TAG, "Contact Remove!!!!");

				String strcontactid = "";
				int ncontactid = 0;

				JSONObject params = paramObject.getJSONObject("params");
				strcontactid = params.getString("strUniqueID");
				// The id is the raw contact id that keys the cache; DelContact waits until no load
				// is running before acting on it.
				ncontactid = Integer.valueOf(strcontactid);
				DelContact(ncontactid);
			} else if (method.equals("init")) //DB Open
			{
				// AsyncTask.execute must be called on the UI thread, hence the post. m_Task is set
				// at once, so a query or remove waits until the cache is built.
				final AsyncTaskForDBOpen task = new AsyncTaskForDBOpen();
				m_Task = task;
				ThreadUtils.postToUiThread(new Runnable() {

					@Override
					public void run() {
						task.execute();
					}
				});	
			}
		} catch (JSONException e) {
			// dataClose closes the cursors left by dbOpen and expects every one of them to have
			// been assigned.
			dataClose();
			Log.i(LOG_TAG, "param parsing error [" + e.toString() + "]");
			e.printStackTrace();
		}

	}

	public void AsynctaskCanel() {
		Log.e(LOG_TAG, "Async Task Canel!!!");
		// cancel(false) does not interrupt a running dbOpen; the task finishes its work, and then
		// onCancelled rather than onPostExecute clears m_Task.
		m_Task.cancel(false);
	}

	public void ContactInit() {
		// Column order in these projections matters: most get* helpers read columns by index, skip
		// index 0 (raw_contact_id), stop before the last column (mimetype), and map index n to
		// entry n-1 of their own key list.
		strUniqueid = new String[] { "raw_contact_id" };

		strPhone = new String[] { "raw_contact_id", "data1",
				"data2", "data3", "mimetype" };

		// Read by getName as displayname, familyname, givenname, middlename, prefix and suffix, in
		// this order.
		strStructuredName = new String[] { "raw_contact_id",
				"data1", "data3",
				"data2", "data5",
				"data4", "data6",
				"mimetype" };

		strNickname = new String[] { "raw_contact_id", "data1",
				"mimetype" };

		// Read by getIms as value, type, protocoltype, protocollabel and label.
		strIms = new String[] { "raw_contact_id", "data1", "data2",
				"data5", "data6", "data3", "mimetype" };

		// Read by getOrgan as company, department, title, type and label.
		strOrgan = new String[] { "raw_contact_id",
				"data1", "data5",
				"data4", "data2", "data3",
				"mimetype" };

		strNote = new String[] { "raw_contact_id", "data1",
				"mimetype" };

		strWeb = new String[] { "raw_contact_id", "data1",
				"data2", "data3", "mimetype" };

		strEmail = new String[] { "raw_contact_id", "data1",
				"data2", "data3", "mimetype" };

		// Read by getAddress as street, city, region, postcode, country, type and label.
		strStructuredPostal = new String[] { "raw_contact_id",
				"data4", "data7",
				"data8", "data9",
				"data10", "data2",
				"data3", "mimetype" };

		strBirthday = new String[] { "raw_contact_id", "data1",
				"mimetype" };

		// The photo bytes are in data15 and are read with getBlob.
		strPhotos = new String[] { "raw_contact_id", "data15",
				"mimetype" };

		// Queried against the Groups table, not Data; each group id is later compared with data1
		// of membership rows.
		strCategoties = new String[] { "_id", "title" };

		strCategoties2 = new String[] { "data1",
				"raw_contact_id", "mimetype" };
	}

	public void dataClose() {
		// Closes the cursors that dbOpen opens; the photo cursor and the second category cursor
		// are closed by getList and getCategories themselves.
		if (!contacts_Uniqueid.isClosed())
			contacts_Uniqueid.close();

		if (!contacts_Phone.isClosed())
			contacts_Phone.close();

		if (!contacts_Name.isClosed())
			contacts_Name.close();

		if (!contacts_Nickname.isClosed())
			contacts_Nickname.close();

		if (!contacts_Ims.isClosed())
			contacts_Ims.close();

		if (!contacts_Organ.isClosed())
			contacts_Organ.close();

		if (!contacts_Note.isClosed())
			contacts_Note.close();

		if (!contacts_Web.isClosed())
			contacts_Web.close();

		if (!contacts_Email.isClosed())
			contacts_Email.close();

		if (!contacts_Address.isClosed())
			contacts_Address.close();

		if (!contacts_Birthday.isClosed())
			contacts_Birthday.close();

		if (!contacts_Categotie.isClosed())
			contacts_Categotie.close();
	}

	public void DebugLog(int i, String str) {
		if (i == 1) {
			Log.e(LOG_TAG, str);
		}
	}

	public void Fine(final String searchStr, final int resultCnt,
			final int Contactstate) {
		// Each query gets its own Timer and thread. The task runs at once and then every 500 ms
		// until it finds m_Task null; it then cancels itself and runs the search on the timer
		// thread.
		final Timer timer = new Timer();

		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (m_Task == null) {

					if (timer != null)
						timer.cancel();

					FineContact(searchStr, resultCnt, Contactstate);
				}
			}
		}, 0, 500);
	}

	public void FineContact(String searchStr, int resultCnt, int Contactstate) {
		Log.e(LOG_TAG, "Find Contact!!!!!");

		// The state set here becomes the reason in every result this search sends.
		m_nContactState = Contactstate;

		List<String> segments = new ArrayList<String>();
		List<String> terms = new ArrayList<String>();
		List<String> fields = new ArrayList<String>();
		String[] strfilter = null;
		String[] strsearch = null;
		int i = 0;
		boolean state = false;

		DebugLog(DebugFuntion, "searchStr -> " + searchStr + ", resultCnt -> "
				+ resultCnt);

		m_nResultCnt = resultCnt;

		/* 넥사크로 search filter 검색구문을 파싱하는 부분 */
		if (searchStr.toLowerCase().trim().startsWith("all:")) {
			// An all: search ignores field names. The text after the first colon becomes the term
			// for each of the twelve filters, and ids that match any one of them are returned.
			m_strFineManner = "OR";

			strfilter = new String[] { "uniqueid", "phonenumbers",
					"contactname", "nickname", "ims", "organizations", "note",
					"urls", "emails", "addresses", "birthday", "categories" };

			strsearch = new String[strfilter.length];

			for (int k = 0; k < strsearch.length; k++) {
				strsearch[k] = searchStr
						.substring(searchStr.indexOf(":") + 1);
			}
		} else {
			m_strFineManner = "AND";

			// AND form: segments are separated by ';' and each is a field:term pair. For example,
			// contactname:Kim*;emails:*@mail.com gives fields [contactname, emails] and terms
			// [Kim*, *@mail.com].
			StringTokenizer stringtokenizer = new StringTokenizer(searchStr, ";");
			while (stringtokenizer.hasMoreTokens()) {
				segments.add(stringtokenizer.nextToken());
				i++;
			}

			int j = 0;

			for (int k = 0; k < i; k++) {
				StringTokenizer stringtokenizer1 = new StringTokenizer(segments
						.get(k), ":");
				while (stringtokenizer1.hasMoreTokens()) {
					// j counts tokens across all segments, so tokens alternate field, term over
					// the whole string; a segment without a colon, or a term that contains one,
					// shifts every later pair.
					if (j % 2 != 0) {
						terms.add(stringtokenizer1.nextToken());
					} else {
						fields.add(stringtokenizer1.nextToken());
					}

					j++;
				}
			}

			// getFine loops over the terms, so a trailing field with no term after it is never
			// searched.
			strsearch = new String[terms.size()];
			strfilter = new String[fields.size()];

			for (int k = 0; k < terms.size(); k++) {
				strsearch[k] = terms.get(k);
			}
			for (int k = 0; k < fields.size(); k++) {
				strfilter[k] = fields.get(k);
			}
		}
		// getFine runs the provider queries and sends the results itself. It returns false when a
		// filter name is unknown in AND mode, a query cursor is null, or its result loop handled
		// no contact; in those cases the reply below is sent.
		state = getFine(strfilter, strsearch);

		if (!state) { //Contact Fine False!!!
			try {
				Log.e(LOG_TAG, "Fine FALSE!!");

				// The failure reply is a one-element array such as [{"reason":1}], with reason as
				// a number rather than the quoted form that getList writes.
				JSONObject reasonEntry = new JSONObject();
				reasonEntry.put("reason", m_nContactState);
				Contacts_Array.put(reasonEntry);
				Contact_2 = new JSONObject();

				Native.SendDeviceEvent(m_strId, "_onsuccess",
						Contacts_Array.toString());

				// Resetting these keeps the next search from taking its first id for a repeat and
				// from closing its array early.
				Contacts_Array = new JSONArray();
				m_strTmpUniqueid = "";
				m_bContactFine = false;
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return;
		}
		Log.e(LOG_TAG, "Fine OK!!");
	}

	public void setContactNew(JSONObject param) {
		// Besides tagging results with reason 2, this state enables getFine's retry path for an
		// empty single-filter search, which applies only in CONTACT_NEW_STATE.
		m_nContactState = CONTACT_NEW_STATE;
		conNew.setNewContact(param);
	}

	public void setContactUpdata(JSONObject param) {
		m_nContactState = CONTACT_UPDATE_STATE;
		conUpdata.setContactUpdata(param);
	}

	public void DelContact(int contactid) {
		m_nContactState = CONTACT_DELETE_STATE;
		// The timer task reads the id from the shared m_strFine when it fires, not from this
		// argument.
		m_strFine = String.valueOf(contactid);

		final Timer timer = new Timer();
		// Polls every 100 ms; once m_Task is null it cancels itself and acts once.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (m_Task == null) {
					if (timer != null)
						timer.cancel();

					// Only cached contacts can be removed; an id that is not in m_hmConList gets
					// error 9001 and no delete.
					if (m_hmConList.containsKey(m_strFine)) {
						m_bContactFine = true;
						// With m_bContactFine set, getList sends this single contact as a
						// one-element array with reason 4 before the row is deleted, so the caller
						// receives the record's last content.
						getList(Integer.parseInt(m_strFine));

						m_bContactFine = false;

						m_hmConList.remove(m_strFine);

						// Deletes the raw contact row by _id; the CALLER_IS_SYNCADAPTER flag makes
						// the provider remove it outright instead of only marking it deleted.
						mCtx.getContentResolver().delete(
								ContactsContract.RawContacts.CONTENT_URI
										.buildUpon()
										.appendQueryParameter(
												ContactsContract.CALLER_IS_SYNCADAPTER,
												"true").build(),
								"_id = ?",
								new String[] { m_strFine });
					} else {
						JSONObject jsonerror = new JSONObject();
						try {
							jsonerror.put("errorcode", "9001");
							jsonerror.put("errormsg", "database error");
							Native.SendDeviceEvent(m_strId, "_onerror",
									jsonerror.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}, 0, 100);

	}

	public void dbOpen() { 
		Log.e(LOG_TAG, "DB OPEN");		

		String[] selectionArgs = null;
		String sortOrder = null;
		String selectWhere = null;
		
		sortOrder = "display_name COLLATE LOCALIZED ASC";
		
		Uri uri = ContactsContract.Data.CONTENT_URI;
		Uri uri1 = ContactsContract.Groups.CONTENT_URI;

		ContactInit();

		// Matches every row that has a raw_contact_id, so this cursor holds one row per data row,
		// not per contact; repeated ids are filtered out in the loop below.
		selectWhere = "raw_contact_id LIKE '%'"; 

		contacts_Uniqueid = mCtx.getContentResolver().query(uri, strUniqueid,
				selectWhere, selectionArgs, sortOrder);

		selectWhere = "mimetype = 'vnd.android.cursor.item/phone_v2'";
		contacts_Phone = mCtx.getContentResolver().query(uri, strPhone,
				selectWhere, selectionArgs, sortOrder);

		selectWhere = "mimetype = 'vnd.android.cursor.item/name'";
		contacts_Name = mCtx.getContentResolver().query(uri, strStructuredName,
				selectWhere, selectionArgs, sortOrder);

		selectWhere = "mimetype = 'vnd.android.cursor.item/nickname'";
		contacts_Nickname = mCtx.getContentResolver().query(uri, strNickname,
				selectWhere, selectionArgs, sortOrder);

		selectWhere = "mimetype = 'vnd.android.cursor.item/im'";
		contacts_Ims = mCtx.getContentResolver().query(uri, strIms,
				selectWhere, selectionArgs, sortOrder);

		selectWhere = "mimetype = 'vnd.android.cursor.item/organization'";
		contacts_Organ = mCtx.getContentResolver().query(uri, strOrgan,
				selectWhere, selectionArgs, sortOrder);

		selectWhere = "mimetype = 'vnd.android.cursor.item/note'";
		contacts_Note = mCtx.getContentResolver().query(uri, strNote,
				selectWhere, selectionArgs, sortOrder);

		selectWhere = "mimetype = 'vnd.android.cursor.item/website'";
		contacts_Web = mCtx.getContentResolver().query(uri, strWeb,
				selectWhere, selectionArgs, sortOrder);

		selectWhere = "mimetype = 'vnd.android.cursor.item/email_v2'";
		contacts_Email = mCtx.getContentResolver().query(uri, strEmail,
				selectWhere, selectionArgs, sortOrder);

		selectWhere = "mimetype = 'vnd.android.cursor.item/postal-address_v2'";
		contacts_Address = mCtx.getContentResolver().query(uri,
				strStructuredPostal, selectWhere, selectionArgs, sortOrder);

		// Only event rows of the birthday type are read, so other events such as anniversaries are
		// left out.
		selectWhere = "mimetype = 'vnd.android.cursor.item/contact_event' AND data2 = " + Event.TYPE_BIRTHDAY;
		contacts_Birthday = mCtx.getContentResolver().query(uri, strBirthday,
				selectWhere, selectionArgs, sortOrder);

		// Group rows are read from the Groups table, ordered by _id; getContactList uses them only
		// outside the init state.
		contacts_Categotie = mCtx.getContentResolver().query(uri1,
				strCategoties, null, null, "_id");
		
		// On an empty cursor moveToFirst fails, but the do block still runs once, reaches the
		// getCount check and logs instead of reading.
		contacts_Uniqueid.moveToFirst();
		
		do {
			if (contacts_Uniqueid.getCount() != 0) { 
				m_strFine = contacts_Uniqueid.getString(0);
				
				// getContactList builds from the per-kind cursors opened above, so they must still
				// be open here; ids that are already cached are skipped.
				if(!m_hmConList.containsKey(m_strFine))
					getContactList(); 
			} else { 
				Log.e(LOG_TAG, "Contact Set Zero!!!!");
			}
		} while (contacts_Uniqueid.moveToNext());
		

		// The cursors are closed only after the loop; from here on the cached text stands in for
		// them.
		dataClose();
		Log.e(LOG_TAG, "DB CLOSE");
	}

	
	public boolean getContactList() {
		boolean state = false, webstate = false;
		String tempStringBuilder = null;

		// Stops the same contact from being built twice in a row; dbOpen does not use the return
		// value.
		if (m_strFine.equals(m_strTmpUniqueid)) {
			return false;
		}

		// UniqueID
		if (m_strFine != null) {
			// For id 12 the object starts as {"uniqueid":"12", and every later part also ends with
			// a comma, so at the end the last comma is swapped for the closing brace.
			m_strJSContact.append("{\"uniqueid\":" + "\"" + m_strFine + "\","); 
			state = false;
			webstate = true;
		}

		// PhoneNumbers
		if (contacts_Phone.getCount() != 0) {
			// Each kind scans its whole cursor from the first row, looking for rows of this id, so
			// building the cache costs one full pass per kind for every contact.
			m_strJSPhone.append("[");
			contacts_Phone.moveToFirst();
			
			do {
				if (contacts_Phone.getString(0).equals(m_strFine)) {
					state = getPhoneNum();
				}
			} while (contacts_Phone.moveToNext());

		
			if (state) {  // 전화번호 있는 경우
				// Each phone fragment ends with a comma; the last one is dropped before the array
				// is closed, so [{A},{B}, becomes [{A},{B}].
				tempStringBuilder = m_strJSPhone.substring(0, m_strJSPhone.length() - 1);
				m_strJSPhone.delete(0, m_strJSPhone.length());
				m_strJSPhone.append(tempStringBuilder + "]");
				m_strJSContact.append("\"phonenumbers\":" + m_strJSPhone + ",");
				
				state = false;
				webstate = true;
			}
		}

		// ContactName
		if (contacts_Name.getCount() != 0) {
			// getName writes all six name keys of a matching row into this one object, with no
			// comma after the last key (suffix).
			m_strJSName.append("{");
			contacts_Name.moveToFirst();
			
			do {
				if (contacts_Name.getString(0).equals(m_strFine)) {
					state = getName();
				}
			} while (contacts_Name.moveToNext());

			if (state) {
				m_strJSName.append("}");
				m_strJSContact.append("\"contactname\":" + m_strJSName + ",");
				state = false;
				webstate = true;
			}
		}

		// NickName
		if (contacts_Nickname.getCount() != 0) {
			contacts_Nickname.moveToFirst();
			do {
				if (contacts_Nickname.getString(0).equals(m_strFine)) {
					state = getNickName();
				}
			} while (contacts_Nickname.moveToNext());

			if (state) {
				// The nickname text is put between quotes here, because getNickName writes it
				// without them.
				m_strJSContact.append("\"nickname\":" + "\"" + m_strJSNickname + "\","); 
				state = false;
				webstate = true;
			}
		}

		// Ims
		if (contacts_Ims.getCount() != 0) { 
			m_strJSIms.append("[");
			contacts_Ims.moveToFirst();
			do {
				if (contacts_Ims.getString(0).equals(m_strFine)) {
					state = getIms();
				}
			} while (contacts_Ims.moveToNext());

			if (state) {
				if (m_strJSIms.toString().equals("[")) {
					m_strJSContact.append("\"ims\":" + "\"" + "\",");
				} else { 
					tempStringBuilder = m_strJSIms.substring(0, m_strJSIms.length() - 1);
					m_strJSIms.delete(0, m_strJSIms.length());
					m_strJSIms.append(tempStringBuilder + "]");
					m_strJSContact.append("\"ims\":" + m_strJSIms + ","); 
				}

				state = false;
				webstate = true;
			}
		}

		// Organ
		if (contacts_Organ.getCount() != 0) {
			m_strJSOrgan.append("[");
			contacts_Organ.moveToFirst();
			do {
				if (contacts_Organ.getString(0).equals(m_strFine)) {
					state = getOrgan();
				}
			} while (contacts_Organ.moveToNext());

			if (state) {
				if (m_strJSOrgan.toString().equals("[")) {
					m_strJSContact.append("\"organizations\":" + "\"" + "\",");
				} else {
					tempStringBuilder = m_strJSOrgan.substring(0, m_strJSOrgan .length() - 1); 
					m_strJSOrgan.delete(0, m_strJSOrgan.length());
					m_strJSOrgan.append(tempStringBuilder + "]"); 
					m_strJSContact.append("\"organizations\":" + m_strJSOrgan + ","); 
				}
				
				state = false;
				webstate = true;
			}
		}

		if (contacts_Note.getCount() != 0) {
			contacts_Note.moveToFirst();
			do {
				if (contacts_Note.getString(0).equals(m_strFine)) {
					state = getNote();
				}
			} while (contacts_Note.moveToNext());

			if (state) {
				m_strJSContact
						.append("\"note\":" + "\"" + m_strJSNote + "\",");
				state = false;
				webstate = true;
			}
		}

		if (contacts_Web.getCount() != 0) {
			m_strJSWeb.append("[");
			contacts_Web.moveToFirst();
			do {
				if (contacts_Web.getString(0).equals(m_strFine)) {
					state = getWeb();
				}
			} while (contacts_Web.moveToNext());

			if (state) {
				if (m_strJSWeb.toString().equals("[")) {
					m_strJSContact.append("\"urls\":" + "\"" + "\",");
				} else {
					tempStringBuilder = m_strJSWeb.substring(0, m_strJSWeb .length() - 1); 
					m_strJSWeb.delete(0, m_strJSWeb.length());
					m_strJSWeb.append(tempStringBuilder + "]");
					m_strJSContact.append("\"urls\":" + m_strJSWeb + ",");
				}

				state = false;
				webstate = true;
			}
		}

		// Email
		if (contacts_Email.getCount() != 0) {
			m_strJSEmail.append("[");
			contacts_Email.moveToFirst();
			do {
				if (contacts_Email.getString(0).equals(m_strFine)) {
					state = getEmail();
				}
			} while (contacts_Email.moveToNext());

			if (state) {
				if (m_strJSEmail.toString().equals("[")) {
					m_strJSContact.append("\"emails\":" + "\"" + "\",");
				} else {
					tempStringBuilder = m_strJSEmail.substring(0, m_strJSEmail .length() - 1); 
					m_strJSEmail.delete(0, m_strJSEmail.length());
					m_strJSEmail.append(tempStringBuilder + "]"); 
					m_strJSContact.append("\"emails\":" + m_strJSEmail + ","); 
				}
				state = false;
				webstate = true;
			}
		}

		if (contacts_Address.getCount() != 0) {
			m_strJSAddress.append("[");
			contacts_Address.moveToFirst();
			do {
				if (contacts_Address.getString(0).equals(m_strFine)) {
					state = getAddress();
				}
			} while (contacts_Address.moveToNext());

			if (state) {
				if (m_strJSAddress.toString().equals("[")) {
					m_strJSContact.append("\"addresses\":" + "\"" + "\",");
				} else {
					tempStringBuilder = m_strJSAddress.substring(0, m_strJSAddress .length() - 1); 
					m_strJSAddress.delete(0, m_strJSAddress.length());
					m_strJSAddress.append(tempStringBuilder + "]"); 
					m_strJSContact.append("\"addresses\":" + m_strJSAddress + ","); 
				}
				state = false;
				webstate = true;
			}
		}

		if (contacts_Birthday.getCount() != 0) { 
			contacts_Birthday.moveToFirst();
			do {
				if (contacts_Birthday.getString(0).equals(m_strFine)) {
					state = getBirthday();
				}
			} while (contacts_Birthday.moveToNext());

			if (state) {
				m_strJSContact.append("\"birthday\":" + "\"" + m_strJSBirthday + "\","); 
				state = false;
				webstate = true;
			}
		}

		// Categories are added only outside CONTACT_INIT_STATE, so entries built by the init load
		// have no categories field; the reload in getFine(String, String) runs in whatever state
		// is set at that time.
		if (m_nContactState != CONTACT_INIT_STATE) {
			if (contacts_Categotie.getCount() != 0) { 
				m_strJSCategotie.append("[");
				contacts_Categotie.moveToFirst();
				do {
					// getCategories runs one membership query per group row and appends an object
					// only for groups that this contact belongs to.
					state = getCategories();
				} while (contacts_Categotie.moveToNext());

				if (state) {
					if (m_strJSCategotie.toString().equals("[")) {
						m_strJSCategotie.append("\"categories\":" + "\"" + "\",");
					} else {
						tempStringBuilder = m_strJSCategotie.substring(0, m_strJSCategotie.length() - 1);
						m_strJSCategotie.delete(0, m_strJSCategotie.length());
						m_strJSCategotie.append(tempStringBuilder + "]");
						m_strJSContact.append("\"categories\":" + m_strJSCategotie + ","); 
					}

					state = false;
					webstate = true;
				}
			}
		}

		if (webstate) { 
			// m_strFine was already dereferenced above, so webstate is always true by here, and
			// the buffers are always cleared for the next contact.
			m_strTmpUniqueid = m_strFine;
			
			if(m_strJSContact.length() > 0) { 
				tempStringBuilder = m_strJSContact.substring(0, m_strJSContact.length() - 1);
				m_strJSContact.delete(0, m_strJSContact.length());
				m_strJSContact.append(tempStringBuilder + "}");
			}
			
			
			// The cached text is a complete JSON object, such as
			// {"uniqueid":"12","phonenumbers":[...]}; getList later reopens its closing brace to
			// add photos.
			m_hmConList.put(m_strFine, m_strJSContact.toString());
			
			m_strJSContact.delete(0, m_strJSContact.length());
			m_strJSPhone.delete(0, m_strJSPhone.length());
			m_strJSName.delete(0, m_strJSName.length());
			m_strJSNickname.delete(0, m_strJSNickname.length());
			m_strJSIms.delete(0, m_strJSIms.length());
			m_strJSOrgan.delete(0, m_strJSOrgan.length());
			m_strJSNote.delete(0, m_strJSNote.length());
			m_strJSWeb.delete(0, m_strJSWeb.length());
			m_strJSEmail.delete(0, m_strJSEmail.length());
			m_strJSAddress.delete(0, m_strJSAddress.length());
			m_strJSBirthday.delete(0, m_strJSBirthday.length());
			m_strJSCategotie.delete(0, m_strJSCategotie.length());
		}

		return true;
	}

	public boolean getFine(String[] strfilter, String[] strsearch) {
		Log.e(LOG_TAG, "Get Fine OPEN");
		List<String> hits = new ArrayList<String>();
		String[] hitIds = null;
		List<String> select = new ArrayList<String>();
		List<String> filterHits = new ArrayList<String>();
		List<String> uniqueFilterHits = new ArrayList<String>();

		// Cleared so that the first contact of this search is never taken for a repeat of the last
		// one sent.
		m_strTmpUniqueid = "";

		String sortOrder = null;
		boolean ret = false;
		int matchCount = 0, j = 0, k = 0, l = 0;

		// Taken from the number of filter names, before the search loop runs.
		m_nMatchidCount = strfilter.length;

		for (int i = 0; i < strsearch.length; i++) {
			if (strsearch[i] != null) {
				// 검색어를 SQL 문자열 리터럴 안에 넣기 위해 작은따옴표를 이스케이프
				strsearch[i] = strsearch[i].replace("'", "''");
				// Quotes are doubled first so the term can sit inside an SQL string literal; then
				// the wildcards are mapped to LIKE syntax, so O'Ne* becomes O''Ne%, and ? becomes
				// _ to match one character.
				strsearch[i] = strsearch[i].replace("*", "%");
				strsearch[i] = strsearch[i].replace("?", "_");
			}
		}

		Uri uri = ContactsContract.Data.CONTENT_URI;
		String[] projection = new String[] {"raw_contact_id", "data1"};

		for (int i = 0; i < strsearch.length; i++) {
			Log.e(LOG_TAG, "FOR Start");

			DebugLog(DebugFuntion,
					"-------------------------------------------------------");
			DebugLog(DebugFuntion, "strfilter -> " + strfilter[i]
					+ ", strsearch -> " + strsearch[i]);

			// uniqueid
			if (strfilter[i].equalsIgnoreCase("uniqueid")) {
				select.clear();
				select.add("raw_contact_id LIKE " + "'" + strsearch[i]
						+ "'");
			}
			// phonenumbers
			else if (strfilter[i].equalsIgnoreCase("phonenumbers")) {
				select.clear();
				// Dashes are stripped from the stored number before comparing, so the term
				// 0101234* matches 010-1234-5678.
				select.add("mimetype = 'vnd.android.cursor.item/phone_v2' AND  + replace(data1,'-','') LIKE '"
						+ strsearch[i] + "'");
				Log.d(LOG_TAG, " select : " + select);
			}
			// contactname
			else if (strfilter[i].equalsIgnoreCase("contactname")) {
				select.clear();

				// Each name column gets its own clause and its own query; a contact that matches
				// several columns appears several times in the hits, and the dedupe steps later
				// reduce that.
				select.add("mimetype = 'vnd.android.cursor.item/name' AND "
						+ "data1 LIKE '" + strsearch[i]
						+ "'");
				select.add("mimetype = 'vnd.android.cursor.item/name' AND "
						+ "data3 LIKE '" + strsearch[i]
						+ "'");
				select.add("mimetype = 'vnd.android.cursor.item/name' AND "
						+ "data2 LIKE '" + strsearch[i]
						+ "'");
				select.add("mimetype = 'vnd.android.cursor.item/name' AND "
						+ "data5 LIKE '" + strsearch[i]
						+ "'");
				select.add("mimetype = 'vnd.android.cursor.item/name' AND "
						+ "data4 LIKE '" + strsearch[i]
						+ "'");

				select.add("mimetype = 'vnd.android.cursor.item/name' AND "
						+ "data6 LIKE '" + strsearch[i]
						+ "'");

			}
			// nickname
			else if (strfilter[i].equalsIgnoreCase("nickname")) {
				select.clear();
				select.add("mimetype = 'vnd.android.cursor.item/nickname' AND "
						+ "data1 LIKE '" + strsearch[i] + "'");
			}
			// ims
			else if (strfilter[i].equalsIgnoreCase("ims")) {
				select.clear();
				select.add("mimetype = 'vnd.android.cursor.item/im' AND " + "data1"
						+ " LIKE '" + strsearch[i] + "'");
			}
			// organizations
			else if (strfilter[i].equalsIgnoreCase("organizations")) {
				select.clear();
				select.add("mimetype = 'vnd.android.cursor.item/organization' AND "
						+ "data1 LIKE '" + strsearch[i] + "'");
				select.add("mimetype = 'vnd.android.cursor.item/organization' AND "
						+ "data5 LIKE '" + strsearch[i] + "'");
				select.add("mimetype = 'vnd.android.cursor.item/organization' AND "
						+ "data4 LIKE '" + strsearch[i] + "'");

			}
			// note
			else if (strfilter[i].equalsIgnoreCase("note")) {
				select.clear();
				select.add("mimetype = 'vnd.android.cursor.item/note' AND " + "data1"
						+ " LIKE '" + strsearch[i] + "'");
			}
			// urls
			else if (strfilter[i].equalsIgnoreCase("urls")) {
				select.clear();
				select.add("mimetype = 'vnd.android.cursor.item/website' AND " + "data1"
						+ " LIKE '" + strsearch[i] + "'");
			}
			// emails
			else if (strfilter[i].equalsIgnoreCase("emails")) {
				select.clear();
				select.add("mimetype = 'vnd.android.cursor.item/email_v2' AND " + "data1"
						+ " LIKE '" + strsearch[i] + "'");
			}
			// addresses
			else if (strfilter[i].equalsIgnoreCase("addresses")) {
				select.clear();
				select.add("mimetype = 'vnd.android.cursor.item/postal-address_v2' AND "
						+ "data4 LIKE '"
						+ strsearch[i] + "'");
				select.add("mimetype = 'vnd.android.cursor.item/postal-address_v2' AND "
						+ "data7 LIKE '" + strsearch[i]
						+ "'");
				select.add("mimetype = 'vnd.android.cursor.item/postal-address_v2' AND "
						+ "data8 LIKE '" + strsearch[i] + "'");
				select.add("mimetype = 'vnd.android.cursor.item/postal-address_v2' AND "
						+ "data9 LIKE '" + strsearch[i]
						+ "'");
				select.add("mimetype = 'vnd.android.cursor.item/postal-address_v2' AND "
						+ "data10 LIKE '" + strsearch[i]
						+ "'");

			}
			// birthday
			else if (strfilter[i].equalsIgnoreCase("birthday")) {
				select.clear();
				// Birthday terms of exactly eight characters without a dash are rewritten as
				// dates, so 19900512 becomes 1990-05-12. Other terms without a dash are used as
				// they are.
				if (strsearch[i].indexOf("-") == -1) {

					if (!(strsearch[i].equals("%"))
							&& strsearch[i].length() == 8) {

						String yy = strsearch[i].substring(0, 4);

						if (strsearch[i].length() < 8) {

							String mm = strsearch[i].substring(4,
									strsearch[i].length());

							strsearch[i] = yy + "-" + mm;

						} else if (strsearch[i].length() < 9) {
							String mm = strsearch[i].substring(4, 6);
							String dd = strsearch[i].substring(6,
									strsearch[i].length());

							strsearch[i] = yy + "-" + mm + "-" + dd;
						}
					}

				}

				select.add("mimetype = 'vnd.android.cursor.item/contact_event' AND data2 = " + Event.TYPE_BIRTHDAY + " AND " + "data1"
						+ " LIKE '" + strsearch[i] + "'");
			}
			// categories
			else if (strfilter[i].equalsIgnoreCase("categories")) {
				select.clear();

				String strCategoties[] = new String[] { "_id",
						"title" };

				// Categories are matched by group title first; each matching group id then becomes
				// a membership clause against data1.
				String tempselect = "title LIKE '" + strsearch[i]
						+ "'";

				Cursor groups = mCtx.getContentResolver().query(
						ContactsContract.Groups.CONTENT_URI, strCategoties, tempselect, null,
						"_id");

				if (groups.getCount() != 0) { 
					groups.moveToFirst();

					do {
						if (groups.getString(1) != null) {
							select.add("mimetype = 'vnd.android.cursor.item/group_membership'"
									+ " AND "
									+ "data1 LIKE '"
									+ groups.getString(0) + "'");
						}
					} while (groups.moveToNext());
				}

				groups.close();
			} else if (m_strFineManner.equalsIgnoreCase("AND")) {
				Log.d(LOG_TAG, "search filter condition error!!");
				return false;
			}

			for (int idx = 0; idx < select.size(); idx++) {
				DebugLog(DebugFuntion, "select -> " + select.get(idx));

				sortOrder = "display_name COLLATE LOCALIZED ASC";

				DebugLog(DebugFuntion, "uri -> " + uri + " sortOrder -> "
						+ sortOrder);
				DebugLog(DebugFuntion, " select.get(idx) -> " + select.get(idx));

				Cursor contactFine = mCtx.getContentResolver().query(uri,
						projection, select.get(idx), null, sortOrder);

				// A null cursor also ends the search with false, so FineContact sends the reason
				// reply.
				if (contactFine == null)
					return false;

				DebugLog(DebugFuntion,
						"contactFine -> " + contactFine.getCount());
				DebugLog(DebugFuntion, "strfilter -> " + strfilter.length);

				if (contactFine.moveToFirst()) {
					do {												
						DebugLog(DebugFuntion, "m_nResultCnt -> " + m_nResultCnt);
						DebugLog(DebugFuntion, "contactFine.getString(0) -> "	+ contactFine.getString(0)
										+ ", contactFine.getString(1) -> " 	+ contactFine.getString(1));
						DebugLog(DebugFuntion, "strfilter.length -> " + strfilter.length);
						
						// With one filter, every id found goes straight to hits, repeats included.
						// With more filters, ids go to filterHits and are deduplicated per filter below.
						// So in hits each id appears once for each filter it matched, and
						// contactIDCheck relies on that count.
						if (strfilter.length <= 1) { // id domain is only one
							hits.add(contactFine.getString(0));
						}

						if (strfilter.length > 1) { // id domain is 2 or more
							filterHits.add(contactFine.getString(0)); 
						}

					} while (contactFine.moveToNext());
				}

				if (contactFine != null) {
					contactFine.close();
				}

			}
			Boolean state = false;
			// 2개이상의 컬럼 도메인에서 중복 UNiqueid 검색
			for (j = 0; j < filterHits.size(); j++) {
				int nrow = j;
				state = false;

				for (k = 0; k < uniqueFilterHits.size(); k++) {
					if (nrow != k) {
						if (filterHits.get(nrow).equals(uniqueFilterHits.get(k))) {
							state = true;
						}
					}
				}

				if (!state) {
					uniqueFilterHits.add(filterHits.get(j));
				}
			}

			for (j = 0; j < uniqueFilterHits.size(); j++) {
				hits.add(uniqueFilterHits.get(j));
			}

			filterHits.clear();
			uniqueFilterHits.clear();
		}

		// The loop below only removes repeats from hits and keeps first-seen order: [7,3,7] gives
		// [7,3]. matchCount is always at least 1, since each entry matches itself.
		if (strfilter.length <= 1) { // 하나
			matchCount = 0;
			ret = false;

			for (j = 0; j < hits.size(); j++) {
				for (k = 0; k < hits.size(); k++) {
					if (hits.get(j).equals(hits.get(k))) {
						matchCount++;
					}
				}

				if (matchCount > 0) {
					for (l = 0; l < m_strMatchID.size(); l++) {
						ret = false;

						if (hits.get(j)
								.equals(m_strMatchID.get(l))) {
							ret = true;
							break;
						}
					}

					if (!ret) {
						m_strMatchID.add(hits.get(j));
					}

					matchCount = 0;
				}
			}

			ret = false;

			DebugLog(DebugFuntion, "Size -> " + m_strMatchID.size());

			// For a new contact, an empty result triggers a fresh cache load and the same search
			// with m_strTempFilter and m_strTempName; true is returned at once, before that retry
			// runs.
			if (m_strMatchID.size() == 0 && m_nContactState == CONTACT_NEW_STATE) { // Fine's fail case in new, so check it again.
				getFine(m_strTempFilter, m_strTempName);
				return true;
			}

			for (j = 0; j < m_strMatchID.size(); j++) {
				m_strFine = m_strMatchID.get(j);

				// Limit trace: with 5 matches and nResultCnt 2, index 0 is buffered, index 1 sets
				// m_bContactFine and getList sends both, and index 2 breaks. With fewer matches
				// than the limit the flag is never set here, so getList only buffers them.
				if (m_nResultCnt != -1) {
					if (m_nResultCnt == j)
						break;

					if ((m_nResultCnt - 1) == j) 
						m_bContactFine = true;

				} else {
					if (j == m_strMatchID.size() - 1) 
						m_bContactFine = true; 
					else 
						m_bContactFine = false;
				}

				m_strFine = m_strMatchID.get(j);
				m_nFine = Integer.valueOf(m_strFine);

				ret = getList(m_nFine);
			}
			m_strMatchID.clear();
			hits.clear();

			if (ret) {
				return true;
			} else {
				return false;
			}
		} else {
			DebugLog(DebugFuntion, "Check ID !!!!");

			if (strfilter.length > 1) {

				// 가져온 (id)값을 조건에따라(AND/OR) 처리
				if (m_strFineManner.equals("OR")) {

					// OR mode sets the last flag before it checks the limit. With nResultCnt -1
					// only the last match sets m_bContactFine; with n, the flag is set at index
					// n-1 or at the last match, whichever comes first.
					Log.e(LOG_TAG, "OR");

					DebugLog(DebugFuntion, "hits.size() -> " + hits.size());

					matchCount = 0;
					ret = false;

					for (j = 0; j < hits.size(); j++) {
						for (k = 0; k < hits.size(); k++) {
							if (hits.get(j)
									.equals(hits.get(k))) {
								matchCount++;
							}
						}

						if (matchCount > 0) {
							for (l = 0; l < m_strMatchID.size(); l++) {
								ret = false;

								if (hits.get(j)
										.equals(m_strMatchID.get(l))) {
									ret = true;
									break;
								}
							}

							if (!ret) {
								m_strMatchID.add(hits.get(j));
							}

							matchCount = 0;
						}
					}

					ret = false;

					DebugLog(DebugFuntion, "Size -> " + m_strMatchID.size());

					for (j = 0; j < m_strMatchID.size(); j++) {
						m_strFine = m_strMatchID.get(j);

						if (j == m_strMatchID.size() - 1) {
							m_bContactFine = true;
						}

						if (j == m_nResultCnt - 1)
							m_bContactFine = true;

						if (j == m_nResultCnt)
							break;

						ret = getList(Integer.valueOf(m_strMatchID.get(j)));
					}
					m_strMatchID.clear();
					hits.clear();

					if (ret) {
						return true;
					} else {
						return false;
					}
				} else if (m_strFineManner.equals("AND")) {

					DebugLog(DebugFuntion, "hits.size() -> " + hits.size());

					hitIds = new String[hits.size()];
					ret = false;

					for (j = 0; j < hitIds.length; j++) {
						hitIds[j] = hits.get(j);
					}

					// AND mode keeps only ids found by every filter. contactIDCheck fills
					// m_strMatchID, and the loop below applies the limit in the same way as the
					// single-filter path.
					ret = contactIDCheck(hitIds);

					if (ret) {
						ret = false;

						for (j = 0; j < m_strMatchID.size(); j++) {

							m_strFine = m_strMatchID.get(j);
							m_nFine = Integer.valueOf(m_strFine);

							DebugLog(DebugFuntion, "m_nFine -> " + m_nFine);
							DebugLog(DebugFuntion, "m_strMatchID.size() -> "
									+ m_strMatchID.size());

							if (m_nResultCnt != -1) {
								if (m_nResultCnt == j)
									break;

								if ((m_nResultCnt - 1) == j)
									m_bContactFine = true;

							} else {
								if (j == m_strMatchID.size() - 1)
									m_bContactFine = true;
								else
									m_bContactFine = false;
							}

							ret = getList(m_nFine);
						}
						m_strMatchID.clear();
						hits.clear();

						if (ret) {
							return true;
						} else {
							return false;
						}
					}
				} else {
					return false;
				}
			} else
				return true;

			return false;

		}

	}

	/**
	 * Counts repeats of each entry. With N filters, an id is accepted once it appears at least N
	 * times. For N = 2 and hits [12,30,12], 12 is added and 30 is not. Because each filter's hits
	 * were deduped, N occurrences mean that all N filters matched.
	 */
	public boolean contactIDCheck(String[] raw_id) { 
		boolean state = false; 

		int count = 1;

		for (int i = 0; i < raw_id.length; i++) {
			for (int j = 0; j < raw_id.length; j++) {
				if (i != j) {
					if (raw_id[i].equals(raw_id[j])) {
						DebugLog(DebugFuntion, "count -> " + count);
						DebugLog(DebugFuntion, "raw_id[" + i + "] -> " + raw_id[i] + " == " + "raw_id[" + j + "] -> " + raw_id[j]);
						// count is the number of equal copies found so far for entry i, this one
						// included; reaching N-1 means that entry i plus its copies make N.
						if (count == (m_nMatchidCount - 1)) {
							DebugLog(DebugFuntion, "count == m_nMatchidCount-1 TRUE!!!!");
							if (m_strMatchID.size() != 0) {
								DebugLog(DebugFuntion, "TRUE!!!");
								boolean state_2 = false;
								for (int k = 0; k < m_strMatchID.size(); k++) {
									DebugLog(DebugFuntion, "m_strMatchID.get(" + k + ") -> "+ m_strMatchID.get(k));
									if (raw_id[i].equals(m_strMatchID.get(k))) {

										DebugLog(DebugFuntion,"STATE -> TRUE!!!");

										state_2 = true;

									}
								}
								if(state_2 == false){
									DebugLog(DebugFuntion,
											"raw_id[" + i + "] -> "
													+ raw_id[i]);
									m_strMatchID.add(raw_id[i]);
								}

							} else {
								DebugLog(DebugFuntion, "FALSE!!!");
								m_strMatchID.add(raw_id[i]);
							}
							count = 1;
						}
						count++;
					}
				}
			}
			count = 1;
		}

		// Always reports true; the outcome is carried in m_strMatchID.
		state = true;

		return state;
	}

	/**
	 * Waits until no load is running, then, in a background task, clears the cache, reloads every
	 * contact with dbOpen and repeats the search with this single filter and term. It returns true
	 * at once, before any of that happens.
	 */
	public boolean getFine(String strfilter, String strsearch) {
		final String[] filter = new String[1];
		final String[] seacrch = new String[1];

		filter[0] = strfilter; 
		seacrch[0] = strsearch;

		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (m_Task == null) {
					// m_Task is set before execute, so later timer ticks see a busy task and do
					// not start a second one; the timer itself is cancelled only when
					// doInBackground starts.
					m_Task = new AsyncTask<Void, Integer, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							if (timer != null)
								timer.cancel();
							
							// Clearing first makes dbOpen rebuild every entry, so the reload also
							// picks up contacts added since the last load.
							m_hmConList.clear();
							
							dbOpen();
							getFine(filter, seacrch);
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							Log.e(LOG_TAG, "Async Task Success!!!");

							Log.d(LOG_TAG, "5. getObjectId(): " + getObjectId());
							
							m_Task = null;
						}

						@Override
						protected void onCancelled() {
							Log.e(LOG_TAG, "Async Task onCancelled!!!");
							m_Task = null;
						}
					};

					m_Task.execute();
				}
			}
		}, 0, 500);

		return true;
	}

	/**
	 * Adds one cached contact to the result buffer and sends the buffer when m_bContactFine is
	 * set. Callers must set m_strFine to the same id first, because the repeat check and photo
	 * matching use m_strFine while the cache lookup uses id.
	 */
	public boolean getList(int id) {
		boolean state = false;
		
		// A call for the id handled just before skips the building step but can still send the
		// buffer.
		if(!m_strFine.equals(m_strTmpUniqueid)){ 
			StringBuilder strJSContacts = new StringBuilder();
			m_strTmpUniqueid = m_strFine;

			String selectWhere = null;
			
			// An id that is not in the cache adds nothing but still counts as handled.
			if (m_hmConList.get(String.valueOf(id)) != null) {
				selectWhere = "mimetype = 'vnd.android.cursor.item/photo'";
				
				contacts_Photo = mCtx.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
						strPhotos, selectWhere, null,
						"display_name COLLATE LOCALIZED ASC");
				
				// reason is written here as a quoted number, giving {"reason":"1",
				// "contacts":{...}.
				strJSContacts.append("{\"reason\":" + "\"" + m_nContactState + "\",");
				strJSContacts.append(" \"contacts\":" + m_hmConList.get(String.valueOf(id)));
				
				// Photo
				if (contacts_Photo.getCount() != 0) {
					m_strJSPhoto.append("[");
					contacts_Photo.moveToFirst();
					
					do {
						if (contacts_Photo.getString(0).equals(m_strFine)) {
							state = getPhoto();
						}
					} while (contacts_Photo.moveToNext());

					if (state) {
						// Dropping the last character removes the cached object's closing brace,
						// so photos become a field inside contacts, and the two closing braces end
						// both the contact and the wrapper.
						String temp = strJSContacts.substring(0, strJSContacts.length() - 1);
						
						strJSContacts.delete(0, strJSContacts.length());
						strJSContacts.append(temp);
						
						if (m_strJSPhoto.toString().equals("[")) {
							strJSContacts.append("," + "\"photos\":" + "\"" + "\"" + "}}");
						} else {
							temp = m_strJSPhoto.substring(0, m_strJSPhoto  .length() - 1);
							m_strJSPhoto.delete(0, m_strJSPhoto.length());
							m_strJSPhoto.append(temp + "]");
							strJSContacts.append("," + "\"photos\":" + m_strJSPhoto + "}}");
						}
						state = false;
					} else {
						strJSContacts.append("}");
					}
				} else {
					strJSContacts.append("}");
				}

				// 남은 메모리가 부족하면 오류 이벤트를 보내고 결과를 버린다
				if (Runtime.getRuntime().freeMemory() <= m_strJSAContact.length() * 2) {
					JSONObject jsonerror = new JSONObject();
					try {
						jsonerror.put("errorcode", "9001");
						jsonerror.put("errormsg", "database error");
						Native.SendDeviceEvent(m_strId, "_onerror",
								jsonerror.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}

					m_strTmpUniqueid = "";
					m_bContactFine = false;
					m_strJSAContact.delete(0, m_strJSAContact.length());
					contacts_Photo.close();

					return true;
				}

				// Each entry is followed by a comma and a space. The free-memory check above
				// compares Runtime.freeMemory with twice the buffered character count and drops
				// the whole buffer with error 9001 when free memory is not larger.
				m_strJSAContact.append(strJSContacts + ", ");

				m_strJSPhoto.delete(0, m_strJSPhoto.length());
				contacts_Photo.close();
			}

			state = true;  
		}
		
		// Closing the array: the buffer {A}, {B},  loses its last two characters and is wrapped,
		// giving [{A}, {B}]; an empty buffer is sent as an empty string.
		if (m_bContactFine) { 
			String temp = "";
			Log.e(LOG_TAG, "len -> " + m_strJSAContact.length());

			if (m_strJSAContact.length() > 0) {
				temp = "[" + m_strJSAContact.substring(0,
						m_strJSAContact.length() - 2);
				m_strJSAContact.delete(0, m_strJSAContact.length());
				m_strJSAContact.append(temp + "]");
			}

			Native.SendDeviceEvent(m_strId, "_onsuccess",
					m_strJSAContact.toString());

			m_strTmpUniqueid = "";
			m_bContactFine = false;
			m_strJSAContact.delete(0, m_strJSAContact.length());
			return true;
		}
		
		// Returns true when this call built or sent something, and false only for a repeated id
		// that sent nothing.
		if (state) {
			state = false;
			return true;
		} else
			return false;

	}

	/**
	 * Writes one phone object ending in a comma. Android type codes map to the caller's codes, so
	 * TYPE_MOBILE gives 6; a code that is not listed keeps the provider's own number text, and a
	 * missing type becomes 7.
	 */
	private boolean getPhoneNum() {
		boolean state = false;

		StringBuilder strPhone = new StringBuilder();
		String type = contacts_Phone.getString(2);

		if (contacts_Phone.getString(0).equals(m_strFine)) {
			if (type != null) {
				int nselect = Integer.parseInt(type);

				switch (nselect) { 
				case Phone.TYPE_CUSTOM:
					type = "0";
					break;
				case Phone.TYPE_HOME:
					type = "4";
					break;
				case Phone.TYPE_MOBILE:
					type = "6";
					break;
				case Phone.TYPE_WORK:
					type = "10";
					break;
				case Phone.TYPE_FAX_WORK:
					type = "3";
					break;
				case Phone.TYPE_FAX_HOME:
					type = "2";
					break;
				case Phone.TYPE_PAGER:
					type = "9";
					break;
				case Phone.TYPE_OTHER:
					type = "7";
					break;
				case Phone.TYPE_CALLBACK:
					type = "1";
					break;
				default:
					break;
				}
			} else { // 타입이 없는 경우 기타전화번호를 디폴트로 준다
				Log.d(LOG_TAG, "기타전화번호");
				type = "7";
			}

			if (contacts_Phone.getString(1) != null)
				strPhone.append("{\"value\":" + "\""
						+ toJsonText(contacts_Phone.getString(1)) + "\",");
			else
				strPhone.append("\"value\":" + "\"" + "\",");

			if (contacts_Phone.getString(3) != null)
				strPhone.append("\"label\":" + "\""
						+ toJsonText(contacts_Phone.getString(3)) + "\",");
			else
				strPhone.append("\"label\":" + "\"" + "\",");

			strPhone.append("\"type\":" + "\"" + type + "\"},");

			state = true;
		} else
			state = false;

		m_strJSPhone.append(strPhone);

		return state;
	}

	/**
	 * Loops over columns 1 to 6 of the current row; the row-id check inside stops writing if the
	 * row belongs to another contact.
	 */
	private boolean getName() {
		boolean state = false;
		int idx = 0;

		int end = contacts_Name.getColumnCount();
		String[] values = { "displayname", "familyname", "givenname",
				"middlename", "prefix", "suffix" };

		for (idx = 1; idx < end - 1; idx++) {
			if (contacts_Name.getString(0).equals(m_strFine)) {
				if (contacts_Name.getString(idx) == null) {
					if (idx == 6) {
						m_strJSName.append("\"" + values[idx - 1] + "\":" + "\"" + "\"");
					} else {
						m_strJSName.append("\"" + values[idx - 1] + "\":" + "\"" + "\",");
					}
				} else {
					if (idx == 6) {
						m_strJSName.append("\"" + values[idx - 1] + "\":" + "\""
								+ toJsonText(contacts_Name.getString(idx)) + "\"");
					} else {
						m_strJSName.append("\"" + values[idx - 1] + "\":" + "\""
								+ toJsonText(contacts_Name.getString(idx)) + "\",");
					}
				}

				state = true;
			} else {
				state = false;
				break;
			}
		}

		return state;
	}

	/**
	 * Appends this row's nickname to a shared buffer, so several nickname rows for one contact are
	 * joined with no separator.
	 */
	private boolean getNickName() {
		boolean state = false;
		if (contacts_Nickname.getString(0).equals(m_strFine)) {
			if (contacts_Nickname.getString(1) == null) {
				m_strJSNickname.append("");
			} else {
				m_strJSNickname.append(toJsonText(contacts_Nickname.getString(1)));
			}

			state = true;
		} else
			state = false;

		return state;
	}

	/**
	 * Builds one IM object. A present type column is always written as 7, the protocol is mapped
	 * to the caller's codes, and the label key is always written empty.
	 */
	private boolean getIms() {
		boolean state = false;
		int idx = 0;

		StringBuilder strIms = new StringBuilder();
		int end = contacts_Ims.getColumnCount();

		String type = "";
		String plabel = "";
		String[] values = { "value", "type", "protocoltype", "protocollabel", "label" };

		strIms.append("{");
		for (idx = 1; idx < end - 1; idx++) {
			
			if (contacts_Ims.getString(0).equals(m_strFine)) {
				if (contacts_Ims.getString(idx) == null) {
					if (idx == 5) {
						strIms.append("\"" + values[idx - 1] + "\":" + "\"" + "\"");
					} else {
						strIms.append("\"" + values[idx - 1] + "\":" + "\"" + "\",");
					}
				} else {

					if (idx == 5) {
						strIms.append("\"" + values[idx - 1] + "\":" + "\"" + "\"");
					} else {
						if (idx == 2) {
							type = "7";
							strIms.append("\"" + values[idx - 1] + "\":" + "\""	+ type + "\",");
						} else {
							if (idx == 3) {
								int nselect = Integer.parseInt(contacts_Ims .getString(idx));

								type = "";
								switch (nselect) {
								case Im.PROTOCOL_AIM:
									type = "1";
									break;
								case Im.PROTOCOL_MSN:
									type = "2";
									break;
								case Im.PROTOCOL_YAHOO:
									type = "3";
									break;
								case Im.PROTOCOL_SKYPE:
									type = "4";
									break;
								case Im.PROTOCOL_QQ:
									type = "5";
									break;
								case Im.PROTOCOL_GOOGLE_TALK:
									type = "6";
									break;
								case Im.PROTOCOL_ICQ:
									type = "7";
									break;
								case Im.PROTOCOL_JABBER:
									type = "8";
									break;
								case Im.PROTOCOL_CUSTOM:
									type = "0";
									// For a custom protocol, the name in data6 is written as
									// protocollabel straight away, and idx is advanced past that
									// column.
									plabel = contacts_Ims.getString(4);
									break;
								default:
									break;
								}

								strIms.append("\"" + values[idx - 1] + "\":"
										+ "\"" + type + "\",");
								
								if (!(plabel.equals(""))) {
									idx = idx + 1;
									strIms.append("\"" + values[idx - 1] + "\":" + "\"" + toJsonText(plabel) + "\",");
								}

							} else {
								strIms.append("\"" + values[idx - 1] + "\":" + "\"" + toJsonText(contacts_Ims.getString(idx)) + "\",");
							}
						}
					}
				}
				state = true;
			} else {
				state = false;
				break;
			}
		}

		strIms.append("},");
		m_strJSIms.append(strIms);

		return state;
	}

	/**
	 * Builds one organization object; type maps CUSTOM to 0, WORK to 10 and OTHER to 7, and any
	 * other code gives an empty string.
	 */
	private boolean getOrgan() {
		boolean state = false;
		int idx = 0;
		int nselect = 0;

		int end = contacts_Organ.getColumnCount();

		String type = "";
		String[] values = { "company", "department", "title", "type", "label" };

		StringBuilder strOrgan = new StringBuilder();

		strOrgan.append("{");
		for (idx = 1; idx < end - 1; idx++) {
			if (contacts_Organ.getString(0).equals(m_strFine)) {

				if (contacts_Organ.getString(idx) == null) {
					if (idx == 5) {
						strOrgan.append("\"" + values[idx - 1] + "\":" + "\"" + "\"");
					} else {
						strOrgan.append("\"" + values[idx - 1] + "\":" + "\"" + "\",");
					}
				} else {
					if (idx == 5) {
						strOrgan.append("\"" + values[idx - 1] + "\":" + "\"" + toJsonText(contacts_Organ.getString(idx)) + "\"");
					} else if (idx == 4) {
						if (contacts_Organ.getString(idx) != null) {
							
							nselect = Integer.parseInt(contacts_Organ .getString(idx));
							switch (nselect) {
							case Organization.TYPE_CUSTOM:
								type = "0";
								break;
							case Organization.TYPE_WORK:
								type = "10";
								break;
							case Organization.TYPE_OTHER:
								type = "7";
								break;
							default:
								break;
							}
							strOrgan.append("\"" + values[idx - 1] + "\":"	+ "\"" + type + "\",");
						}
					} else {
						strOrgan.append("\"" + values[idx - 1] + "\":" + "\"" + toJsonText(contacts_Organ.getString(idx)) + "\",");
					}
				}
				state = true;
			} else {
				state = false;
				break;
			}
		}

		strOrgan.append("},");
		m_strJSOrgan.append(strOrgan);
		return state;
	}

	private boolean getNote() {
		boolean state = false;
		if (contacts_Note.getString(0).equals(m_strFine)) {
			if (contacts_Note.getString(1) == null) {
				m_strJSNote.append("");
			} else {
				// replace matches the literal characters slash, r, slash, n; real CR and LF
				// characters pass through it and are turned into &#13; and &#10; by forTalrifen
				// before JSON escaping.
				String temp = contacts_Note.getString(1).replace("/r/n", "/n");
				temp = forTalrifen(temp);
				m_strJSNote.append(toJsonText(temp));

			}

			state = true;
		} else
			state = false;

		return state;
	}

	/**
	 * Builds one URL object; a present type is always written as 12, whatever the provider's code.
	 */
	private boolean getWeb() {
		boolean state = false;
		int idx = 0;

		int end = contacts_Web.getColumnCount();

		String type = "";
		String[] values = { "value", "type", "label" };

		StringBuilder strWeb = new StringBuilder();

		strWeb.append("{");
		for (idx = 1; idx < end - 1; idx++) {
			if (contacts_Web.getString(0).equals(m_strFine)) {
				if (contacts_Web.getString(idx) == null) {
					if (idx == 3) {
						strWeb.append("\"" + values[idx - 1] + "\":" + "\"" + "\"");
					} else {
						strWeb.append("\"" + values[idx - 1] + "\":" + "\"" + "\",");
					}
				} else {
					if (idx == 3) {
						strWeb.append("\"" + values[idx - 1] + "\":" + "\""+ toJsonText(contacts_Web.getString(idx)) + "\"");
					} else if (idx == 2) {
						type = "12";

						strWeb.append("\"" + values[idx - 1] + "\":" + "\"" + type + "\",");
					} else {
						strWeb.append("\"" + values[idx - 1] + "\":" + "\"" + toJsonText(contacts_Web.getString(idx)) + "\",");
					}
				}
				state = true;
			} else {
				state = false;
				break;
			}
		}

		strWeb.append("},");
		m_strJSWeb.append(strWeb);
		return state;
	}

	private boolean getEmail() {
		boolean state = false;
		int idx = 0;
		int nselect = 0;

		int end = contacts_Email.getColumnCount();

		String type = "";
		String[] values = { "value", "type", "label" };

		StringBuilder strEmail = new StringBuilder();

		strEmail.append("{");
		for (idx = 1; idx < end - 1; idx++) {
			if (contacts_Email.getString(0).equals(m_strFine)) {

				if (contacts_Email.getString(idx) == null) {
					if (idx == 3) {
						strEmail.append("\"" + values[idx - 1] + "\":" + "\"" + "\"");
					} else {
						strEmail.append("\"" + values[idx - 1] + "\":" + "\"" + "\",");
					}
				} else {
					if (idx == 3) {
						strEmail.append("\"" + values[idx - 1] + "\":" + "\"" + toJsonText(contacts_Email.getString(idx)) + "\"");
					} else if (idx == 2) {
						// Type codes map CUSTOM to 0, HOME to 4, MOBILE to 6, OTHER to 7 and WORK
						// to 10; other codes give an empty type, whereas phones keep the
						// provider's number.
						nselect = Integer.parseInt(contacts_Email .getString(idx));
						switch (nselect) {
						case Email.TYPE_CUSTOM:
							type = "0";
							break;
						case Email.TYPE_HOME:
							type = "4";
							break;
						case Email.TYPE_MOBILE:
							type = "6";
							break;
						case Email.TYPE_OTHER:
							type = "7";
							break;
						case Email.TYPE_WORK:
							type = "10";
							break;
						default:
							break;
						}
						strEmail.append("\"" + values[idx - 1] + "\":" + "\"" + type + "\",");
					} else {
						strEmail.append("\"" + values[idx - 1] + "\":" + "\"" + toJsonText(contacts_Email.getString(idx)) + "\",");
					}
				}
				state = true;
			} else {
				state = false;
				break;
			}
		}

		strEmail.append("},");
		m_strJSEmail.append(strEmail);
		return state;
	}

	/**
	 * Builds one postal object in the column order set by ContactInit; the type mapping gives
	 * CUSTOM 0, HOME 4, WORK 10 and OTHER 7, and an empty string otherwise.
	 */
	private boolean getAddress() {
		boolean state = false;
		int idx = 0;
		int nselect = 0;

		int end = contacts_Address.getColumnCount();

		String type = "";
		String[] values = { "street", "city", "region", "postcode", "country", "type", "label" };
		String strtemp = "";

		StringBuilder strAddress = new StringBuilder();

		strAddress.append("{");

		for (idx = 1; idx < end - 1; idx++) {
			if (contacts_Address.getString(0).equals(m_strFine)) {

				if (contacts_Address.getString(idx) == null) {
					if (idx == 7) {
						strAddress.append("\"" + values[idx - 1] + "\":"+ "\"" + "\"");
					} else {
						strAddress.append("\"" + values[idx - 1] + "\":"+ "\"" + "\",");
					}
				} else {
					if (idx == 7) {
						strAddress.append("\"" + values[idx - 1] + "\":"+ "\"" + toJsonText(contacts_Address.getString(idx)) + "\"");
					} else if (idx == 6) {
						nselect = Integer.parseInt(contacts_Address.getString(idx));
						switch (nselect) {
						case StructuredPostal.TYPE_CUSTOM:
							type = "0";
							break;
						case StructuredPostal.TYPE_HOME:
							type = "4";
							break;
						case StructuredPostal.TYPE_WORK:
							type = "10";
							break;
						case StructuredPostal.TYPE_OTHER:
							type = "7";
							break;
						default:
							break;
						}
						strAddress.append("\"" + values[idx - 1] + "\":" + "\"" + type + "\",");
					} else if (idx == 1) {
						if (contacts_Address.getString(idx) != null) {
							// The street is escaped with forTalrifen before JSON escaping; the
							// other fields get JSON escaping only.
							strtemp = forTalrifen(contacts_Address.getString(idx));
						}
						strAddress.append("\"" + values[idx - 1] + "\":" + "\""	+ toJsonText(strtemp) + "\",");
					} else {
						strAddress.append("\"" + values[idx - 1] + "\":" + "\""	+ toJsonText(contacts_Address.getString(idx)) + "\",");
					}
				}
				state = true;
			} else {
				state = false;
				break;
			}

		}
		strAddress.append("},");
		m_strJSAddress.append(strAddress);

		return state;
	}

	/**
	 * Appends the stored date text as it is, such as 1990-05-12; getContactList adds the
	 * surrounding quotes.
	 */
	private boolean getBirthday() {
		boolean state = false;

		if (contacts_Birthday.getString(0).equals(m_strFine)) {
			if (contacts_Birthday.getString(1) == null) {
				m_strJSBirthday.append("\"" + "\"");
			} else
				m_strJSBirthday.append(toJsonText(contacts_Birthday.getString(1)));

			state = true;
		} else
			state = false;

		return state;
	}

	/**
	 * Writes one object whose imagedata holds the photo bytes Base64 encoded, or is empty when the
	 * blob is null.
	 */
	private boolean getPhoto() {
		boolean state = false;
		String js_out = null;

		if (contacts_Photo.getString(0).equals(m_strFine)) { 
			if (contacts_Photo.getBlob(1) != null) {
				byte[] b = contacts_Photo.getBlob(1);

				byte[] output = encodeBase64(b);
				js_out = new String(output);
			} else {
				js_out = "";
			}

			m_strJSPhoto.append("{\"imagedata\":" + "\"" + js_out + "\"}" + ",");
			state = true;
		} else
			state = false;

		return state;
	}

	/**
	 * Runs a membership query over the Data rows for each group row, then keeps only the rows
	 * whose contact id and group id match the current pair. Every match writes type 0, an empty
	 * value and the group title as label.
	 */
	private boolean getCategories() {
		Uri uri = ContactsContract.Data.CONTENT_URI;
		String groupId = contacts_Categotie.getString(0);

		String selecttemp = "mimetype = 'vnd.android.cursor.item/group_membership'";
		contacts_Categotie2 = mCtx.getContentResolver().query(uri,
				strCategoties2, selecttemp, null, "_id");

		boolean state = false;

		String[] values = { "type", "value", "label" };

		StringBuilder strCategories = new StringBuilder();

		strCategories.append("{");

		if (contacts_Categotie2.getCount() != 0) {
			contacts_Categotie2.moveToFirst();
			do {
				if (contacts_Categotie2.getString(2).equals(
						"vnd.android.cursor.item/group_membership")
						&& contacts_Categotie2.getString(1).equals(m_strFine)
						&& contacts_Categotie2.getString(0).equals(groupId)) {
					DebugLog(DebugFuntion, "---------------------------------------------------");
					DebugLog(DebugFuntion, "_ID -> " + contacts_Categotie.getString(0));
					DebugLog(DebugFuntion, "TITLE -> " + contacts_Categotie.getString(1));
					DebugLog(DebugFuntion, "ROW_ID -> " + contacts_Categotie2.getString(0));
					DebugLog(DebugFuntion, "Contact_ID -> " + contacts_Categotie2.getString(1));
					DebugLog(DebugFuntion, "MIMETYPE -> " + contacts_Categotie2.getString(2));
					DebugLog(DebugFuntion, "---------------------------------------------------");

					strCategories.append("\"" + values[0]	+ "\":" + "\"" + "0"	+ "\",");
					strCategories.append("\"" + values[1] + "\":" + "\"" + "\",");
					strCategories.append("\"" + values[2] + "\":" + "\"" + toJsonText(contacts_Categotie .getString(1)) + "\"");
					state = true;
				}
			} while (contacts_Categotie2.moveToNext());
		}
		contacts_Categotie2.close();

		if (state) {
			strCategories.append("},");
			m_strJSCategotie.append(strCategories);
		}

		return state;
	}

	/**
	 * Each input character is mapped once, so the & inside an emitted entity is not escaped again:
	 * a<b&c becomes a&lt;b&amp;c.
	 */
	public static String forTalrifen(String aText) {
		final StringBuffer result = new StringBuffer();
		final char[] charArray = aText.toCharArray();
		for (int i = 0; i < charArray.length; i++) {
			final char character = charArray[i];
			if (character == '<') {
				result.append("&lt;");
			} else if (character == '>') {
				result.append("&gt;");
			} else if (character == '\'') {
				result.append("&qout;");
			} else if (character == '&') {
				result.append("&amp;");
			} else if (character == '\r') {
				result.append("&#13;");
			} else if (character == '\n') {
				result.append("&#10;");
			} else if (character == '\t') {
				result.append("&#9;");
			} else {
				result.append(character);
			}
		}
		return result.toString();
	}

	/**
	 * JSONObject.quote escapes the text and wraps it in quotes, and the quotes are stripped so
	 * that callers can add their own; a tab, for example, becomes a backslash followed by t.
	 */
	private static String toJsonText(String value) {
		if (value == null) {
			return null;
		}
		String quoted = JSONObject.quote(value);
		return quoted.substring(1, quoted.length() - 1);
	}

	/**
	 * Looks up the commons-codec Base64 class by name at runtime; if the class or method is
	 * missing, or the call fails, the exception is printed and null is returned.
	 */
	public static byte[] encodeBase64(byte[] binaryData) {
		byte[] buf = null;

		try {
			Class Base64 = Class
					.forName("org.apache.commons.codec.binary.Base64");

			Class partypes[] = new Class[1];
			partypes[0] = byte[].class;

			Method encodeBase64 = Base64.getMethod("encodeBase64", partypes);

			// For a static method invoke ignores the receiver, so the Class object passed here is
			// not used.
			buf = (byte[]) encodeBase64.invoke(Base64,
					new Object[] { binaryData });
		} catch (Exception e) {
			e.printStackTrace();
		}

		return buf;
	}

	/**
	 * Same reflective lookup as encodeBase64, used for decoding; it returns null on any failure.
	 */
	public static byte[] decodeBase64(byte[] base64Data) {
		byte[] buf = null;

		try {
			Class Base64 = Class
					.forName("org.apache.commons.codec.binary.Base64");

			Class partypes[] = new Class[1];
			partypes[0] = byte[].class;

			Method decodeBase64 = Base64.getMethod("decodeBase64", partypes);

			buf = (byte[]) decodeBase64.invoke(Base64,
					new Object[] { base64Data });
		} catch (Exception e) {
			e.printStackTrace();
		}

		return buf;
	}
}
