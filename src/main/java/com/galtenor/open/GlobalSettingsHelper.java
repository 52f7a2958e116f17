/*
 * Reads a static boolean field by name from the class GlobalSettings using reflection, and returns
 * true whenever that lookup or read fails.
 */
package com.galtenor.open;

import android.util.Log;

import java.lang.reflect.Field;

public class GlobalSettingsHelper {
	public static boolean getGlobalBoolean(String name) {
		boolean ret = true;
		try {
			Class<?> c = Class.forName("com.galtenor.open.GlobalSettings");
			Field field = c.getDeclaredField(name);
			ret = field.getBoolean(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("GlobalSettingsHelper", name + "=" + ret);
		return ret;
	}
}
