package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Copies the state of gammaCheck into gammaFlag on mouse release.
 */
final class AsFlagMouseListener extends MouseAdapter
{
    private HAM_convert h;

    AsFlagMouseListener(HAM_convert ham_convert)
    {
        h = ham_convert;
    }

    @Override
    public final void mouseReleased(MouseEvent arg0)
    {
        h.gammaFlag = h.gammaCheck.isSelected();
    }
}
