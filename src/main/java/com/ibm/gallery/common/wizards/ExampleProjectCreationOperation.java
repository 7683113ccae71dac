/*
 * Imports example content, packaged as zip archives, into the Eclipse workspace, one wizard page
 * at a time. A page either carries an extension configuration element, whose "import" children
 * name zip paths inside the contributing plug-in, or plain string arrays whose sources are
 * downloaded from the page's remote wizard URL into a temporary zip in the workspace root. run
 * gives each page one unit of progress, createProject splits that unit among its imports, and
 * ZipImportUtil does the extraction. Helpers also create and configure projects and extract zip
 * entries confined to a target directory.
 */
package com.ibm.gallery.common.wizards;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.osgi.framework.Bundle;

/**
 * Execute the import
 */
public class ExampleProjectCreationOperation implements IRunnableWithProgress
{
	/**
	 * Starts as null and is handed out by getElementToOpen.
	 */
	private IResource elementToOpen = null;

	/**
	 * Pages are processed in array order, and each receives one unit of the overall progress.
	 */
	private ExampleProjectCreationWizardPage[] fPages;

	/**
	 * Set only by the two-argument constructor; the one-argument constructor leaves it null.
	 */
	private org.eclipse.ui.dialogs.IOverwriteQuery overwriteQuery;

	public ExampleProjectCreationOperation(ExampleProjectCreationWizardPage[] pages, org.eclipse.ui.dialogs.IOverwriteQuery newOverwriteQuery)
	{
		this.fPages = pages;
		overwriteQuery = newOverwriteQuery;
	}

	public ExampleProjectCreationOperation(ExampleProjectCreationWizardPage[] pages)
	{
		super();
		fPages = pages;
	}

	/**
	 * A null monitor is replaced so the calls below need no null checks. The total work equals the
	 * page count, and each page gets a one-tick sub-monitor. An exception from one page stops the
	 * remaining pages, but the finally block still calls done.
	 */
	public void run(IProgressMonitor monitor) throws java.lang.reflect.InvocationTargetException, InterruptedException
	{
		if (monitor == null)
			monitor = new NullProgressMonitor();

		try
		{
			monitor.beginTask(ExampleProjectMessages.getString("ExampleProjectCreationOperation.op_desc"), fPages.length); //$NON-NLS-1$

			// Fetched once and shared by every page, since referenced project names are resolved
			// against it.
			final org.eclipse.core.resources.IWorkspaceRoot root = com.ibm.ccl.ua.wizards.Activator.getWorkspace().getRoot();

			for (int i = 0; i < fPages.length; i++)
			{
				createProject(root, fPages[i], new org.eclipse.core.runtime.SubProgressMonitor(monitor, 1));
			}
		}
		finally
		{
			monitor.done();
		}
	}

	/**
	 * @return IResource
	 */
	public IResource getElementToOpen()
	{
		return elementToOpen;
	}

	/**
	 * Chooses its input by whether the page has a configuration element. Either branch begins
	 * nImports + 1 units of work, with one unit per import; for example, two imports give three
	 * units.
	 */
	private void createProject(IWorkspaceRoot root, ExampleProjectCreationWizardPage fPage, IProgressMonitor monitor)
		throws java.lang.reflect.InvocationTargetException, InterruptedException
	{
		IConfigurationElement desc = fPage.getConfigurationElement();
		if (desc != null)
		{
			IConfigurationElement[] imports = desc.getChildren("import"); //$NON-NLS-1$
			IConfigurationElement[] natures = desc.getChildren("nature"); //$NON-NLS-1$
			IConfigurationElement[] references = desc.getChildren("references"); //$NON-NLS-1$

			// Null child arrays count as zero, so the matching loops simply do not run.
			int nImports = imports == null ? 0 : imports.length;
			int nNatures = natures == null ? 0 : natures.length;
			int nReferences = references == null ? 0 : references.length;

			monitor.beginTask(ExampleProjectMessages.getString("ExampleProjectCreationOperation.op_desc_proj"), nImports + 1); //$NON-NLS-1$

			String name = fPage.getName();

			String[] natureIds = new String[nNatures];
			for (int i = 0; i < nNatures; i++)
				natureIds[i] = natures[i].getAttribute("id") ; //$NON-NLS-1$

			IProject[] referencedProjects = new IProject[nReferences];
			// The workspace root returns a project handle for each "id" whether or not that
			// project exists.
			for (int i = 0; i < nReferences; i++)
				referencedProjects[i] = root.getProject(references[i].getAttribute("id")) ; //$NON-NLS-1$

			for (int i = 0; i < nImports; i++)
				doImports(imports[i], new SubProgressMonitor(monitor, 1));
		}
		else {
                     // In this branch the page's arrays must be non-null. importDests and
                     // importSrcs are paired by index, so importDests needs at least as many
                     // entries as importSrcs.
                     String[] natureIds = fPage.natureIds;
                     String[] references = fPage.references;
                     String[] importDests = fPage.importDests;
	             String[] importSrcs = fPage.importSrcs;
                     String wizardPlugin = fPage.wizardPlugin;

			int nImports = importSrcs.length;
			int length = natureIds.length;
			int nReferences = references.length;

			monitor.beginTask(ExampleProjectMessages.getString("ExampleProjectCreationOperation.op_desc_proj"), nImports + 1); //$NON-NLS-1$

			String name = fPage.getName();

			IProject[] referencedProjects = new IProject[nReferences];
			for (int i = 0; i < nReferences; i++)
				referencedProjects[i] = root.getProject(references[i]) ;

			for (int i = 0; i < nImports; i++)
				doImports(importDests[i], importSrcs[i], wizardPlugin, fPage, new SubProgressMonitor(monitor, 1));
		}
	
	}

	/**
	 * Creates the project if it is missing and opens it if it is closed. The description is
	 * written back only when there are natures or references to set. Any CoreException is logged
	 * and rethrown wrapped in an InvocationTargetException.
	 */
	private IProject configNewProject(IWorkspaceRoot root, String name, String[] natureIds, IProject[] referencedProjects,
			IProgressMonitor monitor) throws java.lang.reflect.InvocationTargetException
	{
		try
		{
			IProject project = root.getProject(name);
			if (!project.exists())
				project.create(null);
			if (!project.isOpen())
				project.open(null);

			IProjectDescription desc = project.getDescription();
			boolean setDescriptor = false;
			if (natureIds.length > 0)
			{
				// setNatureIds replaces the project's whole nature list rather than adding to it.
				desc.setNatureIds(natureIds);
				setDescriptor = true;
			}
			if (referencedProjects.length > 0)
			{
				desc.setReferencedProjects(referencedProjects);
				setDescriptor = true;
			}
			if (setDescriptor)
			{
				project.setDescription(desc, new org.eclipse.core.runtime.SubProgressMonitor(monitor, 1));
			}

			return project;
		}
		catch (org.eclipse.core.runtime.CoreException e)
		{
			com.ibm.ccl.ua.wizards.Activator.logError("ExampleProjectCreationOperation configNewProject() ", e); //$NON-NLS-1$
                    e.printStackTrace();
			throw new java.lang.reflect.InvocationTargetException(e);
		}
	}

	/**
	 * Handles one configuration "import" element. A missing "src" attribute logs a warning and
	 * skips this import without failing. Otherwise the zip is located inside the bundle that
	 * contributed the element. Every exception is wrapped, so the caller sees a single failure
	 * type.
	 */
	private void doImports(IConfigurationElement curr, IProgressMonitor monitor)
		throws java.lang.reflect.InvocationTargetException, InterruptedException
	{
		try
		{
			String importPath = curr.getAttribute("src"); //$NON-NLS-1$
			if (importPath == null)
			{
				importPath = ""; //$NON-NLS-1$
				com.ibm.ccl.ua.wizards.Activator.logWarning("projectsetup descriptor: import missing"); //$NON-NLS-1$
				return;
			}

			org.osgi.framework.Bundle bundle = org.eclipse.core.runtime.Platform.getBundle(getContributingPlugin(curr));
			String installLocation = ZipImportUtil.getInstallLocation(bundle, importPath);

			ZipImportUtil.importZipFile(installLocation, monitor);

		}
		catch (Exception e)
		{
			com.ibm.ccl.ua.wizards.Activator.logWarning("ExampleProjectCreationOperation doImports() " + e); //$NON-NLS-1$
                    e.printStackTrace();
			throw new java.lang.reflect.InvocationTargetException(e);
		}
	}
	
	/**
	 * String-based variant. A null src is skipped with a warning, as in the configuration variant.
	 * Otherwise the archive is downloaded through the page's remote wizard URL and then handed to
	 * ZipImportUtil.
	 */
	private void doImports(String dest, String src, String contributingPlugin,
			ExampleProjectCreationWizardPage thisPage, IProgressMonitor monitor)
		throws java.lang.reflect.InvocationTargetException, InterruptedException
	{
		ZipFile zipFile = null;
		try
		{
			String importPath = src;
			if (importPath == null)
			{
				importPath = ""; //$NON-NLS-1$
				com.ibm.ccl.ua.wizards.Activator.logWarning("projectsetup descriptor: import missing"); //$NON-NLS-1$
				return;
			}

			zipFile = getRemoteZipFileFromStream(importPath, contributingPlugin,
					thisPage.remoteWizURL);
			ZipImportUtil.importZipFile(zipFile, monitor);

		}
		catch (Exception e)
		{
			com.ibm.ccl.ua.wizards.Activator.logWarning("ExampleProjectCreationOperation doImports() " + e); //$NON-NLS-1$
                    e.printStackTrace();
			throw new java.lang.reflect.InvocationTargetException(e);
		}
	}

	/**
	 * Walks up the parent chain from a configuration element until it reaches the owning
	 * IExtension, and returns that extension's namespace identifier. Returns null if the chain
	 * ends first.
	 */
	private String getContributingPlugin(IConfigurationElement configurationElement)
	{
		Object obj = configurationElement;
		while (obj != null)
		{
			if (obj instanceof IExtension)
				return ((IExtension) obj).getNamespaceIdentifier();
			obj = ((IConfigurationElement) obj).getParent();
		}
		return null;
	}
	
        /**
         * Resolves pluginRelativePath against the bundle's root entry. FileLocator.toFileURL turns
         * that into a local file URL that ZipFile can open. An IOException becomes a CoreException
         * with ERROR severity, and the message is prefixed with the path.
         */
        private ZipFile getZipFileFromPluginDir(String pluginRelativePath, String symbolicName)
		throws CoreException
	{
		try
		{
			Bundle bundle = Platform.getBundle(symbolicName);
			URL starterURL = new URL(bundle.getEntry("/"), pluginRelativePath); //$NON-NLS-1$
			return new ZipFile(FileLocator.toFileURL(starterURL).getFile());
		}
		catch (IOException e)
		{
			String message = pluginRelativePath + ": " + e.getMessage(); //$NON-NLS-1$
			IStatus status = new Status(IStatus.ERROR,"com.ibm.ccl.ua.wizards",IStatus.ERROR,message,e);
			throw new CoreException(status);
		}
	}
	
	/**
	 * Builds a reader URL from the base. For example, base "B", plugin "p" and source "s" give
	 * "B/mapper/importFileReader?pluginName=p&importSrc=s".
	 */
	private ZipFile getRemoteZipFileFromStream(String pluginRelativePath,
			String symbolicName, String remoteWizURL) throws CoreException
	{
		try
		{
			String wizardPathString;
			// The trailing-slash check keeps exactly one slash between the base and "mapper".
			if(remoteWizURL.endsWith("/"))
				wizardPathString = remoteWizURL + "mapper/importFileReader" + '?'
					+ "pluginName" + '=' + symbolicName + "&importSrc=" + pluginRelativePath;
			else
			wizardPathString = remoteWizURL + "/mapper/importFileReader" + '?'
				+ "pluginName" + '=' + symbolicName + "&importSrc=" + pluginRelativePath;
			
			
			URL remoteImportFileURL = new URL(wizardPathString);
			IWorkspace userWorkspace = ResourcesPlugin.getWorkspace();
			String workspaceLocation = userWorkspace.getRoot().getLocation().toOSString();
			// The download always lands on the same file in the workspace root, so each import
			// overwrites the previous one.
			File zipToImport = new File(workspaceLocation
					+ "//tempsample.zip");
			// try-with-resources closes both streams, and so flushes the file, before the ZipFile
			// below opens it. The copy uses 1024-byte chunks and ends when read returns zero or
			// less.
			try (InputStream in = remoteImportFileURL.openStream();
					OutputStream out = new FileOutputStream(zipToImport))
			{
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0)
				{
					out.write(buf, 0, len);
				}
			}
			return new ZipFile(workspaceLocation + "//tempsample.zip");
		}
		catch (IOException e)
		{
			String message = pluginRelativePath + ": " + e.getMessage(); //$NON-NLS-1$
			IStatus status = new Status(IStatus.ERROR,"com.ibm.ccl.ua.wizards",IStatus.ERROR,message,e);
			throw new CoreException(status);
		}
	}
	
	/**
	 * Extracts every file entry of srcZipFile under destDirectory. Directory entries are not
	 * created themselves; they appear through mkdirs on the parents of files. This method owns
	 * srcZipFile and always closes it, so callers must not reuse it.
	 */
	private void importFilesFromZip(ZipFile srcZipFile, File destDirectory,
		IProgressMonitor monitor) throws IOException, FileNotFoundException, InterruptedException
	{
		try
		{
			Enumeration e = srcZipFile.entries();
			while (e.hasMoreElements())
			{
				ZipEntry zipEntry = (ZipEntry) e.nextElement();
				File file = new File(destDirectory, zipEntry.getName());
				if (!zipEntry.isDirectory())
				{
					// Rejects entries whose resolved path escapes the target, such as a name
					// starting with "../".
					if (!isWithinDirectory(destDirectory, file))
					{
						throw new IOException("Zip entry is outside of the target directory: " + zipEntry.getName()); //$NON-NLS-1$
					}
					File parentFile = file.getParentFile();
					if (parentFile != null && !parentFile.exists())
					{
						parentFile.mkdirs();
					}
					Path path = new Path(file.getPath());
					// .java entries are read as ISO-8859-1 and rewritten in the workspace's
					// default encoding. All other entries are copied byte for byte.
					if(path.getFileExtension() != null && path.getFileExtension().equals("java")) {					
						InputStreamReader is = null;
						OutputStreamWriter os = null;
						try {
							is = new InputStreamReader(srcZipFile
									.getInputStream(zipEntry), "ISO-8859-1");
							os = new OutputStreamWriter(
									new FileOutputStream(file), ResourcesPlugin
											.getEncoding());
							// 102400-character buffer, so a file of 250000 characters is copied in
							// three reads.
							final int BUF_SIZE = 102400;
							char[] buffer = new char[BUF_SIZE];
							for (;;) {
								int len = is.read(buffer);
								if (len < 0) 
									break;
								os.write(buffer, 0, len);
						}
						} finally {
								if(is != null) is.close();
								if(os != null) os.close();
						}
					} else {
						InputStream is = null;
						OutputStream os = null;
						try {
							is = srcZipFile.getInputStream(zipEntry);
							os = new FileOutputStream(file);
							final int BUF_SIZE = 102400;
							byte[] buffer = new byte[BUF_SIZE];
							for (;;) {
								int len = is.read(buffer);
								if (len < 0) 
									break;
								os.write(buffer, 0, len);
							}
						} catch (Exception except) {
						
						} finally {
							if(is != null) is.close();
							if(os != null) os.close();
						}
							
					}
				}
				// Each entry, directories included, counts as one unit of work. Cancellation is
				// checked only after an entry is fully written.
				monitor.worked(1);
				if (monitor.isCanceled())
				{
					throw new InterruptedException();
				}
			}
		}
		finally
		{
			// Runs even after an exception or cancellation, so the archive is released and the
			// monitor is finished.
			srcZipFile.close();
			monitor.done();
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the comparison. Appending the
	 * separator stops a sibling from matching: with directory "/a/dest", "/a/destx/f" fails
	 * because it does not start with "/a/dest/".
	 */
	private static boolean isWithinDirectory(File directory, File file) throws IOException
	{
		String dirPath = directory.getCanonicalPath();
		if (!dirPath.endsWith(File.separator))
			dirPath += File.separator;
		return file.getCanonicalPath().startsWith(dirPath);
	}
}
