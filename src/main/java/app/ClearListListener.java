package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ClearListListener extends MouseAdapter {

    private HAM_convert owner;

    ClearListListener(HAM_convert ham) {
        owner = ham;
    }

    @Override
    public final void mouseReleased(MouseEvent event) {
        // Clearing follows clearButton's state, so the list stays intact while that button is disabled.
        if (owner.clearButton.isEnabled()) {
            owner.fileListModel.clear();
        }
    }
}
