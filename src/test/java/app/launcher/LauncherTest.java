/*
 * Runs each path of Launcher.launch in target/work (Surefire's working directory), with files made
 * fresh by each test and the stand-in pp.jar from target/pp.jar.
 */
package app.launcher;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.*;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.FutureTask;
import java.util.stream.Stream;
import javax.swing.*;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests drive Launcher.launch against files created in the working directory, checking what it
 * writes to disk, prints to standard output and shows in a dialog. Before each test, every entry
 * below the working directory is deleted and System.out is redirected to an in-memory buffer, so
 * launch's OUT> and ERR> lines can be asserted. Tests that expect a modal dialog run launch on
 * another thread, poll the open windows until the dialog shows, press its first option and then
 * wait for launch to end.
 */
public class LauncherTest {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@Before
	public void freshFiles() throws Exception {
		try (Stream<Path> files = Files.walk(Paths.get("."))) {
			// Reverse order deletes children before their directories, and the name-count filter
			// keeps "." itself, whose count is 1, while "./x" has 2.
			files.sorted(Comparator.reverseOrder()).filter(f -> f.getNameCount() > 1).map(Path::toFile).forEach(File::delete);
		}
		// Autoflush makes each println reach the buffer before it is read.
		System.setOut(new PrintStream(out, true));
	}

	private static void file(String name, String text) throws Exception {
		Files.writeString(Paths.get(name), text);
	}

	private static void standIn(String name) throws Exception {
		// Files.copy throws if the target exists, so this relies on freshFiles having cleared the
		// directory.
		Files.copy(Paths.get("../pp.jar"), Paths.get(name));
	}

	private static boolean exists(String name) {
		return new File(name).exists();
	}

	/** Runs launch, answers the dialog it shows and returns that dialog's message and options. */
	private static String launchWithDialog() throws Exception {
		return launchWithDialog(Launcher::launch);
	}

	private static String launchWithDialog(Runnable start) throws Exception {
		FutureTask<Void> launch = new FutureTask<>(start, null);
		new Thread(launch).start();
		// 200 rounds of 50 ms give the dialog roughly ten seconds to appear.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					// JOptionPane.createDialog places the pane as the dialog's only content
					// component.
					JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					String seen = pane.getMessage() + " " + Arrays.toString(pane.getOptions());
					Thread.sleep(500); // lets the dialog enter its modal loop before it is answered
					// Setting the value on the event thread closes the dialog; launch.get then
					// rethrows anything launch threw.
					SwingUtilities.invokeAndWait(() -> pane.setValue(pane.getOptions()[0]));
					launch.get();
					return seen;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog");
	}

	@Test
	public void startRunsTheApplicationAndLogsItsOutput() throws Exception {
		standIn("pp.jar");
		file("pc.txt", "x");
		Launcher.launch();
		assertEquals("354.0", Files.readString(Paths.get("zsetup.txt")));
		String log = out.toString();
		assertTrue(log, log.contains("OUT>pp.jar stand-in started with 1 argument(s)"));
		assertTrue(log, log.contains("ERR>pp.jar stand-in has nothing to load"));
	}

	@Test
	public void interruptedStartShowsErrorAndRemovesMarker() throws Exception {
		standIn("pp.jar");
		file("pc.txt", "x");
		// The interrupt flag is set on the launching thread before launch runs.
		assertEquals("ERROR on start of Easy Mailouts [EXIT]", launchWithDialog(() -> {
			Thread.currentThread().interrupt();
			Launcher.launch();
		}));
		assertFalse(exists("p.txt"));
	}

	@Test
	public void alreadyLoadedStartsNothing() throws Exception {
		standIn("pp.jar");
		file("pc.txt", "x");
		file("p.txt", "x");
		assertEquals("ERROR Easy Mailouts is already being loaded [EXIT]", launchWithDialog());
		assertFalse(exists("zsetup.txt"));
	}

	@Test
	public void missingSetupWritesErrorPage() throws Exception {
		standIn("pp.jar");
		assertEquals("ERROR on download Easy Mailouts setup [EXIT]", launchWithDialog());
		String page = Files.readString(Paths.get("error.htm"));
		assertTrue(page, page.contains("ERROR on download Easy Mailouts setup<BR>"));
		assertTrue(page, page.contains("<A href=http://downloads.example/download>"));
		assertFalse(exists("p.txt"));
	}

	@Test
	public void updateReplacesApplicationAndLoneUpdateIsDeleted() throws Exception {
		file("pp.jar", "old");
		standIn("wpp.jar");
		file("pf.txt", "x");
		file("pc.txt", "x");
		// With pf.txt present, wpp.jar replaces pp.jar before the start.
		Launcher.launch();
		assertTrue(out.toString().contains("OUT>pp.jar stand-in"));
		assertFalse(exists("wpp.jar") || exists("pf.txt"));

		standIn("wpp.jar");
		// Without pf.txt, the second launch deletes wpp.jar instead of installing it.
		Launcher.launch();
		assertFalse(exists("wpp.jar"));
	}

	@Test
	public void failedUpdateRemovesUpdateFiles() throws Exception {
		// A non-empty directory named pp.jar makes replacing it fail.
		Files.createDirectories(Paths.get("pp.jar"));
		file("pp.jar/keep", "x");
		standIn("wpp.jar");
		file("pf.txt", "x");
		file("pc.txt", "x");
		assertEquals("ERROR failed to update Rasy Mailouts release [EXIT]", launchWithDialog());
		assertFalse(exists("wpp.jar") || exists("pf.txt") || exists("p.txt"));
	}
}
