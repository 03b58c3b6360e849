/*
 * Holds a push message as a flat string map plus its sender, and converts it to a Bundle or to
 * JSON. It can be built from a Firebase RemoteMessage, an Android Bundle, or JSON. The Bundle form
 * travels in notification intents and is read back by the manager, with the KEY flag marking it as
 * this kind of payload. The JSON form is what gets sent to the native layer. Only the map is
 * written to JSON, so the sender does not appear there.
 */
package com.talrifen.notification;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Nexacro의 Push 기능에 사용되는 Message Object 이다.
 * Android Firebase Push 기능에서 제공하는 RemoteMessage를 감싸는 wrapper 이다.
 */
public class TalrifenNotificationMessage {

    private static final String	LOG_TAG							= "NXNotificationMessage";
    /**
     * Intent action for notification taps; the manager accepts any action that starts with this
     * value.
     */
    public static final String		ACTION							= "OPEN_TALRIFEN_ACTIVITY";
    /**
     * Boolean extra that toBundle always sets to true.
     */
    public static final String		KEY								= "talrifen_notification_message";

    protected RemoteMessage remoteMessage;
    protected String from;
    protected Map<String, String> messages;

    public TalrifenNotificationMessage() {
        messages = new HashMap<String, String>();
    }

    public TalrifenNotificationMessage(String from, JSONObject json) {
        this.from = from;
        messages = new HashMap<String, String>();
        this.fromJSONObject(json);
    }

    public TalrifenNotificationMessage(String from, String jsonString) {
        this.from = from;
        messages = new HashMap<String, String>();
        this.fromJSONString(jsonString);
    }

    public TalrifenNotificationMessage(RemoteMessage remoteMessage) {
        this.remoteMessage = remoteMessage;
        this.from = this.remoteMessage.getFrom();
        // The map comes straight from getData, so reserved keys are not filtered out here as they
        // are for a Bundle.
        messages = this.remoteMessage.getData();
    }

    /**
     * Only String values are kept, and "from" becomes the sender. Keys starting with "google." or
     * "gcm.", plus message_type and collapse_key, are skipped. For example, {from:"x", title:"Hi",
     * gcm.n.e:"1", count:5} gives sender "x" and messages {title:"Hi"}; the int count is dropped.
     */
    public TalrifenNotificationMessage(Bundle bundle) {
        messages = new HashMap<>();

        for (Iterator<String> iter = bundle.keySet().iterator(); iter.hasNext(); ) {

            String key = iter.next();
            Object item;

            if( (item = bundle.get(key)) instanceof String ) {
                String value = (String)item;

                if( key.equals("from") ) {
                    this.from = value;
                } else {
                    if (key.startsWith("google.") || key.startsWith("gcm.") || key.equals("message_type") || key.equals("collapse_key")) {
                        // Ignore reserved key word
                    } else {
                        messages.put(key, value);
                    }
                }
            }
        }
    }

    public Bundle toBundle() {

        Bundle bundle = null;
        // A RemoteMessage supplies its own intent extras. Otherwise the sender and each map entry
        // are copied in as strings.
        if(remoteMessage != null) {
            Intent intent = remoteMessage.toIntent();
            bundle = intent.getExtras();
        } else {
            bundle = new Bundle();
            if(from != null)
                bundle.putString("from", from);
            if(messages != null) {
                for (Iterator<String> iter = messages.keySet().iterator(); iter.hasNext(); ) {
                    String key = iter.next();
                    String value = messages.get(key);
                    bundle.putString(key, value);
                }
            }
        }
        // This flag lets the bundle pass the KEY check in the manager's handleMessage(Intent).
        bundle.putBoolean(TalrifenNotificationMessage.KEY, true);

        return bundle;
    }

    public String toJSONString() {
        JSONObject json = this.toJSONObject();
        return json.toString();
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        for (Iterator<String> iter = messages.keySet().iterator(); iter.hasNext(); ) {
            String key = iter.next();
            String value = messages.get(key);
            try {
                json.put(key, value);
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.getLocalizedMessage(), e);
            }
        }
        return json;
    }

    /**
     * Input that parses to something other than a JSON object, such as an array or a number,
     * leaves the map unchanged. Malformed text is only logged.
     */
    public void fromJSONString(String jsonString) {
        if(jsonString == null)
            return;

        JSONTokener tokener = new JSONTokener(jsonString);
        try {
            Object value = tokener.nextValue();
            if( value instanceof JSONObject ) {
                fromJSONObject((JSONObject) value);
            }

        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Keys that already exist are overwritten. A value getString cannot read is logged and stored
     * under its key as null.
     */
    public void fromJSONObject(JSONObject json) {

        // JSONObject의 KEY not ordered
        for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
            String key = iter.next();
            String value = null;
            try {
                value = json.getString(key);
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.getLocalizedMessage(), e);
            }
            messages.put(key, value);
        }
    }

    public RemoteMessage getRemoteMessage() {
        return remoteMessage;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getMessages() {
        return messages;
    }

}
