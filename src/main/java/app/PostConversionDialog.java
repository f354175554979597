/*
 * Builds a modal, fixed-size dialog with five post-conversion check boxes and an OK button, then
 * centres it on screen. The first three boxes take their initial selection and enabled state from
 * the constructor arguments, while the two open boxes start unchecked and enabled. Results come
 * back only through arr, which PostActionsOkListener fills when OK is pressed;
 * OkButtonFocusListener puts focus on OK whenever the window gains focus.
 */
package app;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.border.EmptyBorder;

public final class PostConversionDialog extends JDialog
{
    private JPanel contentPanel;
    /**
     * Left package-private; OkButtonFocusListener reads it to move focus here.
     */
    JButton okButton;

    /**
     * curHam, curIff and curPal preselect the HAM map, IFF and palette boxes; enableMap, enableIff
     * and enablePal decide whether the user may change them. arr needs at least five elements,
     * since the OK listener writes indices 0 to 4.
     */
    public PostConversionDialog(boolean curHam, boolean curIff,
            boolean curPal, boolean enableMap, boolean enableIff,
            boolean enablePal, boolean[] arr)
    {
        setModalityType(ModalityType.TOOLKIT_MODAL);
        setTitle("Completed");
        addWindowFocusListener(new OkButtonFocusListener(this));
        // Call order matters: setModal(true) sets the modality type to Dialog's default,
        // application-modal, so it takes precedence over the toolkit modality set above.
        setModal(true);
        setResizable(false);
        // Closing the window from the title bar disposes the dialog without running
        // PostActionsOkListener, so arr keeps whatever values it held before.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Only the 450x300 size is kept; the 100,100 position is replaced by the centring code
        // below.
        setBounds(100, 100, 450, 300);
        contentPanel = new JPanel();
        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        contentPanel.setLayout(new BorderLayout(0, 0));
        setContentPane(contentPanel);
        JPanel postConversionActionPanel = new JPanel();
        contentPanel.add(postConversionActionPanel, BorderLayout.CENTER);
        JLabel postConversionActionsLabel =
                new JLabel("Post-conversion actions:");
        postConversionActionsLabel
                .setFont(new Font("Tahoma", Font.PLAIN, 13));
        JCheckBox saveHamMapCheckBox = new JCheckBox("Save HAM map");
        saveHamMapCheckBox.setFont(new Font("Tahoma", Font.PLAIN, 13));
        JCheckBox saveIffCheckBox = new JCheckBox("Save as IFF");
        saveIffCheckBox.setFont(new Font("Tahoma", Font.PLAIN, 13));
        JCheckBox savePaletteCheckBox = new JCheckBox("Save palette");
        savePaletteCheckBox.setFont(new Font("Tahoma", Font.PLAIN, 13));
        JCheckBox openOutputCheckBox = new JCheckBox("Open output image");
        openOutputCheckBox.setFont(new Font("Tahoma", Font.PLAIN, 13));
        JCheckBox openSourceCheckBox = new JCheckBox("Open source directory");
        openSourceCheckBox.setFont(new Font("Tahoma", Font.PLAIN, 13));
        okButton = new JButton("OK");
        okButton.setFont(new Font("Tahoma", Font.PLAIN, 13));
        // The listener receives the five boxes in the same order as the arr indices it writes.
        okButton.addActionListener(new PostActionsOkListener(this, arr,
                saveHamMapCheckBox, saveIffCheckBox, savePaletteCheckBox,
                openOutputCheckBox, openSourceCheckBox));
        GroupLayout gl_postConversionActionPanel = new GroupLayout(
                postConversionActionPanel);
        // Every row shares one leading-aligned column with preferred width 398 that may stretch to
        // Short.MAX_VALUE, so the boxes and the button fill the panel width.
        gl_postConversionActionPanel.setHorizontalGroup(
                gl_postConversionActionPanel
                        .createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(gl_postConversionActionPanel
                                .createSequentialGroup().addContainerGap()
                                .addGroup(gl_postConversionActionPanel
                                        .createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(postConversionActionsLabel,
                                                GroupLayout.DEFAULT_SIZE, 398,
                                                Short.MAX_VALUE)
                                        .addComponent(saveHamMapCheckBox,
                                                GroupLayout.DEFAULT_SIZE, 398,
                                                Short.MAX_VALUE)
                                        .addComponent(saveIffCheckBox,
                                                GroupLayout.DEFAULT_SIZE, 398,
                                                Short.MAX_VALUE)
                                        .addComponent(savePaletteCheckBox,
                                                GroupLayout.DEFAULT_SIZE, 398,
                                                Short.MAX_VALUE)
                                        .addComponent(openOutputCheckBox,
                                                GroupLayout.DEFAULT_SIZE, 398,
                                                Short.MAX_VALUE)
                                        .addComponent(openSourceCheckBox,
                                                GroupLayout.DEFAULT_SIZE, 398,
                                                Short.MAX_VALUE)
                                        .addComponent(okButton,
                                                GroupLayout.DEFAULT_SIZE, 398,
                                                Short.MAX_VALUE))
                                .addContainerGap()));
        // Rows stack top to bottom with unrelated-size gaps; the stretchable gap before OK,
        // preferred 225, pushes the button to the bottom edge.
        gl_postConversionActionPanel
                .setVerticalGroup(gl_postConversionActionPanel
                        .createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(gl_postConversionActionPanel
                                .createSequentialGroup().addContainerGap()
                                .addComponent(postConversionActionsLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(saveHamMapCheckBox)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(saveIffCheckBox)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(savePaletteCheckBox)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(openOutputCheckBox)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(openSourceCheckBox)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 225,
                                        Short.MAX_VALUE)
                                .addComponent(okButton).addContainerGap()));
        postConversionActionPanel.setLayout(gl_postConversionActionPanel);
        // setBounds above fixed the size at 450x300, so on a 1920x1080 screen the dialog lands at
        // (735, 390).
        Dimension dim = getSize();
        Dimension dimScreen = Toolkit.getDefaultToolkit().getScreenSize();
        // Clamping keeps both offsets non-negative on screens smaller than the dialog, so its
        // top-left corner stays on screen.
        if (dim.height > dimScreen.height)
            dim.height = dimScreen.height;
        if (dim.width > dimScreen.width)
            dim.width = dimScreen.width;
        setLocation((dimScreen.width - dim.width) / 2,
                (dimScreen.height - dim.height) / 2);

        // Initial states are applied after the layout; a disabled box still shows its cur value,
        // and the OK listener still copies that value into arr.
        saveHamMapCheckBox.setSelected(curHam);
        saveHamMapCheckBox.setEnabled(enableMap);
        saveIffCheckBox.setSelected(curIff);
        saveIffCheckBox.setEnabled(enableIff);
        savePaletteCheckBox.setSelected(curPal);
        savePaletteCheckBox.setEnabled(enablePal);
    }
}
