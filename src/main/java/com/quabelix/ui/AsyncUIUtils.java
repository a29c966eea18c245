package com.quabelix.ui;

import java.awt.BorderLayout;
import java.awt.KeyboardFocusManager;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

public final class AsyncUIUtils {

	private AsyncUIUtils() {
	}

	/**
	 * Runs the task off the event thread while a dialog shows the message, a progress bar and a Cancel
	 * button. The result goes to onResult, an exception to onError, both on the event thread; Cancel
	 * runs onCancel and drops the result.
	 */
	public static <T> void executeWithProgressBar(Callable<T> task, Consumer<T> onResult, Consumer<Throwable> onError,
			Runnable onCancel, String message) {
		JDialog dialog = new JDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), message);
		SwingWorker<T, Void> worker = new SwingWorker<>() {
			@Override
			protected T doInBackground() throws Exception {
				return task.call();
			}

			@Override
			protected void done() {
				dialog.dispose();
				if (isCancelled()) {
					return;
				}
				try {
					onResult.accept(get());
				} catch (ExecutionException e) {
					onError.accept(e.getCause());
				} catch (InterruptedException e) {
					onError.accept(e);
				}
			}
		};
		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(ae -> {
			onCancel.run();
			worker.cancel(false);
		});
		dialog.getRootPane().setBorder(new EmptyBorder(10, 10, 10, 10));
		dialog.add(new JLabel(message), BorderLayout.NORTH);
		dialog.add(progressBar, BorderLayout.CENTER);
		dialog.add(cancel, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(dialog.getOwner());
		dialog.setVisible(true);
		worker.execute();
	}
}
