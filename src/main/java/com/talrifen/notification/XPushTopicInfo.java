/*
 * Record for one handle: an id, a password, and a map from message type to the set of topic ids to
 * receive for that type.
 */
package com.talrifen.notification;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class XPushTopicInfo {
    long xpushHandler;
    String id;
    String password;
    public HashMap<String , HashSet<String>>	messageTypeMap = null;	// 같은 타입일 수도 있지만 받을 아이디는 다를 수 있다!
    
    public XPushTopicInfo() {
           xpushHandler = 0;
           messageTypeMap = new HashMap<String , HashSet<String>>();
    }

    public void setId(String id)
    {
           this.id = id;
    }
    public String getId()
    {
           return id;
    }


    public void setPassword(String password)
    {
           this.password = password;
    }
    public String getPassword()
    {
           return password;
    }


    public long getXpushHandler()
    {
           return  xpushHandler;
    }
    public void setXpushHandler(long handle)
    {
           xpushHandler = handle;
    }
    
	public void addTopicList(String topicType, String topicId)
    {
	   // Adding to a new type creates its set. Because it is a set, adding the same id twice keeps
	   // one copy, so addTopicList("news","a") twice leaves news mapped to {a}.
	   HashSet<String> ids = messageTypeMap.get(topicType);
	   if(ids == null) ids = new HashSet<String>();
	   	
	   ids.add(topicId);
       messageTypeMap.put(topicType, ids);
    }
    /**
     * Removing the last id of a type drops the type itself, so this path never leaves an empty set
     * in the map.
     */
    public void delTopicList(String topicType, String topicId)
    {
           Set<String> ids = messageTypeMap.get(topicType);
           if(ids == null) return;
           else {
        	    ids.remove(topicId);
                if(ids.size() == 0) messageTypeMap.remove(topicType);
           }
    }
    
    /**
     * Entries are removed through the key-set iterator, which allows removal during the loop
     * without a ConcurrentModificationException. Each set is cleared before its type is dropped.
     */
    public void delAllTopicList()
    {
    		Set<String> types = messageTypeMap.keySet();
    		Iterator<String> iterator = types.iterator();
    		while(iterator.hasNext())
    		{
    			String type = iterator.next();
    			Set<String> ids = messageTypeMap.get(type);
    			ids.clear();
    			iterator.remove();
    		}
    		
    }

}
