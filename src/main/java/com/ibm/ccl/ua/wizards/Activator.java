/*
 * Keeps the running bundle instance in a static field from start until stop, so the static helpers
 * can reach the plug-in log through it. logError, logWarning and log(Throwable) each build an
 * IStatus under PLUGIN_ID and hand it to the private log(IStatus). The log helpers therefore need
 * start to have run and stop not yet; getWorkspace goes straight to ResourcesPlugin and needs
 * neither.
 */
package com.ibm.ccl.ua.wizards;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * The bundle's activator: gives access to the workspace and writes to the plug-in's log.
 */
public class Activator extends Plugin {

	public static final String PLUGIN_ID = "com.ibm.ccl.ua.wizards";

	private static Activator plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start returns, so the log helpers see no instance whose start has
		// failed.
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so no helper logs through a bundle that is being stopped.
		plugin = null;
		super.stop(context);
	}

	public static IWorkspace getWorkspace() {
		return ResourcesPlugin.getWorkspace();
	}

	public static void logError(String message, Throwable e) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, message, e));
	}

	public static void logWarning(String message) {
		log(new Status(IStatus.WARNING, PLUGIN_ID, message));
	}

	/**
	 * The throwable's own message becomes the status message.
	 */
	public static void log(Throwable e) {
		logError(e.getMessage(), e);
	}

	private static void log(IStatus status) {
		plugin.getLog().log(status);
	}
}
