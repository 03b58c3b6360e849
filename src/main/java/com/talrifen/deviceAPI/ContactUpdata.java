/*
 * Applies a JSON contact record to an existing Android raw contact through ContentResolver
 * updates, and never inserts rows. setContactUpdata hands the record to getJsonToString, which
 * stores "uniqueid" in the static m_strContactId first and then calls one setter for each known
 * key. The list setters get the entry's index, and dataRowId turns that index into the _id of the
 * contact's row of the same mimetype. The single-valued setters update every row of their mimetype
 * for the raw contact. Each setter parses its own entry and catches its own exceptions, so one bad
 * entry is printed and skipped. m_strContactId, contact and conDefind are static, so every
 * instance shares them.
 */
package com.talrifen.deviceAPI;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactUpdata {
    /**
     * The ContentResolver of this context runs every query and update here. The constructor is the
     * only place that sets it.
     */
    private Context mCtx = null;
    
    /**
     * Replaced by each constructor call. getJsonToString ends by passing the current raw contact
     * id to it.
     */
    private static Contact contact = null;
    private static ContactDefined conDefind = null;

    /**
     * Holds the values for the Groups update in setContactCategories. setContactOrgan also puts
     * DATA2 here, and that entry carries over between calls until something clears it.
     */
    private ContentValues mValues = new ContentValues();
    
    /**
     * The raw contact id, as a string, that every selection filters on. It is static, so it
     * carries over between calls and instances, and it stays "" until a record with a non-empty
     * uniqueid is parsed; with "" no data row matches.
     */
    private static String m_strContactId = "";

    /**
     * Every new instance replaces the static contact and conDefind shared by all instances.
     */
    public ContactUpdata(Context ctx) {
        mCtx = ctx;
        contact = new Contact("");
        conDefind = new ContactDefined();
    }

    /**
     * Drops entries left by setContactOrgan and setContactCategories.
     */
    public void ContactUpdateClose() {
        mValues.clear();
    }

    /**
     * The _id of the contact's row of that mimetype at position nRow in _id order, the order the
     * rows were added in, or "" when it has fewer rows.
     */
    private String dataRowId(String mimetype, int nRow) {
        // Ordered by _ID, so a given nRow points at the same row on each call. One such query runs
        // for every list entry.
        Cursor rows = mCtx.getContentResolver().query(Data.CONTENT_URI, new String[] { Data._ID },
                Data.RAW_CONTACT_ID + " =? AND " + Data.MIMETYPE + " =? ",
                new String[] { m_strContactId, mimetype }, Data._ID);
        // moveToPosition returns false when nRow is past the end, which gives "". No _ID matches
        // "", so the caller's update then changes nothing.
        String id = rows.moveToPosition(nRow) ? rows.getString(0) : "";
        rows.close();
        return id;
    }
    
   
    /**
     * Keys are handled in a fixed order: uniqueid, phonenumbers, ims, urls, emails, addresses,
     * organizations, photos, categories, contactname, nickname, birthday, note. A JSONException
     * from a value of the wrong kind, e.g. "phonenumbers" given as a string, ends the whole pass
     * and skips the later keys and the getFine call.
     */
    public void getJsonToString(JSONObject param) {
    	int length = 0;
    	
    	try {
             JSONObject parame = new JSONObject(param.toString());
             
             String uniqueid = "";
             // optString gives "" for an absent key, so a length of 0 means the key is missing.
             // For an array it gives the array's JSON text, so even "[]" has length 2 and passes;
             // the inner length check then skips the loop.
             length = parame.optString("uniqueid").length();
             if(length != 0) {
             	 uniqueid = parame.getString("uniqueid");
             	 // This is set before any setter runs, so every later update in this pass targets
             	 // this raw contact. When the key is absent, the id from the previous call is
             	 // reused.
             	 m_strContactId = uniqueid;
              }
            
             length = parame.optString("phonenumbers").length();
             if(length != 0) {
	             JSONArray jsonphone = parame.getJSONArray("phonenumbers");
	             length = jsonphone.length();
	             if(length != 0 ) {
		             // i is passed as nRow, so entry i rewrites the contact's i-th phone row. For
		             // example, with two numbers sent and one stored phone row, entry 0 updates
		             // that row and entry 1 finds "" and changes nothing.
		             for(int i=0; i< length; i++) {
		            	JSONObject tempPhone = jsonphone.getJSONObject(i);
		            	setContactPhone(tempPhone, i);
		             }
	             
	             }
             }
             
             length = parame.optString("ims").length();
             if(length != 0) {
	             JSONArray jsonims = parame.getJSONArray("ims");
	             length = jsonims.length();
	             if(length != 0 ) {
		             for(int i=0; i< length; i++) {
		            	JSONObject tempims = jsonims.getJSONObject(i);
		            	setContactIms(tempims, i);
		             }
	             
	             }
             }
             
             length = parame.optString("urls").length();
             if(length != 0) {
	             JSONArray jsonurls = parame.getJSONArray("urls");
	             length = jsonurls.length();
	             if(length != 0 ) {
		             for(int i=0; i< length; i++) {
		            	JSONObject tempurls = jsonurls.getJSONObject(i);
		            	setContactWeb(tempurls, i);
		             }
	             
	             }
             }
             
             length = parame.optString("emails").length();
             if(length != 0) {
	             JSONArray jsonremails = parame.getJSONArray("emails");
	             length = jsonremails.length();
	             if(length != 0 ) {
		             for(int i=0; i< length; i++) {
		            	JSONObject tempemails = jsonremails.getJSONObject(i);
		            	setContactEmail(tempemails, i);
		             }
	             
	             }
             }
             
             length = parame.optString("addresses").length();
             if(length != 0) {
	             JSONArray jsonaddresses = parame.getJSONArray("addresses");
	             length = jsonaddresses.length();
	             if(length != 0 ) {
		             for(int i=0; i< length; i++) {
		            	 JSONObject tempaddress = jsonaddresses.getJSONObject(i);
		            	 setContactAddress(tempaddress, i);
		             }
	             
	             }
             }
             
             length = parame.optString("organizations").length();
             if(length != 0) {
	             JSONArray jsonorgan = parame.getJSONArray("organizations");
	             length = jsonorgan.length();
	             if(length != 0 ) {
		             for(int i=0; i< length; i++) {
		            	 JSONObject temporgan = jsonorgan.getJSONObject(i);
		            	 // Each organization entry also puts DATA2 into mValues. The categories
		            	 // step later in this pass clears it before its Groups update.
		            	 setContactOrgan(temporgan, i);
		             }
	             
	             }
             }
             
             length = parame.optString("photos").length();
             if(length != 0) {
	             JSONArray jsonphotos = parame.getJSONArray("photos");
	             length = jsonphotos.length();
	             if(length != 0 ) {
		             // No index is passed, so every entry updates the same photo rows. The last
		             // entry processed is the one that remains.
		             for(int i=0; i< length; i++) {
		            	 JSONObject tempphotos = jsonphotos.getJSONObject(i);
		            	 setContactPhotos(tempphotos);
		             }
	             
	             }
             }
             
             length = parame.optString("categories").length();
             if(length != 0) {
	             JSONArray jsonCategories = parame.getJSONArray("categories");
	             length = jsonCategories.length();
	             if(length != 0 ) {
		             // Each entry looks up the same group and renames it, so the last entry's
		             // label is the title that stays.
		             for(int i=0; i< length; i++) {
		            	 JSONObject tempcategories = jsonCategories.getJSONObject(i);
		            	 setContactCategories(tempcategories);
		             }
	             
	             }
             }
             
             JSONObject jsonname = null;
             length = parame.optString("contactname").length();
             if(length != 0) {             
	             // getJSONObject throws when contactname is a string rather than an object. That
	             // ends the pass before nickname, birthday and note are handled.
	             jsonname = parame.getJSONObject("contactname");
	             setContactName(jsonname);
	             
             }
             
             String nickname = "";
             length = parame.optString("nickname").length();
             if(length != 0) {
	             nickname = parame.getString("nickname");  
	             setContactNickname(nickname);
            
             }
             
             String birthday = "";
             length = parame.optString("birthday").length();
             if(length != 0) {
	             birthday = parame.getString("birthday");  
	             setContactbirthday(birthday);
            
             }
             
             String note = "";
             length = parame.optString("note").length();
             if(length != 0) {
	             note = parame.getString("note");  
	             setContactNote(note);
             }
             // Reached only when no JSONException escaped. It receives the id in effect for this
             // pass, which may be one left over from an earlier record.
             contact.getFine("uniqueid", m_strContactId);
         } catch(JSONException e) {
    		 e.printStackTrace();    		 
    	 }
    } 

    /**
     * Behaves exactly like getJsonToString.
     */
    public void setContactUpdata(JSONObject param) {
    	getJsonToString(param);
    }
    
    
    
    
    public void setContactPhone(JSONObject jsonphone, int nRow) {
    	try {
    		 // Requires the keys value, type and label. getString throws when any of them is
    		 // missing, and the catch below skips only this entry.
    		 JSONObject jsonphone1 = new JSONObject(jsonphone.toString());
    		 String value = jsonphone1.getString("value");
    		 String type = jsonphone1.getString("type");
    		 String label = jsonphone1.getString("label");
    		 
    		 String strLabel = "";
    		 int nType = 0;
    		 
    		 // An empty or "undefined" type leaves nType at 0, which is the value of
    		 // Phone.TYPE_CUSTOM, with an empty label. Any code not listed becomes TYPE_OTHER. For
    		 // example, "6" gives TYPE_MOBILE, and label is kept only for "0".
    		 if(!type.equals("") && !type.equals("undefined")) {
    			 
    			 if("4".equals(type)) {
      				nType = Phone.TYPE_HOME; 
      			}
    			 else if("6".equals(type)) {
      				nType = Phone.TYPE_MOBILE; 
      			}
    			 else if("10".equals(type)) {
      				nType = Phone.TYPE_WORK; 
      			}
    			 else if("3".equals(type)) {
      				nType = Phone.TYPE_FAX_WORK; 
      			}
    			 else if("2".equals(type)) {
      				nType = Phone.TYPE_FAX_HOME; 
      			}
    			 else if("9".equals(type)) {
      				nType = Phone.TYPE_PAGER; 
      			}
    			 else if("1".equals(type)) {
      				nType = Phone.TYPE_CALLBACK; 
      			}
    			 else if("0".equals(type)) {
      				nType = Phone.TYPE_CUSTOM; 
      				strLabel = label;
      			}
    			 else {
    				nType = Phone.TYPE_OTHER;
    			}
    		 }
                ArrayList<ContentProviderOperation> ops = new ArrayList <ContentProviderOperation>();
                String where = Data._ID + " =? AND " +
                		           Data.MIMETYPE + " =? ";
                String[] params = new String[] {
                		dataRowId(Phone.CONTENT_ITEM_TYPE, nRow), // the row of this entry
						Phone.CONTENT_ITEM_TYPE
						};
                
                // newUpdate only rewrites rows that already exist, so a contact with no phone row
                // gets nothing inserted. The selection matches the contact's nRow-th phone row, so
                // each array entry rewrites its own number, and entries past the last row change
                // nothing. The same holds for the other list setters.
                ops.add(ContentProviderOperation
                		.newUpdate(Data.CONTENT_URI)
  						.withSelection(where, params).withValue(Phone.NUMBER, value)
						.withValue(Phone.TYPE, nType)
						.withValue(Phone.LABEL, strLabel)
						.build());
 	           
              // A failed batch is printed and swallowed, so the caller's loop goes on to the next
              // entry.
              mCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
       
              } catch (RemoteException e) {
   				e.printStackTrace();
   			} catch (OperationApplicationException e) {
   				e.printStackTrace();
   			}
    	  catch(JSONException e) {
    		 e.printStackTrace();    		 
    	  }
    }
    
    
    public void setContactName(JSONObject jsonname) {
    	try {
    		 // All six name keys are required; one missing key skips the whole name update.
    		 JSONObject jsonname1 = new JSONObject(jsonname.toString());
    		 String displayname = jsonname1.getString("displayname");
    		 String familyname = jsonname1.getString("familyname");
    		 String givenname = jsonname1.getString("givenname");
    		 String middlename = jsonname1.getString("middlename");
    		 String prefix = jsonname1.getString("prefix");
    		 String suffix = jsonname1.getString("suffix");
    		 
    		 // Returns only when every part is empty. Otherwise all six columns are written, so
    		 // parts left empty overwrite the stored ones with "". For example, a record with only
    		 // givenname clears the stored family name.
    		 if( displayname.length()==0 &&
    			familyname.length()==0 &&
    			givenname.length()==0 &&
    			middlename.length()==0 &&
    			prefix.length()==0 &&
    			suffix.length()==0         ) return;
    		  try {
                  ArrayList<ContentProviderOperation> ops = new ArrayList <ContentProviderOperation>();
                  // This filters on RAW_CONTACT_ID, since the uniqueid is a raw contact id, as in
                  // every update here.
                  String where = Data.RAW_CONTACT_ID + " =? AND " +
  		           Data.MIMETYPE + " =? ";
                  String[] params = new String[] {
  	            m_strContactId, // 필터조건에서 Contact_id선언
	  			StructuredName.CONTENT_ITEM_TYPE
	  			};
   		
                  // The selection matches every StructuredName row of the raw contact, not one
                  // indexed row.
                  ops.add(ContentProviderOperation
  						.newUpdate(Data.CONTENT_URI)
  						.withSelection(where, params).withValue(StructuredName.DISPLAY_NAME, displayname)
  						.withValue(StructuredName.FAMILY_NAME , familyname)
  						.withValue(StructuredName.GIVEN_NAME , givenname)
  						.withValue(StructuredName.MIDDLE_NAME , middlename)
  						.withValue(StructuredName.PREFIX, prefix)
  						.withValue(StructuredName.SUFFIX, suffix)
                 		.build());
           
  	                mCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
  	                // Logged once applyBatch returns, even when no row matched.
  	                Log.e("contact", "@@@ update!!!");
                } catch (RemoteException e) {
         			e.printStackTrace();
         		} catch (OperationApplicationException e) {
         			e.printStackTrace();
         		}
    	  }
    	  catch(JSONException e) {
    		 e.printStackTrace();    		 
    	  }
    }
    
    
   
    public void setContactNickname(String nickname) {
    	
    	// Empty or "undefined" leaves the stored nickname as it is. Otherwise every Nickname row
    	// of the raw contact gets this name.
    	if( !nickname.equals("") && !nickname.equals("undefined")) {
    		
    		 try {
                     ArrayList<ContentProviderOperation> ops = new ArrayList <ContentProviderOperation>();
                     String where = Data.RAW_CONTACT_ID + " =? AND " +
     		           Data.MIMETYPE + " =? ";
                     String[] params = new String[] {
     	            m_strContactId, // 필터조건에서 Contact_id선언
	  			Nickname.CONTENT_ITEM_TYPE
	  			};
     				
                     ops.add(ContentProviderOperation
     						.newUpdate(Data.CONTENT_URI)
     						.withSelection(where, params).withValue(Nickname.NAME, nickname)
                    		.build());
     	                 mCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    		 } catch (RemoteException e) {
    			e.printStackTrace();
    		} catch (OperationApplicationException e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    
    
    
    public void setContactIms(JSONObject jsonims, int nRow) {
    	try {
    		 // Requires value, type, label, ptype and plabel. A missing key skips the entry.
    		 JSONObject jsonims1 = new JSONObject(jsonims.toString());
    		 String value = jsonims1.getString("value");
    		 String type = jsonims1.getString("type");
    		 String label = jsonims1.getString("label");
    		 String ptype = jsonims1.getString("ptype");
    		 String plabel = jsonims1.getString("plabel");
    		 
    		 String strLabel = "";
    		 int nType = 0;
    		 
    		 int nPtype = 0;
    		 
    		 // Only "0" changes anything here, and it takes label as strLabel. For every other
    		 // code nType stays 0.
    		 if(!type.equals("") && !type.equals("undefined")) {
    			    			 
    			 if("0".equals(type)) {
    				 nType = CommonDataKinds.Im.TYPE_CUSTOM;
    				 strLabel = label;
      			}
    		 }
    		 
    		 // Each incoming code is one more than the platform constant it maps to. For example,
    		 // "4" gives PROTOCOL_SKYPE, whose value is 3. "0" gives PROTOCOL_CUSTOM and replaces
    		 // strLabel with plabel. Empty or unlisted codes leave nPtype at 0, the value of
    		 // PROTOCOL_AIM.
    		 if(!ptype.equals("") && !ptype.equals("undefined")) {
    			 if("1".equals(ptype)) {
    				nPtype = CommonDataKinds.Im.PROTOCOL_AIM;
      			}
    			 else if("0".equals(ptype)) {
    				nPtype = CommonDataKinds.Im.PROTOCOL_CUSTOM;
      				strLabel = plabel;
      			}
    			 else if("6".equals(ptype)) {
    				 nPtype = CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK; 
      			}
    			 else if("7".equals(ptype)) {
    				 nPtype = CommonDataKinds.Im.PROTOCOL_ICQ; 
      			}
    			 else if("8".equals(ptype)) {
    				 nPtype = CommonDataKinds.Im.PROTOCOL_JABBER; 
      			}
    			 else if("2".equals(ptype)) {
    				 nPtype = CommonDataKinds.Im.PROTOCOL_MSN; 
      			}
    			 else if("5".equals(ptype)) {
    				nPtype = CommonDataKinds.Im.PROTOCOL_QQ; 
      			}
    			 else if("4".equals(ptype)) {
    				nPtype = CommonDataKinds.Im.PROTOCOL_SKYPE; 
      			}
    			 else if("3".equals(ptype)) {
    				 nPtype = CommonDataKinds.Im.PROTOCOL_YAHOO; 
      			}
    		 }
    		 
			 
                ArrayList<ContentProviderOperation> ops = new ArrayList <ContentProviderOperation>();
                String where = Data._ID + " =? AND " +
                		           Data.MIMETYPE + " =? ";
                String[] params = new String[] {
                		dataRowId(CommonDataKinds.Im.CONTENT_ITEM_TYPE, nRow), // the row of this entry
						CommonDataKinds.Im.CONTENT_ITEM_TYPE
						};
                
                // strLabel is written as CUSTOM_PROTOCOL, not as a label column. It comes from
                // plabel when ptype is "0", and otherwise from label when type is "0".
                ops.add(ContentProviderOperation
                		.newUpdate(Data.CONTENT_URI)
  						.withSelection(where, params).withValue(CommonDataKinds.Im.DATA, value)
						.withValue(CommonDataKinds.Im.TYPE, nType)
						.withValue(CommonDataKinds.Im.CUSTOM_PROTOCOL, strLabel)
						.withValue(CommonDataKinds.Im.PROTOCOL, nPtype)
						.build());
 	           
              mCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
       
              } catch (RemoteException e) {
   				e.printStackTrace();
   			} catch (OperationApplicationException e) {
   				e.printStackTrace();
   			}
    	  catch(JSONException e) {
    		 e.printStackTrace();    		 
    	  }
    }
    
    
    public void setContactOrgan(JSONObject jsonorgan, int nRow) {
    	try {
    		 // Requires title, company, department, type and label. A missing key skips the entry.
    		 JSONObject jsonorgan1 = new JSONObject(jsonorgan.toString());
    		 String title = jsonorgan1.getString("title");
    		 String company = jsonorgan1.getString("company");
    		 String department = jsonorgan1.getString("department");
    		 
    		 String type = jsonorgan1.getString("type");
    		 String label = jsonorgan1.getString("label");
    		 
    		 String strLabel = "";
    		 int nType = 0;
    		 
    		 
    		 // "10" maps to TYPE_WORK, "0" to TYPE_CUSTOM with label, and any other non-empty code
    		 // to TYPE_OTHER. An empty or "undefined" type leaves nType at 0, the value of
    		 // Organization.TYPE_CUSTOM, and leaves mValues untouched.
    		 if(!type.equals("") && 
    			!type.equals("undefined") &&
    		    !type.equals("undefined")     ) {
    			 if("10".equals(type)) {
    				 nType = Organization.TYPE_WORK; 
      			}
    			 else if("0".equals(type)) {
    				 nType = Organization.TYPE_CUSTOM; 
    				 strLabel = label;
      			}
    			 else {
    				nType = Organization.TYPE_OTHER;
    			}
                // This entry stays in mValues until ContactUpdateClose or setContactCategories
                // clears it.
                mValues.put(Data.DATA2, nType);
    		 }
                try {
   		                
                   ArrayList<ContentProviderOperation> ops2 = new ArrayList <ContentProviderOperation>();
                    String where2 = Data._ID + " =? AND " +
                                            Data.MIMETYPE + " =? ";
                   String[] params2 = new String[] {
                                dataRowId(Organization.CONTENT_ITEM_TYPE, nRow), // the row of this entry
                                Organization.CONTENT_ITEM_TYPE};
                   
                    // Rewrites the nRow-th organization row of the contact, including "" for any
                    // of company, department and title that were sent empty.
                    ops2.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
	   					.withSelection(where2, params2).withValue(Organization.COMPANY, company)
	   					.withValue(Organization.DEPARTMENT, department)
	   					.withValue(Organization.TITLE, title)
	   	                .withValue(Organization.TYPE, nType)
	   	                .withValue(Organization.LABEL, strLabel)
	   	                .build());
	                mCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops2);
   							 
                } catch (RemoteException e) {
   				e.printStackTrace();
   			} catch (OperationApplicationException e) {
   				e.printStackTrace();
   			}
    	  }
    	  catch(JSONException e) {
    		 e.printStackTrace();    		 
    	  }
    }    
    
    
    public void setContactNote(String note) {
    	
		 // Empty or "undefined" leaves the note unchanged. Otherwise every Note row of the raw
		 // contact gets this text.
		 if(!note.equals("") &&
			!note.equals("undefined")) {
			                 ArrayList<ContentProviderOperation> ops = new ArrayList <ContentProviderOperation>();
			                 String where = Data.RAW_CONTACT_ID + " =? AND " +
				 		           Data.MIMETYPE + " =? ";
			                 String[] params = new String[] {
			                	m_strContactId, // 필터조건에서 Contact_id선언
							  			Note.CONTENT_ITEM_TYPE
							  			};
				 				

			                 ops.add(ContentProviderOperation
				 						.newUpdate(Data.CONTENT_URI)
				 						.withSelection(where, params).withValue(Note.NOTE, note)
			                		.build());
				 			
			                 try {
								     mCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
							} catch (RemoteException e) {
								e.printStackTrace();
							} catch (OperationApplicationException e) {
								e.printStackTrace();
							}
		 }
    }
    
    
    public void setContactWeb(JSONObject jsonurls, int nRow) {
    	try {
    		 // Requires value and type. Website entries carry no label.
    		 JSONObject jsonurls1 = new JSONObject(jsonurls.toString());
    		 String value = jsonurls1.getString("value");
    		 String type = jsonurls1.getString("type");
    		 
    		 int nType = 0;
    		 
    		 
    		 // Any type other than empty or "undefined" becomes TYPE_HOMEPAGE, whatever its code.
    		 // An empty type writes 0, the value of Website.TYPE_CUSTOM.
    		 if(!type.equals("") && 
    			!type.equals("undefined")     ) {
    			 nType = Website.TYPE_HOMEPAGE;
    			 }
    			
    		 // An empty value skips the update, so the stored URL stays. The phone setter, by
    		 // contrast, writes empty values through.
    		 if( !value.equals("") &&
    			 !value.equals("undefined")   ) {
    		 
                ArrayList<ContentProviderOperation> ops = new ArrayList <ContentProviderOperation>();
                String where = Data._ID + " =? AND " +
                		           Data.MIMETYPE + " =? ";
                String[] params = new String[] {
                		dataRowId(Website.CONTENT_ITEM_TYPE, nRow), // the row of this entry
						Website.CONTENT_ITEM_TYPE
						};
                
                ops.add(ContentProviderOperation
  						.newUpdate(Data.CONTENT_URI)
  						.withSelection(where, params).withValue(Website.URL, value)
						.withValue(Website.TYPE, nType)
						.build());

 	           
              mCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);    	
           }
    	  }
    	  catch(JSONException e) {
    		 e.printStackTrace();    		 
    	  }   catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}
     }
    
    public void setContactEmail(JSONObject jsonremails, int nRow) {
    	try {
    		 // Requires value, type and label. A missing key skips the entry.
    		 JSONObject jsonremails1 = new JSONObject(jsonremails.toString());
    		 String value = jsonremails1.getString("value");
    		 String type = jsonremails1.getString("type");
    		 String label = jsonremails1.getString("label");
    		 
    		 String strLabel = "";
    		 int nType = 0;
    		 
    		 // "10" maps to work, "0" to custom with label, "4" to home, "6" to mobile, and any
    		 // other code to TYPE_OTHER. An empty type leaves 0, the value of TYPE_CUSTOM.
    		 if(!type.equals("") && 
    			!type.equals("undefined")     ) {
    			 if("10".equals(type)) {
    				 nType = CommonDataKinds.Email.TYPE_WORK; 
      			}
    			 else if("0".equals(type)) {
     				nType = CommonDataKinds.Email.TYPE_CUSTOM;
     				strLabel = label;
     			}
    			 else if("4".equals(type)) {
    				nType = CommonDataKinds.Email.TYPE_HOME;
      			}
    			 else if("6".equals(type)) {
    				nType = CommonDataKinds.Email.TYPE_MOBILE;
      			}
    			 else {
    				nType = CommonDataKinds.Email.TYPE_OTHER;
    			}
    		 }
    		 
    			 // An empty or "undefined" address skips the update and keeps the stored email row
    			 // as it is.
    			 if( !value.equals("") &&
    		    	 !value.equals("undefined")   ){ 	 
                     ArrayList<ContentProviderOperation> ops = new ArrayList <ContentProviderOperation>();
                     String where = Data._ID + " =? AND " +
                     		           Data.MIMETYPE + " =? ";
                     String[] params = new String[] {
                     		dataRowId(Email.CONTENT_ITEM_TYPE, nRow), // the row of this entry
     						Email.CONTENT_ITEM_TYPE
     						};
                     
                     ops.add(ContentProviderOperation
  								.newUpdate(Data.CONTENT_URI)
								.withSelection(where, params).withValue(Email.ADDRESS, value)
								.withValue(Email.TYPE, nType)
								.withValue(Email.LABEL, strLabel)
								.build());

    	                 mCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    			  }
    	  }
    	  catch(JSONException e) {
    		 e.printStackTrace();    		 
    	  }   catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}
     }

    public void setContactAddress(JSONObject jsonaddresses, int nRow) {
    	try {
    		 // Requires country, postcode, city, region, street, type and label. A missing key
    		 // skips the whole address entry.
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
    		 
    		 
    		 // Same codes as email without mobile: "10" is work, "0" is custom with label, "4" is
    		 // home, and anything else is other.
    		 if(!type.equals("") && 
    			!type.equals("undefined")     ) {
    			 if("10".equals(type)) {
    				 nType = CommonDataKinds.StructuredPostal.TYPE_WORK; 
      			}
    			 else if("0".equals(type)) {
     				nType = CommonDataKinds.StructuredPostal.TYPE_CUSTOM;
     				strLabel = label;
     			}
    			 else if("4".equals(type)) {
    				nType = CommonDataKinds.StructuredPostal.TYPE_HOME;
      			}
    			 else {
    				nType = CommonDataKinds.StructuredPostal.TYPE_OTHER;
    			}
    		 }
    		 
                ArrayList<ContentProviderOperation> ops = new ArrayList <ContentProviderOperation>();
                String where = Data._ID + " =? AND " +
                		           Data.MIMETYPE + " =? ";
                String[] params = new String[] {
                		dataRowId(StructuredPostal.CONTENT_ITEM_TYPE, nRow), // the row of this entry
						StructuredPostal.CONTENT_ITEM_TYPE
						};
                
                // FORMATTED_ADDRESS is emptied, so the provider joins it from the parts below, as it
                // does for an added address. There is no empty-value guard, so empty fields are
                // written as "" over stored ones.
                ops.add(ContentProviderOperation
  						.newUpdate(Data.CONTENT_URI)
  						.withSelection(where, params).withValue(StructuredPostal.FORMATTED_ADDRESS, null)
						.withValue(StructuredPostal.STREET, Street)
						.withValue(StructuredPostal.CITY, City)
						.withValue(StructuredPostal.REGION, Region)
						.withValue(StructuredPostal.POSTCODE, Postcode)
						.withValue(StructuredPostal.COUNTRY, Country)
						.withValue(StructuredPostal.TYPE, nType)
						.withValue(StructuredPostal.LABEL, strLabel)
						.build());
                
 	           
            // Exceptions from the batch land in the shared catches below, so a failed address is
            // printed and the caller moves on.
            mCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    	  }
    	  catch(JSONException e) {
    		 e.printStackTrace();    		 
    	  }  catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}
     }
    
    public void setContactbirthday(String birthday) {
    		 // The text goes to START_DATE unchanged. The selection matches the contact's birthday
    		 // rows only, not its other events.
    		 if(   !birthday.equals("") && 
			    	 !birthday.equals("undefined")         			   ) {
    		         ArrayList<ContentProviderOperation> ops = new ArrayList <ContentProviderOperation>();
                     String where = Data.RAW_CONTACT_ID + " =? AND " +
    		                        Data.MIMETYPE + " =? AND " + Event.TYPE + " =? ";
                     String[] params = new String[] {
                    m_strContactId, // 필터조건에서 Contact_id선언
  							Event.CONTENT_ITEM_TYPE,
  							String.valueOf(Event.TYPE_BIRTHDAY)
  							};
                     
                     ops.add(ContentProviderOperation
  								.newUpdate(Data.CONTENT_URI)
  								.withSelection(where, params).withValue(Event.START_DATE, birthday)
		                		.build());
     			 
		                 try {
                             mCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		                 } catch (RemoteException e) {
     					e.printStackTrace();
     				} catch (OperationApplicationException e) {
     					e.printStackTrace();
     				}
     			
    		 }
     }
    
    public void setContactPhotos(JSONObject jsonphotos) {
    	try {
    		 // Only imagedata is read. It holds the image as Base64 text.
    		 JSONObject jsonphotos1 = new JSONObject(jsonphotos.toString());
    		 String Imagedata = jsonphotos1.getString("imagedata");
    		 
				 ArrayList<ContentProviderOperation> ops = new ArrayList <ContentProviderOperation>();
			     String where =   Data.RAW_CONTACT_ID + " =? AND " + 
			                               Data.MIMETYPE + " =? ";
			     String[] params = new String[] {
		    	    m_strContactId, // 필터조건에서 Contact_id선언
					Photo.CONTENT_ITEM_TYPE
					};
			     
					    byte[] b = null;
					     
					     // Base64 text is ASCII, so the platform default charset turns it into the
					     // same bytes the decoder expects.
					     b = Imagedata.getBytes();
					    // decodeBase64 returns null when decoding fails, and that null is then
					    // what the update stores in PHOTO.
					    byte[] input = decodeBase64(b);
			                                        // Updates every Photo row of the raw contact. A
			                                        // contact without a photo row is left with none.
			                                        ops.add(ContentProviderOperation
					  								.newUpdate(Data.CONTENT_URI)
					  								.withSelection(where, params)
					  								.withValue(Photo.PHOTO, input)
					  					            .build());
						 
						  try{
								                          mCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
						                          }
		                         catch (RemoteException e) {
	     					e.printStackTrace();
	     				} catch (OperationApplicationException e) {
	     					e.printStackTrace();
	     				}
    	  }
    	  catch(JSONException e) {
    		 e.printStackTrace();    		 
    	  } 
    	
     }
    
    
    public void setContactCategories(JSONObject jsonCategories) {
    	try {
    		 JSONObject jsonCategories1 = new JSONObject(jsonCategories.toString());
    		 // value and type are read only so that a missing key throws and skips the entry. Only
    		 // label is used.
    		 jsonCategories1.getString("value");
    		 jsonCategories1.getString("type");
    		 String label = jsonCategories1.getString("label");
    		 
    	   Cursor contacts_Categories = null;
    	   Cursor contacts_Categories2 = null;
    	      
    	   String groupsId = "";
           String[] strCategoties = new String[] { ContactsContract.Groups._ID, 
    			                               ContactsContract.Groups.TITLE};
           String[] strCategoties2 = new String[] { "data1",
                                                    ContactsContract.Data.RAW_CONTACT_ID ,
                    			                    ContactsContract.Data.MIMETYPE};
           
           // Lists every group, ordered by _ID, so the groups are visited in ascending id order.
           contacts_Categories = mCtx.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, 
 		            		                                     strCategoties , 
		                                                         null,
		                                                         null,
		                                                         ContactsContract.Groups._ID);
           
           // find the group the contact belongs to
           while (contacts_Categories.moveToNext()) {
                  String groupId = contacts_Categories.getString(0);
                  // The group id is joined into the selection text, which picks the membership
                  // rows pointing at that group.
                  String selecttemp = "data1" + " = " + groupId + " AND "
                                   + ContactsContract.Data.MIMETYPE + " = '"
                                   + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'";
                               // One query runs per group, and each cursor is closed before the
                               // next one opens.
                               contacts_Categories2 = mCtx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
               		 		                                                          strCategoties2, 
                                                                                      selecttemp,
                                                                                      null,
                                                                                      ContactsContract.Data._ID);
                
                   // The raw contact id is checked in Java, not in the selection. Later matches
                   // overwrite earlier ones, so the group with the highest _ID wins. For example,
                   // a contact in groups "3" and "7" gives groupsId "7".
                   while (contacts_Categories2.moveToNext()) {
	                           if( contacts_Categories2.getString(2).equals(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE) &&
	                               contacts_Categories2.getString(1).equals(m_strContactId)                          ) {     
  	                                   groupsId = contacts_Categories.getString(0);
	                           }
                   }
                   contacts_Categories2.close();
            }
            contacts_Categories.close();
            // mValues may still hold DATA2 from setContactOrgan, which the Groups table lacks, so
            // it is cleared and only the title goes into this Groups update.
            mValues.clear();
            mValues.put(ContactsContract.Groups.TITLE, label);
            // Renames the group itself, so the new title shows for every member of that group.
            // When no membership was found, groupsId stays "" and no group row matches.
            mCtx.getContentResolver().update(ContactsContract.Groups.CONTENT_URI, mValues, ContactsContract.Groups._ID+" = ?", new String[] { groupsId });
    	  }
    	  catch(JSONException e) {
    		 e.printStackTrace();    		 
    	  }   
     }
    
    
    
    /**
     * Decodes Base64 bytes, or returns null after printing the exception.
     */
    public static byte[] decodeBase64(byte[] base64Data)
    {
        byte[] buf = null;
        try
        {
            // Looked up by name at run time. When Commons Codec is not on the classpath, forName
            // throws, and the catch returns null.
            Class Base64 = Class.forName("org.apache.commons.codec.binary.Base64");
            Class[] parameterTypes = new Class[] {byte[].class};
            Method decodeBase64 = Base64.getMethod("decodeBase64", parameterTypes);
            // decodeBase64 is static, so the receiver passed to invoke is ignored and the Class
            // object serves only as a placeholder.
            buf = (byte[])decodeBase64.invoke(Base64, new Object[] {base64Data});
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return buf;
    }
}
