/*
 * Sends info messages and errors to one java.util.logging logger, and also shows errors in a
 * dialog.
 */
package com.quabelix.io;

import java.awt.Frame;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public final class LogManager {

	private static final Logger LOGGER = Logger.getLogger("com.quabelix");

	private LogManager() {
	}

	public static void logInfo(String message) {
		LOGGER.info(message);
	}

	public static void logError(Throwable error) {
		// String.valueOf turns a null message into the text "null", so the record always has a
		// message.
		LOGGER.log(Level.SEVERE, String.valueOf(error.getMessage()), error);
	}

	/** Logs the error and shows it over the main frame when one is shown. */
	public static void showError(Throwable error) {
		logError(error);
		// Only the first visible frame gets the dialog, and then the method returns. With no
		// visible frame the error is only logged.
		for (Frame frame : Frame.getFrames()) {
			if (frame.isVisible()) {
				JOptionPane.showMessageDialog(frame, String.valueOf(error.getMessage()), error.getClass().getSimpleName(),
						JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
	}
}
