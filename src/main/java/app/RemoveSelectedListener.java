/*
 * Removes the list's selected file entry on mouse release while the remove button is enabled; with
 * nothing selected, getSelectedIndex gives -1 and nothing changes.
 */
package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class RemoveSelectedListener extends MouseAdapter {

    private HAM_convert owner;

    RemoveSelectedListener(HAM_convert ham) {
        owner = ham;
    }

    @Override
    public final void mouseReleased(MouseEvent event) {
        if (owner.removeButton.isEnabled() && owner.fileList.getSelectedIndex() != -1) {
            owner.fileListModel.removeElementAt(owner.fileList.getSelectedIndex());
        }
    }
}
