package com.ibm.ccl.ua.wizards;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.wiring.FrameworkWiring;

/** Helpers for the workbench tests: waiting on the UI loop, answering dialogs, making samples. */
public class TestSupport {

	/** Runs the UI event loop until the condition holds, failing after 60 s. */
	public static void waitFor(String what, BooleanSupplier condition) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			if (!display.readAndDispatch())
				try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
	}

	/**
	 * Once a shell shows a control with the given text, runs the action on it. A timer looks, so it
	 * also runs inside the event loop of a modal dialog.
	 */
	public static void whenShown(String text, Consumer<Shell> action) {
		Display display = Display.getCurrent();
		display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells())
					if (shell.isVisible() && shows(shell, text)) {
						action.accept(shell);
						return;
					}
				display.timerExec(100, this);
			}
		});
	}

	private static boolean shows(Control control, String text) {
		try {
			Object t = control.getClass().getMethod("getText").invoke(control);
			if (t instanceof String && ((String) t).contains(text))
				return true;
		} catch (ReflectiveOperationException e) {
		}
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				if (shows(child, text))
					return true;
		return false;
	}

	/** Calls a dialog's protected button method, such as finishPressed. */
	public static void press(Object dialog, String method, Object... args) {
		for (Class<?> c = dialog.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(method) && m.getParameterCount() == args.length)
					try {
						m.setAccessible(true);
						m.invoke(dialog, args);
						return;
					} catch (ReflectiveOperationException e) {
						throw new AssertionError(e);
					}
		fail("no " + method);
	}

	/** Records every status logged from now on. */
	public static List<IStatus> recordLog() {
		List<IStatus> logged = new CopyOnWriteArrayList<IStatus>();
		Platform.addLogListener((status, plugin) -> logged.add(status));
		return logged;
	}

	/** A zip of name, content pairs. */
	public static byte[] zip(String... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes("UTF-8"));
			}
		}
		return bytes.toByteArray();
	}

	/** A project's .project file. */
	public static String dotProject(String name) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><projectDescription><name>" + name
				+ "</name><comment></comment><projects></projects><buildSpec></buildSpec><natures></natures></projectDescription>";
	}

	/**
	 * Installs and resolves a folder bundle with the given plugin.xml content and files (name, bytes
	 * pairs); it sees this plug-in's classes, test classes included.
	 */
	public static Bundle installPlugin(String name, String extensions, Object... files) throws Exception {
		File dir = Files.createTempDirectory(name).toFile();
		new File(dir, "META-INF").mkdir();
		Files.writeString(new File(dir, "META-INF/MANIFEST.MF").toPath(), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
				+ "Bundle-SymbolicName: " + name + ";singleton:=true\nBundle-Version: 1.0.0\nRequire-Bundle: com.ibm.ccl.ua.wizards\n");
		Files.writeString(new File(dir, "plugin.xml").toPath(), "<?xml version=\"1.0\"?><plugin>" + extensions + "</plugin>");
		for (int i = 0; i < files.length; i += 2)
			Files.write(new File(dir, (String) files[i]).toPath(), (byte[]) files[i + 1]);
		Bundle self = FrameworkUtil.getBundle(TestSupport.class);
		Bundle bundle = self.getBundleContext().installBundle("reference:" + dir.toURI());
		self.getBundleContext().getBundle(0).adapt(FrameworkWiring.class).resolveBundles(List.of(bundle));
		return bundle;
	}
}
