/*
 * Acts as a live help action: it takes an importable ID, looks up its configuration element and
 * archive path, and schedules a workspace job that opens the external project import wizard on the
 * UI thread. If no path is found, it logs a warning and reports it through the status manager
 * instead. When the wizard returns OK, the configuration tree is walked to switch perspective,
 * rewrite project natures and references, and open a file. It then runs an optional post operation
 * named in the configuration. run reads importableID, so setInitializationString must come first;
 * preRun and postRun are empty hooks around the scheduling.
 */
package com.ibm.ccl.ua.wizards;

import com.ibm.ccl.ua.wizards.util.PerspectiveSwitchUtility;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.help.ILiveHelpAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.statushandlers.IStatusAdapterConstants;
import org.eclipse.ui.statushandlers.StatusAdapter;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.ui.wizards.datatransfer.ExternalProjectImportWizard;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

public class ImportWizardWrapper implements ILiveHelpAction {

	/**
	 * The element and attribute names read from configuration elements; each indented group lists
	 * the attributes belonging to the element constant above it.
	 */
	public static final String IMPORT_EXTENSION_POINT = "importable";
	
	public static final String ARCHIVE_ELEMENT = "archive";
		public static final String SOURCE_ATTR = "src";
		public static final String PLUGIN_ATTR = "plugin";
		public static final String POSTOP_ATTR = "postOperation";
		public static final String FINAL_PERSP_ATTR = "finalPerspective";
		public static final String PREFERRED_PERSP_ATTR = "preferredPerspective";
		
	public static final String PROJECT_ELEMENT = "project";
		public static final String NAME_ATTR = "name";
		public static final String NATURES_ATTR = "natures";
		public static final String REFERENCES_ATTR = "references";
		public static final String OPEN_ATTR = "open";
		public static final String PARENT_ATTR = "parent";
	
	public static final String NONE = "NONE";
	
	private IConfigurationElement localConfig = null;
	/**
	 * Written by validateFileOpen on each call, so it only holds the file found for the most
	 * recently handled project element.
	 */
	private IResource resource;
	
	/**
	 * Lookup key passed to ConfigurationHandler.getConfig; stays null until
	 * setInitializationString is called.
	 */
	protected String importableID ;
	protected boolean foundLocal = false;
	protected boolean foundRemote = false;		
	
	public void setInitializationString(String data) {
		importableID = data;
	}

	public void run() {

		preRun();
		String path = null;

		// A null element leaves path null, so a missing configuration and a missing archive path
		// both end in the same warning branch.
		IConfigurationElement element = ConfigurationHandler.getConfig(importableID);
		if (element != null) {
			// Get the path to the archive
			path = ConfigurationHandler.getArchivePath(element);
		}
		
		// Only null is rejected here; an empty path still schedules the job, where runWizard
		// treats it as an import that succeeded.
		if (path == null) {
			Status status = new Status(IStatus.WARNING,
					"com.ibm.ccl.ua.wizards",
					Messages.getString("ConfigurationHandler_ERROR_SAMPLE_NOT_FOUND")); //$NON-NLS-1$
			CoreException ex = new CoreException(status);
			Activator.logError("Exception in ImportWizardWrapper: ", ex);
			StatusAdapter adapter = new StatusAdapter(status);
			adapter.setProperty(IStatusAdapterConstants.EXPLANATION_PROPERTY,"This error can occur if a required plugin has not been installed, commonly seen in projects which require optional install components.");
			adapter.setProperty(IStatusAdapterConstants.HINT_PROPERTY,"This error can occur if a required plugin has not been installed, commonly seen in projects which require optional install components.");
			// No job is scheduled after this report, so no wizard opens and no post-import
			// settings are applied.
			StatusManager.getManager().handle(adapter, StatusManager.BLOCK);

			return;
		}
		
		// The job runs asynchronously, so postRun is called right after scheduling and usually
		// before the wizard has even opened.
		ProjectJob job = new ProjectJob("Eclipse Project Import", path, element);
		job.schedule();
		
		postRun(path);
	}

	public void preRun() {}
	
	public void postRun(String path) {}		
	
	/**
	 * Workspace job that runs the project import wizard on the UI thread and
	 * reports the outcome as its status.
	 */
	private class ProjectJob extends WorkspaceJob
	{
		private String archivePath;
		private IConfigurationElement element;
		public ProjectJob(String name, String path, IConfigurationElement element) {
			super(name);
			archivePath = path;
			this.element = element;
		}
		/**
		 * Runs on a worker thread; syncExec blocks it until the wizard and all post-import steps
		 * finish on the UI thread, so getStatus reads the status that run just set.
		 */
		public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
			RunnableWizardDelegate runnableWizard = new RunnableWizardDelegate(archivePath, element);
			Display.getDefault().syncExec(runnableWizard);
			
			return runnableWizard.getStatus();
		}
		
	}
	/**
	 * Opens the external project import wizard for the archive and, once the
	 * import is finished, applies the post-import settings from the configuration.
	 */
	private class RunnableWizardDelegate implements Runnable
	{
		/**
		 * Stays null until run completes; after that it is OK when the wizard finished, otherwise
		 * CANCEL.
		 */
		private Status status = null;
		private String archivePath;
		private IConfigurationElement element;
		public RunnableWizardDelegate(String archivePath, IConfigurationElement element) {
			this.archivePath = archivePath;
			this.element = element;
		}
		
		public void run() {
			// Post-import steps run only when the wizard returns OK; cancelling, a missing window
			// or an exception all skip them.
			if (runWizard() == Window.OK)
			{
				status = new Status(IStatus.OK, "com.ibm.ccl.ua.wizards", "Project Imported");
				runPostops();
			}
			else
			{
				status = new Status(IStatus.CANCEL, "com.ibm.ccl.ua.wizards", "Cancelled Project Import");
			}
		}
		
		public IStatus getStatus()
		{
			return status;
		}
		
		public int runWizard()
		{
			// An empty archive path skips the wizard and counts as OK, so the configuration is
			// still applied to projects already in the workspace.
			if (archivePath.equals(""))
				return Window.OK;
			
			try {
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				if (window == null) {
					return Window.CANCEL;
				}
				
				IStructuredSelection selection = new StructuredSelection();
				ExternalProjectImportWizard wizard = new ExternalProjectImportWizard(archivePath);
				wizard.init(PlatformUI.getWorkbench(), selection);
				Shell shell = window.getShell();
				// Restores and activates the workbench shell so the modal dialog appears in front
				// of the user.
				shell.setMinimized(false);
				shell.forceActive();
				WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
				dialog.create();
				dialog.open();
				return dialog.getReturnCode();
			} 
			catch (Exception e)
			{
				Activator.logError("Exception in ImportWizardWrapper: ", e);
				e.printStackTrace();
			}
			return Window.CANCEL;
		}
		
		public void runPostops()
		{
			// The configuration tree is applied first, so perspective and project changes are in
			// place before the post operation runs.
			iterateThroughConfig(element);
			execPostOperation(element);
		}
		
		/**
		 * Pre-order, depth-first walk: each element is handled before its children, and elements
		 * with other names are only descended into.
		 */
		public void iterateThroughConfig(IConfigurationElement config)
		{
			String name = config.getName();
			
			if (name.equals(ARCHIVE_ELEMENT))
			{
				validatePerspective(config);
			}
			else if (name.equals(PROJECT_ELEMENT))
			{
				validateProjectDescription(config);
			}
			
			IConfigurationElement[] children = config.getChildren();
			for(int i = 0; i < children.length; i++)
			{
				iterateThroughConfig(children[i]);
			}
		}
		
		public void execPostOperation(IConfigurationElement config)
		{
			// The post operation is read only from the element passed in, the top-level
			// configuration, not from its children.
			String postOpClass = config.getAttribute(POSTOP_ATTR);
			if (postOpClass != null && !postOpClass.equals(""))
			{
				try {
					// Instantiates the class named by the attribute; a result that is not an
					// IOperation is logged as a warning and never executed.
					Object postOp = config.createExecutableExtension(POSTOP_ATTR);
					if (postOp != null && postOp instanceof IOperation)
					{	
						((IOperation)postOp).execute();
					} else
					{
						Activator.logWarning(Messages.getString("ImportWizardWrapper_ERROR_POSTOP_MUST_BE_LOCAL"));
					}
				} catch (CoreException e) {
					Activator.logError("ImportWizardWrapper execPostOperation() ", e);
				}
			}
		}
		
		public void validatePerspective(IConfigurationElement config)
		{
			// Without a final perspective nothing changes; the preferred list is optional and null
			// is passed when it is absent.
			String perspective = config.getAttribute(FINAL_PERSP_ATTR);
			
			if (perspective != null)
			{
				ArrayList<String> preferred = null;
				String perspectives = config.getAttribute(PREFERRED_PERSP_ATTR);
				if (perspectives != null)
				{
					// Split on commas without trimming, so "a,b" gives [a, b] but "a, b" gives [a,
					// " b"].
					String[] array = perspectives.split(",");
					preferred = new ArrayList<String>(Arrays.asList(array));
					
				}			
				PerspectiveSwitchUtility.updatePerspective(perspective, preferred);
			}
		}
		
		/**
		 * Validates the project description has data on referenced projects, natures, etc. It will
		 * import the data appropriately and set the descriptor to the newly imported project.
		 */
		public void validateProjectDescription(IConfigurationElement config)
		{
			IWorkspaceRoot root = Activator.getWorkspace().getRoot();
			// The project must already exist in the workspace; if it does not, its description,
			// references and file are all left alone.
			IProject project =root.getProject(config.getAttribute(NAME_ATTR));
			
			if (!project.exists()) return;
			
			String[] natures = new String[] {};
			String[] references = new String[] {};
			 
			
			// These values replace the project's whole nature and reference lists rather than
			// adding to them; for example "x,y" becomes the two IDs x and y.
			if (config.getAttribute(NATURES_ATTR) != null)
				natures = config.getAttribute(NATURES_ATTR).split(",");
			if (config.getAttribute(REFERENCES_ATTR) != null)
				references = config.getAttribute(REFERENCES_ATTR).split(",");
			
			IProject[] referencedProjects = new IProject[references.length];
			for(int r = 0; r < referencedProjects.length; r++)
			{
				referencedProjects[r] = root.getProject(references[r]);
			}
			
			try {
				IProjectDescription desc = project.getDescription();
				boolean setDescriptor = false;
				if (natures.length > 0) {
					desc.setNatureIds(natures);
					setDescriptor = true;
				}
				if (referencedProjects.length > 0){
					desc.setReferencedProjects(referencedProjects);
					setDescriptor = true;
				}
				
				// The description is written back only when at least one of natures or references
				// was configured.
				if (setDescriptor){
					project.setDescription(desc, null);
				}
			} catch (CoreException e){
				Activator.logError("ImportWizardWrapper validateProjectDescription() ", e);
				e.printStackTrace();
			}
			
			validateFileOpen(config.getAttribute(OPEN_ATTR), project);
			
		}
		
		public void validateFileOpen(String file, IProject project)
		{
			// With no open attribute, nothing is opened or selected.
			if (file == null) return;
			
			// The path is resolved relative to the project; findMember returns null when nothing
			// exists there.
			resource = project.findMember(new Path(file));
			
			// Only files are opened; a folder or missing path is ignored.
			if(resource != null && resource.getType() == IResource.FILE) {
				final IWorkbenchWindow window = Workbench.getInstance().getActiveWorkbenchWindow();
		        if (window == null)
		            return;
		        final Shell shell = window.getShell();
		        final IWorkbenchPage activePage = window.getActivePage();
		        // Without an active page, the file is neither opened nor selected.
		        if(activePage != null) {
		        	Display display = shell.getDisplay();
		        	// This code already runs on the UI thread. asyncExec therefore opens the
		        	// editor after the current syncExec returns, so the selection below happens
		        	// first. It keeps its own file, since the next project's file replaces the field
		        	// before it runs.
		        	final IFile fileToOpen = (IFile) resource;
		        	display.asyncExec(new Runnable() {
						public void run() {
							try {
								IDE.openEditor(activePage, fileToOpen, true);
							} catch(Exception e) {
								Activator.log(e);
							}
						}
					});
					// Selects and reveals the file in the window's views, before the queued editor
					// open runs.
					BasicNewResourceWizard.selectAndReveal(resource, activePage.getWorkbenchWindow());
				}
				return;
			}
		}
		
	}

}
