package app;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class OriginalSizeModeListener implements
		ChangeListener {
	private HAM_convert converter;

	OriginalSizeModeListener(HAM_convert parent) {
		converter = parent;
	}
	
	/**
	 * Acts only while the original-size radio is selected. The fields follow the other two radios,
	 * and the preview shows the source dimensions unscaled.
	 */
	public final void stateChanged(ChangeEvent e){
		if (converter.originalSizeRadio.isSelected()) {
			converter.widthField.setEnabled(converter.fastRadio.isSelected());
			converter.heightField.setEnabled(converter.fastRadio.isSelected());
			converter.offsetField.setEnabled(converter.pctRadio.isSelected());
			converter.heightPercentField.setEnabled(converter.pctRadio.isSelected());
			if (converter.imageLoaded){
				converter.newWidthLabel.setText(String.valueOf(converter.sourceImage2.getWidth(null)));
				converter.heightLabel.setText(String.valueOf(converter.sourceImage2.getHeight(null)));
			}
		}
	}
}
