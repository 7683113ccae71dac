package com.ibm.ccl.ua.wizards;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

import com.ibm.ccl.ua.wizards.util.RemoteHelpUtility;

/**
 * Finds the importable configurations: in the local extension registry, else on the remote help sites.
 */
public class ConfigurationHandler {

	/** Appended to each remote help site's URL, followed by the importable's id. */
	public static final String REMOTE_QUERY = "/importable?id=";

	/**
	 * Returns the archive element with the given id: a local one, else one read from the first
	 * remote help site that has it, else null.
	 */
	public static IConfigurationElement getConfig(String id) {
		IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(
				Activator.PLUGIN_ID + "." + ImportWizardWrapper.IMPORT_EXTENSION_POINT);
		for (IConfigurationElement element : elements) {
			if (ImportWizardWrapper.ARCHIVE_ELEMENT.equals(element.getName()) && id.equals(element.getAttribute("id")))
				return element;
		}
		InputStream in = RemoteHelpUtility.queryAllRemoteSites(REMOTE_QUERY + URLEncoder.encode(id, StandardCharsets.UTF_8));
		if (in == null)
			return null;
		return new ConfigurationSerializer(in).XMLtoConfig();
	}

	/**
	 * Returns the local file path of the archive's src inside the bundle named by its plugin
	 * attribute, else by its contributing plug-in; "" when it has no src; null when that bundle
	 * or file is not installed.
	 */
	public static String getArchivePath(IConfigurationElement element) {
		String src = element.getAttribute(ImportWizardWrapper.SOURCE_ATTR);
		if (src == null)
			return "";
		String pluginId = element.getAttribute(ImportWizardWrapper.PLUGIN_ATTR);
		if (pluginId == null)
			pluginId = getContributingPlugin(element);
		Bundle bundle = pluginId == null ? null : Platform.getBundle(pluginId);
		if (bundle == null)
			return null;
		URL url = FileLocator.find(bundle, new Path(src), null);
		if (url == null)
			return null;
		try {
			return new java.io.File(FileLocator.toFileURL(url).getPath()).getAbsolutePath();
		} catch (IOException e) {
			Activator.logError("ConfigurationHandler getArchivePath() ", e);
			return null;
		}
	}

	/**
	 * Returns the id of the plug-in that contributed the element; for an element read from XML,
	 * its parent attribute.
	 */
	public static String getContributingPlugin(IConfigurationElement element) {
		if (element instanceof ConfigElem)
			return element.getAttribute(ImportWizardWrapper.PARENT_ATTR);
		return element.getContributor().getName();
	}
}
