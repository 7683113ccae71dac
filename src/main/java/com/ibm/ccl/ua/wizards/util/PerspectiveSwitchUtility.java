package com.ibm.ccl.ua.wizards.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPluginContribution;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.activities.IActivityManager;
import org.eclipse.ui.activities.IIdentifier;
import org.eclipse.ui.activities.IWorkbenchActivitySupport;
import org.eclipse.ui.activities.WorkbenchActivityHelper;
import org.eclipse.ui.internal.IPreferenceConstants;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.eclipse.ui.internal.util.PrefUtil;
import org.eclipse.ui.internal.wizards.newresource.ResourceMessages;

public class PerspectiveSwitchUtility {

	private static String WINDOW_PROBLEMS_TITLE = ResourceMessages.NewProject_errorOpeningWindow;
	
	/**
	 * Possibly switch to the given perspective, if no other perspective from the given list 
	 * is currently open.  Switching perspectives may open a user prompt, depending on the 
	 * current user settings.
	 */
	public static void updatePerspective(String perspectiveId, ArrayList<String>perspectiveIds) {
		// A null list is replaced so the contains/add below work. A non-null list belongs to the
		// caller and is modified in place.
		if(perspectiveIds == null) {
			perspectiveIds = new ArrayList<String>();
		}
		
		// The target is added so that a page already showing it counts as "already in a matching
		// perspective" and no switch happens.
		if(!perspectiveIds.contains(perspectiveId)) {
			perspectiveIds.add(perspectiveId);
		}
		
		IPreferenceStore apiStore = PrefUtil.getAPIPreferenceStore();
		boolean noNewPerspective = apiStore.getString("PROJECT_OPEN_NEW_PERSPECTIVE")
				.equals("NO_NEW_PERSPECTIVE");
		IPreferenceStore store = IDEWorkbenchPlugin.getDefault().getPreferenceStore();
		String promptOption = store.getString("SWITCH_PERSPECTIVE_ON_PROJECT_CREATION");
		// Processing stops only when the switch preference is not "prompt" and the API store says
		// NO_NEW_PERSPECTIVE. Either setting can keep the switch going.
		boolean pref = MessageDialogWithToggle.PROMPT.equals(promptOption) || !noNewPerspective;
		if (!pref) {
			return;
		}
		
		if (perspectiveId == null) {
			return;
		}
		
		IPerspectiveDescriptor finalPerspective = PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(perspectiveId);
		
		// The descriptor must be an IPluginContribution for the cast below and for building the
		// unified activity id.
		if (finalPerspective == null || finalPerspective instanceof IPluginContribution == false) {
			IDEWorkbenchPlugin.log("Unable to find persective " + perspectiveId + " in BasicNewProjectResourceWizard.updatePerspective"); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		
		// enable the perspective's activity
		IPluginContribution pc = (IPluginContribution)finalPerspective;
		
		if (pc.getPluginId() != null) {
			IWorkbenchActivitySupport workbenchActivitySupport = PlatformUI.getWorkbench().getActivitySupport();
			IActivityManager manager = workbenchActivitySupport.getActivityManager();
			IIdentifier id = manager.getIdentifier(WorkbenchActivityHelper.createUnifiedId(pc));
			Set activityIds = id.getActivityIds();
			if (!activityIds.isEmpty()) {
				// The enabled set is copied and merged with the perspective's activities. The
				// workbench is only updated when addAll actually added an id.
				Set<String> enabledIds = new HashSet(manager.getEnabledActivityIds());
				boolean changed = enabledIds.addAll(activityIds);
				if (changed)
					workbenchActivitySupport.setEnabledActivityIds(enabledIds);
			}
		}
		
		// the active workbench window, if any
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		
		// check to see if we are running in a window
		if(window != null) {
			// If the active page already shows one of the given perspectives, don't switch.
			IWorkbenchPage page = window.getActivePage();
			if (page != null) {
				IPerspectiveDescriptor pd = page.getPerspective();
				if(pd != null && perspectiveIds.contains(pd.getId())) {
					return;
				}
			}
			
			if (!confirmPerspectiveSwitch(window, finalPerspective)) {
				return;
			}
		}
		
		// get the perspective open mode from the workbench preferences
		int mode = WorkbenchPlugin.getDefault().getPreferenceStore().getInt("OPEN_PERSPECTIVE_MODE");
		// OPM_NEW_WINDOW opens a new window. Any other value replaces the perspective in the active
		// page.
		boolean changePerspective = (mode != IPreferenceConstants.OPM_NEW_WINDOW);
		
		if (changePerspective) {
			replaceCurrentPerspective(finalPerspective);
		}
		else {
			openInNewWindow(finalPerspective);
		}
	}
	
	/**
	 * Ask if we can switch to another perspective
	 * @param window - the workbench window
	 * @param finalPerspective - the perspective we'd like to switch to.
	 * @return true if the switch should happen
	 */
	private static boolean confirmPerspectiveSwitch(IWorkbenchWindow window, IPerspectiveDescriptor finalPerspective) {
		IPreferenceStore store = IDEWorkbenchPlugin.getDefault().getPreferenceStore();
		String promptOption = store.getString("SWITCH_PERSPECTIVE_ON_PROJECT_CREATION");
		// Without "prompt", only "always" switches. Any other stored value declines silently.
		if (!MessageDialogWithToggle.PROMPT.equals(promptOption)) {
			return MessageDialogWithToggle.ALWAYS.equals(promptOption);
		}
		
		// query the user
		String desc = finalPerspective.getDescription();
		String message = null;
		// A null or empty description selects the message variant that has no description
		// placeholder.
		if (desc == null || desc.length() == 0) {
			message = NLS.bind(ResourceMessages.NewProject_perspSwitchMessage,finalPerspective.getLabel()); 
		} else {
			message = 
				NLS.bind(ResourceMessages.NewProject_perspSwitchMessageWithDesc, new String[] {finalPerspective.getLabel(), desc});
		}
		// Because the store and key are passed, the dialog itself saves the remembered answer
		// under SWITCH_PERSPECTIVE_ON_PROJECT_CREATION when the toggle is checked.
		MessageDialogWithToggle dialog =
				MessageDialogWithToggle
						.openYesNoQuestion(
								window.getShell(),
								ResourceMessages.NewProject_perspSwitchTitle,
								message,
								null /* use default message for "remember my decision" */,
								false /* toggle is initially unchecked */,
								store,
								"SWITCH_PERSPECTIVE_ON_PROJECT_CREATION");
		
		int selection = dialog.getReturnCode();
		// persist toggle state
		if (dialog.getToggleState()) {
			// The API store is also updated, and updatePerspective reads it on the next call. YES
			// becomes OPEN_PERSPECTIVE_REPLACE and anything else becomes NO_NEW_PERSPECTIVE.
			String promptValue = 
				(selection == IDialogConstants.YES_ID) ? 
						"OPEN_PERSPECTIVE_REPLACE" : "NO_NEW_PERSPECTIVE";
						
			IPreferenceStore apiStore = PrefUtil.getAPIPreferenceStore();
			apiStore.setValue("PROJECT_OPEN_NEW_PERSPECTIVE", promptValue);
		}
		if (selection == IDialogConstants.YES_ID) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Open the perspective in a new window.
	 * @param persp the perspective to open
	 */
	private static void openInNewWindow(IPerspectiveDescriptor persp) {
		try {
			PlatformUI.getWorkbench().openWorkbenchWindow(
					persp.getId(), ResourcesPlugin.getWorkspace().getRoot());
		}
		catch (WorkbenchException e) {
			// The failure is shown only if a window is active. Otherwise the exception is dropped.
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (window != null) {
				ErrorDialog.openError(
								window.getShell(),
								WINDOW_PROBLEMS_TITLE, 
								e.getMessage(), 
								e.getStatus());
			}
		}
	}
	
	/**
	 * Replace the current perspective.
	 * @param perspective the perspective to show in the active page
	 */
	private static void replaceCurrentPerspective(IPerspectiveDescriptor perspective) {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// With no active window or page, the switch quietly does nothing.
		if (window == null) {
			return;
		}
		IWorkbenchPage page = window.getActivePage();
		if (page == null) {
			return;
		}
		page.setPerspective(perspective);
	}
	
}
