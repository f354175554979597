/*
 * Opens the palette editor for one swatch when the mouse is released over it, but only while the
 * convert button is enabled, the mode is not 38 and the swatch index lies within the active color
 * count. It copies that swatch's color from the palette into the editor's three spinners. When the
 * editor is in OCS or twelve-bit mode, it rounds each component to a four-bit level and uses a
 * matching spinner step. After the editor's setVisible call returns, a flag the editor may set
 * changes the palette source selection.
 */
package app;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SpinnerNumberModel;

final class ColorPickerListener extends MouseAdapter {

    private HAM_convert owner;
    /**
     * Swatch index this listener serves; it is compared against each color-count limit and becomes
     * the editor's swatchIndex.
     */
    private final int level;

    ColorPickerListener(HAM_convert f, int level) {
        owner = f;
        this.level = level;
    }

    /**
     * With colors2 on, only swatches 0 and 1 open the editor; colors4 allows 0 to 3.
     */
    @Override
    public final void mouseReleased(MouseEvent event) {
        // each active mode flag limits which swatch indices may be edited
        if (owner.mode != 38
                && owner.convertButton.isEnabled()
                && !((owner.colors2) && level >= 2)
                && !((owner.colors4) && level >= 4)
                && !((owner.colors8) && level >= 8)
                && !((owner.colors16 && level >= 16))
                && !((owner.colors32 || owner.ehb) && level >= 32)
                && !((owner.colors64 && level >= 64))
                && !((owner.colors128) && level >= 128)) {

            // One-element array so the editor can hand a result back to this method; it starts
            // false.
            boolean[] formatChanged = new boolean[1];

            PaletteEditor dlg = new PaletteEditor(
                    owner.palette,
                    owner.paletteSwatches,
                    owner.ehb,
                    owner.ocsMode,
                    owner.hasTwelveBitPalette(),
                    formatChanged);

            dlg.swatchIndex = level;
            int index = dlg.swatchIndex;
            // palette stores three components per swatch; swatch 5 reads entries 15, 16 and 17.
            Color color = new Color(dlg.palette[3 * index], dlg.palette[3 * index + 1],
                    dlg.palette[3 * index + 2]);
            int red = color.getRed();
            int green = color.getGreen();
            int blue = color.getBlue();
            // Both OCS mode and a twelve-bit palette restrict each component to four bits, so
            // either one triggers snapping and the coarse spinner step.
            boolean fourBit = dlg.ocsMode || dlg.twelveBitPalette;
            if (fourBit) {
                red = PaletteEditor.snapToFourBitLevel(red);
                green = PaletteEditor.snapToFourBitLevel(green);
                blue = PaletteEditor.snapToFourBitLevel(blue);
            }
            dlg.redSpinner.setValue(red);
            dlg.greenSpinner.setValue(green);
            dlg.blueSpinner.setValue(blue);
            // 4-bit components move in steps of 17 (0x11)
            if (fourBit) {
                dlg.redSpinner.setModel(new SpinnerNumberModel(red, 0, 255, 17));
                dlg.greenSpinner.setModel(new SpinnerNumberModel(green, 0, 255, 17));
                dlg.blueSpinner.setModel(new SpinnerNumberModel(blue, 0, 255, 17));
            } else {
                dlg.redSpinner.setModel(new SpinnerNumberModel(red, 0, 255, 1));
                dlg.greenSpinner.setModel(new SpinnerNumberModel(green, 0, 255, 1));
                dlg.blueSpinner.setModel(new SpinnerNumberModel(blue, 0, 255, 1));
            }
            dlg.updatePreview();
            dlg.setVisible(true);

            // Checked once setVisible returns; when set, the palette source combo moves to its
            // fourth entry, index 3.
            if (formatChanged[0]) {
                owner.paletteSourceCombo.setSelectedIndex(3);
            }
        }
    }
}
