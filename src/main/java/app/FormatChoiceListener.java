/*
 * Maps quantizerCombo's selected index to two flags: index 1 sets wuQuantizer, index 2 sets
 * bestOfBothQuantizers, and any other index clears both.
 */
package app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FormatChoiceListener implements ActionListener
{
    private HAM_convert h;

    FormatChoiceListener(HAM_convert ham_convert)
    {
        h = ham_convert;
    }

    @Override
    public final void actionPerformed(ActionEvent arg0)
    {
        h.wuQuantizer = h.quantizerCombo.getSelectedIndex() == 1;
        h.bestOfBothQuantizers = h.quantizerCombo.getSelectedIndex() == 2;
    }
}
