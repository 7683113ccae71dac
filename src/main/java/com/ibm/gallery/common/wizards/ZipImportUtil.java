package com.ibm.gallery.common.wizards;

import java.io.IOException;
import java.net.URL;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;

/**
 * Class used to import zip files of projects into the workspace
 */
public class ZipImportUtil {
		
		
		/**
		 * Runs the import as one workspace operation on the root. AVOID_UPDATE holds back resource
		 * change notifications until the whole runnable finishes. Import failures reach the caller
		 * as CoreException.
		 */
		public static void importZipFile(String fullyResolvedLocation, IProgressMonitor top) throws Exception {
				IWorkspaceRunnable runnable = new PathZipImportRunnable(fullyResolvedLocation);				
				ResourcesPlugin.getWorkspace().run(runnable, ResourcesPlugin.getWorkspace().getRoot(), 
																					 IWorkspace.AVOID_UPDATE,	top);				
		}
		
		/**
		 * Convenience method that locates the resource identified by the bundle relative path and then calls
		 * importZipFile(String, IProgressMonitor)
		 * 
		 * @param bundle The bundle containing the resource to import
		 * @param pluginRelativePath The path to the resource inside the bundle
		 * @param monitor An existing progress monitor
		 * 
		 * @throws Exception
		 */
		public static void importZipFile(Bundle bundle, String pluginRelativePath,
					IProgressMonitor monitor) throws Exception {
				
			// Assert throws AssertionFailedException here, so a missing bundle or resource fails
			// before any workspace work starts.
			Assert.isNotNull(bundle, "Bundle parameter was null");
			
			String installLocation = getInstallLocation(bundle, pluginRelativePath);
			Assert.isNotNull(installLocation, "Could not find path to project interchange file");
			
			importZipFile(installLocation, monitor);
		}
		
		protected static String getInstallLocation(Bundle b, String fileName) throws IOException {
			
			Assert.isNotNull(b, "Bundle was null");
			
			// FileLocator.find returns null when the path is not inside the bundle.
			URL fileURL = FileLocator.find(b, new Path(fileName), null);
			Assert.isNotNull(fileURL, "FileLocator#find(Bundle,IPath,Map) returned null for Bundle: " + b.getSymbolicName() +
					" path: " + fileName );
			
			// toFileURL gives a local file, extracting it from a packed bundle if needed, so the
			// path can be opened as a ZipFile.
			return FileLocator.toFileURL(fileURL).getPath();
		}
		
		/**
		 * The runnable always closes zipToImport when it ends, even on failure, so callers must
		 * not use it afterwards.
		 */
		public static void importZipFile(ZipFile zipToImport, IProgressMonitor top) throws Exception {
			IWorkspaceRunnable runnable = new FileZipImportRunnable(zipToImport);				
			ResourcesPlugin.getWorkspace().run(runnable, ResourcesPlugin.getWorkspace().getRoot(), 
																				 IWorkspace.AVOID_UPDATE,	top);				
	}
}
