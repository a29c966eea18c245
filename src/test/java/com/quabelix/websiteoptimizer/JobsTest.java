/*
 * End-to-end tests that drive the website optimizer as a user would. They write files into a
 * source site, start the application with command-line parameters or run a prepared model, click
 * buttons and menus on the Swing event thread, wait for dialogs, and compare the output folder's
 * files with expected text. The helpers start, write, run, model, find and awaitDialog, and the
 * folders site, out and dir, are inherited. Some tests reassign out, so their later steps write to
 * a fresh folder. One test writes the real settings file in the user's home.
 */
package com.quabelix.websiteoptimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelix.io.LicenseManager;
import com.quabelix.io.URLUtils;
import com.quabelix.model.Model;
import com.quabelix.ui.components.AdvancedTextField;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

/** One test for each job of the program, run as a user runs it. */
class JobsTest extends OptimizerTestBase {

	/**
	 * Input and expected output pairs. In the CSS, #ff0000 becomes red and all whitespace goes. In
	 * the JS, the local names become a and b, and a semicolon follows the function.
	 */
	static final String CSS = "body {\n  color: #ff0000;\n}\n", MIN_CSS = "body{color:red}";
	static final String JS = "function hello(name) {\n  var message = \"Hello \" + name;\n  return message;\n}\n",
			MIN_JS = "function hello(a){var b=\"Hello \"+a;return b};";

	/**
	 * Menu texts come from getRscString through QuickAction. The expected File menu follows
	 * createFileMenu's order: the given actions, a separator shown as null, the dialog action
	 * (Settings), then Exit.
	 */
	@Test
	void windowShowsOptionsButtonsAndMenus() {
		JFrame frame = start().getMainFrame();
		assertTrue(frame.isShowing());
		assertEquals(4, find(frame.getContentPane(), AdvancedTextField.class).size());
		assertEquals(12, find(frame.getContentPane(), JCheckBox.class).size());
		for (String text : new String[] { "Start", "Pause", "Stop" }) {
			button(frame.getContentPane(), text);
		}
		assertEquals("[Generate .htaccess, Optimize PHP, Find broken links, null, Settings, Exit]",
				items(frame.getJMenuBar().getMenu(0)));
		assertEquals("[About]", items(frame.getJMenuBar().getMenu(1)));
	}

	/**
	 * getItem returns null for a separator, so the separator keeps its place in the list as null
	 * rather than being skipped.
	 */
	static String items(JMenu menu) {
		String[] texts = new String[menu.getItemCount()];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = menu.getItem(i) == null ? null : menu.getItem(i).getText();
		}
		return Arrays.asList(texts).toString();
	}

	/**
	 * The first Start has no source folder and must show the NoSource message. The click is queued
	 * with invokeLater because the modal dialog would keep invokeAndWait from returning until the
	 * dialog closes.
	 */
	@Test
	void startOptimizesTheSourceIntoTheDestination() throws Exception {
		write("css/a.css", CSS);
		WebsiteOptimizer app = start();
		JFrame frame = app.getMainFrame();
		JButton startButton = button(frame.getContentPane(), "Start");
		SwingUtilities.invokeLater(startButton::doClick);
		JDialog dialog = awaitDialog("No source");
		assertEquals(app.getModel().getRscString("NoSource.message"), message(dialog));
		close(dialog);

		List<AdvancedTextField> fields = find(frame.getContentPane(), AdvancedTextField.class);
		SwingUtilities.invokeAndWait(() -> {
			// Field 0 is the source and field 3 the destination, as the chooser test also shows.
			// The first checkbox must turn on the CSS step, because the output is expected
			// minified.
			fields.get(0).setText(site.getPath());
			fields.get(3).setText(out.getPath());
			find(frame.getContentPane(), JCheckBox.class).get(0).doClick(0);
			startButton.doClick(0);
		});
		// Start is disabled while a run is going, so its return to enabled marks the end of the
		// run.
		await(startButton::isEnabled);
		assertEquals(MIN_CSS, read(new File(out, "css/a.css")));
		assertTrue(find(frame.getContentPane(), JLabel.class).stream()
				.anyMatch(label -> label.getText().matches("Compression: \\d+(\\.\\d+)? %")));
		// The progress timer stops once the run has ended.
		Field timerField = ProcessPanel.class.getDeclaredField("timer");
		// timer is a private field of ProcessPanel, so it is read by reflection. Renaming that
		// field breaks this test.
		timerField.setAccessible(true);
		Timer timer = (Timer) timerField.get(find(frame.getContentPane(), ProcessPanel.class).get(0));
		await(() -> !timer.isRunning());
	}

	/** A window whose Start, Pause and Stop buttons run a site of a hundred style sheets. */
	JButton[] startPausableRun() throws Exception {
		for (int i = 0; i < 100; i++) {
			write("css/c" + i + ".css", CSS);
		}
		JFrame frame = start("SourceDirectory=" + site, "DestinationDirectory=" + out, "OptimizeCSS").getMainFrame();
		return new JButton[] { button(frame.getContentPane(), "Start"), button(frame.getContentPane(), "Pause"),
				button(frame.getContentPane(), "Stop") };
	}

	/**
	 * list returns null while out/css does not exist yet, and that case counts as zero.
	 */
	int written() {
		String[] names = new File(out, "css").list();
		return names == null ? 0 : names.length;
	}

	/**
	 * Start and Pause are clicked in one event-thread task so the pause takes effect early. Two
	 * counts half a second apart must match and be below 100. A second Pause click resumes the run
	 * until all 100 files exist.
	 */
	@Test
	void pauseHoldsTheRunUntilPressedAgain() throws Exception {
		JButton[] buttons = startPausableRun();
		SwingUtilities.invokeAndWait(() -> {
			buttons[0].doClick(0);
			buttons[1].doClick(0);
		});
		Thread.sleep(1000);
		int held = written();
		Thread.sleep(500);
		assertEquals(held, written());
		assertTrue(held < 100);
		assertFalse(buttons[0].isEnabled());
		SwingUtilities.invokeAndWait(buttons[1]::doClick);
		await(buttons[0]::isEnabled);
		assertEquals(100, written());
	}

	/**
	 * Start must be enabled as soon as Stop returns. A second later fewer than 100 files exist, so
	 * the run did not go on in the background.
	 */
	@Test
	void stopEndsTheRun() throws Exception {
		JButton[] buttons = startPausableRun();
		SwingUtilities.invokeAndWait(() -> {
			buttons[0].doClick(0);
			buttons[2].doClick(0);
		});
		assertTrue(buttons[0].isEnabled());
		Thread.sleep(1000);
		assertTrue(written() < 100);
	}

	@Test
	void noguiRunsFromSettingsAndParametersWithoutAWindow() throws Exception {
		write("css/a.css", CSS, "js/app.js", JS);
		// OptimizeJS comes only from the settings file. The command line adds nogui, the folders
		// and OptimizeCSS. Unknown is expected to fall outside the accepted names, so
		// startUpApplication logs it and skips it.
		Files.writeString(new File(System.getProperty("user.home"), ".WebsiteOptimizer/settings.properties").toPath(),
				"OptimizeJS=true\n");
		// Command-line values go into the model's separate arguments, which saveSettings never
		// writes.
		WebsiteOptimizer app = start("nogui", "SourceDirectory=" + site, "DestinationDirectory=" + out, "OptimizeCSS",
				"Unknown=true");
		assertNull(app.getMainFrame());
		// With no window, the test waits up to ten seconds for each running WebsiteOptimizer2
		// thread before checking the output.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof WebsiteOptimizer2) {
				thread.join(10000);
			}
		}
		assertEquals(MIN_CSS, read(new File(out, "css/a.css")));
		assertEquals(MIN_JS, read(new File(out, "js/app.js")));
		// The parameters were not saved with the settings: the next start shows the window.
		assertTrue(start().getMainFrame().isShowing());
	}

	/**
	 * With an empty destination, results are written next to the sources: .min files, .gz files,
	 * and pages rewritten to link the .min names. bad.js cannot be parsed, yet the run still
	 * finishes the other files.
	 */
	@Test
	void minifiesInPlaceAndPointsPagesAtTheMinifiedFiles() throws Exception {
		write("index.html", "<link rel=\"stylesheet\" href=\"css/a.css\"><script src=\"js/app.js\"></script>",
				"css/a.css", CSS, "js/app.js", JS, "js/bad.js", "function f( {");
		Model model = model("OptimizeCSS", "OptimizeJS", "OptimizeHTML", "CompressFiles");
		// Through getParam, an empty value reads the same as an unset one.
		model.setParam("DestinationDirectory", "");
		run(model);
		assertEquals(MIN_CSS, read(new File(site, "css/a.min.css")));
		assertEquals(MIN_CSS, gunzip(new File(site, "css/a.css.gz")));
		assertEquals(MIN_JS, read(new File(site, "js/app.min.js")));
		assertEquals("<link rel=\"stylesheet\" href=\"css/a.min.css\" /><script src=\"js/app.min.js\"></script>",
				read(new File(site, "index.min.html")));
		// Elsewhere no .min files are written, so the pages keep their links.
		model.setParam("DestinationDirectory", out.getPath());
		run(model);
		assertEquals(MIN_CSS, read(new File(out, "css/a.css")));
		assertEquals("<link rel=\"stylesheet\" href=\"css/a.css\" /><script src=\"js/app.js\"></script>",
				read(new File(out, "index.html")));
	}

	/**
	 * Decodes the unzipped bytes as UTF-8 so they can be compared with the expected text.
	 */
	static String gunzip(File file) throws IOException {
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(file))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * All whitespace between tags is dropped, including the newlines and indentation.
	 */
	@Test
	void optimizeHtmlCompactsPages() throws Exception {
		write("index.html", "<html>\n  <body>\n    <p>Hello</p>\n  </body>\n</html>\n");
		run(model("OptimizeHTML"));
		assertEquals("<html><body><p>Hello</p></body></html>", read(new File(out, "index.html")));
	}

	/**
	 * The PNG is 12 by 7. The first tag gets both sizes and an alt from the file name without its
	 * extension. The second tag keeps its width and alt and gains only a height, so the leading
	 * slash must resolve to the site root. The link gets PhotoSwipe data sizes.
	 */
	@Test
	void imageTagsAddSizesAndAltTexts() throws Exception {
		writeImage("img/photo-1.png", 12, 7);
		write("index.html", "<img src=\"img/photo-1.png\"><img src=\"/img/photo-1.png\" width=\"5\" alt=\"x\">"
				+ "<a href=\"img/photo-1.png\">big</a>");
		run(model("ImageTags", "PhotoSwipeImageTags"));
		assertEquals("<img src=\"img/photo-1.png\" width=\"12\" height=\"7\" alt=\"photo-1\">"
				+ "<img src=\"/img/photo-1.png\" width=\"5\" alt=\"x\" height=\"7\">"
				+ "<a href=\"img/photo-1.png\" data-pswp-width=\"12\" data-pswp-height=\"7\">big</a>",
				read(new File(out, "index.html")));
	}

	/**
	 * The second run writes to a fresh folder, so the check that only a.css.gz is present is not
	 * spoiled by the first run's a.css.
	 */
	@Test
	void compressFilesWritesGzipFiles() throws Exception {
		write("css/a.css", CSS);
		run(model("OptimizeCSS", "CompressFiles"));
		assertEquals(MIN_CSS, read(new File(out, "css/a.css")));
		assertEquals(MIN_CSS, gunzip(new File(out, "css/a.css.gz")));
		out = dir.resolve("only").toFile();
		run(model("OptimizeCSS", "OnlyCompressed"));
		assertEquals(List.of("a.css.gz"), List.of(new File(out, "css").list()));
		assertEquals(MIN_CSS, gunzip(new File(out, "css/a.css.gz")));
		// Checking OnlyCompressed in the window turns CompressFiles on as its box shows.
		WebsiteOptimizer app = start("CompressFiles=false");
		JCheckBox onlyCompressed = find(app.getMainFrame().getContentPane(), JCheckBox.class).get(6);
		SwingUtilities.invokeAndWait(() -> onlyCompressed.doClick(0));
		assertTrue(app.getModel().getBoolParam("CompressFiles"));
	}

	@Test
	void replaceTokensKeepsTheEarlierSteps() throws Exception {
		writeImage("a.png", 3, 2);
		write("tokens.properties", "name=World\n", "part.txt", "<b>part</b>",
				"index.html", "<p>${name} @name@</p>${file:" + new File(site, "part.txt") + "}<img src=\"a.png\">");
		Model model = model("ReplaceTokens", "ImageTags");
		model.setParam("ReplacePropertiesFile", new File(site, "tokens.properties").getPath());
		run(model);
		assertEquals("<p>World World</p><b>part</b><img src=\"a.png\" width=\"3\" height=\"2\" alt=\"a\">",
				read(new File(out, "index.html")));
	}

	/**
	 * The Begin marker naming menu.html#nav gets the nav section of menu.html. ${title} inside
	 * that section takes the Property value Home from the including page, while the markers
	 * themselves are kept.
	 */
	@Test
	void replaceInTagsInlinesTheSectionsOfOtherPages() throws Exception {
		write("menu.html", "<!-- Quabelix Website Optimizer - Begin #nav --><a>${title}</a>"
				+ "<!-- Quabelix Website Optimizer - End -->",
				"index.html", "<!-- Quabelix Website Optimizer - Property title=Home -->\n"
						+ "<!-- Quabelix Website Optimizer - Begin menu.html#nav -->old<!-- Quabelix Website Optimizer - End -->");
		run(model("ReplaceInTags"));
		assertEquals("<!-- Quabelix Website Optimizer - Property title=Home -->\n"
				+ "<!-- Quabelix Website Optimizer - Begin menu.html#nav --><a>Home</a>"
				+ "<!-- Quabelix Website Optimizer - End -->", read(new File(out, "index.html")));
	}

	/**
	 * ExcludeFiles drops skip.css. HTMLExtensions limits pages to html and shtml, so page.htm is
	 * not written, and without CopyOtherFiles the image is not copied. In the second run
	 * CopyOtherFiles copies page.htm, and KeepFileTime gives the image copy its source time, but
	 * notes.txt~ is still left out.
	 */
	@Test
	void filtersSelectAndCopyFiles() throws Exception {
		write("css/a.css", CSS, "css/skip.css", CSS, "page.shtml", "<p>x</p>", "page.htm", "<p>x</p>", "notes.txt~", "");
		writeImage("img/a.png", 1, 1);
		File png = new File(site, "img/a.png");
		png.setLastModified(1_000_000_000_000L);
		Model model = model("OptimizeCSS", "OptimizeHTML");
		model.setParam("ExcludeFiles", "skip.css");
		model.setParam("HTMLExtensions", "html,shtml");
		run(model);
		assertTrue(new File(out, "css/a.css").exists() && new File(out, "page.shtml").exists());
		assertFalse(new File(out, "css/skip.css").exists() || new File(out, "page.htm").exists()
				|| new File(out, "img").exists());

		out = dir.resolve("copy").toFile();
		run(model("CopyOtherFiles", "KeepFileTime"));
		assertEquals(png.lastModified(), new File(out, "img/a.png").lastModified());
		assertTrue(new File(out, "page.htm").exists());
		assertFalse(new File(out, "notes.txt~").exists());
	}

	@Test
	void generateHTAccessWritesTheSourcesOwnThenTheTemplate() throws Exception {
		write(".htaccess", "Options -Indexes\n");
		WebsiteOptimizer app = start("SourceDirectory=" + site, "DestinationDirectory=" + out);
		clickMenu(app, 0, "generateHTAccess");
		close(awaitDialog(".htaccess"));
		// The expected text is the source's own .htaccess (ending in one newline), two more
		// newlines, then the bundled htaccess resource.
		assertEquals("Options -Indexes\n\n\n" + URLUtils.readUrl(WebsiteOptimizer.class.getResource("htaccess")),
				read(new File(out, ".htaccess")));
	}

	@Test
	void optimizePHPWritesTheGzipFiles() throws Exception {
		WebsiteOptimizer app = start("DestinationDirectory=" + out);
		clickMenu(app, 0, "optimizePHP");
		close(awaitDialog("Optimize PHP"));
		assertEquals("<?php\nob_start(\"ob_gzhandler\");\n?>\n", read(new File(out, "begin_gzip.php")));
		assertEquals("<?php\nob_flush();\n?>\n", read(new File(out, "end_gzip.php")));
	}

	@Test
	void findInvalidLinksListsTheBrokenLocalLinks() throws Exception {
		write("about.html", "", "blog/index.html", "<html>\n<a href=\"missing.html\">\n<a href=\"../about.html\">\n"
				+ "<a href=\"about.html\"> <img src=\"gone.png\"> <a href=\"http://example.com/x.html\">\n");
		WebsiteOptimizer app = start("SourceDirectory=" + site, "OptimizeHTML");
		clickMenu(app, 0, "findInvalidLinks");
		JDialog dialog = awaitDialog("Broken links");
		String page = new File(site, "blog/index.html").getAbsolutePath();
		assertEquals(page + ": missing.html on line 2\n" + page + ": about.html on line 4\n" + page + ": gone.png on line 4",
				find(dialog.getContentPane(), JTextArea.class).get(0).getText());
	}

	/**
	 * start must have filled ReplacePropertiesFile with a file that holds site.name=. Field 1 of
	 * the dialog shows that path, and field 0 is the HTML extensions. Closing the dialog does not
	 * exit, so saveSettings is called before the next start reads the file.
	 */
	@Test
	void settingsEditTheExtensionsAndTokenFileAndPersist() throws Exception {
		WebsiteOptimizer app = start();
		String tokens = app.getModel().getParam("ReplacePropertiesFile");
		assertTrue(read(new File(tokens)).contains("site.name="));
		clickMenu(app, 0, "Settings");
		JDialog dialog = awaitDialog("Settings");
		List<AdvancedTextField> fields = find(dialog.getContentPane(), AdvancedTextField.class);
		assertEquals(tokens, fields.get(1).getText());
		SwingUtilities.invokeAndWait(() -> fields.get(0).setText("html,shtml"));
		close(dialog);
		app.getModel().saveSettings(); // as closing the window does
		assertEquals("html,shtml", start().getModel().getParam("HTMLExtensions"));
	}

	/**
	 * Choosing the source also sets the destination to the source path plus -opt. Choosing a file
	 * gives its path relative to the source.
	 */
	@Test
	void chooseButtonsPickFoldersAndFiles() throws Exception {
		write("css/a.css", CSS);
		JFrame frame = start("OptimizeHTML").getMainFrame();
		List<JButton> buttons = find(frame.getContentPane(), JButton.class);
		List<AdvancedTextField> fields = find(frame.getContentPane(), AdvancedTextField.class);
		choose(buttons.get(0), site);
		assertEquals(site.getAbsolutePath(), fields.get(0).getText());
		assertEquals(site.getAbsolutePath() + "-opt", fields.get(3).getText());
		choose(buttons.get(1), new File(site, "css/a.css"));
		assertEquals("css" + File.separator + "a.css", fields.get(1).getText());
	}

	/**
	 * The click is queued because the chooser dialog is modal. Both selection setters are used so
	 * the file is returned whether or not multi-selection is on. The empty invokeAndWait waits
	 * until the events queued by the approval have run.
	 */
	static void choose(JButton button, File file) throws Exception {
		SwingUtilities.invokeLater(button::doClick);
		JDialog dialog = awaitDialog(null);
		JFileChooser chooser = find(dialog.getContentPane(), JFileChooser.class).get(0);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFiles(new File[] { file });
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		SwingUtilities.invokeAndWait(() -> { });
	}

	/**
	 * isLimitReached needs processed > limit. With a limit of 2, the counts 1 and 2 pass and the
	 * third makes it 3, so three of the five files reach the output.
	 */
	@Test
	void freeLimitStopsTheRun() throws Exception {
		for (int i = 0; i < 5; i++) {
			write("css/c" + i + ".css", CSS);
		}
		Model model = model("OptimizeCSS");
		// The limit is static, so it stays 2 for every model in this JVM after this call.
		LicenseManager.setFreeProcessedLimit(2);
		run(model);
		assertEquals(3, written());
	}

	/**
	 * The About item shows the bundle's About.message in a dialog titled About.
	 */
	@Test
	void aboutShowsTheApplication() throws Exception {
		WebsiteOptimizer app = start();
		clickMenu(app, 1, "About");
		assertEquals(app.getModel().getRscString("About.message"), message(awaitDialog("About")));
	}
}
