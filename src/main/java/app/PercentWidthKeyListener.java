/*
 * On each key release in the width percentage field, turns the typed percentage into a pixel width
 * for newWidthLabel. With aspectCheck selected it copies that percentage into the height field. It
 * then recomputes newHeightLabel from whatever the height field holds.
 */
package app;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class PercentWidthKeyListener
    extends KeyAdapter {
  private HAM_convert converter;

  PercentWidthKeyListener(HAM_convert parent) {
    converter = parent;
  }

  public final void keyReleased(KeyEvent e) {
    int integ = 0;
    if (converter.imageLoaded) {
      try {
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

      if (converter.aspectCheck.isSelected()) {
        converter.heightPercentField.setText(String.valueOf(integ));
      }
      // The height field is read back, so without aspectCheck the user's own height percentage is
      // kept; empty or bad text counts as 1 percent.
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
      converter.newHeightLabel.setText(String.valueOf(Math.round(integ * converter.sourceImage.getHeight(null) / 100.0)));
    }
  }
}
