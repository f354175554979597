/*
 * Stand-in for JAI's RenderedOp, which no registry here serves. Only the members that
 * DitherEncoder calls are present: it holds the result of ColorQuantizerDescriptor.create, an
 * indexed image whose IndexColorModel holds the chosen colours.
 */
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

public class RenderedOp {

	private final BufferedImage image;

	public RenderedOp(BufferedImage image) {
		this.image = image;
	}

	public ColorModel getColorModel() {
		return image.getColorModel();
	}

	/** The whole quantized image; the region and colour model arguments are not used here. */
	public BufferedImage getAsBufferedImage(Rectangle region, ColorModel model) {
		return image;
	}
}
