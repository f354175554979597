/*
 * After each key release in the width field, puts the typed width, at least 1, into newWidthLabel.
 * When aspectCheck is selected it rewrites the height field from the source image's proportions,
 * then reads the height back into newHeightLabel. It does nothing until an image is loaded.
 */
package app;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class WidthFieldKeyListener
    extends KeyAdapter {
  private HAM_convert converter;

  WidthFieldKeyListener(HAM_convert parent) {
    converter = parent;
  }

  public final void keyReleased(KeyEvent e) {
    int integ = 0;
    if (converter.imageLoaded) {
      try {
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
      
      // The height follows source height over width, rounded, with a minimum of 1: an 800x600
      // source with width 200 gives 150.
      int newIntInteger = Math.round((float)(converter.sourceImage.getHeight(null) * integ) / converter.sourceImage.getWidth(null));
      if (newIntInteger <= 0) {
        newIntInteger = 1;
      }
      if (converter.aspectCheck.isSelected()) {
        converter.heightField.setText(String.valueOf(newIntInteger));
      }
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
    }
  }
}
