/*
 * Keeps a process-wide list of topic records, one per handle added, and can log their handles, ids
 * and masked passwords.
 */
package com.talrifen.notification;

import com.talrifen.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class XPushHandler {
	private static XPushHandler	INSTANCE		= null;
	public XPushHandler(){ handlerList = new ArrayList<XPushTopicInfo>(); }
	/**
	 * Each call replaces the singleton with a new, empty list. getInstance returns null before the
	 * first call.
	 */
	public static synchronized XPushHandler createInstance() {
		INSTANCE = new XPushHandler();		
		return INSTANCE;
	}

	public static synchronized XPushHandler getInstance() {
		return INSTANCE;
	}	

	ArrayList<XPushTopicInfo> handlerList = null;
	
	/**
	 * Appends a new record without looking for one with the same handle, so a handle can appear
	 * more than once.
	 */
	public void setXpushHandler(long handle)
	{
		// XPushTopicInfo 생성
		XPushTopicInfo topicInfo = new XPushTopicInfo();
		// call XPushTopicInfo.setXpushHandler
		topicInfo.setXpushHandler(handle);
		handlerList.add(topicInfo);
		
	}
	
	public ArrayList<XPushTopicInfo> getHandlerList()
	{
		return handlerList;
	}
	
	public void ShowAllHandle()
	{
		XPushTopicInfo topicInfo=null;
		int size = handlerList.size();
		for(int i=0;i<size;i++)
		{
			topicInfo = handlerList.get(i);
			Log.i("#####","---------------- EndfirstShowAllHandler---------------------");
			Log.i("#####","handler                         : " + topicInfo.getXpushHandler());
			Log.i("#####","ID : " + topicInfo.getId());
			// The password prints as **** when set and as null otherwise.
			Log.i("#####","PW :" + (topicInfo.getPassword() != null ? "****" : null));
			Set<String> keys = topicInfo.messageTypeMap.keySet();
			Iterator<String> iterator = keys.iterator();
			while (iterator.hasNext())
			{
				String type = iterator.next();
				Set<String> ids = topicInfo.messageTypeMap.get(type);
				Iterator<String> iter = ids.iterator();
				
				while(iter.hasNext())
				{
					iter.next();
				}
			}
		}
	}

}
