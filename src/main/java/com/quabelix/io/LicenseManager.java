package com.quabelix.io;

import com.quabelix.model.Model;

import java.util.Map;
import java.util.HashMap;

import javax.swing.JOptionPane;

/**
 * The free-use limit: an application that is sold processes at most this many files a session, as it
 * holds no licence.
 */
public final class LicenseManager {

	private static final Map<Model, LicenseManager> MANAGERS = new HashMap<>();
	private static int freeProcessedLimit;
	private final Model model;
	private int processed;

	private LicenseManager(Model model) {
		this.model = model;
	}

	public static void setFreeProcessedLimit(int limit) {
		freeProcessedLimit = limit;
	}

	/** One per model. */
	public static synchronized LicenseManager getLicenseManager(Model model) {
		return MANAGERS.computeIfAbsent(model, LicenseManager::new);
	}

	public synchronized void increaseProcessed() {
		processed++;
	}

	/** True once more files than the free limit were processed; with showMessage it says so. */
	public synchronized boolean isLimitReached(boolean showMessage) {
		boolean reached = model.getApp().isPro() && processed > freeProcessedLimit;
		if (reached && showMessage) {
			String message = model.getRscString("FreeLimitReached");
			LogManager.logInfo(message);
			if (model.getApp().getMainFrame() != null) {
				JOptionPane.showMessageDialog(model.getApp().getMainFrame(), message);
			}
		}
		return reached;
	}
}
