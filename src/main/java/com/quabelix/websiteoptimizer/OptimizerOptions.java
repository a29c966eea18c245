/*
 * Builds the options form for a run: four rows of label, text field with bookmarks and history,
 * and chooser button for the source and destination directories and the include and exclude lists,
 * followed by a grid of twelve checkboxes. Each checkbox takes its initial state from the model
 * parameter of the same name and writes the new value back on every click. The text fields are
 * created with the model and the keys SourceDirectory, IncludeFiles, ExcludeFiles and
 * DestinationDirectory. The constructor must run initUI before initData, because initData reads
 * and wires the OnlyCompressed and CompressFiles boxes that createOptionsPanel creates. The
 * chooser buttons call chooseSourceDirectory, chooseDirectory and chooseFiles, which fill the text
 * fields from a file dialog.
 */
package com.quabelix.websiteoptimizer;

import com.quabelix.actions.ActionFunction;
import com.quabelix.actions.QuickAction;
import com.quabelix.io.GenericFileFilter;
import com.quabelix.io.JFileChooserUtils;
import com.quabelix.model.Model;
import com.quabelix.ui.components.AdvancedTextField;
import com.quabelix.util.NoObfuscation;
import com.quabelix.util.StringUtils;

import java.awt.GridLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

@NoObfuscation
public class OptimizerOptions extends JPanel {

	/**
	 * Shared source of resource strings and parameters; every checkbox and chooser reads from it
	 * and writes to it.
	 */
	private Model model;
	/**
	 * The four text fields are assigned as a side effect of the create...Panel helpers, so they
	 * stay null until initUI has run.
	 */
	private JTextField jtfSourceDirectory;
	private JTextField jtfIncludeFiles;
	private JTextField jtfExcludeFiles;
	private JTextField jtfDestinationDirectory;
	private JCheckBox jcbOverwriteFiles;
	private JCheckBox jcbOptimizeJS;
	private JCheckBox jcbOptimizeCSS;
	private JCheckBox jcbOptimizeHTML;
	private JCheckBox jcbImageTags;
	private JCheckBox jcbPhotoSwipeImageTags;
	private JCheckBox jcbCompressFiles;
	private JCheckBox jcbOnlyCompressed;
	private JCheckBox jcbReplaceTokens;
	private JCheckBox jcbReplaceInTags;
	private JCheckBox jcbKeepFileTime;
	private JCheckBox jcbCopyOtherFiles;

	public OptimizerOptions(Model model) {
		this.model = model;
		initUI();
		initData();
	}

	public void initUI() {
		// Three columns: label and button at preferred size, with the text field taking the spare
		// width; each row is closed by the "wrap" on its button.
		setLayout(new MigLayout("", "[pref!][grow,fill][pref!]", "[]5[]"));
		setBorder(new EmptyBorder(0, 5, 0, 5));
		JComponent[] sourceDirectory = createChooseDirectoryPanel("Source");
		JComponent[] includeFiles = createChooseFilesPanel("Include");
		JComponent[] excludeFiles = createChooseFilesPanel("Exclude");
		JComponent[] destinationDirectory = createChooseDirectoryPanel("Destination");
		add(sourceDirectory[0]);
		add(sourceDirectory[1]);
		add(sourceDirectory[2], "wrap");
		add(includeFiles[0]);
		add(includeFiles[1]);
		add(includeFiles[2], "wrap");
		add(excludeFiles[0]);
		add(excludeFiles[1]);
		add(excludeFiles[2], "wrap");
		add(destinationDirectory[0]);
		add(destinationDirectory[1]);
		add(destinationDirectory[2], "wrap");
		// The checkbox grid spans all three columns as the last row.
		add(createOptionsPanel(), "span");
	}

	public JPanel createOptionsPanel() {
		// Six rows by two columns hold exactly the twelve boxes added below, filled row by row in
		// the order they are added, e.g. OptimizeCSS and OptimizeJS share the first row.
		JPanel optionsPanel = new JPanel(new GridLayout(6, 2));

		jcbOptimizeCSS = createCheckBox("OptimizeCSS");
		optionsPanel.add(jcbOptimizeCSS);
		jcbOptimizeJS = createCheckBox("OptimizeJS");
		optionsPanel.add(jcbOptimizeJS);
		jcbOptimizeHTML = createCheckBox("OptimizeHTML");
		optionsPanel.add(jcbOptimizeHTML);
		jcbImageTags = createCheckBox("ImageTags");
		optionsPanel.add(jcbImageTags);
		jcbPhotoSwipeImageTags = createCheckBox("PhotoSwipeImageTags");
		optionsPanel.add(jcbPhotoSwipeImageTags);
		jcbCompressFiles = createCheckBox("CompressFiles");
		optionsPanel.add(jcbCompressFiles);
		jcbOnlyCompressed = createCheckBox("OnlyCompressed");
		optionsPanel.add(jcbOnlyCompressed);
		jcbOverwriteFiles = createCheckBox("OverwriteFiles");
		optionsPanel.add(jcbOverwriteFiles);
		jcbCopyOtherFiles = createCheckBox("CopyOtherFiles");
		optionsPanel.add(jcbCopyOtherFiles);
		jcbReplaceTokens = createCheckBox("ReplaceTokens");
		optionsPanel.add(jcbReplaceTokens);
		jcbReplaceInTags = createCheckBox("ReplaceInTags");
		optionsPanel.add(jcbReplaceInTags);
		jcbKeepFileTime = createCheckBox("KeepFileTime");
		optionsPanel.add(jcbKeepFileTime);

		return optionsPanel;
	}

	/**
	 * The name is used three ways: as the resource key for the label, with ".shortDescription"
	 * appended for the tooltip, and as the parameter name. For example, "KeepFileTime" reads
	 * getBoolParam("KeepFileTime") and stores "true" or "false" under that name on each click.
	 */
	private JCheckBox createCheckBox(String name) {
		JCheckBox jcheckBox = new JCheckBox();
		jcheckBox.setText(model.getRscString(name));
		String desc = model.getRscString(name + ".shortDescription");
		// Only a non-empty description becomes a tooltip.
		if (!desc.isEmpty()) {
			jcheckBox.setToolTipText(desc);
		}
		jcheckBox.setSelected(model.getBoolParam(name));
		jcheckBox.addActionListener(ae -> {
			model.setParam(name, String.valueOf(jcheckBox.isSelected()));
		});
		return jcheckBox;
	}

	/**
	 * Returns label, field and button as a three-element array, which initUI places as one row.
	 * Any key other than "Source" is treated as the destination: its field goes to
	 * jtfDestinationDirectory and its button calls chooseDirectory(key). The action name is
	 * "choose" + key + "Directory", e.g. "chooseSourceDirectory".
	 */
	private JComponent[] createChooseDirectoryPanel(String key) {
		String text = model.getRscString(key);
		JLabel jlabel = new JLabel(text);
		AdvancedTextField jtextField = new AdvancedTextField(model, key + "Directory");
		jtextField.enableBookmarkAndHistory();
		ActionFunction actionFunction;
		if (key.equals("Source")) {
			jtfSourceDirectory = jtextField;
			// The source button goes through chooseSourceDirectory, so choosing a new source can
			// also prefill the destination.
			actionFunction = this::chooseSourceDirectory;
		} else {
			jtfDestinationDirectory = jtextField;
			actionFunction = () -> chooseDirectory(key);
		}
		jlabel.setLabelFor(jtextField);
		JButton jbutton = new JButton(new QuickAction(model, "choose" + key + "Directory", actionFunction));
		return new JComponent[] { jlabel, jtextField, jbutton };
	}

	/**
	 * Same three-element shape as the directory row; any key other than "Include" fills
	 * jtfExcludeFiles. The action name is "choose" + key with no suffix, e.g. "chooseInclude".
	 */
	private JComponent[] createChooseFilesPanel(String key) {
		String text = model.getRscString(key);
		JLabel jlabel = new JLabel(text);
		AdvancedTextField jtextField = new AdvancedTextField(model, key + "Files");
		jtextField.enableBookmarkAndHistory();
		ActionFunction actionFunction = () -> chooseFiles(key);
		if (key.equals("Include")) {
			jtfIncludeFiles = jtextField;
		} else {
			jtfExcludeFiles = jtextField;
		}
		jlabel.setLabelFor(jtextField);
		JButton jbutton = new JButton(new QuickAction(model, "choose" + key, actionFunction));
		return new JComponent[] { jlabel, jtextField, jbutton };
	}

	/**
	 * OnlyCompressed implies CompressFiles: while it is checked, CompressFiles is forced on and
	 * locked, in the box and in the CompressFiles parameter. Unchecking only unlocks CompressFiles
	 * and leaves it selected.
	 */
	private void initData() {
		// Applies the rule once to the value loaded from the model, since the listener below
		// reacts only to later clicks.
		if (jcbOnlyCompressed.isSelected()) {
			jcbCompressFiles.setSelected(true);
			model.setParam("CompressFiles", "true");
			jcbCompressFiles.setEnabled(false);
		}
		jcbOnlyCompressed.addActionListener(ae -> {
			if (jcbOnlyCompressed.isSelected()) {
				jcbCompressFiles.setSelected(true);
				model.setParam("CompressFiles", "true");
				jcbCompressFiles.setEnabled(false);
			} else {
				jcbCompressFiles.setEnabled(true);
			}
		});
	}

	/**
	 * The field is read before the dialog so the destination can afterwards be compared with the
	 * previous source. Example: source /site and destination /site, with OptimizeHTML checked;
	 * picking /web sets the destination to /web-opt. An unrelated destination such as /out is
	 * kept.
	 */
	public boolean chooseSourceDirectory() {
		String oldSource = jtfSourceDirectory.getText();
		boolean done = chooseDirectory("Source");
		// fill destination by default if empty or equal to old source
		if (done && StringUtils.equalsAny(jtfDestinationDirectory.getText(), "", oldSource)) {
			String newDest = jtfSourceDirectory.getText();
			// With HTML optimization on, the suffix makes the default destination differ from the
			// source.
			if (jcbOptimizeHTML.isSelected()) {
				newDest = newDest + "-opt";
			}
			jtfDestinationDirectory.setText(newDest);
		}
		return done;
	}

	/**
	 * Opens the chooser at the current field value, or with no start directory when the field is
	 * empty, and writes the absolute path of the choice back. Any name other than "Source" targets
	 * the destination field. A null chooser result returns false and leaves the field unchanged.
	 */
	public boolean chooseDirectory(String name) {
		String dir;
		if (name.equals("Source")) {
			dir = jtfSourceDirectory.getText();
		} else {
			dir = jtfDestinationDirectory.getText();
		}
		File init = null;
		if (!dir.isEmpty()) {
			init = new File(dir);
		}
		JFileChooser fileChooser = JFileChooserUtils.showFileChooser(model, true, false, new String[] {}, null, init);
		if (fileChooser != null) {
			String selectedDir = fileChooser.getSelectedFile().getAbsolutePath();
			if (name.equals("Source")) {
				jtfSourceDirectory.setText(selectedDir);
			} else {
				jtfDestinationDirectory.setText(selectedDir);
			}
			return true;
		}
		return false;
	}

	public void chooseInclude() {
		chooseFiles("Include");
	}

	public void chooseExclude() {
		chooseFiles("Exclude");
	}

	/**
	 * Starts the dialog in the directory files were last picked from, or else in the source
	 * directory. Selected files are appended to the include or exclude field as paths relative to
	 * the source, joined by "; ". Example: with source C:\site, picking C:\site\a.html and
	 * C:\site\css\b.css into a field holding x.html gives "x.html; a.html; css\b.css".
	 */
	public boolean chooseFiles(String name) {
		JFileChooser fc = new JFileChooser();
		String lastDir = model.getParam("LastDirectory.SelectedFiles");
		if (lastDir != null && new File(lastDir).exists()) {
			fc.setCurrentDirectory(new File(lastDir));
		} else if (!jtfSourceDirectory.getText().equals("")) {
			fc.setCurrentDirectory(new File(jtfSourceDirectory.getText()));
		}
		fc.setMultiSelectionEnabled(true);
		fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		fc.setAcceptAllFileFilterUsed(true);
		String allowed = model.getParamOrDefault("HTMLExtensions", "html,xhtml,htm");
		// The extensions are appended before the split, so the default gives the filter html,
		// xhtml, htm, css and js.
		allowed += ",css,js";
		String allowedText = model.getRscString("Webfiles");
		fc.setFileFilter(new GenericFileFilter(allowedText, allowed.split(",")));
		int result = fc.showOpenDialog(model.getApp().getMainFrame());
		if (result == JFileChooser.APPROVE_OPTION) {
			JTextField jtfSelectedFiles = name.equals("Include") ? jtfIncludeFiles : jtfExcludeFiles;
			File[] selectedFiles = fc.getSelectedFiles();
			String sourcePrefix = jtfSourceDirectory.getText();
			// The trailing separator makes the prefix match respect directory boundaries: with
			// source /site, a file in /site2 does not start with /site/.
			if (!sourcePrefix.endsWith(File.separator)) {
				sourcePrefix += File.separator;
			}
			int posSourceDir = sourcePrefix.length();
			for (File file : selectedFiles) {
				// The parameter is stored for each file, so the parent of the last selected file
				// is where the next call starts.
				model.setParam("LastDirectory.SelectedFiles", file.getParentFile().getAbsolutePath());
				String fileLocation = file.getAbsolutePath();
				// Selected files outside the source folder, or all when no source is set, are dropped
				// without notice.
				if (!jtfSourceDirectory.getText().isEmpty() && fileLocation.startsWith(sourcePrefix)) {
					String pathLocation = fileLocation.substring(posSourceDir);
					if (jtfSelectedFiles.getText().equals("")) {
						jtfSelectedFiles.setText(pathLocation);
					} else {
						jtfSelectedFiles.setText(jtfSelectedFiles.getText() + "; " + pathLocation);
					}
				}
			}
			// Returns true for any approved dialog, even when every selection was dropped.
			return true;
		}
		return false;
	}
}
