/*
 * When the percentage radio becomes selected, enables the size fields whose radio is selected. If
 * an image is loaded, it fills the new size labels with pixel sizes taken from the width and
 * height percentages.
 */
package app;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class PercentSizeModeListener implements
		ChangeListener {
	private HAM_convert converter;

	PercentSizeModeListener(HAM_convert parent) {
		converter = parent;
	}
	
	public final void stateChanged(ChangeEvent e){
		int integ = 0;
		// Change events also arrive when the radio is deselected, so the body runs only while it
		// is selected.
		if (converter.percentSizeRadio.isSelected()) {
			converter.widthField.setEnabled(converter.pixelSizeRadio.isSelected());
			converter.heightField.setEnabled(converter.pixelSizeRadio.isSelected());
			converter.widthPercentField.setEnabled(converter.percentSizeRadio.isSelected());
			converter.heightPercentField.setEnabled(converter.percentSizeRadio.isSelected());
			if (converter.imageLoaded){
				try {
					integ = Integer.parseInt(converter.widthPercentField.getText().trim());
				} catch (Exception ex) {
					integ = 1;
				}
				if (integ <= 0){
					integ = 1;
				}
				// Bad or non-positive percentages become 1. As an example, 200 percent of a
				// 320-pixel width gives 640.
				converter.newWidthLabel.setText(String.valueOf(Math.round(integ * converter.sourceImage.getWidth(null) / 100.0)));
				
				try {
					integ = Integer.parseInt(converter.heightPercentField.getText().trim());
				} catch (Exception ex) {
					integ = 1;
				}
				if (integ <= 0){
					integ = 1;
				}
				converter.newHeightLabel.setText(String.valueOf(Math.round(integ * converter.sourceImage.getHeight(null) / 100.0)));
			}
		}
	}
}
