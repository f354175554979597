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
        // Clearing follows addButton's state, so the list stays intact while adding is disabled.
        if (owner.addButton.isEnabled()) {
            owner.fileListModel.clear();
        }
    }
}
