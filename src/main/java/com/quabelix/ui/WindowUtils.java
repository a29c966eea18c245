package com.quabelix.ui;

import com.quabelix.model.Model;

import java.awt.Component;

import javax.swing.JDialog;

public final class WindowUtils {

	private WindowUtils() {
	}

	/** A dialog over the main frame holding the component, titled by the string of its name. */
	public static void showDialog(Model model, Component component) {
		JDialog dialog = new JDialog(model.getApp().getMainFrame(), model.getRscString(component.getName()));
		dialog.add(component);
		dialog.pack();
		dialog.setSize(Math.min(dialog.getWidth(), 800), Math.min(dialog.getHeight(), 600));
		dialog.setLocationRelativeTo(model.getApp().getMainFrame());
		dialog.setVisible(true);
	}
}
