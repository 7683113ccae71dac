/*
 * Runs the import action through BaseHelpSystem.runLiveHelp against samples that installSamples
 * puts in a temporary plug-in. That plug-in also declares a project nature backed by Nature. Tests
 * answer dialogs from a timer with whenShown and press, and wait with waitFor while the UI loop
 * runs. They then check projects, natures, perspectives, the PostOp counter and the logged
 * statuses. resetPerspective runs after each test and restores the "always" switch preference and
 * the resource perspective, which every test takes as its starting state.
 */
package com.ibm.ccl.ua.wizards;

import static com.ibm.ccl.ua.wizards.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.internal.resources.NatureManager;
import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.help.internal.base.BaseHelpSystem;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 1: the live help action, called the way the help system calls it. */
public class ImportWizardWrapperIT {

	/**
	 * Both the dialog text and the status message for an unknown id. unknownIdShowsAndLogsNotFound
	 * matches on both.
	 */
	static final String NOT_FOUND = "The sample could not be found.";
	/**
	 * Each test starts in RESOURCE. SAMPLE is every sample's finalPerspective, so an active SAMPLE
	 * shows that a switch happened.
	 */
	static final String RESOURCE = "org.eclipse.ui.resourcePerspective";
	static final String SAMPLE = "org.eclipse.team.ui.TeamSynchronizingPerspective";
	/**
	 * The installed bundle's symbolic name plus the id 'nature' declared on its natures extension.
	 */
	static final String NATURE = "sample.local.nature";

	public static class PostOp implements IOperation {
		/**
		 * Shared by all tests and never reset, so each test compares against the count it read
		 * before its run, not against zero.
		 */
		static volatile int runs;
		public void execute() {
			runs++;
		}
	}

	/**
	 * The class behind the nature extension; the samples put it on projects through NATURE.
	 */
	public static class Nature implements IProjectNature {
		IProject project;
		public void configure() {
		}
		public void deconfigure() {
		}
		public IProject getProject() {
			return project;
		}
		public void setProject(IProject project) {
			this.project = project;
		}
	}

	/**
	 * Example: archive("switch", postOp, "") gives an archive element with id 'switch', SAMPLE as
	 * finalPerspective, the postOperation attribute and no project children.
	 */
	static String archive(String id, String attributes, String projects) {
		return "<archive id='" + id + "' finalPerspective='" + SAMPLE + "' " + attributes + ">" + projects + "</archive>";
	}

	@BeforeClass
	public static void installSamples() throws Exception {
		// Ends in a space so further attributes can follow it.
		String postOp = "postOperation='" + PostOp.class.getName() + "' ";
		// Samples: full (p1 with nature, reference to p2 and a file to open), cancel, nosrc (no
		// zip, and java.lang.Object as post operation), switch, and preferred (RESOURCE second in
		// its list). Only full and cancel carry zips.
		installPlugin("sample.local", "<extension point='org.eclipse.core.resources.natures' id='nature'><runtime><run class='"
				+ Nature.class.getName() + "'/></runtime></extension>"
				+ "<extension point='com.ibm.ccl.ua.wizards.importable'>"
				+ archive("full", postOp + "src='full.zip' preferredPerspective='other'",
						"<project name='p1' natures='" + NATURE + "' references='p2' open='src/a.txt'/><project name='p2'/>")
				+ archive("cancel", postOp + "src='cancel.zip'", "<project name='c1' natures='" + NATURE + "'/>")
				+ archive("nosrc", "postOperation='java.lang.Object'", "<project name='n1' natures='" + NATURE + "'/>")
				+ archive("switch", postOp, "") + archive("preferred", postOp + "preferredPerspective='x," + RESOURCE + "'", "")
				+ "</extension>",
				"full.zip", zip("p1/.project", dotProject("p1"), "p1/src/a.txt", "a", "p2/.project", dotProject("p2")),
				"cancel.zip", zip("c1/.project", dotProject("c1")));
		// the workspace reads the nature extensions once: have it read them again
		Field descriptors = NatureManager.class.getDeclaredField("descriptors");
		// Uses the internal field by reflection. This must come after installPlugin so the rebuilt
		// list includes the new nature.
		descriptors.setAccessible(true);
		descriptors.set(((Workspace) ResourcesPlugin.getWorkspace()).getNatureManager(), null);
	}

	/**
	 * Passes this plug-in's id, the action class and the sample id, in the same form a live-help
	 * link in help content uses.
	 */
	static void runLiveHelp(String id) {
		BaseHelpSystem.runLiveHelp(Activator.PLUGIN_ID, ImportWizardWrapper.class.getName(), id);
	}

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	static void setSwitchPreference(String value) {
		// The IDE preference for switching perspective after a project is created. The tests set
		// "always", "never" and "prompt".
		IDEWorkbenchPlugin.getDefault().getPreferenceStore().setValue("SWITCH_PERSPECTIVE_ON_PROJECT_CREATION", value);
	}

	/** Runs the import of id, answering the wizard with finishPressed or cancelPressed. */
	static void importWithWizard(String id, String button) {
		// Set from inside the wizard's modal loop, so waitFor returns only after the button has
		// been pressed.
		AtomicBoolean answered = new AtomicBoolean();
		whenShown("Import Projects", shell -> {
			press(shell.getData(), button);
			answered.set(true);
		});
		runLiveHelp(id);
		waitFor("the wizard", answered::get);
		// find(null) returns every job. The wait ends once no import job remains, so the
		// assertions see the finished import.
		waitFor("the import job", () -> List.of(Job.getJobManager().find(null)).stream()
				.noneMatch(j -> j.getName().equals("Eclipse Project Import")));
	}

	@After
	public void resetPerspective() {
		setSwitchPreference("always");
		page().setPerspective(PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(RESOURCE));
	}

	@Test
	public void importsSampleAndAppliesItsSettings() throws Exception {
		// Set here too, since test order is not fixed.
		setSwitchPreference("always");
		int runs = PostOp.runs;
		importWithWizard("full", "finishPressed");
		// The post operation must run exactly once.
		waitFor("the post operation", () -> PostOp.runs == runs + 1);
		IProject p1 = ResourcesPlugin.getWorkspace().getRoot().getProject("p1");
		IProject p2 = ResourcesPlugin.getWorkspace().getRoot().getProject("p2");
		assertTrue(p1.isOpen() && p2.isOpen());
		// Natures and references come from the project element, not from the zipped .project
		// files, whose lists are empty.
		assertArrayEquals(new String[] { NATURE }, p1.getDescription().getNatureIds());
		assertArrayEquals(new IProject[] { p2 }, p1.getDescription().getReferencedProjects());
		// preferredPerspective 'other' matches no active perspective, so the final perspective
		// still opens.
		assertEquals(SAMPLE, page().getPerspective().getId());
		// The editor for the open attribute may appear after the import job ends, so the test
		// waits for it.
		waitFor("the editor", () -> page().getActiveEditor() != null);
		IEditorPart editor = page().getActiveEditor();
		assertEquals(p1.getFile("src/a.txt"), editor.getEditorInput().getAdapter(IFile.class));
	}

	@Test
	public void cancelAppliesNothing() throws Exception {
		int runs = PostOp.runs;
		importWithWizard("cancel", "cancelPressed");
		// After a cancel, no project exists, the post operation has not run and the perspective is
		// unchanged.
		assertFalse(ResourcesPlugin.getWorkspace().getRoot().getProject("c1").exists());
		assertEquals(runs, PostOp.runs);
		assertEquals(RESOURCE, page().getPerspective().getId());
	}

	@Test
	public void withoutSrcSkipsWizardAndWarnsOfPostOpNotAnOperation() throws Exception {
		// nosrc imports nothing, so n1 is made here to give the sample's nature setting a project
		// to act on.
		IProject n1 = ResourcesPlugin.getWorkspace().getRoot().getProject("n1");
		n1.create(null);
		n1.open(null);
		// Recording starts before the run so that the warning cannot be missed.
		List<IStatus> logged = recordLog();
		runLiveHelp("nosrc");
		String warning = Messages.getString("ImportWizardWrapper_ERROR_POSTOP_MUST_BE_LOCAL");
		// java.lang.Object is no IOperation, so a warning is logged. The nature is still applied.
		waitFor("the warning", () -> logged.stream().anyMatch(s -> s.getSeverity() == IStatus.WARNING && s.getMessage().equals(warning)));
		assertArrayEquals(new String[] { NATURE }, n1.getDescription().getNatureIds());
	}

	/** Runs a sample without src, answering the perspective prompt with Yes if it shows. */
	static void runAndWaitForPostOp(String id) {
		int runs = PostOp.runs;
		// Registered before the run. If the prompt never shows, the timer keeps looking after this
		// method returns.
		whenShown("Open Associated Perspective", shell -> press(shell.getData(), "buttonPressed", IDialogConstants.YES_ID));
		runLiveHelp(id);
		waitFor("the post operation", () -> PostOp.runs == runs + 1);
	}

	@Test
	public void perspectiveFollowsPreferences() {
		// RESOURCE is in this sample's preferred list and is active, so no switch happens.
		runAndWaitForPostOp("preferred");
		assertEquals("the active perspective is preferred", RESOURCE, page().getPerspective().getId());
		runAndWaitForPostOp("switch");
		assertEquals(SAMPLE, page().getPerspective().getId());
		// Called directly to get back to RESOURCE partway through the test.
		resetPerspective();
		setSwitchPreference("never");
		runAndWaitForPostOp("switch");
		assertEquals(RESOURCE, page().getPerspective().getId());
		setSwitchPreference("prompt");
		// With "prompt", the Yes answer gives the switch.
		runAndWaitForPostOp("switch");
		assertEquals(SAMPLE, page().getPerspective().getId());
	}

	@Test
	public void perspectiveOpensInNewWindowMode() {
		IPreferenceStore store = WorkbenchPlugin.getDefault().getPreferenceStore();
		// The test expects this mode to open the perspective in a second window.
		store.setValue("OPEN_PERSPECTIVE_MODE", 2);
		try {
			runAndWaitForPostOp("switch");
			IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
			assertEquals(2, windows.length);
			// The new window becomes active, so the active one is the opened one.
			IWorkbenchWindow opened = windows[0] == PlatformUI.getWorkbench().getActiveWorkbenchWindow() ? windows[0] : windows[1];
			assertEquals(SAMPLE, opened.getActivePage().getPerspective().getId());
			// Closed so later tests find a single window.
			opened.close();
		} finally {
			store.setToDefault("OPEN_PERSPECTIVE_MODE");
		}
		// The first window keeps its perspective.
		assertEquals(RESOURCE, page().getPerspective().getId());
	}

	@Test
	public void unknownIdShowsAndLogsNotFound() {
		List<IStatus> logged = recordLog();
		AtomicBoolean shown = new AtomicBoolean();
		// Cleared so the error dialog is really shown; it is restored to true in finally, even if
		// the wait fails.
		ErrorDialog.AUTOMATED_MODE = false;
		try {
			whenShown(NOT_FOUND, shell -> {
				shown.set(true);
				shell.close();
			});
			runLiveHelp("no.such.sample");
			waitFor("the not found dialog", shown::get);
		} finally {
			ErrorDialog.AUTOMATED_MODE = true;
		}
		// The not-found message travels as the status of a CoreException attached to the logged
		// status.
		waitFor("the logged warning", () -> logged.stream().anyMatch(s -> s.getException() instanceof CoreException
				&& ((CoreException) s.getException()).getStatus().getMessage().equals(NOT_FOUND)));
	}
}
