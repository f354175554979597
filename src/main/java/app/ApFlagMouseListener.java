package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Copies the state of alphaCheck into alphaFlag on mouse release.
 */
final class ApFlagMouseListener extends MouseAdapter
{
    private HAM_convert h;

    ApFlagMouseListener(HAM_convert ham_convert)
    {
        h = ham_convert;
    }

    @Override
    public final void mouseReleased(MouseEvent arg0)
    {
        h.alphaFlag = h.alphaCheck.isSelected();
    }
}
