/*
 * On each key release in the height percentage field, turns both percentages into pixel sizes for
 * the preview labels. With aspectCheck selected, the width percentage is first copied from the
 * height percentage. Unparsable or non-positive input counts as 1 percent.
 */
package app;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class PercentHeightKeyListener
    extends KeyAdapter {
  private HAM_convert converter;

  PercentHeightKeyListener(HAM_convert parent) {
    converter = parent;
  }

  public final void keyReleased(KeyEvent e) {
	int integ = 0;
    if (converter.imageLoaded) {
      try {
        integ = Integer.parseInt(converter.heightPercentField.getText().trim());
      }
      catch (Exception ex)
      {
        integ = 1;
      }
      if (integ <= 0) {
        integ = 1;
      }
      // Rounds to the nearest pixel: 50 percent of a 375-pixel height is 187.5, shown as 188.
      converter.newHeightLabel.setText(String.valueOf(Math.round(integ * converter.sourceImage.getHeight(null) / 100.0)));
      
      if (converter.aspectCheck.isSelected()) {
        converter.widthPercentField.setText(String.valueOf(integ));
      }
      try
      {
        integ = Integer.parseInt(converter.widthPercentField.getText().trim());
      }
      catch (Exception ex)
      {
        integ = 1;
      }
      if (integ <= 0) {
        integ = 1;
      }
      converter.newWidthLabel.setText(String.valueOf(Math.round(integ * converter.sourceImage.getWidth(null) / 100.0)));
    }
  }
}
