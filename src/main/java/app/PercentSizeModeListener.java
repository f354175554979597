package app;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class PercentSizeModeListener implements
		ChangeListener {
	private HAM_convert converter;

	PercentSizeModeListener(HAM_convert parent) {
		converter = parent;
	}
	
	/**
	 * Acts only while the percent radio is selected. It enables the percent fields, sets the size
	 * fields to the fixed radio's state, and previews pixel sizes from both percentages.
	 */
	public final void stateChanged(ChangeEvent e){
		int integ = 0;
		if (converter.pctRadio.isSelected()) {
			converter.widthField.setEnabled(converter.fastRadio.isSelected());
			converter.heightField.setEnabled(converter.fastRadio.isSelected());
			converter.offsetField.setEnabled(converter.pctRadio.isSelected());
			converter.heightPercentField.setEnabled(converter.pctRadio.isSelected());
			if (converter.imageLoaded){
				try {
					integ = Integer.parseInt(converter.offsetField.getText().trim());
				} catch (Exception ex) {
					integ = 1;
				}
				if (integ <= 0){
					integ = 1;
				}
				// Percent of the source width, rounded half up. For example, 50 on a 641-pixel
				// width gives round(320.5) = 321.
				converter.newWidthLabel.setText(String.valueOf(Math.round(integ * converter.sourceImage2.getWidth(null) / 100.0)));
				
				try {
					integ = Integer.parseInt(converter.heightPercentField.getText().trim());
				} catch (Exception ex) {
					integ = 1;
				}
				if (integ <= 0){
					integ = 1;
				}
				converter.heightLabel.setText(String.valueOf(Math.round(integ * converter.sourceImage2.getHeight(null) / 100.0)));
			}
		}
	}
}
