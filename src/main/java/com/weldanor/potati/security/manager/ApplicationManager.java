/*
 * Holds one app session's state in static fields, so every caller shares a single copy: database
 * info, login, the current parent or child, lock values, a quit flag and child usage time. reset()
 * returns each field to its initial value. Usage time is kept as stored seconds plus an optional
 * running start, and the setters and getChildSessionTime combine the two.
 */
package com.weldanor.potati.security.manager;

import com.weldanor.potati.security.data.model.ChildUserVO;
import com.weldanor.potati.security.data.model.DbInfoVO;
import com.weldanor.potati.security.data.model.LoginVO;
import com.weldanor.potati.security.data.model.ParentUserVO;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Controller to manage all session-based data that belongs to the current execution.
 * It's reset every time the application is restarted.
 */
public class ApplicationManager {
    private static DbInfoVO dbInfo;
	private static LoginVO login;
	private static ParentUserVO parent;
	private static ChildUserVO child;
	/**
	 * Seconds already counted, not including any interval that is still running.
	 */
	private static int childSessionTime = 0;
	/**
	 * Null means no interval is running.
	 */
	private static DateTime childSessionStart = null;
	private static int childLocked = 0;
	private static int userLocked = 0;
	private static boolean quit = false;
	
	public static final int LOCK_NONE = 0;
	public static final int LOCK_TIME = 1;
	public static final int LOCK_TIME_PLAN = 2;
	public static final int LOCK_ACCOUNT = 3;
	public static final int LOCK_BROWSER = 4;

	public static void reset() {
        dbInfo = null;
		login = null;
		parent = null;
		child = null;
		childSessionTime = 0;
		childSessionStart = null;
		childLocked = 0;
		userLocked = 0;
        quit = false;

        // Also empties the proxy session id, so URLs built later carry no session.
        ProxyManager.setSessionId(null);
	}

    public static DbInfoVO getDbInfo() {
        return dbInfo;
    }

    public static void setDbInfo(DbInfoVO dbInfo) {
        ApplicationManager.dbInfo = dbInfo;
    }

    public static int getUserLocked() {
		return userLocked;
	}

	public static void setUserLocked(int userLocked) {
		ApplicationManager.userLocked = userLocked;
	}

	public static int getChildLocked() {
		return childLocked;
	}

	public static void setChildLocked(int childLocked) {
		ApplicationManager.childLocked = childLocked;
	}

	public static void setChildSessionTime(int childSessionTime) {
		ApplicationManager.childSessionTime = childSessionTime;
		// Any running interval is dropped, not counted.
		ApplicationManager.childSessionStart = null;
	}
	
	public static void addChildSessionTime(long childSessionTime) {
		ApplicationManager.childSessionTime += childSessionTime;
		ApplicationManager.childSessionStart = null;
	}
	
	/**
	 * Only starts or stops the timer. Passing null while it runs adds the elapsed seconds to the
	 * total and clears the start. Passing a time while one is already running is ignored, so the
	 * first start is kept. Example: with 30 stored, a start at 10:00:00 and a stop at 10:00:45
	 * leave 75.
	 */
	public static void setChildSessionStart(DateTime childSessionStart) {
		if(ApplicationManager.childSessionStart != null && childSessionStart == null) {
			Duration sessionDuration = new Duration(ApplicationManager.childSessionStart, DateTime.now());
			addChildSessionTime(sessionDuration.getStandardSeconds());
		}
		else if(ApplicationManager.childSessionStart == null || childSessionStart == null) {
			ApplicationManager.childSessionStart = childSessionStart;
		}
	}
	
	/**
	 * Adds the running interval, in whole seconds, to the stored total without stopping the timer;
	 * for example, 75 stored and 20 seconds running return 95.
	 */
	public static int getChildSessionTime() {
		int totalSeconds = 0;
		if(ApplicationManager.childSessionStart != null) {
			Duration sessionDuration = new Duration(ApplicationManager.childSessionStart, DateTime.now());
			totalSeconds = (int) (ApplicationManager.childSessionTime+sessionDuration.getStandardSeconds());
		}
		else {
			totalSeconds = ApplicationManager.childSessionTime;
		}
		
		return totalSeconds;
	}
	
	public static int getChildId() {
		// -1 when no child is set.
		return child != null ? child.id : -1;
	}

	/**
	 * Setting a child clears the parent, and setParent clears the child, so at most one of the two
	 * is held.
	 */
	public static void setChild(ChildUserVO child) {
		ApplicationManager.child = child;
		ApplicationManager.parent = null;
	}

	public static ParentUserVO getParent() {
		return parent;
	}

	public static void setParent(ParentUserVO parent) {
		ApplicationManager.parent = parent;
		ApplicationManager.child = null;
	}

	public static LoginVO getLogin() {
		return login;
	}

	public static ChildUserVO getChild() {
		return child;
	}

	public static void setLogin(LoginVO login) {
		ApplicationManager.login = login;
	}

    public static boolean isQuit() {
        return quit;
    }

    public static void setQuit(boolean quit) {
        ApplicationManager.quit = quit;
    }
}
