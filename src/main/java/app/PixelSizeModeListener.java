package app;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class PixelSizeModeListener implements
		ChangeListener {
	private HAM_convert converter;

	PixelSizeModeListener(HAM_convert parent) {
		converter = parent;
	}
	
	/**
	 * Acts only while the fixed-size radio is selected. It enables the width and height fields,
	 * sets the percent fields to the percent radio's state, and previews the entered size.
	 */
	public final void stateChanged(ChangeEvent e){
		int integ = 0;
		if (converter.fastRadio.isSelected()) {
			converter.widthField.setEnabled(converter.fastRadio.isSelected());
			converter.heightField.setEnabled(converter.fastRadio.isSelected());
			converter.offsetField.setEnabled(converter.pctRadio.isSelected());
			converter.heightPercentField.setEnabled(converter.pctRadio.isSelected());
			if (converter.imageLoaded){
				try {
					// Blank, non-numeric or non-positive text is shown as 1, so the preview never
					// reads zero or negative.
					integ = Integer.parseInt(converter.widthField.getText().trim());
				} catch (Exception ex) {
					integ = 1;
				}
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
				converter.heightLabel.setText(String.valueOf(integ));
			}
		}
	}
}
