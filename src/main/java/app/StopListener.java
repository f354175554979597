/*
 * On mouse release, adds images to the file list through the owner, but only while the add button
 * is enabled.
 */
package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class StopListener extends MouseAdapter {

    private HAM_convert owner;

    StopListener(HAM_convert ham) {
        owner = ham;
    }

    @Override
    public final void mouseReleased(MouseEvent event) {
        if (owner.addButton.isEnabled()) {
            owner.addImagesToList();
        }
    }
}
