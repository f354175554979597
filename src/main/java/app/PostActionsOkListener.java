/*
 * When OK is pressed, writes the five post-conversion check boxes into the caller's boolean array
 * and hides the dialog. The array belongs to the caller and needs at least five elements; the
 * selections reach the caller only through it.
 */
package app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

final class PostActionsOkListener implements ActionListener
{
    private PostConversionDialog p;
    private final boolean[] arr;
    private final JCheckBox saveHamMapBox, saveIffBox, savePaletteBox,
            openOutputBox, openSourceBox;

    PostActionsOkListener(PostConversionDialog postConversionDialog,
            boolean[] arr, JCheckBox saveHamMapBox, JCheckBox saveIffBox,
            JCheckBox savePaletteBox, JCheckBox openOutputBox,
            JCheckBox openSourceBox)
    {
        p = postConversionDialog;
        this.arr = arr;
        this.saveHamMapBox = saveHamMapBox;
        this.saveIffBox = saveIffBox;
        this.savePaletteBox = savePaletteBox;
        this.openOutputBox = openOutputBox;
        this.openSourceBox = openSourceBox;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        // Index order is fixed: 0 HAM map, 1 IFF, 2 palette, 3 open output, 4 open source.
        arr[0] = saveHamMapBox.isSelected();
        arr[1] = saveIffBox.isSelected();
        arr[2] = savePaletteBox.isSelected();
        arr[3] = openOutputBox.isSelected();
        arr[4] = openSourceBox.isSelected();
        // Hiding the modal dialog releases any setVisible(true) call blocked on it, after arr has
        // already been written.
        p.setVisible(false);
    }
}
