package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class TabSwitchMouseListener extends MouseAdapter
{
    private HAM_convert h;

    TabSwitchMouseListener(HAM_convert ham_convert)
    {
        h = ham_convert;
    }

    @Override
    public final void mouseReleased(MouseEvent arg0)
    {
        h.slicedMode = h.slicedModeBox.isSelected();
        // Checking slicedModeBox forces paletteSourceCombo to index 1, so that index must exist. Unchecking
        // leaves the combo unchanged.
        if (h.slicedMode)
            h.paletteSourceCombo.setSelectedIndex(1);
    }
}
