/*
 * When the original-size radio becomes selected, enables each size field only if its own pixel or
 * percent radio is selected. Once an image is loaded, it shows the source image's own dimensions
 * in the new size labels.
 */
package app;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class OriginalSizeModeListener implements
		ChangeListener {
	private HAM_convert converter;

	OriginalSizeModeListener(HAM_convert parent) {
		converter = parent;
	}
	
	public final void stateChanged(ChangeEvent e){
		// Change events also fire on deselection and rollover, so the body runs only while this
		// radio is selected.
		if (converter.originalSizeRadio.isSelected()) {
			converter.widthField.setEnabled(converter.pixelSizeRadio.isSelected());
			converter.heightField.setEnabled(converter.pixelSizeRadio.isSelected());
			converter.widthPercentField.setEnabled(converter.percentSizeRadio.isSelected());
			converter.heightPercentField.setEnabled(converter.percentSizeRadio.isSelected());
			if (converter.imageLoaded){
				converter.newWidthLabel.setText(String.valueOf(converter.sourceImage.getWidth(null)));
				converter.newHeightLabel.setText(String.valueOf(converter.sourceImage.getHeight(null)));
			}
		}
	}
}
