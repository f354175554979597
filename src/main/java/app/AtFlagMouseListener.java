package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Copies the state of extensiveCheck into extensiveFlag on mouse release.
 */
final class AtFlagMouseListener extends MouseAdapter
{
    private HAM_convert h;

    AtFlagMouseListener(HAM_convert ham_convert)
    {
        h = ham_convert;
    }

    @Override
    public final void mouseReleased(MouseEvent arg0)
    {
        h.extensiveFlag = h.extensiveCheck.isSelected();
    }
}
