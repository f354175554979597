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
        // While fitToggle is disabled, autoLoad keeps its previous value.
        if (h.iffSaveBox.isEnabled())
            h.autoLoad = h.iffSaveBox.isSelected();
    }
}
