package app;

import java.awt.Font;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows laceBox in bold while it is selected. This runs on every model change, including
 * rollover and press.
 */
final class BoldSelectedBoxListener implements ChangeListener
{
    private HAM_convert h;

    BoldSelectedBoxListener(HAM_convert ham_convert)
    {
        h = ham_convert;
    }

    @Override
    public final void stateChanged(ChangeEvent arg0)
    {
        if (h.laceBox.isSelected())
        {
            h.laceBox.setFont(new Font("Tahoma", Font.BOLD, 13));
        }
        else
        {
            h.laceBox.setFont(new Font("Tahoma", Font.PLAIN, 13));
        }
    }
}
