/*
 * Declares a native hook that shows toast text for a given number of seconds.
 */
package com.ww.platform.utils;

public class Java2CppUtils {
	public static native void showToastText(String text, float second); 
}
