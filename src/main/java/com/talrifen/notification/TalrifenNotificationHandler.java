/*
 * Callbacks an application implements to learn of push registration, unregistration, arriving
 * messages and errors, and to display a notification. All of them except error may throw
 * TalrifenNotificationException.
 */
package com.talrifen.notification;

import android.content.Context;

/**
 * The application's hook for push registration, messages and notification display.
 */
public interface TalrifenNotificationHandler {

	void error(TalrifenNotificationException e);

	void registered(String regId) throws TalrifenNotificationException;

	void unregistered(String regId) throws TalrifenNotificationException;

	void message(TalrifenNotificationMessage message) throws TalrifenNotificationException;

	void notify(Context context, TalrifenNotificationMessage message) throws TalrifenNotificationException;
}
