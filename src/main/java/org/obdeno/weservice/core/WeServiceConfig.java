/*
 * Static registry of base URLs keyed by ServiceId name; WeService.intercept reads it on every
 * call, so entries must be added before proxied methods run.
 */
package org.obdeno.weservice.core;

import java.util.HashMap;
import java.util.Map;

public class WeServiceConfig {

	private static Map<String, String> serviceUrlMap = new HashMap<>();

	public static void addServiceUrl(String serviceId, String url) {
		serviceUrlMap.put(serviceId, url);
	}

	public static void removeService(String serviceId) {
		serviceUrlMap.remove(serviceId);
	}

	public static String getUrl(String serviceId) {
		if (serviceUrlMap.containsKey(serviceId)) {
			return serviceUrlMap.get(serviceId);
		}
		return null;
	}
}
