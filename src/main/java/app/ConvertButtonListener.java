package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ConvertButtonListener extends MouseAdapter {
	private HAM_convert converter;

	ConvertButtonListener(HAM_convert parent) {
		converter = parent;
	}

	/**
	 * Works as a toggle. When the button reads "Convert" it starts a new worker. Otherwise, unless
	 * batchRun is set, it stops the run and restores the idle controls.
	 */
	public final void mouseReleased(MouseEvent e) {
		if (converter.convertButton.isEnabled()
				&& converter.convertButton.getText() == "Convert") {
			converter.batchRun = false;
			converter.startWorker();
			converter.worker.start();
		} else if (converter.convertButton.isEnabled()
				&& !converter.batchRun
				&& converter.convertButton.getText() != "Convert") {
			// Interrupting only requests a stop, so the buttons below are reset without waiting
			// for the worker to end.
			converter.worker.interrupt();
			converter.batchButton.setEnabled(true);
			converter.batchButton.setText("Start batch");
			converter.convertButton.setEnabled(true);
			converter.addButton.setEnabled(true);
			converter.removeButton.setEnabled(true);
			converter.clearButton.setEnabled(true);
			converter.convertButton.setText("Convert");
			converter.statusLabel.setText("<html><a href=\"http://jdoe.example\">(c) 2024 jdoe</a></html>");
			converter.frame.setTitle("HAM_convert 1.10.0");
		}
	}
}
