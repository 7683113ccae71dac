/*
 * Tests the three forms of ZipImportUtil.importZipFile (a file path, an entry in a bundle and an
 * open ZipFile) and the errors each reports. The zips are built in memory. Each top-level folder
 * is expected to become an open project of that name holding the files under that folder. A
 * project that already exists is reused.
 */
package com.ibm.gallery.common.wizards;

import static com.ibm.ccl.ua.wizards.TestSupport.installPlugin;
import static com.ibm.ccl.ua.wizards.TestSupport.zip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.AssertionFailedException;
import org.eclipse.core.runtime.CoreException;
import org.junit.Test;
import org.osgi.framework.Bundle;

/** Job 4: the three public forms of ZipImportUtil.importZipFile. */
public class ZipImportUtilIT {

	static File zipFile(String... entries) throws Exception {
		File file = File.createTempFile("projects", ".zip");
		Files.write(file.toPath(), zip(entries));
		return file;
	}

	static IProject project(String name) {
		return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
	}

	/** The project's files, leaving out those the workspace makes (.project, .settings). */
	static String[] members(IProject project) throws CoreException {
		StringBuilder names = new StringBuilder();
		project.accept(r -> {
			if (r.getType() == IResource.FILE && !r.getProjectRelativePath().toString().startsWith("."))
				names.append(r.getProjectRelativePath()).append(' ');
			return true;
		});
		// Example: z1 yields "b.txt src/a.txt ", which trims and splits to {"b.txt", "src/a.txt"}.
		String[] sorted = names.toString().trim().split(" ");
		Arrays.sort(sorted);
		return sorted;
	}

	static String contents(IFile file) throws Exception {
		return new String(file.getContents().readAllBytes(), "UTF-8");
	}

	@Test
	public void importsEachTopFolderAsProject() throws Exception {
		// z1 already holds b.txt with "old". The import must reuse the project and replace that
		// content with "b".
		project("z1").create(null);
		project("z1").open(null);
		project("z1").getFile("b.txt").create(new ByteArrayInputStream("old".getBytes()), true, null);
		ZipImportUtil.importZipFile(zipFile("z1/src/a.txt", "a", "z1/b.txt", "b", "z2/doc/c.txt", "c").getPath(), null);
		assertTrue(project("z1").isOpen() && project("z2").isOpen());
		assertArrayEquals(new String[] { "b.txt", "src/a.txt" }, members(project("z1")));
		assertArrayEquals(new String[] { "doc/c.txt" }, members(project("z2")));
		assertEquals("b", contents(project("z1").getFile("b.txt")));
	}

	@Test
	public void importsFromBundle() throws Exception {
		// A bundle with no extensions, only projects.zip.
		Bundle bundle = installPlugin("zip.bundle", "", "projects.zip", zip("z3/a.txt", "a"));
		ZipImportUtil.importZipFile(bundle, "projects.zip", null);
		assertEquals("a", contents(project("z3").getFile("a.txt")));
	}

	@Test
	public void importsFromZipFileAndClosesIt() throws Exception {
		ZipFile zip = new ZipFile(zipFile("z4/a.txt", "a"));
		ZipImportUtil.importZipFile(zip, null);
		assertEquals("a", contents(project("z4").getFile("a.txt")));
		// A closed ZipFile throws IllegalStateException from entries(), which shows the import
		// closed it.
		assertThrows(IllegalStateException.class, () -> zip.entries());
	}

	@Test
	public void failuresAreReported() throws Exception {
		// The prefix that the assertion adds to a null argument's message is removed before
		// comparing.
		assertEquals("Bundle parameter was null", assertThrows(AssertionFailedException.class,
				() -> ZipImportUtil.importZipFile(null, "projects.zip", null)).getMessage().replace("null argument:", ""));
		Bundle bundle = installPlugin("zip.empty", "");
		// A bundle without the entry fails with a message containing "returned null".
		assertTrue(assertThrows(AssertionFailedException.class, () -> ZipImportUtil.importZipFile(bundle, "none.zip", null))
				.getMessage().contains("returned null"));
		// The empty temporary file is not a valid zip, so the import fails with a CoreException.
		File notZip = File.createTempFile("broken", ".zip");
		assertThrows(CoreException.class, () -> ZipImportUtil.importZipFile(notZip.getPath(), null));
	}
}
