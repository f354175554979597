/*
 * Mirrors iffSaveBox's selection into the saveIff field of the HAM_convert instance it holds,
 * updating only when a mouse button is released.
 */
package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class EnabledFlagMouseListener extends MouseAdapter
{
    private HAM_convert h;

    EnabledFlagMouseListener(HAM_convert ham_convert)
    {
        h = ham_convert;
    }

    @Override
    public final void mouseReleased(MouseEvent arg0)
    {
        // While iffSaveBox is disabled, saveIff keeps its previous value.
        if (h.iffSaveBox.isEnabled())
            h.saveIff = h.iffSaveBox.isSelected();
    }
}
