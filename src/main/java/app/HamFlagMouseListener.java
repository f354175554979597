package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Copies the state of hamMapBox into saveHamMap, only on mouse release.
 */
final class HamFlagMouseListener extends MouseAdapter
{
    private HAM_convert h;

    HamFlagMouseListener(HAM_convert ham_convert)
    {
        h = ham_convert;
    }

    @Override
    public final void mouseReleased(MouseEvent arg0)
    {
        h.saveHamMap = h.hamMapBox.isSelected();
    }
}
