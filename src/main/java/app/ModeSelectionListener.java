/*
 * Turns the chosen entry of a processing-mode combo box into converter flags, then refreshes
 * whether the diversity controls can be used. Index 4 splits on ham8. With ham8, dac18Enabled is
 * set and a notice is printed while the frame is visible; without it, bitsMode becomes 1. Index 5
 * gives bitsMode 2, and any later index gives 3.
 */
package app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

final class ModeSelectionListener implements
		ActionListener {
	private HAM_convert converter;

	ModeSelectionListener(HAM_convert parent) {
		converter = parent;
	}

	/**
	 * Resets bitsMode and dac18Enabled first, so only the chosen branch can set them. Each branch
	 * sets paletteSearch, autoSaveOutput, ditheringOn and the external palette controls.
	 */
	public final void actionPerformed(ActionEvent e) {
    JComboBox comboBox = (JComboBox)e.getSource();
    
    converter.bitsMode = 0;
    converter.dac18Enabled = false;
    // Indices 0 to 3 leave bitsMode at 0 and differ only in paletteSearch, autoSaveOutput,
    // ditheringOn and the external palette switch.
    if (comboBox.getSelectedIndex() == 0)
    {
    	converter.paletteSearch = false;
    	converter.autoSaveOutput = false;
    	converter.ditheringOn = false;
    	converter.setExternalPaletteEnabled(false);
    }
    else if (comboBox.getSelectedIndex() == 1)
    {
    	converter.paletteSearch = true;
    	converter.autoSaveOutput = true;
    	converter.ditheringOn = false;
    	converter.setExternalPaletteEnabled(false);
    }
    else if (comboBox.getSelectedIndex() == 2)
    {
    	// Index 2 is the only choice that passes true to setExternalPaletteEnabled.
    	converter.paletteSearch = true;
    	converter.autoSaveOutput = false;
    	converter.ditheringOn = false;
    	converter.setExternalPaletteEnabled(true);
    }
    else if (comboBox.getSelectedIndex() == 3)
    {
    	converter.paletteSearch = true;
    	converter.autoSaveOutput = true;
    	converter.ditheringOn = true;
    	converter.setExternalPaletteEnabled(false);
    }
    else if ((comboBox.getSelectedIndex() == 4) && (converter.ham8))
    {
    	converter.paletteSearch = false;
    	converter.autoSaveOutput = false;
    	converter.ditheringOn = false;
    	converter.setExternalPaletteEnabled(false);
    	converter.dac18Enabled = true;
      if (converter.frame.isVisible())
      {
        System.out.println("dac18 enabled");
      }
    }
    else if (comboBox.getSelectedIndex() == 4)
    {
    	converter.paletteSearch = false;
    	converter.autoSaveOutput = false;
    	converter.ditheringOn = false;
    	converter.setExternalPaletteEnabled(false);
    	converter.bitsMode = 1;
    }
    else if (comboBox.getSelectedIndex() == 5)
    {
    	converter.paletteSearch = false;
    	converter.autoSaveOutput = false;
    	converter.ditheringOn = false;
    	converter.setExternalPaletteEnabled(false);
    	converter.bitsMode = 2;
    }
    else
    {
    	// Reached for index 6 and above, and also for -1 when nothing is selected, so either case
    	// ends with bitsMode 3.
    	converter.paletteSearch = false;
    	converter.autoSaveOutput = false;
    	converter.ditheringOn = false;
    	converter.setExternalPaletteEnabled(false);
    	converter.bitsMode = 3;
    }
    // Modes 22 and 37 leave the diversity label and combo as they were. In other modes both are
    // enabled only when the mode is not 1, 2, 8, 9, 10 or 38, ehb is off and paletteSourceCombo is
    // at index 1. The two lines share one condition, so label and combo stay in step.
    if ((converter.mode != 22) && (converter.mode != 37))
    {
    	converter.diversityLabel.setEnabled((converter.mode != 1) && (converter.mode != 2) && (converter.mode != 8) && (converter.mode != 9) && (converter.mode != 10) && (converter.mode != 38) && (!converter.ehb) && (converter.paletteSourceCombo.getSelectedIndex() == 1));
    	converter.diversityCombo.setEnabled((converter.mode != 1) && (converter.mode != 2) && (converter.mode != 8) && (converter.mode != 9) && (converter.mode != 10) && (converter.mode != 38) && (!converter.ehb) && (converter.paletteSourceCombo.getSelectedIndex() == 1));
    }
	}
}
