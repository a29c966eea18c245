/*
 * Shows a modal open dialog built from the arguments and returns the chooser itself, so the caller
 * reads the single or multiple selection from it.
 */
package com.quabelix.io;

import com.quabelix.model.Model;

import java.io.File;

import javax.swing.JFileChooser;

public final class JFileChooserUtils {

	private JFileChooserUtils() {
	}

	/** Shows an open dialog over the main frame; returns the chooser when approved, else null. */
	public static JFileChooser showFileChooser(Model model, boolean directoriesOnly, boolean multiSelection,
			String[] extensions, String description, File initialDir) {
		JFileChooser chooser = new JFileChooser(initialDir);
		chooser.setFileSelectionMode(directoriesOnly ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_AND_DIRECTORIES);
		chooser.setMultiSelectionEnabled(multiSelection);
		// An empty array keeps the chooser's accept-all filter, and a null array throws here.
		if (extensions.length > 0) {
			chooser.setFileFilter(new GenericFileFilter(description, extensions));
		}
		int result = chooser.showOpenDialog(model.getApp().getMainFrame());
		// Cancel and closing the dialog both give null, so callers must check before reading
		// files.
		return result == JFileChooser.APPROVE_OPTION ? chooser : null;
	}
}
