package org.obdeno.weservice.util;

/**
 * Tells which argument values go as one form value.
 */
public class ObjectUtil {

	/**
	 * True for String, Boolean, Character and any Number; arrays, collections, maps and other
	 * objects are left to WeService.
	 */
	public static boolean isPrimitive(Object obj) {
		// Number also takes boxed int, long and the like; null gives false.
		return obj instanceof String || obj instanceof Boolean || obj instanceof Character || obj instanceof Number;
	}
}
