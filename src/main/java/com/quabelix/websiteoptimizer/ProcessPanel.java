/*
 * Runs an optimization from the UI. start checks the source and destination parameters, creates
 * and starts a WebsiteOptimizer2 worker, then polls it every 100 ms through a Swing Timer that
 * updates the progress bar, the current-file label and the compression percentage. pause toggles
 * the worker's paused flag; stop asks the worker to end and stops the polling. While idle only
 * Start is enabled; during a run Pause and Stop are enabled instead.
 */
package com.quabelix.websiteoptimizer;

import com.quabelix.actions.QuickAction;
import com.quabelix.model.Model;
import com.quabelix.util.NoObfuscation;

import java.awt.Toolkit;
import java.io.File;
import java.text.DecimalFormat;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

@NoObfuscation
public class ProcessPanel extends JPanel {

	private Model model;
	private JButton jbStart, jbPause, jbStop;
	private JLabel jlFile, jlCompression;
	private JProgressBar jpbFiles;
	private WebsiteOptimizer2 optimize;
	/**
	 * Time of the last start or pause toggle; monitorProgress uses it to decide on the beep.
	 */
	private long lastStart;
	private Timer timer;

	public ProcessPanel(Model model) {
		this.model = model;
		initUI();
	}

	public void initUI() {
		setLayout(new MigLayout("", "[pref!]5[grow,fill]", "[]5[]"));
		setBorder(new EmptyBorder(5, 5, 5, 5));
		jbStart = new JButton(new QuickAction(model, "start", this::start));
		jbPause = new JButton(new QuickAction(model, "pause", this::pause));
		jbStop = new JButton(new QuickAction(model, "stop", this::stop));
		jlFile = new JLabel();
		jlCompression = new JLabel();
		jpbFiles = new JProgressBar();
		jpbFiles.setStringPainted(true);
		add(jbStart);
		add(jlFile, "width 40::,wrap");
		add(jbPause);
		add(jpbFiles, "wrap");
		add(jbStop);
		add(jlCompression, "growx,split 2");
		jbPause.setEnabled(false);
		jbStop.setEnabled(false);
	}

	/**
	 * An empty destination means writing in place. In that case, if HTML optimization or token
	 * replacement is on, the user must confirm overwriting the input, and Cancel or closing the
	 * dialog aborts the start.
	 */
	public boolean start() {
		String inputDir = model.getParam("SourceDirectory");
		if (inputDir.isEmpty() || !new File(inputDir).exists() || !new File(inputDir).isDirectory()) {
			JOptionPane.showMessageDialog(this, model.getRscString("NoSource.message"),
					model.getRscString("NoSource.title"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		String outputDir = model.getParam("DestinationDirectory");
		if (outputDir.isEmpty()) {
			outputDir = inputDir;
		}
		if (new File(inputDir).equals(new File(outputDir))) {
			if (model.getBoolParam("OptimizeHTML") || model.getBoolParam("ReplaceTokens")) {
				int result = JOptionPane.showConfirmDialog(model.getApp().getMainFrame(),
						model.getRscString("OverwriteInput.message"), model.getRscString("OverwriteInput.title"),
						JOptionPane.OK_CANCEL_OPTION);
				if ((result == JOptionPane.CANCEL_OPTION) || (result == JOptionPane.CLOSED_OPTION)) {
					return false;
				}
			}
		}
		jbStart.setEnabled(false);
		jbPause.setEnabled(true);
		jbStop.setEnabled(true);
		lastStart = System.currentTimeMillis();
		optimize = new WebsiteOptimizer2(model);
		optimize.start();
		// The worker is polled rather than calling back; a Swing Timer fires on the event thread,
		// so monitorProgress can update components directly.
		timer = new Timer(100, (ae) -> {
			monitorProgress();
		});
		timer.start();
		return true;
	}

	private void monitorProgress() {
		int processedFiles = optimize.getProcessedFiles();
		int total = optimize.getTotalFiles();
		// Maximum and value are read again on every tick, so a total that changes during the run
		// is followed.
		jpbFiles.setMaximum(total);
		jpbFiles.setValue(processedFiles);
		jpbFiles.setString(optimize.getProcessedFiles() + " / " + optimize.getTotalFiles());
		File curFile = optimize.getCurrentFile();
		if (curFile != null) {
			jlFile.setText(curFile.getPath());
		}
		String optimisedMsg = model.getRscString("Compression") + ": ";
		long originalBytes = optimize.getOriginalBytes();
		long compressedBytes = optimize.getCompressedBytes();
		if (originalBytes > 0) {
			DecimalFormat df = new DecimalFormat("#0.##");
			// Example: 200000 original bytes and 150000 compressed give 100 - 75 = 25 %. With no
			// original bytes yet, the label shows only the prefix.
			optimisedMsg += df.format(100 - (compressedBytes * 100.0 / originalBytes)) + " %";
		}
		jlCompression.setText(optimisedMsg);
		// Equal counts end the run on the UI side: the buttons return to idle, while polling
		// continues until the worker is no longer alive.
		if (processedFiles == total) {
			jbStart.setEnabled(true);
			jbPause.setEnabled(false);
			jbStop.setEnabled(false);
			// Once the run's thread has ended no more progress comes, so the polling stops.
			if (!optimize.isAlive()) {
				timer.stop();
			}
			// beep if the run took more than 3 seconds and the compression label is hidden
			long curTime = System.currentTimeMillis();
			if (!jlCompression.isVisible() && curTime - lastStart > 3000) {
				Toolkit.getDefaultToolkit().beep();
			}
		}
	}

	/**
	 * Each toggle resets the beep clock, so time spent before a pause or resume doesn't count
	 * toward the 3-second threshold.
	 */
	public boolean pause() {
		optimize.setPaused(!optimize.isPaused());
		lastStart = System.currentTimeMillis();
		return true;
	}

	/**
	 * Polling ends at once, so the labels keep whatever the last tick showed.
	 */
	public boolean stop() {
		jbStart.setEnabled(true);
		jbPause.setEnabled(false);
		jbStop.setEnabled(false);
		optimize.requestStop();
		timer.stop();
		return true;
	}
}
