package app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ModeResetActionListener implements ActionListener
{
    private HAM_convert h;

    ModeResetActionListener(HAM_convert ham_convert)
    {
        h = ham_convert;
    }

    @Override
    public final void actionPerformed(ActionEvent arg0)
    {
        // In modes 0 and 1, selecting tripleModeBox clears the other two toggles. useAlternateDistance is read
        // after the clearing, so it always becomes false here.
        if (h.tripleModeBox.isSelected() && h.mode <= 1)
        {
            h.distanceModeBox.setSelected(false);
            h.quadCheck.setSelected(false);
            h.useAlternateDistance = h.distanceModeBox.isSelected();
        }
    }
}
