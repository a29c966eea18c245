/*
 * Sets up JUnit tests of the optimizer. Before each test it deletes the saved settings file in the
 * user's home and points site and out at folders inside a fresh temporary directory. After each
 * test it disposes every open window on the event thread. Helpers write files into the site, build
 * a Model with those folders, and run WebsiteOptimizer2 on it. UI helpers search component trees,
 * poll for up to about ten seconds (200 tries of 50 ms), and click menu items.
 */
package com.quabelix.websiteoptimizer;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.quabelix.model.Model;
import com.quabelix.ui.Application;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** A site in a temporary folder, the settings of the test home cleared, and the windows closed after. */
abstract class OptimizerTestBase {

	@TempDir
	Path dir;
	File site, out;

	@BeforeEach
	void clearSettings() {
		// The result of delete is ignored, so a missing settings file is not an error.
		new File(System.getProperty("user.home"), ".WebsiteOptimizer/settings.properties").delete();
		// Only paths are set here; write and writeImage create folders under site as needed.
		site = dir.resolve("site").toFile();
		out = dir.resolve("out").toFile();
	}

	@AfterEach
	void closeWindows() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows()) {
				window.dispose();
			}
		});
	}

	/** Writes each path of the site with the text that follows it. */
	void write(String... pathsAndTexts) throws IOException {
		// Arguments alternate path and text: write("a.css", "x", "b/c.js", "y") writes two files,
		// and an odd count fails at i + 1.
		for (int i = 0; i < pathsAndTexts.length; i += 2) {
			File file = new File(site, pathsAndTexts[i]);
			// This also creates the site folder itself on the first write.
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), pathsAndTexts[i + 1], StandardCharsets.UTF_8);
		}
	}

	void writeImage(String path, int width, int height) throws IOException {
		File file = new File(site, path);
		file.getParentFile().mkdirs();
		// A fresh TYPE_INT_RGB image is all black, so only its size matters.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
	}

	static String read(File file) throws IOException {
		return Files.readString(file.toPath(), StandardCharsets.UTF_8);
	}

	static WebsiteOptimizer start(String... args) {
		return Application.startUpApplication(WebsiteOptimizer.class, args);
	}

	/** A model of the application, its window not shown, with the site as source and out as destination. */
	Model model(String... trueParams) {
		Model model = new Model(new WebsiteOptimizer());
		model.setParam("SourceDirectory", site.getPath());
		model.setParam("DestinationDirectory", out.getPath());
		for (String name : trueParams) {
			model.setParam(name, "true");
		}
		return model;
	}

	static void run(Model model) {
		new WebsiteOptimizer2(model).run();
	}

	/**
	 * Searches depth-first in component order, and a matching container is still searched inside.
	 */
	static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				found.addAll(find((Container) component, type));
			}
		}
		return found;
	}

	/** The dialog shown with that title, any with null. */
	static JDialog awaitDialog(String title) throws InterruptedException {
		// fail throws, so its return value only satisfies the method's type.
		for (int i = 0; i < 200; i++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()
						&& (title == null || title.equals(((JDialog) window).getTitle()))) {
					return (JDialog) window;
				}
			}
			Thread.sleep(50);
		}
		return fail("no dialog " + title);
	}

	/** The message of the option pane in the dialog. */
	static String message(JDialog dialog) {
		// Uses the first option pane found; String.valueOf turns a non-string message into its
		// text.
		return String.valueOf(find(dialog.getContentPane(), JOptionPane.class).get(0).getMessage());
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		// The condition is checked once more so the assertion reports its state after the last
		// wait.
		assertTrue(condition.getAsBoolean());
	}

	static JButton button(Container container, String text) {
		// get throws if no button has exactly that text.
		return find(container, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	/** Clicks the item of the window's menu named by the key, without waiting for it. */
	static void clickMenu(Application app, int menu, String key) {
		JMenu jmenu = app.getMainFrame().getJMenuBar().getMenu(menu);
		for (int i = 0; i < jmenu.getItemCount(); i++) {
			JMenuItem item = jmenu.getItem(i);
			// Items are matched by the resource text of the key, and getItem gives null for
			// entries that are not menu items.
			if (item != null && item.getText().equals(app.getModel().getRscString(key))) {
				// Clicking later on the event thread keeps a modal dialog opened by the click from
				// blocking the test thread.
				SwingUtilities.invokeLater(item::doClick);
				return;
			}
		}
		fail("no menu item " + key);
	}

	static void close(Window window) throws Exception {
		SwingUtilities.invokeAndWait(window::dispose);
		// The empty task returns only after events queued by dispose have run.
		SwingUtilities.invokeAndWait(() -> { });
	}
}
