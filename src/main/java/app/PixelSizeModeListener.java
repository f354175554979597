/*
 * When the pixel-size radio becomes selected, enables the size fields whose radio is selected.
 * Once an image is loaded, it copies the typed width and height into the new size labels without
 * scaling.
 */
package app;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class PixelSizeModeListener implements
		ChangeListener {
	private HAM_convert converter;

	PixelSizeModeListener(HAM_convert parent) {
		converter = parent;
	}
	
	public final void stateChanged(ChangeEvent e){
		int integ = 0;
		// Change events also arrive on deselection, so nothing happens unless this radio is
		// selected.
		if (converter.pixelSizeRadio.isSelected()) {
			converter.widthField.setEnabled(converter.pixelSizeRadio.isSelected());
			converter.heightField.setEnabled(converter.pixelSizeRadio.isSelected());
			converter.widthPercentField.setEnabled(converter.percentSizeRadio.isSelected());
			converter.heightPercentField.setEnabled(converter.percentSizeRadio.isSelected());
			if (converter.imageLoaded){
				try {
					integ = Integer.parseInt(converter.widthField.getText().trim());
				} catch (Exception ex) {
					integ = 1;
				}
				// Empty, non-numeric or non-positive entries show as 1, so the labels never read
				// 0.
				if (integ <= 0){
					integ = 1;
				}
				converter.newWidthLabel.setText(String.valueOf(integ));
				
				try {
					integ = Integer.parseInt(converter.heightField.getText().trim());
				} catch (Exception ex) {
					integ = 1;
				}
				if (integ <= 0){
					integ = 1;
				}
				converter.newHeightLabel.setText(String.valueOf(integ));
			}
		}
	}
}
