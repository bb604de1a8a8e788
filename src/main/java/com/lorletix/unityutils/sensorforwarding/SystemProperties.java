package com.lorletix.unityutils.sensorforwarding;

import java.lang.reflect.Method;

/**
 * Reads Android system properties through android.os.SystemProperties, which the public SDK hides.
 */
public class SystemProperties {

	/**
	 * Gives def when the property is unset or can't be read.
	 */
	public static boolean getBoolean(String key, boolean def) {
		try {
			Class<?> properties = Class.forName("android.os.SystemProperties");
			Method getBoolean = properties.getMethod("getBoolean", String.class, boolean.class);
			return (Boolean) getBoolean.invoke(null, key, def);
		} catch (Exception e) {
			e.printStackTrace();
			return def;
		}
	}
}
