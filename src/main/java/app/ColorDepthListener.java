/*
 * Turns a combo box selection into the converter's ilbmFlag and antialiased flags. For the listed
 * palette modes it also stores the selected index as diversityLevel. For modes 22, 37 and 34 it
 * rebuilds the locked-colours choices from the line colour count and the diversity combo.
 */
package app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

final class ColorDepthListener implements
		ActionListener {
	private HAM_convert converter;

	ColorDepthListener(HAM_convert parent) {
		converter = parent;
	}

	public final void actionPerformed(ActionEvent e) {
    JComboBox comboBox = (JComboBox)e.getSource();
    // Index 0 sets both flags, index 1 sets only ilbmFlag, and any other index sets only
    // antialiased.
    if (comboBox.getSelectedIndex() == 0) {
      converter.ilbmFlag = true;
      converter.antialiased = true;
    }
    else if (comboBox.getSelectedIndex() == 1) {
      converter.ilbmFlag = true;
      converter.antialiased = false;
    }
    else {
      converter.ilbmFlag = false;
      converter.antialiased = true;
    }
    if ((converter.ham6) || (converter.colors2) || (converter.colors4) || (converter.colors8) || (converter.colors16) || (converter.colors32)) {
      // Indices above 9 are stored as 5. For example, index 12 gives diversityLevel 5 and index 7 gives 7.
      converter.diversityLevel = ((short)(comboBox.getSelectedIndex() <= 9 ? comboBox.getSelectedIndex() : 5));
    }
    if ((converter.mode == 22) || (converter.mode == 37) || (converter.mode == 34))
    {
      // Indices 0, 1, 2 and 5 of lineColorsCombo give 4, 8, 16 and 5 colours; any other index,
      // such as 3 or 4, gives 32.
      int colorCount;
      if (converter.lineColorsCombo.getSelectedIndex() == 0) {
        colorCount = 4;
      }
      else if (converter.lineColorsCombo.getSelectedIndex() == 1) {
        colorCount = 8;
      }
      else if (converter.lineColorsCombo.getSelectedIndex() == 2) {
        colorCount = 16;
      }
      else if (converter.lineColorsCombo.getSelectedIndex() == 5) {
        colorCount = 5;
      }
      else {
        colorCount = 32;
      }
      // Offers entries from 0 to i locked. With 16 colours and diversity combo index 3, i is 12, giving
      // 13 entries with index 2 preselected.
      int i = colorCount - (converter.diversityCombo.getSelectedIndex() + 1);
      String[] labels = new String[i + 1];
      for (int j = 0; j < i + 1; j++) {
        labels[j] = (String.valueOf(j) + " locked");
      }
      converter.lockedColorsCombo.setModel(new DefaultComboBoxModel(labels));
      // Preselects entry 2 when it exists, otherwise the last entry. With 4 colours and diversity
      // index 3, i is 0, so only entry 0 exists.
      converter.lockedColorsCombo.setSelectedIndex(i >= 2 ? 2 : i);
    }
	}
}
