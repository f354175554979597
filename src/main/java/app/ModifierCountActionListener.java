/*
 * Reacts to a choice in lineColorsCombo while perLinePaletteMode is on. It derives a modifier
 * count from the chosen index, rebuilds diversityCombo with that many entries, decides which
 * paletteSwatches are opaque, and sets the colors4/8/16/32 and ehb flags on the shared
 * HAM_convert. The one modifier count drives both the combo contents and the swatch opacity, so
 * these updates stay consistent with a single index.
 */
package app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;

final class ModifierCountActionListener implements ActionListener
{
    private HAM_convert h;

    ModifierCountActionListener(HAM_convert ham_convert)
    {
        h = ham_convert;
    }

    @Override
    public final void actionPerformed(ActionEvent arg0)
    {
        // Does nothing unless perLinePaletteMode is set.
        if (h.perLinePaletteMode)
        {
            // Indices 3 and 4, and any index not tested below, keep the default of 32 modifiers;
            // for example index 2 gives 16 and index 5 gives 5.
            int mods = 32;
            if (h.lineColorsCombo.getSelectedIndex() == 0)
                mods = 4;
            else if (h.lineColorsCombo.getSelectedIndex() == 1)
                mods = 8;
            else if (h.lineColorsCombo.getSelectedIndex() == 2)
                mods = 16;
            else if (h.lineColorsCombo.getSelectedIndex() == 5)
                mods = 5;
            // hiresBox ends up selected for base modes 0, 1, 2 and 5, and cleared for all
            // others.
            h.hiresBox.setSelected(mods <= 16);

            // Builds labels "1 modif." up to "N modif.", one per modifier, so entry i of
            // diversityCombo stands for i+1 modifiers.
            String[] s = new String[mods];
            for (int f = 0; f < mods; f++)
                s[f] = new StringBuilder(String.valueOf(f + 1))
                        .append(" modif.").toString();
            h.diversityCombo.setModel(new DefaultComboBoxModel<String>(s));
            // Below 16 modifiers the last entry is preselected (4 gives index 3, 5 gives index 4,
            // 8 gives index 7); with 16 or 32 modifiers index 6, that is 7 modifiers, is chosen.
            h.diversityCombo.setSelectedIndex(mods < 16 ? mods - 1 : 6);

            for (int z = 0; z < h.paletteSwatches.length; z++)
            {
                h.paletteSwatches[z].setVisible(true);
                // Swatches below the modifier count become opaque and the rest transparent; index
                // 4 uses a threshold of 64 instead of its count of 32, so up to 64 swatches are
                // opaque.
                if (z < (h.lineColorsCombo.getSelectedIndex() != 4 ? mods : 64))
                    h.paletteSwatches[z].setOpaque(true);
                else
                    h.paletteSwatches[z].setOpaque(false);
                h.paletteSwatches[z].repaint();
            }
            // Mode 5 sets the same flags as mode 1 but uses 5 modifiers instead of 8. Only the
            // last branch (mode 4 and above) sets ehb. Mode 3 has the same flags as that
            // branch apart from ehb.
            if (h.lineColorsCombo.getSelectedIndex() == 0)
            {
                h.colors4 = true;
                h.colors8 = false;
                h.colors16 = false;
                h.colors32 = false;
                h.ehb = false;
            }
            else if (h.lineColorsCombo.getSelectedIndex() == 1)
            {
                h.colors4 = false;
                h.colors8 = true;
                h.colors16 = false;
                h.colors32 = false;
                h.ehb = false;
            }
            else if (h.lineColorsCombo.getSelectedIndex() == 2)
            {
                h.colors4 = false;
                h.colors8 = false;
                h.colors16 = true;
                h.colors32 = false;
                h.ehb = false;
            }
            else if (h.lineColorsCombo.getSelectedIndex() == 3)
            {
                h.colors4 = false;
                h.colors8 = false;
                h.colors16 = false;
                h.colors32 = true;
                h.ehb = false;
            }
            else if (h.lineColorsCombo.getSelectedIndex() == 5)
            {
                h.colors4 = false;
                h.colors8 = true;
                h.colors16 = false;
                h.colors32 = false;
                h.ehb = false;
            }
            else
            {
                h.colors4 = false;
                h.colors8 = false;
                h.colors16 = false;
                h.colors32 = true;
                h.ehb = true;
            }
        }
    }
}
