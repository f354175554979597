/*
 * After each key release in the height field, puts the typed height, at least 1, into
 * newHeightLabel. When aspectCheck is selected it rewrites the width field to keep the source
 * image's proportions, then reads the width back into newWidthLabel. Nothing happens until an
 * image is loaded.
 */
package app;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class HeightFieldKeyListener
    extends KeyAdapter {
  private HAM_convert converter;

  HeightFieldKeyListener(HAM_convert parent) {
    converter = parent;
  }

  public final void keyReleased(KeyEvent e) {
	int integ = 0;
    if (converter.imageLoaded) {
      try {
        integ = Integer.parseInt(converter.heightField.getText().trim());
      }
      catch (Exception ex)
      {
        integ = 1;
      }
      if (integ <= 0) {
        integ = 1;
      }
      converter.newHeightLabel.setText(String.valueOf(integ));
      
      // The width follows source width over height, rounded: a 640x480 source with height 240
      // gives 320.
      int newIntInteger = Math.round((float)(converter.sourceImage.getWidth(null) * integ) / converter.sourceImage.getHeight(null));
      if (newIntInteger <= 0) {
        newIntInteger = 1;
      }
      if (converter.aspectCheck.isSelected()) {
        converter.widthField.setText(String.valueOf(newIntInteger));
      }
      try
      {
        integ = Integer.parseInt(converter.widthField.getText().trim());
      }
      catch (Exception ex)
      {
        integ = 1;
      }
      if (integ <= 0) {
        integ = 1;
      }
      converter.newWidthLabel.setText(String.valueOf(integ));
    }
  }
}
