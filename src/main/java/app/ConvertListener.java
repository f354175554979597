package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ConvertListener extends MouseAdapter {

    private HAM_convert owner;

    ConvertListener(HAM_convert ham) {
        owner = ham;
    }

    @Override
    public final void mouseReleased(MouseEvent event) {
        if (owner.batchButton.isEnabled() && !owner.fileListModel.isEmpty()) {
            // batchRun is set before the worker is built and started, so the batch run sees it.
            owner.batchRun = true;
            owner.startWorker();
            owner.worker.start();
        }
        // An empty list only logs a message and starts no worker.
        if (owner.batchButton.isEnabled() && owner.fileListModel.isEmpty()) {
            owner.log("No input files selected.");
        }
    }
}
