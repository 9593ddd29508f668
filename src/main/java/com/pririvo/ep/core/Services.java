/*
 * Resolves OSGi services by class. It returns an override registered through addOverride when one
 * is present, and otherwise the service from a ServiceTracker that is created, opened and cached
 * per class name on first lookup. Overrides persist until clearOverrides runs.
 */
package com.pririvo.ep.core;

import com.pririvo.ep.core.impl.Activator;

import java.util.HashMap;
import java.util.Map;

import org.osgi.util.tracker.ServiceTracker;

public class Services {

	private static Map<String, ServiceTracker> trackers = new HashMap<String, ServiceTracker>();
	private static Map<Class, Object> testServices = new HashMap<Class, Object>();
	
	private static ServiceTracker getServiceTracker(Class serviceClass) {
		String clazz = serviceClass.getName();
		
		ServiceTracker st = trackers.get(clazz);
		if (st == null) {
			st = new ServiceTracker(Activator.getContext(), clazz, null);
			st.open();
			trackers.put(clazz, st);
		}
		return st;
	}	
	
	@SuppressWarnings("unchecked")
	public static <T> T get(Class<T> serviceClass) {
		T service = (T) testServices.get(serviceClass);
		if (service == null) {
			// Yields null when no matching service is currently registered.
			service = (T) getServiceTracker(serviceClass).getService();
		}
		
		return service;
	}
	
	public static void addOverride(Class serviceClass, Object serviceImplementation) {
		testServices.put(serviceClass, serviceImplementation);
	}
	
	public static void clearOverrides() {
		testServices.clear();
	}
	
}
