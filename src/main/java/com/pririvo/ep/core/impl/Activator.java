package com.pririvo.ep.core.impl;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The activator of the bundle. It keeps the bundle context from start to stop.
 */
public class Activator implements BundleActivator {

	private static BundleContext context;

	/**
	 * @return the context of the started bundle, or null while it is stopped
	 */
	public static BundleContext getContext() {
		return context;
	} // end method getContext


	@Override
	public void start(BundleContext bundleContext) throws Exception {
		Activator.context = bundleContext;
	} // end method start


	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		Activator.context = null;
	} // end method stop

} // end class Activator
