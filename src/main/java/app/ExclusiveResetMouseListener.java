package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ExclusiveResetMouseListener extends MouseAdapter
{
    private HAM_convert h;

    ExclusiveResetMouseListener(HAM_convert ham_convert)
    {
        h = ham_convert;
    }

    @Override
    public final void mouseReleased(MouseEvent arg0)
    {
        // In mode 0, a checked quadCheck clears distanceModeBox and tripleModeBox. Unchecking it
        // changes nothing.
        if (h.quadCheck.isSelected())
        {
            if (h.mode == 0)
            {
                h.distanceModeBox.setSelected(false);
                h.tripleModeBox.setSelected(false);
            }
        }
    }
}
