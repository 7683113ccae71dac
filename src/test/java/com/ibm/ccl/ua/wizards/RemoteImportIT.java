/*
 * Tests remote lookup of importables and the XML form of configurations. startRemoteSite installs
 * sample.remote, which has a local archive and r.zip. It writes two archive files to a temporary
 * folder and starts RemoteHelpSite as a separate java process serving that folder. It then lists
 * two remote help sites in the help preferences. Remote archives name their plug-in only through
 * parent; getContributingPlugin reads that attribute, and getArchivePath uses it to find r.zip.
 * stopRemoteSite ends the process and clears the preferences.
 */
package com.ibm.ccl.ua.wizards;

import static com.ibm.ccl.ua.wizards.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2 and 3: the remote lookup of an importable, and the configuration XML. */
public class RemoteImportIT {

	static Process site;
	static IEclipsePreferences help = InstanceScope.INSTANCE.getNode("org.eclipse.help.base");

	/**
	 * Example: remoteArchive("remote.sample", "sample.remote") gives an archive with src r.zip,
	 * PostOp as postOperation and one project r1, all owned by sample.remote.
	 */
	static String remoteArchive(String id, String parent) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<archive id=\"" + id + "\" src=\"r.zip\" postOperation=\""
				+ ImportWizardWrapperIT.PostOp.class.getName() + "\" parent=\"" + parent + "\">\n\t<project name=\"r1\" parent=\""
				+ parent + "\"></project>\n</archive>\n";
	}

	@BeforeClass
	public static void startRemoteSite() throws Exception {
		// local.xml feeds the round-trip test. r.zip is also the file that remote.sample resolves
		// through its parent.
		installPlugin("sample.remote", "<extension point='com.ibm.ccl.ua.wizards.importable'><archive id='local.xml' src='r.zip' "
				+ "finalPerspective='p'><project name='r1' natures='a,b' open='.project'/><project name='r2'/></archive></extension>",
				"r.zip", zip("r1/.project", dotProject("r1")));
		File dir = Files.createTempDirectory("site").toFile();
		// Named id plus .xml, because the server answers ?id=ID with DIR/ID.xml.
		Files.writeString(new File(dir, "remote.sample.xml").toPath(), remoteArchive("remote.sample", "sample.remote"));
		Files.writeString(new File(dir, "remote.missing.xml").toPath(), remoteArchive("remote.missing", "not.installed"));
		// Port 0 has the server take a free port.
		site = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RemoteHelpSite.java", "0", dir.getPath()).start();
		// Blocks until the server prints its port, which it does only once started.
		String port = new BufferedReader(new InputStreamReader(site.getInputStream())).readLine();
		// a site without the importable query answers 404 before the one that has it
		help.putBoolean("remoteHelpOn", true);
		// Each key holds a comma list, one entry per site, paired by position: "none" at /none,
		// then "site" at /help.
		help.put("remoteHelpName", "none,site");
		help.put("remoteHelpHost", "127.0.0.1,127.0.0.1");
		help.put("remoteHelpPath", "/none,/help");
		help.put("remoteHelpProtocol", "http,http");
		help.put("remoteHelpPort", port + "," + port);
		help.put("remoteHelpICEnabled", "true,true");
	}

	@AfterClass
	public static void stopRemoteSite() throws Exception {
		site.destroy();
		// Removes every key set above.
		help.clear();
	}

	@Test
	public void remoteSampleImportsLocalArchiveWithoutItsPostOp() {
		List<IStatus> logged = recordLog();
		int runs = ImportWizardWrapperIT.PostOp.runs;
		// The archive comes from the second site, and its zip from the installed sample.remote.
		ImportWizardWrapperIT.importWithWizard("remote.sample", "finishPressed");
		String warning = Messages.getString("ImportWizardWrapper_ERROR_POSTOP_MUST_BE_LOCAL");
		waitFor("the must be local warning", () -> logged.stream().anyMatch(s -> s.getMessage().equals(warning)));
		assertTrue(ResourcesPlugin.getWorkspace().getRoot().getProject("r1").isOpen());
		// The post operation comes from a remote archive, so it is refused with a warning and
		// never runs.
		assertEquals(runs, ImportWizardWrapperIT.PostOp.runs);
	}

	@Test
	public void remoteLookupFailuresGiveNotFound() {
		// Both sites answer 404, so the lookup gives null.
		assertNull("no site has it", ConfigurationHandler.getConfig("remote.unknown"));
		// parent names a bundle that is not installed, so no path is found.
		assertNull("its plug-in is not here", ConfigurationHandler.getArchivePath(ConfigurationHandler.getConfig("remote.missing")));
		// With remote help off, even an id the site has is not found. The setting is restored in
		// finally for the other tests.
		help.putBoolean("remoteHelpOn", false);
		try {
			assertNull("remote help is off", ConfigurationHandler.getConfig("remote.sample"));
		} finally {
			help.putBoolean("remoteHelpOn", true);
		}
	}

	@Test
	public void configurationSurvivesXmlRoundTrip() {
		IConfigurationElement local = Arrays.stream(Platform.getExtensionRegistry().getConfigurationElementsFor(
				"com.ibm.ccl.ua.wizards.importable")).filter(e -> "local.xml".equals(e.getAttribute("id"))).findFirst().get();
		String xml = ConfigurationSerializer.configToXML(local, 0);
		assertSame(local, new ConfigurationSerializer(new ByteArrayInputStream(xml.getBytes())).XMLtoConfig());
	}

	/**
	 * Compares by name, attributes and children, recursing into the children in order; it is not a
	 * check for identity.
	 */
	static void assertSame(IConfigurationElement expected, IConfigurationElement actual) {
		assertEquals(expected.getName(), actual.getName());
		for (String name : expected.getAttributeNames())
			assertEquals(expected.getAttribute(name), actual.getAttribute(name));
		// The XML carries the contributing plug-in as a parent attribute on each element. Example:
		// three attributes on local.xml read back as four.
		assertEquals("sample.remote", ConfigurationHandler.getContributingPlugin(actual));
		assertEquals(expected.getAttributeNames().length + 1, actual.getAttributeNames().length);
		assertEquals(expected.getChildren().length, actual.getChildren().length);
		for (int i = 0; i < expected.getChildren().length; i++)
			assertSame(expected.getChildren()[i], actual.getChildren()[i]);
	}
}
