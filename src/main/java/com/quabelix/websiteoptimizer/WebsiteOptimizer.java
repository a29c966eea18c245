/*
 * Application entry for the optimizer. main hands the arguments to startUpApplication. initData
 * makes sure a token properties file exists and fetches the license manager. The interface is
 * either the options form above the process panel or, with nogui or NoGUI set, a WebsiteOptimizer2
 * run started with no window. The File menu adds three tools: appending an .htaccess block in the
 * destination, writing two PHP gzip helper files, and scanning the source tree for relative links
 * to missing files. The link scan runs through AsyncUIUtils with a progress bar, and the shared
 * cancelled flag lets the scan's cancel callback stop the recursion.
 */
package com.quabelix.websiteoptimizer;

import com.quabelix.io.IOUtils;
import com.quabelix.io.LicenseManager;
import com.quabelix.io.LogManager;
import com.quabelix.io.URLUtils;
import com.quabelix.ui.Application;
import com.quabelix.ui.ApplicationActions;
import com.quabelix.ui.AsyncUIUtils;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.DesktopUtils;
import com.quabelix.util.CollectionUtils;
import com.quabelix.util.StringUtils;
import com.quabelix.websiteoptimizer.settings.OptimizerSettingsPanel;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public final class WebsiteOptimizer extends Application {

	/**
	 * Both patterns capture only quoted values made of word characters, dots and hyphens after a
	 * space. For example, href="page-2.html" yields page-2.html, while href="css/a.css" yields
	 * nothing, because the slash is outside the class.
	 */
	private static final Pattern hrefPattern = Pattern.compile(" href=[\"']([\\w\\.-]+)[\"']");
	private static final Pattern srcPattern = Pattern.compile(" src=[\"']([\\w\\.-]+)[\"']");

	private LicenseManager licenseManager;
	/**
	 * The progress dialog's cancel callback writes this flag and the scan reads it; volatile makes
	 * the write visible to the scanning thread.
	 */
	private volatile boolean cancelled;

	public WebsiteOptimizer() {
		isPro = true;
		LicenseManager.setFreeProcessedLimit(1000);
	}

	@Override
	protected final void initData() throws Exception {
		// check replaced properties file
		String propertyFile = getModel().getParam("ReplacePropertiesFile");
		// A missing, empty or nonexistent setting is replaced with tokens.properties in the data
		// directory. The bundled copy is written only if that file doesn't exist yet, so an edited
		// file is kept. A write failure is logged and startup continues.
		if (propertyFile == null || propertyFile.equals("") || !new File(propertyFile).exists()) {
			File defaultFile = new File(IOUtils.getDataDirectory(getModel()), "tokens.properties");
			getModel().setParam("ReplacePropertiesFile", defaultFile.getAbsolutePath());
			if (!defaultFile.exists()) {
				try {
					String propertiesText = URLUtils.readUrl(getClass().getResource("resources/tokens.properties"));
					FileWriter fw = new FileWriter(defaultFile, StandardCharsets.UTF_8);
					fw.write(propertiesText);
					fw.close();
				} catch (IOException e) {
					LogManager.logError(e);
				}
			}
		}
		licenseManager = LicenseManager.getLicenseManager(getModel());
	}

	@Override
	public final JPanel createUserInterface() {
		JPanel contentPanel = new JPanel();
		OptimizerOptions options = new OptimizerOptions(getModel());
		ProcessPanel process = new ProcessPanel(getModel());
		contentPanel.setLayout(new BorderLayout(5, 5));
		contentPanel.add(options, BorderLayout.NORTH);
		contentPanel.add(process, BorderLayout.CENTER);
		return contentPanel;
	}

	@Override
	public final JMenuBar getMenuBar() {
		// Returns the bar the base class already holds, if any.
		if (menuBar != null) {
			return menuBar;
		}
		ApplicationActions a = getModel().getActionContext();
		a.getShowDialogAction("Settings", () -> new OptimizerSettingsPanel(getModel()));
		JMenuBar menuBar = new JMenuBar();
		Action generateHTAccess = a.getAction("generateHTAccess", this::generateHTAccess);
		Action optimizePHP = a.getAction("optimizePHP", this::optimizePHP);
		Action findInvalidLinks = a.getAction("findInvalidLinks", this::findInvalidLinks);
		menuBar.add(a.createFileMenu(generateHTAccess, optimizePHP, findInvalidLinks));
		menuBar.add(a.createHelpMenu());
		return menuBar;
	}

	@Override
	public final void showInterface() {
		// Either spelling of the flag, defaulting to false, skips the window and starts the worker
		// straight away.
		if (getModel().getBoolParam("nogui", false) || getModel().getBoolParam("NoGUI", false)) {
			WebsiteOptimizer2 optimize = new WebsiteOptimizer2(getModel());
			optimize.start();
		} else {
			super.showInterface();
		}
	}

	/**
	 * The bundled htaccess resource is read as text and passed through writeHTAccess's checks.
	 */
	public final boolean generateHTAccess() throws IOException {
		String fileContent = URLUtils.readUrl(getClass().getResource("htaccess"));
		return writeHTAccess(fileContent);
	}

	/**
	 * Creates the destination directory if needed. It then writes begin_gzip.php, which starts
	 * output buffering through ob_gzhandler, and end_gzip.php, which flushes it, replacing either
	 * file if present. Finally it opens the PHP help page on the application website and shows a
	 * confirmation.
	 */
	public final boolean optimizePHP() throws IOException {
		File destDir = new File(getModel().getParam("DestinationDirectory"));
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
		File startGzip = new File(destDir, "begin_gzip.php");
		try (FileWriter fw = new FileWriter(startGzip, StandardCharsets.UTF_8)) {
			fw.write("<?php\n");
			fw.write("ob_start(\"ob_gzhandler\");\n");
			fw.write("?>\n");
		}
		File endGzip = new File(destDir, "end_gzip.php");
		try (FileWriter fw = new FileWriter(endGzip, StandardCharsets.UTF_8)) {
			fw.write("<?php\n");
			fw.write("ob_flush();\n");
			fw.write("?>\n");
		}
		String url = "https://" + getModel().getRscString("Application.Website") + "/help/php-optimization.html";
		DesktopUtils.browse(url);
		String title = getModel().getRscString("OptimizePHP.done.title");
		String message = getModel().getRscString("OptimizePHP.done.message");
		JOptionPane.showMessageDialog(getMainFrame(), message, title, JOptionPane.INFORMATION_MESSAGE);
		return true;
	}

	/**
	 * The source must be an existing directory and the destination non-empty. The destination
	 * .htaccess is opened in append mode, so after confirmation its old text stays, followed by
	 * the source .htaccess (when that is a different file), a blank line, and fileContent.
	 */
	private boolean writeHTAccess(String fileContent) throws IOException {
		String inputDir = getModel().getParam("SourceDirectory");
		if (inputDir.isEmpty() || !new File(inputDir).exists() || !new File(inputDir).isDirectory()) {
			JOptionPane.showMessageDialog(getMainFrame().getRootPane(), getModel().getRscString("NoSource.message"),
					getModel().getRscString("NoSource.title"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		String outputDir = getModel().getParam("DestinationDirectory");
		if (outputDir.isEmpty()) {
			JOptionPane.showMessageDialog(getMainFrame().getRootPane(), getModel().getRscString("NoDestination.message"),
					getModel().getRscString("NoDestination.title"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// create dir if needed
		if (!new File(outputDir).exists()) {
			new File(outputDir).mkdirs();
		}
		// check files overwriting
		File htAccessFile = new File(outputDir, ".htaccess");
		// YES by default lets a new file pass without a prompt; No or closing the prompt returns
		// false.
		int response = JOptionPane.YES_OPTION;
		boolean overwrite = htAccessFile.exists();
		if (overwrite) {
			response = JOptionPane.showConfirmDialog(getMainFrame().getRootPane(),
					getModel().getRscString("HTAccess.overwrite.message"),
					getModel().getRscString("HTAccess.overwrite.title"), JOptionPane.YES_NO_OPTION);
		}
		if (response != JOptionPane.YES_OPTION) {
			return false;
		}
		// create HTAccess file
		try (FileWriter fw = new FileWriter(htAccessFile, StandardCharsets.UTF_8, true)) {
			File existingHTAccess = new File(inputDir, ".htaccess");
			if (existingHTAccess.exists() && !htAccessFile.equals(existingHTAccess)) {
				fw.write(URLUtils.readUrl(existingHTAccess.toURI().toURL()));
			}
			// The blank-line separator is written only when existing text may precede the new
			// block.
			if (overwrite || existingHTAccess.exists()) {
				fw.write("\n\n");
			}
			fw.write(fileContent);
		}
		String message = getModel().getRscString("HTAccess.created.message");
		String title = getModel().getRscString("HTAccess.created.title");
		JOptionPane.showMessageDialog(getMainFrame().getRootPane(), message, title, JOptionPane.INFORMATION_MESSAGE);
		return true;
	}

	public final boolean findInvalidLinks() {
		String inputDir = getModel().getParam("SourceDirectory");
		if (inputDir.isEmpty() || !new File(inputDir).exists() || !new File(inputDir).isDirectory()) {
			JOptionPane.showMessageDialog(getMainFrame().getRootPane(), getModel().getRscString("NoSource.message"),
					getModel().getRscString("NoSource.title"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		OptimizerFileFilter filter = new OptimizerFileFilter(getModel());
		// Reset so that an earlier cancelled scan doesn't end this one at once.
		cancelled = false;
		// The scan result is shown one message per line in a scrollable text area; errors go to
		// LogManager.showError, and cancelling sets the flag.
		AsyncUIUtils.executeWithProgressBar(() -> scanDirectory(new File(inputDir), filter), (invalidLinks) -> {
			JTextArea area = new JTextArea(String.join("\n", invalidLinks));
			JScrollPane scroller = new JScrollPane(area);
			scroller.setName("FoundInvalidLinks");
			WindowUtils.showDialog(getModel(), scroller);
		}, e -> LogManager.showError(e), () -> cancelled = true, getModel().getRscString("Progress.Scanning.text"));
		return true;
	}

	/**
	 * Recurses depth-first into the subdirectories the filter accepts, merging the results of each
	 * level. The flag is checked on entry and before each entry, so cancelling returns what was
	 * found so far. A file that can't be read is logged and skipped.
	 */
	private List<String> scanDirectory(File directory, OptimizerFileFilter filter) {
		List<String> invalidLinks = new ArrayList<>();
		if (cancelled) {
			return invalidLinks;
		}
		File[] htmlFiles = directory.listFiles(filter);
		for (File file : htmlFiles) {
			if (cancelled) {
				break;
			}
			if (file.isDirectory()) {
				invalidLinks.addAll(scanDirectory(file, filter));
			} else {
				try {
					invalidLinks.addAll(checkFile(file));
				} catch (IOException e) {
					LogManager.logInfo("Couldn't check " + file.getAbsolutePath() + ": " + e.getMessage());
				}
			}
		}
		return invalidLinks;
	}

	private List<String> checkFile(File file) throws IOException {
		List<String> invalidLinks = new ArrayList<>();
		List<String> lines = Files.readAllLines(file.toPath());
		// increase processed counter
		licenseManager.increaseProcessed();
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			Matcher hrefMatcher = hrefPattern.matcher(line);
			while (hrefMatcher.find()) {
				String link = hrefMatcher.group(1);
				if (isBrokenLink(link, file)) {
					invalidLinks.add(file.getAbsolutePath() + ": " + link + " on line " + (i + 1));
				}
			}
			Matcher srcMatcher = srcPattern.matcher(line);
			while (srcMatcher.find()) {
				String src = srcMatcher.group(1);
				if (isBrokenLink(src, file)) {
					invalidLinks.add(file.getAbsolutePath() + ": " + src + " on line " + (i + 1));
				}
			}
		}
		return invalidLinks;
	}

	/**
	 * Blank links and links starting with http, / or # count as valid. Any other link is resolved
	 * against the referring file's directory and is broken only when nothing exists there.
	 */
	private static boolean isBrokenLink(String link, File file) {
		if (!StringUtils.isNotBlank(link)) {
			return false;
		}
		boolean ignore = link.startsWith("http") || link.startsWith("/") || link.startsWith("#");
		if (ignore) {
			return false;
		}
		File linkFile = new File(file.getParentFile(), link);
		return !linkFile.exists();
	}

	/**
	 * Appends this tool's thirteen parameter names to the base class's list.
	 */
	@Override
	public final String[] getParameterNames() {
		return (String[]) CollectionUtils.addToArray(
				super.getParameterNames(),
				new String[] { "SourceDirectory", "DestinationDirectory", "IncludeFiles", "ExcludeFiles",
						"HTMLExtensions", "OverwriteFiles", "OptimizeCSS", "OptimizeJS", "OptimizeHTML", "ImageTags",
						"CompressFiles", "OnlyCompressed", "KeepFileTime" });
	}

	public static void main(String[] args) {
		startUpApplication(args);
	}
}
