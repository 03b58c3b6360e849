/*
 * Writes one contact into the Android contacts provider from a JSON description. setNewContact
 * first inserts an empty raw contact and keeps its id. It then walks the JSON sections in a fixed
 * order and passes each entry to a per-kind setter. Each setter fills the shared mValues, inserts
 * one row into ContactsContract.Data (categories also insert into Groups), and clears mValues for
 * the next setter. The context is a static field set only by the constructor, and setNewContact
 * must run before any setter because it creates mValues and sets mRawContactId.
 */
package com.talrifen.deviceAPI;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.talrifen.util.Log;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactNew {
	
	private static final String LOG_TAG = "ContactNew";
	/**
	 * Created with an empty string in the constructor; the setters assign its m_strTempName and
	 * m_strTempFilter as they write rows, and setNewContact calls getFine on it at the end.
	 */
	private Contact m_cContact = null;
	// ContactClass Contact Defined
	private static ContactDefined m_cContactdefine = null;
	/**
	 * Shared scratch buffer for every insert: a setter fills it, inserts, then clears it. It stays
	 * null until setNewContact runs, so a setter called first throws a NullPointerException on its
	 * first put.
	 */
	private ContentValues                  mValues       = null;
	/**
	 * Static; holds the value of the most recent phone passed to setContactPhone, across all
	 * instances.
	 */
	private static String				   m_strPhone = "";
	
    /**
     * Set by setNewContact from the insert into RawContacts; every data row written by the setters
     * is tied to mRawContactId through its RAW_CONTACT_ID column.
     */
    private Uri mRawContactUri = null;
    private long mRawContactId = 0;

    
	/**
	 * Static and set only by the constructor, so the static setContact depends on at least one
	 * ContactNew having been constructed first.
	 */
	static private Context mCtx = null;
	
	public ContactNew(Context ContextActivity) {
		this.m_cContact = new Contact("");
		this.m_cContactdefine = new ContactDefined();
		ContactNew.mCtx = ContextActivity;
	}
	
	/**
	 * Writes one fixed mobile number on a new raw contact, using its own ContentValues rather than
	 * the shared field. Returns the new raw contact id as text.
	 */
	public static String setContact() {
		// A local buffer, so this method leaves the instance field untouched and can run without
		// setNewContact.
		ContentValues                  mValues       = new ContentValues();
		
		// Inserting empty values into RawContacts creates a bare raw contact, and parseId reads
		// the numeric id from the end of the returned URI.
		Uri result_row = mCtx.getContentResolver().insert(RawContacts.CONTENT_URI, mValues);
	    long rawContactId = ContentUris.parseId(result_row);
		
	    // Cleared so the phone row below carries only the Data columns and not leftovers from the
	    // raw-contact insert.
	    mValues.clear();
	    
		mValues.put( Phone.RAW_CONTACT_ID, rawContactId ); 
	    mValues.put( Phone.NUMBER, "1111111" );
	    mValues.put( Phone.TYPE , Phone.TYPE_MOBILE);
	    mValues.put( Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
	    
	    Uri result_row11 = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
	    ContentUris.parseId(result_row11);
	    
	    mValues.clear();
	    return String.valueOf(rawContactId);
	}
    
    /**
     * Needs the constructor to have set mCtx; every later setter relies on the mValues and
     * mRawContactId this method sets up.
     */
    public void setNewContact(JSONObject param) {
    	// New Contact
    	mValues = new ContentValues();
		
		// The raw contact is created before any JSON is read, so a JSON error later still leaves
		// this row and any rows already written in place.
		mRawContactUri = mCtx.getContentResolver().insert(RawContacts.CONTENT_URI, mValues);
		mRawContactId = ContentUris.parseId(mRawContactUri);
		
		mValues.clear();
    	
		try {
			// Parses a copy of the input through its text form, so the caller's object is never
			// changed here.
			JSONObject parame = new JSONObject(param.toString());
			
			// optString gives "" for a missing key, so a zero length means the section is absent
			// or empty. A present array turns into its JSON text, e.g. "[]" has length 2, so it
			// passes and then its length of 0 skips the loop. A non-array value makes getJSONArray
			// throw, which jumps to the catch and skips every later section.
			int paramLength = parame.optString("phonenumbers").length();
			if( paramLength != 0) {
				JSONArray jsonphone   =  parame.getJSONArray("phonenumbers");
				int m_phone_count = jsonphone.length();
				if( m_phone_count != 0)
				{
					for ( int i = 0 ; i < m_phone_count; i++)
					{
						JSONObject tempPhone = jsonphone.getJSONObject(i);
						// Set before each call so m_cContact knows the section of the row being
						// written; the categories and birthday sections below leave it unchanged.
						this.m_cContact.m_strTempFilter = "phonenumbers";
						setContactPhone(tempPhone);
					}
				}
			}
			
			paramLength = parame.optString("ims").length();
			if( paramLength != 0) {
				JSONArray jsonims   =  parame.getJSONArray("ims");
				int m_ims_count = jsonims.length();
				if( m_ims_count != 0)
				{
					for ( int i = 0 ; i < m_ims_count; i++)
					{
						JSONObject tempims = jsonims.getJSONObject(i);
						this.m_cContact.m_strTempFilter = "ims";
						setContactIms(tempims);
					}
				}
			}
			
			paramLength = parame.optString("urls").length();
			if( paramLength != 0) {
				JSONArray jsonurls   =  parame.getJSONArray("urls");
				int m_urls_count = jsonurls.length();
				if( m_urls_count != 0)
				{
					for ( int i = 0 ; i < m_urls_count; i++)
					{
						JSONObject tempurls = jsonurls.getJSONObject(i);
						this.m_cContact.m_strTempFilter = "urls";
						setContactWeb(tempurls);
					}
				}
			}
			
			paramLength = parame.optString("emails").length();
			if( paramLength != 0) {
				JSONArray jsonremails   =  parame.getJSONArray("emails");
				int m_emails_count = jsonremails.length();
				if ( m_emails_count != 0)
				{
					for ( int i = 0 ; i < m_emails_count; i++)
					{
						JSONObject tempemails = jsonremails.getJSONObject(i);
						this.m_cContact.m_strTempFilter = "emails";
						setContactEmail(tempemails);
					}
				}
			}
			
			paramLength = parame.optString("addresses").length();
			if( paramLength != 0) {
				JSONArray jsonaddresses   =  parame.getJSONArray("addresses");
				int m_addresses_count = jsonaddresses.length();
				if( m_addresses_count != 0 )
				{
					for ( int i = 0 ; i < m_addresses_count; i++)
					{
						JSONObject tempaddress = jsonaddresses.getJSONObject(i);
						this.m_cContact.m_strTempFilter = "addresses";
						setContactAddress(tempaddress);
					}
				}
			}
			
			paramLength = parame.optString("organizations").length();
			if( paramLength != 0) {
				JSONArray jsonorgan   =  parame.getJSONArray("organizations");
				int m_organ_count = jsonorgan.length();
				if( m_organ_count != 0)
				{
					for ( int i = 0 ; i < m_organ_count; i++)
					{
						JSONObject  temporgan = jsonorgan.getJSONObject(i);
						this.m_cContact.m_strTempFilter = "organizations";
						setContactOrgan(temporgan);
					}
				}
			}
			
			paramLength = parame.optString("photos").length();
			if( paramLength != 0) {
				JSONArray jsonphotos   =  parame.getJSONArray("photos");
				int m_Photos_count = jsonphotos.length();
				if( m_Photos_count != 0)
				{
					for ( int i = 0 ; i < m_Photos_count; i++)
					{
						JSONObject  tempphotos = jsonphotos.getJSONObject(i);
						this.m_cContact.m_strTempFilter = "photos";
						setContactPhotos(tempphotos);
					}
				}
			}
			
			// Categories are written before the name, so a group's membership row is created ahead
			// of the name row.
			paramLength = parame.optString("categories").length();
			if( paramLength != 0) {
				JSONArray jsonCategories   =  parame.getJSONArray("categories");
				int m_Categories_count = jsonCategories.length();
				if( m_Categories_count != 0)
				{
					for ( int i = 0 ; i < m_Categories_count; i++)
					{
						JSONObject  tempcategories = jsonCategories.getJSONObject(i);
						setContactCategories(tempcategories);
					}
				}
			}
			
			// Scalar sections use the same presence test. For contactname a present object gives
			// its JSON text, so any present value passes, and a non-object value throws from
			// getJSONObject.
			JSONObject jsonname = null;
			paramLength = parame.optString("contactname").length();
			if( paramLength != 0) {
				jsonname   =  parame.getJSONObject("contactname");
				this.m_cContact.m_strTempFilter = "contactname";
				setContactName(jsonname);
			}
			

			String nickname = "";
			paramLength = parame.optString("nickname").length();
			if( paramLength != 0 ) {
				nickname   =  parame.getString("nickname");
				this.m_cContact.m_strTempFilter = "nickname";
				setContactNickname(nickname);
			}
	
			String birthday = "";
			paramLength = parame.optString("birthday").length();
			if( paramLength != 0 ) {
				birthday = parame.getString("birthday");
				setContactbirthday(birthday);
			}
			
			String note = "";
			paramLength = parame.optString("note").length();
			if( paramLength != 0 ) {
				note = parame.getString("note");
				this.m_cContact.m_strTempFilter = "note";
				setContactNote(note);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Runs even when parsing failed, with the raw contact id from the first insert; the result
		// is only logged.
		Boolean temp = this.m_cContact.getFine("uniqueid",String.valueOf(mRawContactId));
		Log.e(LOG_TAG,""+temp);
		
	}
    
    
    /**
     * Empties the shared buffer. It needs setNewContact to have run first, because mValues is null
     * until then.
     */
    public void ContactClose() {
    	mValues.clear();
    }
    
    /**
     * All three keys are read with getString, so a missing "value", "type" or "label" throws, is
     * caught below, and no phone row is written.
     */
    public void setContactPhone(JSONObject jsonphone) {
    	try {
			JSONObject jsonphone1 = new JSONObject(jsonphone.toString());
			
			String value = jsonphone1.getString("value");
			String type = jsonphone1.getString("type");
			String label = jsonphone1.getString("label");
			
			String strLabel = "";
			int nType = 0;
			
			m_strPhone = value;
			
			// Maps the caller's numeric type codes to Phone types, e.g. "6" gives TYPE_MOBILE and
			// "11" gives TYPE_OTHER. Only code "0" carries the caller's label through.
			if ("4".equals(type)){
				nType = Phone.TYPE_HOME;
			}
			else if ("6".equals(type)){
				nType = Phone.TYPE_MOBILE;
			}
			else if ("10".equals(type)){
				nType = Phone.TYPE_WORK;
			}
			else if ("3".equals(type)){
				nType = Phone.TYPE_FAX_WORK;
			}
			else if ("2".equals(type)){
				nType = Phone.TYPE_FAX_HOME;
			}
			else if ("9".equals(type)){
				nType = Phone.TYPE_PAGER;
			}
			else if ("1".equals(type)){
				nType = Phone.TYPE_CALLBACK;
			}
			else if ("0".equals(type))
			{
				nType = Phone.TYPE_CUSTOM;
				strLabel = label;
			}
			// codes 5 and 8 keep type 0 without a label, all others become "other"
			else if (!"5".equals(type) && !"8".equals(type)){
				nType = Phone.TYPE_OTHER;
			}
			
			this.m_cContact.m_strTempName  = value;
			// Unlike most other setters, the number is stored without an empty or "undefined"
			// check.
			mValues.put(Phone.RAW_CONTACT_ID, mRawContactId);
		    mValues.put(Phone.NUMBER, value);
		    mValues.put(Phone.TYPE, nType);
		    // LABEL is always written: it is empty unless the type code was "0".
		    mValues.put(Phone.LABEL, strLabel);
		    mValues.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		    
			Uri Phone_row = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
			long Pho_row = ContentUris.parseId(Phone_row);
			
			Log.e(LOG_TAG,""+Pho_row);
			
		    mValues.clear();
		    
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

    /**
     * All six keys must be present or getString throws and no name row is written. Values that are
     * empty or the text "undefined" are left out of the row.
     */
    public void setContactName(JSONObject jsonname) {
    	try {
			JSONObject jsonname1 = new JSONObject(jsonname.toString());
			
			String displayname = jsonname1.getString("displayname");
			String familyname = jsonname1.getString("familyname");
			String givenname = jsonname1.getString("givenname");
			String middlename = jsonname1.getString("middlename");
			String prefix = jsonname1.getString("prefix");
			String suffix = jsonname1.getString("suffix");
		
	    mValues.put(StructuredName.RAW_CONTACT_ID, mRawContactId);
	    
	    // Each accepted part overwrites m_strTempName, so it ends as the last accepted part in the
	    // order display, family, given, middle, prefix, suffix. For example, given "A" with an
	    // empty suffix and prefix leaves "A".
	    if(!displayname.equals("") && !displayname.equals("undefined"))
	    {
	    	this.m_cContact.m_strTempName = displayname;
	    	mValues.put(StructuredName.DISPLAY_NAME, displayname);
	    }
	    if(!familyname.equals("") && !familyname.equals("undefined"))
	    {
	    	this.m_cContact.m_strTempName = familyname;
	    	mValues.put(StructuredName.FAMILY_NAME, familyname);
	    }
	    if( !givenname.equals("") && !givenname.equals("undefined"))
	    {
	    	this.m_cContact.m_strTempName = givenname;
	    	mValues.put(StructuredName.GIVEN_NAME, givenname);
	    }
	    
	    if( !middlename.equals("") && !middlename.equals("undefined"))
	    {
	    	this.m_cContact.m_strTempName = middlename;
	    	mValues.put( StructuredName.MIDDLE_NAME, middlename );
	    }
	    if( !prefix.equals("")  && !prefix.equals("undefined"))
	    {
	    	this.m_cContact.m_strTempName = prefix;
	    	mValues.put( StructuredName.PREFIX, prefix );
	    }
	    if(!suffix.equals("") && !suffix.equals("undefined"))
	    {
	    	this.m_cContact.m_strTempName = suffix;
	    	mValues.put( StructuredName.SUFFIX, suffix );
	    }
	    
	    // The row is inserted even when every part was skipped, in which case it carries only the
	    // raw contact id and mimetype.
	    mValues.put(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
	    
	    Uri result_name = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
	    ContentUris.parseId(result_name);
	    mValues.clear();
	    
	
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * An empty or "undefined" nickname writes nothing and leaves mValues and m_strTempName
     * untouched.
     */
    public void setContactNickname(String nickname) {
		if(!nickname.equals("") && !nickname.equals("undefined"))
		{
			this.m_cContact.m_strTempName  = nickname;
			
			mValues.put(Nickname.RAW_CONTACT_ID, mRawContactId);
		    mValues.put(Nickname.DATA, nickname);
		    mValues.put(Nickname.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
		    
		    Uri Nickname_row = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
			ContentUris.parseId(Nickname_row);
		    mValues.clear();
		}
    }
    
    /**
     * "label" is read only so that a missing key throws. "ptype" and "plabel" pick the messaging
     * protocol and its custom name.
     */
    public void setContactIms(JSONObject jsonims) {
    	try {
			JSONObject jsonims1 = new JSONObject(jsonims.toString());
			
			String value = jsonims1.getString("value");
			String type = jsonims1.getString("type");
			jsonims1.getString("label");
			
			String ptype = jsonims1.getString("ptype");
			String plabel = jsonims1.getString("plabel");
			
			String strLabel = "";
			int nType = 0;
			int nPtype = 0;
			
			
			mValues.put(Im.RAW_CONTACT_ID, mRawContactId);
			if( !value.equals("") && !value.equals("undefined"))
			{
				this.m_cContact.m_strTempName = value;
				mValues.put(Im.DATA, value);
			}
			// Only code "7" maps to TYPE_OTHER; any other non-empty, non-"undefined" code stores
			// type 0.
			if( !type.equals("") && !type.equals("undefined"))
			{
				if ("7".equals(type)){
					nType = Im.TYPE_OTHER;
				}
				mValues.put(Im.TYPE, nType);
			}
			// Protocol codes map to the Im constants, e.g. "6" gives PROTOCOL_GOOGLE_TALK. An
			// unlisted code stores 0, and only "0" takes plabel as the custom protocol name.
			if( !ptype.equals("") && !ptype.equals("undefined"))
			{
				if ("1".equals(ptype)){
					nPtype = Im.PROTOCOL_AIM;
				}
				else if ("0".equals(ptype)){
					nPtype = Im.PROTOCOL_CUSTOM;
					strLabel = plabel;
				}
				else if ("6".equals(ptype)){
					nPtype = Im.PROTOCOL_GOOGLE_TALK;
				}
				else if ("7".equals(ptype)){
					nPtype = Im.PROTOCOL_ICQ;
				}
				else if ("8".equals(ptype)){
					nPtype = Im.PROTOCOL_JABBER;
				}
				else if ("2".equals(ptype)){
					nPtype = Im.PROTOCOL_MSN;
				}
				else if ("5".equals(ptype)){
					nPtype = Im.PROTOCOL_QQ;
				}
				else if ("4".equals(ptype)){
					nPtype = Im.PROTOCOL_SKYPE;
				}
				else if ("3".equals(ptype)){
					nPtype = Im.PROTOCOL_YAHOO;
				}
				mValues.put(Im.PROTOCOL, nPtype);
			}
			// Always written, empty unless the protocol code was "0".
			mValues.put(Im.CUSTOM_PROTOCOL, strLabel);
    		mValues.put(Im.MIMETYPE, Im.CONTENT_ITEM_TYPE);
    		
    		Uri Im_row = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
    		ContentUris.parseId(Im_row); // _id
    		mValues.clear();
    		
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * All five keys must exist. Company, department and title are each skipped when empty or
     * "undefined", and the last one accepted (title comes last) ends up in m_strTempName.
     */
    public void setContactOrgan(JSONObject jsonorgan) {
    	try {
    		JSONObject jsonorgan1 = new JSONObject(jsonorgan.toString());
			
			String title = jsonorgan1.getString("title");
			String company = jsonorgan1.getString("company");
			String department = jsonorgan1.getString("department");
			String type = jsonorgan1.getString("type");
			String label = jsonorgan1.getString("label");
			String strLabel = "";
			int nType = 0;
			mValues.put(Organization.RAW_CONTACT_ID, mRawContactId);
			if(!company.equals("") && !company.equals("undefined"))
			{
				this.m_cContact.m_strTempName = company;
				mValues.put(Organization.COMPANY, company);
			}
			if(!department.equals("") && !department.equals("undefined"))
			{
				this.m_cContact.m_strTempName = department;
				mValues.put(Organization.DEPARTMENT, department);
			}
			if( !title.equals("") && !title.equals("undefined"))
			{
				this.m_cContact.m_strTempName = title;
				mValues.put(Organization.TITLE, title);
			}
			// "10" gives TYPE_WORK, "0" TYPE_CUSTOM with the label, and "7" TYPE_OTHER; any other
			// accepted code stores 0.
			if(!type.equals("") && !type.equals("undefined"))
			{
				if ("10".equals(type)){
					nType = Organization.TYPE_WORK;
				}
				else if ("0".equals(type)){
					nType = Organization.TYPE_CUSTOM;
					strLabel = label;
				}
				else if ("7".equals(type)){
					nType = Organization.TYPE_OTHER;
				}
				mValues.put(Organization.TYPE, nType);
			}
			mValues.put(Organization.LABEL, strLabel);
    		mValues.put(Organization.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
    		
    		Uri Organization_row = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
    		ContentUris.parseId(Organization_row); // _id
    		mValues.clear();
 
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Skips empty and "undefined" notes without writing a row.
     */
    public void setContactNote(String note) {
		if(!note.equals("") && !note.equals("undefined")) {
			
			// Turns Windows line endings into plain newlines, e.g. "a\r\nb" becomes "a\nb". A lone
			// "\r" is left as it is.
			String temp = note.replace("\r\n", "\n");
			
			this.m_cContact.m_strTempName = temp;
			
			mValues.put(Note.RAW_CONTACT_ID, mRawContactId);
			mValues.put(Note.NOTE, temp);
			mValues.put(Note.MIMETYPE, Note.CONTENT_ITEM_TYPE);
			
			Uri Note_row = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
    		ContentUris.parseId(Note_row); // _id
    		mValues.clear();
		}
    }
    
    /**
     * "label" is read only so that a missing key throws. The row is still inserted when the URL is
     * empty or "undefined", just without a URL column.
     */
    public void setContactWeb(JSONObject jsonurls) {
    	try {
			JSONObject jsonurls1 = new JSONObject(jsonurls.toString());
			
			String value = jsonurls1.getString("value");
			String type = jsonurls1.getString("type");
			jsonurls1.getString("label");
			int nType = 0;
			
			mValues.put(Website.RAW_CONTACT_ID, mRawContactId);
			if( !value.equals("") && !value.equals("undefined"))
			{
				this.m_cContact.m_strTempName  = value;
				mValues.put(Website.URL, value);
			}
			// Only code "12" sets a type (TYPE_HOMEPAGE). Here "undefined" is not filtered, but it
			// does not match "12", so no TYPE column is written for it.
			if( !type.equals(""))
			{
				if ("12".equals(type)){
					nType = Website.TYPE_HOMEPAGE;
					mValues.put(Website.TYPE, nType);
				}
			}

		    mValues.put(Website.MIMETYPE, Website.CONTENT_ITEM_TYPE);
		    
		    Uri Website_row = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
		    ContentUris.parseId(Website_row); // _id
			mValues.clear();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Same pattern as addresses: the value is skipped when empty or "undefined". Codes "10", "0",
     * "4", "6" and "7" give work, custom (with the label), home, mobile and other, and any other
     * accepted code stores 0.
     */
    public void setContactEmail(JSONObject jsonremails) {
    	try {
			JSONObject jsonremails1 = new JSONObject(jsonremails.toString());
			
			String value = jsonremails1.getString("value");
			String type = jsonremails1.getString("type");
			String label = jsonremails1.getString("label");
			
			String strLabel = "";
			int nType = 0;
			
			mValues.put(Email.RAW_CONTACT_ID, mRawContactId);
			if( !value.equals("") && !value.equals("undefined"))
			{
				this.m_cContact.m_strTempName = value;
			    mValues.put(Email.ADDRESS, value);
			}
			if( !type.equals("") && !type.equals("undefined"))
			{
				if ("10".equals(type)){
					nType = Email.TYPE_WORK;
				}
				else if ("0".equals(type)){
					nType = Email.TYPE_CUSTOM;
					strLabel = label;
				}
				else if ("4".equals(type)){
					nType = Email.TYPE_HOME;
				}
				else if ("6".equals(type)){
					nType = Email.TYPE_MOBILE;
				}
				else if ("7".equals(type)){
					nType = Email.TYPE_OTHER;
				}
			    mValues.put(Email.TYPE, nType);
			}
		    // LABEL is always written, non-empty only for the custom code "0".
		    mValues.put(Email.LABEL, strLabel);
		    mValues.put(Email.MIMETYPE, Email.CONTENT_ITEM_TYPE);
		    
		    Uri Email_row = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
		    ContentUris.parseId(Email_row); // _id
		    mValues.clear();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

    /**
     * Street, city, region, postcode and country are each skipped when empty or "undefined".
     * m_strTempName ends as the last one accepted, in that order, so country wins when present.
     */
    public void setContactAddress(JSONObject jsonaddresses) {
    	try {
			JSONObject jsonaddresses1 = new JSONObject(jsonaddresses.toString());

			String Country = jsonaddresses1.getString("country");
			String Postcode = jsonaddresses1.getString("postcode");
			String City = jsonaddresses1.getString("city");
			String Region = jsonaddresses1.getString("region");
			String Street = jsonaddresses1.getString("street");
			String type = jsonaddresses1.getString("type");
			String label = jsonaddresses1.getString("label");
			
			String strLabel = "";
			int nType = 0;
    		
    		mValues.put(StructuredPostal.RAW_CONTACT_ID, mRawContactId);
    		if( !Street.equals("") && !Street.equals("undefined"))
    		{
    			this.m_cContact.m_strTempName  = Street;
    			mValues.put(StructuredPostal.STREET, Street); // street
    		}
    		if( !City.equals("") && !City.equals("undefined"))
    		{
    			this.m_cContact.m_strTempName  = City;
    			mValues.put(StructuredPostal.CITY, City); // city
    		}
    		if( !Region.equals("") && !Region.equals("undefined"))
    		{
    			this.m_cContact.m_strTempName  = Region;
    			mValues.put(StructuredPostal.REGION, Region);
    		}
    		if( !Postcode.equals("") && !Postcode.equals("undefined"))
    		{
    			this.m_cContact.m_strTempName  = Postcode;
    			mValues.put(StructuredPostal.POSTCODE, Postcode); // postcode
    		}
    		if( !Country.equals("") && !Country.equals("undefined"))
    		{
    			this.m_cContact.m_strTempName  = Country;
    			mValues.put(StructuredPostal.COUNTRY, Country);

    		}
    		// "10" gives TYPE_WORK, "0" TYPE_CUSTOM with the label, "4" TYPE_HOME and "7"
    		// TYPE_OTHER; any other accepted code stores 0.
    		if(!type.equals("") && !type.equals("undefined"))
    		{
    			if ("10".equals(type)){
    				nType = StructuredPostal.TYPE_WORK;
				}
				else if ("0".equals(type)){
					nType = StructuredPostal.TYPE_CUSTOM;
					strLabel = label;
				}
				else if ("4".equals(type)){
					nType = StructuredPostal.TYPE_HOME;
				}
				else if ("7".equals(type)){
					nType = StructuredPostal.TYPE_OTHER;
				}
    			mValues.put(StructuredPostal.TYPE, nType);
    		}
		    mValues.put(StructuredPostal.LABEL, strLabel);
		    mValues.put(StructuredPostal.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
		    
		    Uri StructuredPostal_row = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
		    ContentUris.parseId(StructuredPostal_row); // _id
			mValues.clear();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    }
    
    /**
     * The birthday text goes into START_DATE as given, with no format check. Empty or "undefined"
     * writes nothing.
     */
    public void setContactbirthday(String birthday) {
    	if( !birthday.equals("") && !birthday.equals("undefined"))
    	{
    		this.m_cContact.m_strTempName  = birthday;
    		mValues.put(Event.RAW_CONTACT_ID, mRawContactId);
    		mValues.put(Event.START_DATE, birthday);
    		mValues.put(Event.TYPE, Event.TYPE_BIRTHDAY);
    		mValues.put(Event.MIMETYPE, Event.CONTENT_ITEM_TYPE);
    		
    		Uri Event_row = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
    		ContentUris.parseId(Event_row); // _id
    		mValues.clear();
    	}
    }
    
    /**
     * Only "imagedata" is read. The row is inserted even when it is empty or "undefined", then
     * without a PHOTO column.
     */
    public void setContactPhotos(JSONObject jsonphotos) {
    	
    	try {
			JSONObject jsonphotos1 = new JSONObject(jsonphotos.toString());
		
			String Imagedata = jsonphotos1.getString("imagedata");

			mValues.put(Photo.RAW_CONTACT_ID, mRawContactId);
			if( !Imagedata.equals("") && !Imagedata.equals("undefined"))
			{
				 Log.e(LOG_TAG,"Photo Contact New!!!");
				 byte[] b = null;
				 // The Base64 text is turned into bytes with the platform default charset before
				 // decoding. If decodeBase64 fails, it returns null and null is stored as the
				 // photo.
				 b = Imagedata.getBytes();
			
				 byte[] input = decodeBase64(b);
		    		mValues.put(Photo.PHOTO, input );
			}
		    mValues.put(Photo.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		    
		    Uri Photo_row = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
		    ContentUris.parseId(Photo_row); // _id
		    mValues.clear();
    	
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * BitmapFactory.decodeByteArray returns null when the bytes are not a decodable image. A null
     * array throws on its length.
     */
    public Bitmap byteArrayToBitmap(byte[] byteArray)
    {

        Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);    

       return bitmap;

    }
    
    /**
     * Creates a group titled by the entry's label, looks the group id up again by title, and adds
     * a membership row linking the raw contact to it. "value" and "type" are read only so that a
     * missing key throws.
     */
    public void setContactCategories(JSONObject jsonCategories) {
    	try {
    		JSONObject jsonCategories1 = new JSONObject(jsonCategories.toString() );
    		
    		jsonCategories1.getString("value");
    		jsonCategories1.getString("type");
    		String label = jsonCategories1.getString("label");
    		
    		// An empty or "undefined" label gives a group with no title column set, but the lookup
    		// below still compares titles against that label.
    		if(!label.equals("") && !label.equals("undefined"))
    			mValues.put(Groups.TITLE, label );
    		
    		mValues.put(Groups.DELETED, 0);
    		mValues.put(Groups.SHOULD_SYNC, 1);
    		mValues.put(Groups.GROUP_VISIBLE, 1);
    		// The created row's id is parsed but not kept, which is why the group is found again
    		// by title.
    		Uri result_categories_row = mCtx.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, mValues);
    		ContentUris.parseId(result_categories_row);// _id
    		
    		mValues.clear();
    		
    		Cursor contacts_Categories = null;
    		String[] strCategoties = 
    				new String[]{ 
    				Groups._ID,
    				Groups.TITLE,
    				Groups.SOURCE_ID
    			};

    		String Group_Row_Id = "";
       
    		contacts_Categories = mCtx.getContentResolver().query(
    				ContactsContract.Groups.CONTENT_URI, 
    				strCategoties,
    				null, 
    				null, 
    				Groups._ID
    				);
    		// Places the cursor before the first row, so the first moveToNext lands on row 0.
    		contacts_Categories.moveToPosition(-1);
    		
    		// Scans every group in ascending _ID order and overwrites on each title match, so the
    		// last match, the one with the highest id, is used. With no match the id stays "".
    		while( contacts_Categories.moveToNext() ) {
    			if( label.equals(contacts_Categories.getString(1)) ){
    				Group_Row_Id = contacts_Categories.getString(0);
    			}
    		}
    		contacts_Categories.close();
    		

			mValues.put(GroupMembership.RAW_CONTACT_ID, mRawContactId);
    		// Stores the text id found above, or "" when no group title matched the label.
    		mValues.put(GroupMembership.GROUP_ROW_ID, Group_Row_Id);
    		mValues.put(GroupMembership.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
			
    		Uri result_category_row = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
    		ContentUris.parseId(result_category_row);// _id
    		mValues.clear();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Looks up the static decodeBase64(byte[]) of the commons-codec Base64 class by reflection at
     * each call. The Class object passed to invoke is ignored for a static method.
     */
    public static byte[] decodeBase64( byte[] base64Data ) {
    	// b64 decoding through commons-codec, looked up by reflection
    	byte[] buf = null;
        try {
			Class Base64 = Class.forName("org.apache.commons.codec.binary.Base64");
			Class[] parameterTypes =  new Class[] { 
				byte[].class
			}; 
			Method decodeBase64 = Base64.getMethod("decodeBase64", parameterTypes);
			buf = (byte[]) decodeBase64.invoke(Base64, new Object[]{ base64Data });
		} catch (Exception e) {
			e.printStackTrace();
		}
        return buf;
	}
    
    
    /**
     * Reads back the contact id and display name of the data rows for mRawContactId and logs the
     * row and column counts.
     */
    private void testQuery() {
    	String[] projection =
        		new String[] { 
        		ContactsContract.Data.CONTACT_ID,
        		StructuredName.DISPLAY_NAME	        		
        	};
   
    	// The id is inlined as a quoted literal, e.g. id 42 gives "raw_contact_id = '42'", so no
    	// selection arguments are passed.
    	String select = "raw_contact_id = '" + String.valueOf(mRawContactId)+"'";
    	Log.e(LOG_TAG,"select : " + select);
    	String sortOrder =  "display_name COLLATE LOCALIZED ASC"; 
		Cursor query = mCtx.getContentResolver().query( // 테스트 코드
				        ContactsContract.Data.CONTENT_URI,   
						projection,
						select,
						null,
						sortOrder
				); 
		// The cursor is used only for these two counts and is not closed here.
		Log.e(LOG_TAG,"query.getCount(); : " + query.getCount());
		Log.e(LOG_TAG,"query.getColumnCount(); : " + query.getColumnCount());
    }
    
  
	
}
