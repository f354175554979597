/*
 * Builds a fixed-size modal dialog for editing one palette colour with three 0~255 spinners and a
 * colour preview. Each spinner's change listener calls updatePreview, which rebuilds the preview
 * colour from all three spinner values. The Update button's ApplyMouseListener reads the same
 * spinners, calls setSwatch to write the palette array and recolour the matching swatch button,
 * and sets changed[0]. The palette, swatch and changed arrays are the caller's own references, so
 * the caller sees every write.
 */
package app;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Palette editor modal dialog.
 * 
 */
public final class PaletteEditor extends JDialog {

	private JPanel contentPanel;
	/**
	 * Shows the spinner colour, but paints no background until updatePreview makes it opaque.
	 */
	private JLabel colorPreview;
	/**
	 * Package-visible so the listeners can read them; each holds an Integer from 0 to 255.
	 */
	JSpinner redSpinner;
	JSpinner greenSpinner;
	JSpinner blueSpinner;

	/**
	 * Swatch the Update button writes. It starts at 0, and in mirror mode the button also writes
	 * swatchIndex + 32, so that index must exist in both arrays too.
	 */
	int swatchIndex = 0;
	/**
	 * Three ints per swatch, red, green and blue, starting at swatch*3.
	 */
	int[] palette = null;
	private JButton[] swatches;
	/**
	 * When true, the Update button also writes a derived colour 32 swatches further on.
	 */
	boolean mirrorPalette;
	boolean ocsMode;
	boolean twelveBitPalette;
	/**
	 * Caller-owned flag array; the Update button sets element 0 to true.
	 */
	boolean[] changed = null;

	/**
	 * Create the dialog.
	 */
	public PaletteEditor(int[] targetPalette, JButton[] targetSwatches, boolean mirror, boolean ocs, boolean twelveBit, boolean[] isChanged) {
		// These assignments keep the caller's array references rather than copies.
		palette = targetPalette;
		swatches = targetSwatches;
		mirrorPalette = mirror;
		ocsMode = ocs;
		twelveBitPalette = twelveBit;
		changed = isChanged;

		// The later setModal(true) call sets the modality type again, to the default type, so
		// swapping these two lines changes which type takes effect.
		setModalityType(Dialog.ModalityType.TOOLKIT_MODAL);
		setModal(true);
		setResizable(false);
		setTitle("Palette editor");
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setBounds(100, 100, 266, 171);
		contentPanel = new JPanel();
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPanel);

		colorPreview = new JLabel("");
		colorPreview.setBorder(new LineBorder(new Color(0, 0, 0)));

		redSpinner = new JSpinner();
		redSpinner.setFont(new Font("Tahoma", Font.PLAIN, 13));
		redSpinner.addChangeListener(new RedChangeListener(this));
		// From 0, a step of 17 moves through 0x00, 0x11 up to 0xff. The DefaultEditor's text field
		// is not editable, so the arrows are the only way to change the value, and they stay
		// within the model's 0~255 bounds.
		redSpinner.setModel(new SpinnerNumberModel(0, 0, 255, 17));
		redSpinner.setEditor(new JSpinner.DefaultEditor(redSpinner));

		JLabel lblR = new JLabel("R");
		lblR.setFont(new Font("Tahoma", Font.BOLD, 12));

		greenSpinner = new JSpinner();
		greenSpinner.setFont(new Font("Tahoma", Font.PLAIN, 13));
		greenSpinner.addChangeListener(new GreenChangeListener(this));
		greenSpinner.setModel(new SpinnerNumberModel(0, 0, 255, 17));
		greenSpinner.setEditor(new JSpinner.DefaultEditor(greenSpinner));

		JLabel lblG = new JLabel("G");
		lblG.setFont(new Font("Tahoma", Font.BOLD, 12));

		blueSpinner = new JSpinner();
		blueSpinner.setFont(new Font("Tahoma", Font.PLAIN, 13));
		blueSpinner.addChangeListener(new BlueChangeListener(this));
		blueSpinner.setModel(new SpinnerNumberModel(0, 0, 255, 17));
		blueSpinner.setEditor(new JSpinner.DefaultEditor(blueSpinner));

		JLabel lblB = new JLabel("B");
		lblB.setFont(new Font("Tahoma", Font.BOLD, 12));

		JButton applyButton = new JButton("Update");
		applyButton.setFont(new Font("Tahoma", Font.PLAIN, 13));
		applyButton.setMargin(new Insets(0, 4, 0, 4));

		// The listener acts on mouse release, so activating the button from the keyboard does not
		// apply the colour.
		applyButton.addMouseListener(new ApplyMouseListener(this));

		// Puts a 94-pixel preview square on the left and stacks the R, G and B rows on the right,
		// with the Update button below them stretched to the column width.
		GroupLayout gl_contentPanel = new GroupLayout(contentPanel);
		gl_contentPanel.setHorizontalGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING).addGroup(Alignment.TRAILING, gl_contentPanel.createSequentialGroup().addComponent(colorPreview, GroupLayout.PREFERRED_SIZE, 94, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED, 62, Short.MAX_VALUE).addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING, false).addComponent(applyButton, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGroup(Alignment.TRAILING, gl_contentPanel.createSequentialGroup().addComponent(lblR, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.UNRELATED).addComponent(redSpinner, GroupLayout.PREFERRED_SIZE, 64, GroupLayout.PREFERRED_SIZE)).addGroup(Alignment.TRAILING, gl_contentPanel.createSequentialGroup().addComponent(lblG, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.UNRELATED).addComponent(greenSpinner, GroupLayout.PREFERRED_SIZE, 64, GroupLayout.PREFERRED_SIZE)).addGroup(Alignment.TRAILING, gl_contentPanel.createSequentialGroup().addComponent(lblB, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.UNRELATED).addComponent(blueSpinner, GroupLayout.PREFERRED_SIZE, 64, GroupLayout.PREFERRED_SIZE)))));
		gl_contentPanel.setVerticalGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING).addGroup(gl_contentPanel.createSequentialGroup().addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING).addComponent(colorPreview, GroupLayout.PREFERRED_SIZE, 94, GroupLayout.PREFERRED_SIZE).addGroup(gl_contentPanel.createSequentialGroup().addGroup(gl_contentPanel.createParallelGroup(Alignment.BASELINE).addComponent(redSpinner, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE).addComponent(lblR, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE)).addPreferredGap(ComponentPlacement.RELATED).addGroup(gl_contentPanel.createParallelGroup(Alignment.BASELINE).addComponent(greenSpinner, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE).addComponent(lblG, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE)).addPreferredGap(ComponentPlacement.RELATED).addGroup(gl_contentPanel.createParallelGroup(Alignment.BASELINE).addComponent(blueSpinner, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE).addComponent(lblB, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE)))).addPreferredGap(ComponentPlacement.RELATED, 15, Short.MAX_VALUE).addComponent(applyButton)));
		contentPanel.setLayout(gl_contentPanel);

		// Locate window to center of the screen.
		Dimension size = getSize();
		// Clamping the size to the screen keeps the centring offsets from going negative. For
		// example, a 1920x1080 screen gives (1920-266)/2 = 827 and (1080-171)/2 = 454.
		Dimension scrDim = Toolkit.getDefaultToolkit().getScreenSize();

		if (size.height > scrDim.height) {
			size.height = scrDim.height;
		}
		if (size.width > scrDim.width) {
			size.width = scrDim.width;
		}
		setLocation((scrDim.width - size.width) / 2, (scrDim.height - size.height) / 2);
	}

	/**
	 * Updates the colour preview from the spinner values.
	 */
	void updatePreview() {
		// Reads all three spinners on every change, so one listener per spinner is enough. The
		// model bounds keep each value inside Color's 0~255 range.
		colorPreview.setBackground(new Color(Integer.parseInt(redSpinner.getValue().toString()), Integer.parseInt(greenSpinner.getValue().toString()), Integer.parseInt(blueSpinner.getValue().toString())));
		// A JLabel is non-opaque by default, so without this its background colour would not be
		// painted.
		colorPreview.setOpaque(true);
	}

	/**
	 * Snaps a channel value to the nearest of the 16 levels 0x00, 0x11, ..., 0xff.
	 * @param input 0~255
	 * @return The snapped value.
	 */
	static int snapToFourBitLevel(int input) {
		// Each level 17*k takes the inputs from 17k-8 to 17k+8. For example, 100 falls in 94~110
		// and becomes 0x66 (102). Inputs below 0 give 0x00 and inputs above 255 give 0xff.
		if (input <= 8) {
			return 0x00;
		} else if (input >= 9 && input <= 25) {
			return 0x11;
		} else if (input >= 26 && input <= 42) {
			return 0x22;
		} else if (input >= 43 && input <= 59) {
			return 0x33;
		} else if (input >= 60 && input <= 76) {
			return 0x44;
		} else if (input >= 77 && input <= 93) {
			return 0x55;
		} else if (input >= 94 && input <= 110) {
			return 0x66;
		} else if (input >= 111 && input <= 127) {
			return 0x77;
		} else if (input >= 128 && input <= 144) {
			return 0x88;
		} else if (input >= 145 && input <= 161) {
			return 0x99;
		} else if (input >= 162 && input <= 178) {
			return 0xaa;
		} else if (input >= 179 && input <= 195) {
			return 0xbb;
		} else if (input >= 196 && input <= 212) {
			return 0xcc;
		} else if (input >= 213 && input <= 229) {
			return 0xdd;
		} else if (input >= 230 && input <= 246) {
			return 0xee;
		} else {
			return 0xff;
		}
	}
	
	/**
	 * Stores a colour in the palette and updates the matching swatch.
	 * @param r Red channel value [0~255].
	 * @param g Green channel value [0~255].
	 * @param b Blue channel value [0~255].
	 * @param swatch Index of the swatch to update.
	 */
	public final void setSwatch(int r, int g, int b, int swatch) {
		// Writes three consecutive entries; for example, swatch 5 uses palette[15] to palette[17].
		// The swatch index must be valid for both arrays, or an ArrayIndexOutOfBoundsException is
		// thrown.
		this.palette[swatch * 3] = r;
		this.palette[swatch * 3 + 1] = g;
		this.palette[swatch * 3 + 2] = b;
		// Color throws IllegalArgumentException for a channel outside 0~255, and by then the
		// palette entries have already been written.
		this.swatches[swatch].setBackground(new Color(r, g, b));
	}
}
