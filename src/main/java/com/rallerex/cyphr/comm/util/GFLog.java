/*
 * Logcat helpers that print only while GFApplication.DEBUG is set, plus a persisted counter for
 * numbering network operations. Plain log calls tag the message with the caller's class, line and
 * method, found by walking the current stack. Operation calls instead build an "API Operation" tag
 * from the operation name, its number and the phase. Every log method ends in printLog at debug
 * priority.
 */
package com.rallerex.cyphr.comm.util;

import android.text.TextUtils;
import android.util.Log;

public class GFLog {
	public static final String CYPHR_OPERATION_NUMBER = "CyphrOperationNumber";
	private GFLog instance;
	private boolean DEBUG = false;

	public static void log(String message) {
		if(GFApplication.DEBUG) {
			printLog(null, message, false, Log.DEBUG);
		}
	}

	public static void log(String tag, String message) {
		if(GFApplication.DEBUG) {
			printLog(tag, message, false, Log.DEBUG);
		}
	}

	public static void logOperationStart(String opName, long connectionNumber, String message) {
		if(GFApplication.DEBUG) {
			printLog(opName + "[" + connectionNumber + "] -> START", message, true, Log.DEBUG);
		}
	}

	public static void logOperationSuccess(String opName, long connectionNumber, long runTime) {
		if(GFApplication.DEBUG) {
			printLog(opName + "[" + connectionNumber + "] -> SUCCESS", "run time: " + runTime  + "ms", true, Log.DEBUG);
		}
	}

	public static void logOperationFailure(String opName, long connectionNumber, String failureReason, int statusCode, long runTime) {
		if (GFApplication.DEBUG) {
			printLog(opName + "[" + connectionNumber + "] -> FAILURE", "run time: " + runTime + "ms[" + statusCode + "]" + " " + failureReason, true, Log.DEBUG);
		}
	}

	public static void printLog(String userTag, String message, boolean httpOperation, int priority) {
		String tag;
		if(httpOperation) {
			tag = "API Operation - " + userTag;
		} else {
			int pos = 1;
			StackTraceElement callerElement = getStack(pos);
			String callerClassName = callerElement.getClassName();
			// findMethodLocation and getStack take separate stack traces at different depths, so
			// this loop steps past any GFLog frames still left to reach the first outside caller.
			while (callerClassName.equals(GFLog.class.getName())) { //skip this class
				pos++;
				callerElement = getStack(pos);
				callerClassName = callerElement.getClassName();
			}
			String className = callerClassName.substring(callerClassName.lastIndexOf('.') + 1); // remove package name
			String methodName = callerElement.getMethodName();
			int lineNumber = callerElement.getLineNumber();

			tag = className + "->" + lineNumber + " (" + methodName + ")";
			if(!TextUtils.isEmpty(userTag)) {
				tag = tag + " - " + userTag;
			}
		}
		Log.println(priority, tag, message);
	}

	static StackTraceElement getStack(int offset) {
		StackTraceElement[] ste = Thread.currentThread().getStackTrace();
		int locationInStack = findMethodLocation() + offset;
		StackTraceElement stackTraceElement = ste[locationInStack];
		return stackTraceElement;
	}

	/**
	 * Returns the position of the first GFLog frame counted from 1, which getStack uses as the
	 * base for its offset.
	 */
	private static int findMethodLocation() {
		int location = 0;

		StackTraceElement[] ste = Thread.currentThread().getStackTrace();
		for (StackTraceElement element : ste) {
			location += 1;
			if (element.getClassName().equals(GFLog.class.getName())) {
				break;
			}
		}
		return location;
	}

	/**
	 * Return next connectionNumber
	 * @return connection number
	 */
	public static long getConnectionNumber() {
		// A stored 0 or missing value stores 1 and returns 1; a stored n stores n + 1 and returns
		// n.
		long connectionNumber = GFApplication.getInstance().getSharedPreferences().getLong(CYPHR_OPERATION_NUMBER,0);
		if (connectionNumber == 0) {
			GFApplication.getInstance().getSharedPreferences().edit().putLong(GFLog.CYPHR_OPERATION_NUMBER, 1).apply();
			connectionNumber = 1;
		} else {
			GFApplication.getInstance().getSharedPreferences().edit().putLong(GFLog.CYPHR_OPERATION_NUMBER, connectionNumber + 1).apply();
		}
		return connectionNumber;
	}
}
