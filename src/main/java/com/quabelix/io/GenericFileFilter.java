package com.quabelix.io;

import java.io.File;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * A file chooser filter: folders and the files with one of the extensions.
 */
public class GenericFileFilter extends FileFilter {

	private final FileNameExtensionFilter filter;

	public GenericFileFilter(String description, String[] extensions) {
		filter = new FileNameExtensionFilter(description, extensions);
	}

	@Override
	public boolean accept(File file) {
		return filter.accept(file);
	}

	@Override
	public String getDescription() {
		return filter.getDescription();
	}
}
