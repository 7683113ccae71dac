/*
 * Opens the zip at a stored file path and imports each top-level entry of the archive into a
 * workspace project named after that entry, creating and opening the project as needed. Progress
 * gives one unit per entry, each split into four steps: open an existing closed project, create a
 * missing one, open it if still closed, then copy the files. Any failure is wrapped in an error
 * CoreException, and an opened zip is closed whether or not the import succeeds.
 */
package com.ibm.gallery.common.wizards;

import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.ui.internal.wizards.datatransfer.ZipLeveledStructureProvider;
import org.eclipse.ui.wizards.datatransfer.ImportOperation;

class PathZipImportRunnable implements IWorkspaceRunnable {
		
		private final String fullyResolvedLocation;
		
		PathZipImportRunnable(String location) {
				fullyResolvedLocation = location;
		}

		/**
		 * Runs the workspace runnable to import the artifact located at {@link #fullyResolvedLocation}
		 */
		public void run(IProgressMonitor monitor) throws CoreException {
				// Declared outside the try so the finally block can close it; it stays null if
				// opening the file fails.
				ZipFile zip = null;
				try {
						SubMonitor mon = SubMonitor.convert(monitor); // For convenience
						zip = new ZipFile(fullyResolvedLocation);						
						ZipLeveledStructureProvider zipStructure = new ZipLeveledStructureProvider(zip);						
						List<ZipEntry> list = (List<ZipEntry>) zipStructure.getChildren(zipStructure.getRoot());
						mon.beginTask("", list.size());
						
						for (ZipEntry element : list) {
								
								SubMonitor parts = SubMonitor.convert(mon.newChild(1)); // For convenience								
								parts.beginTask("", 4);
								
								// Peek at the project name, make sure the project exists and is open
								String name = element.getName();
								IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
								
								// An existing but closed project is opened here, so the later open
								// check only records its unit of work.
								if(!project.isOpen() && project.exists())
									project.open(parts.newChild(1));
								else 
									parts.worked(1);
								
								// A newly created project is still closed, so the check below
								// opens it.
								if(!project.exists())
									project.create(parts.newChild(1));
								else
									parts.worked(1);
								
								if(!project.isOpen())
									project.open(parts.newChild(1));
								else
									parts.worked(1);
								
								// Targets are resolved from the project prepared above, so each entry
								// lands in it without the archive's top folder.
								ImportOperation op = new ImportOperation(project.getFullPath(), element, zipStructure,
												new PathImportOverwriteQuery(PathZipImportRunnable.this));
								op.setCreateContainerStructure(false);
								
								// Copies the entry's files; on conflicts PathImportOverwriteQuery
								// is asked and always answers ALL.
								op.run(parts.newChild(1));
						}						
						
				} catch(Exception e) {
						
					IStatus status = new Status(IStatus.ERROR, "com.ibm.ccl.ua.wizards", "Error during import", e);
					throw new CoreException(status);
					
				} finally {
						if(zip != null) {
								try {
										// A failure to close is ignored, so it cannot replace the
										// import result or a CoreException already being thrown.
										zip.close();
								} catch(IOException e) {
										// Do nothing
								}
						}
				}
		}
}
