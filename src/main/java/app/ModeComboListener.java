/*
 * Translates the label chosen in the output-mode combo box into the shared settings of the
 * HAM_convert frame, then reshapes that frame's controls to suit the chosen mode. The listener
 * keeps no settings of its own: each action writes directly into public fields and widgets of the
 * converter it was built with, plus two labels passed in separately. First a series of label
 * comparisons sets a numeric mode and a few per-mode flags. A long tail then derives the remaining
 * flags, combo models, spinner models, tabs and enabled or visible states from that number, and in
 * a few places from ham5. The tail therefore depends on mode being assigned before it runs, and
 * its many range tests must be kept in step whenever a mode number is added.
 */
package app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SpinnerNumberModel;

// Reconfigures the converter's settings and controls when another output mode is picked
final class ModeComboListener implements ActionListener
{
	/**
	 * The frame whose public fields and widgets every action reads and overwrites. The listener
	 * keeps no copy of any setting, so the frame's fields are the only state the actions share.
	 */
	private HAM_convert converter;
	/**
	 * Passed in by the constructor rather than read from the converter. It is enabled only while
	 * mode is 0 or 1, at the very end of each action.
	 */
	private final JLabel modeLabel;
	/**
	 * Handled exactly like modeLabel: enabled for modes 0 and 1, disabled for every other mode.
	 */
	private final JLabel secondaryLabel;
	
	/**
	 * Stores the references only; nothing on the frame is read or changed until the first action
	 * event arrives.
	 */
	ModeComboListener(HAM_convert frm, JLabel jLabel, JLabel jLabel2) {
		converter = frm;
		modeLabel = jLabel;
		secondaryLabel = jLabel2;
	}
	
    /**
     * Runs on each selection in the mode combo. The label tests are separate if statements rather
     * than an else-if chain, but because the labels all differ, at most one block can match. When
     * none matches, mode keeps its earlier value and the shared tail below reapplies the layout
     * for that old mode.
     */
    @Override
	public final void actionPerformed(ActionEvent event) {
        // The source is cast without a check, so this listener must be registered only on a
        // JComboBox. Each label test then calls toString on the selected item, which requires a
        // non-null selection.
        final JComboBox comboBox = (JComboBox)event.getSource();
        
        // Cleared before any test so that only the HAM5 block can turn it back on. Without this,
        // choosing HAM6 after HAM5 would leave ham5 set, because both use mode 0.
        converter.ham5 = false;

// case default/class 0 (i.e. Amiga OCS HAM6)
        if (comboBox.getSelectedItem().toString().equals("Amiga OCS HAM6"))
        {
            // Every later mode == 0 test sees this number. HAM5 reuses the same number and differs
            // only through ham5, so the two go through identical tail logic unless a test also
            // checks ham5.
            converter.mode = 0; // mode
            converter.palette8Bit = false;
            converter.ham6 = true; // ham6
            converter.ham10 = false; // ham10
            converter.paletteSize = 16; // initial palette size
            // The brightness spinner is disabled by the blocks for modes 1, 2, 20, 29 and 31 and
            // enabled by every other block.
            converter.brightnessSpinner.setEnabled(true);
            converter.colors32 = false;
            converter.ehb = false; // EHB
            converter.charMode = false; // char mode
            // Triplet averaging stays usable for the indexed and per-line palette modes; the
            // character-block and special modes disable it.
            converter.tripletAveragingBox.setEnabled(true);
            converter.paletteSourceCombo.setEnabled(true); // palette source
            // The diversity pair starts disabled in every indexed block except EHB. The tail later
            // re-enables it for the modes whose palette can be thinned.
            converter.diversityCombo.setEnabled(false); // pal. diversity/char color bias
            converter.diversityLabel.setEnabled(false); // label
        }

// amiga AGA HAM8
        if (comboBox.getSelectedItem().toString().equals("Amiga AGA HAM8"))
        {
            // Mode 1 disables the brightness spinner. The tail later sets ham8 for it, forces
            // agaHamBox on and gives the palette source combo its five-entry list.
            converter.mode = 1;
            converter.palette8Bit = false;
            converter.ham6 = false;
            converter.ham10 = false;
            converter.paletteSize = 64;
            converter.brightnessSpinner.setEnabled(false);
            converter.colors32 = false;
            converter.ehb = false;
            converter.charMode = false;
            converter.tripletAveragingBox.setEnabled(true);
            converter.paletteSourceCombo.setEnabled(true);
            converter.diversityCombo.setEnabled(false);
            converter.diversityLabel.setEnabled(false);
        }

// AAA HAM10
        if (comboBox.getSelectedItem().toString().equals("Amiga AAA HAM10"))
        {
            // Mode 2 is the only mode that sets ham10 true. In the tail it is shown the IFF, Hires
            // and Lace boxes without enabling them, and it is switched from triple mode to
            // distance mode.
            converter.mode = 2;
            converter.palette8Bit = false;
            converter.ham6 = false;
            converter.ham10 = true;
            converter.paletteSize = 256;
            converter.brightnessSpinner.setEnabled(false);
            converter.colors32 = false;
            converter.ehb = false;
            converter.charMode = false;
            converter.tripletAveragingBox.setEnabled(true);
            converter.paletteSourceCombo.setEnabled(true);
            converter.diversityCombo.setEnabled(false);
            converter.diversityLabel.setEnabled(false);
        }

// amiga OCS 4 colors indexed mode
        if (comboBox.getSelectedItem().toString().equals("Amiga OCS 4-color indexed"))
        {
            // Modes 3 to 6 and 32 form the small indexed group, with paletteSize matching the
            // colour count. The tail ties their palette-diversity controls to the palette source
            // selection and enables colour masking for them.
            converter.mode = 3;
            converter.palette8Bit = false;
            converter.ham6 = false;
            converter.ham10 = false;
            converter.paletteSize = 4;
            converter.brightnessSpinner.setEnabled(true);
            converter.colors32 = false;
            converter.ehb = false;
            converter.charMode = false;
            converter.tripletAveragingBox.setEnabled(true);
            converter.paletteSourceCombo.setEnabled(true);
            converter.diversityCombo.setEnabled(false);
            converter.diversityLabel.setEnabled(false);
        }

// amiga OCS 8 colors indexed mode
        if (comboBox.getSelectedItem().toString().equals("Amiga OCS 8-color indexed"))
        {
            converter.mode = 4;
            converter.palette8Bit = false;
            converter.ham6 = false;
            converter.ham10 = false;
            converter.paletteSize = 8;
            converter.brightnessSpinner.setEnabled(true);
            converter.colors32 = false;
            converter.ehb = false;
            converter.charMode = false;
            converter.tripletAveragingBox.setEnabled(true);
            converter.paletteSourceCombo.setEnabled(true);
            converter.diversityCombo.setEnabled(false);
            converter.diversityLabel.setEnabled(false);
        }

// amiga OCS 16 colors indexed mode
        if (comboBox.getSelectedItem().toString().equals("Amiga OCS 16-color indexed"))
        {
            converter.mode = 5;
            converter.palette8Bit = false;
            converter.ham6 = false;
            converter.ham10 = false;
            converter.paletteSize = 16;
            converter.brightnessSpinner.setEnabled(true);
            converter.colors32 = false;
            converter.ehb = false;
            converter.charMode = false;
            converter.tripletAveragingBox.setEnabled(true);
            converter.paletteSourceCombo.setEnabled(true);
            converter.diversityCombo.setEnabled(false);
            converter.diversityLabel.setEnabled(false);
        }

// amiga OCS 32 colors indexed mode
        if (comboBox.getSelectedItem().toString().equals("Amiga OCS 32-color indexed"))
        {
            // Apart from EHB, this is the only block that sets colors32. The swatch loop uses that
            // flag to make palette swatches from index 32 upward transparent.
            converter.mode = 6;
            converter.palette8Bit = false;
            converter.ham6 = false;
            converter.ham10 = false;
            converter.paletteSize = 32;
            converter.brightnessSpinner.setEnabled(true);
            converter.colors32 = true;
            converter.ehb = false;
            converter.charMode = false;
            converter.tripletAveragingBox.setEnabled(true);
            converter.paletteSourceCombo.setEnabled(true);
            converter.diversityCombo.setEnabled(false);
            converter.diversityLabel.setEnabled(false);
        }

// amiga OCS 64 colors indexed mode - EHB aka Extra HälfBrite
        if (comboBox.getSelectedItem().toString().equals("Amiga OCS 64-color EHB"))
        {
            // EHB keeps a 32-entry paletteSize while setting both colors32 and ehb, and the swatch
            // loop treats ehb as 64 visible entries. The label disabled here is re-enabled
            // together with the combo when the tail builds the EHB diversity list.
            converter.mode = 7;
            converter.palette8Bit = false;
            converter.ham6 = false;
            converter.ham10 = false;
            converter.paletteSize = 32;
            converter.brightnessSpinner.setEnabled(true);
            converter.colors32 = true;
            converter.ehb = true;
            converter.charMode = false;
            converter.tripletAveragingBox.setEnabled(true);
            converter.paletteSourceCombo.setEnabled(true);
            converter.diversityCombo.setEnabled(true);
            converter.diversityLabel.setEnabled(false);
        }

// AGA 64 colors indexed mode
        if (comboBox.getSelectedItem().toString().equals("Amiga AGA 64-color indexed"))
        {
            // Modes 8 and 9 rely on colors64 and colors128, which the tail derives from the mode
            // number, so this block does not touch those flags.
            converter.mode = 8;
            converter.palette8Bit = false;
            converter.ham6 = false;
            converter.ham10 = false;
            converter.paletteSize = 64;
            converter.brightnessSpinner.setEnabled(true);
            converter.colors32 = false;
            converter.ehb = false;
            converter.charMode = false;
            converter.tripletAveragingBox.setEnabled(true);
            converter.paletteSourceCombo.setEnabled(true);
            converter.diversityCombo.setEnabled(false);
            converter.diversityLabel.setEnabled(false);
        }

// AGA 128 colors indexed mode
        if (comboBox.getSelectedItem().toString().equals("Amiga AGA 128-color indexed"))
        {
            converter.mode = 9;
            converter.palette8Bit = false;
            converter.ham6 = false;
            converter.ham10 = false;
            converter.paletteSize = 128;
            converter.brightnessSpinner.setEnabled(true);
            converter.colors32 = false;
            converter.ehb = false;
            converter.charMode = false;
            converter.tripletAveragingBox.setEnabled(true);
            converter.paletteSourceCombo.setEnabled(true);
            converter.diversityCombo.setEnabled(false);
            converter.diversityLabel.setEnabled(false);
        }

// Amiga AGA 256 colors indexed mode
        if (comboBox.getSelectedItem().toString().equals("Amiga AGA 256-color indexed"))
        {
            // palette8Bit is set only for mode 10 and mode 38. Every other indexed block clears
            // it, while the character and special modes leave it unchanged.
            converter.mode = 10;
            converter.palette8Bit = true;
            converter.ham6 = false;
            converter.ham10 = false;
            converter.paletteSize = 256;
            converter.brightnessSpinner.setEnabled(true);
            converter.colors32 = false;
            converter.ehb = false;
            converter.charMode = false;
            converter.tripletAveragingBox.setEnabled(true);
            converter.paletteSourceCombo.setEnabled(true);
            converter.diversityCombo.setEnabled(false);
            converter.diversityLabel.setEnabled(false);
        }

// ZX colour
        if (comboBox.getSelectedItem().toString().equals("ZX Spectrum 8x8"))
        {
            // Character modes set charMode and choose the block height with two flags: neither for
            // 8-line blocks, singleLineBlocks for 1-line blocks, doubleLineBlocks for 2-line
            // blocks. They leave palette8Bit, paletteSize, colors32 and ehb as they were.
            converter.mode = 11;
            converter.ham6 = false;
            converter.ham10 = false;
            converter.charMode = true; // charmode
            converter.singleLineBlocks = false;
            converter.doubleLineBlocks = false;
            converter.brightnessSpinner.setEnabled(true);
            converter.tripletAveragingBox.setEnabled(false);
            converter.paletteSourceCombo.setEnabled(false);
            // Modes 11 to 13 keep the diversity combo and label enabled. The tail fills that combo
            // with its three-entry bright0/bright1 list instead of palette diversity levels.
            converter.diversityCombo.setEnabled(true);
            converter.diversityLabel.setEnabled(true);
            converter.hiresClashMode = false;
            converter.multicolorClashMode = false;
        }

// ZX colour 8x1
        if (comboBox.getSelectedItem().toString().equals("ZX Spectrum 8x1"))
        {
            converter.mode = 12;
            converter.ham6 = false;
            converter.ham10 = false;
            converter.charMode = true;
            converter.singleLineBlocks = true;
            converter.doubleLineBlocks = false;
            converter.brightnessSpinner.setEnabled(true);
            converter.tripletAveragingBox.setEnabled(false);
            converter.paletteSourceCombo.setEnabled(false);
            converter.diversityCombo.setEnabled(true);
            converter.diversityLabel.setEnabled(true);
            converter.hiresClashMode = false;
            converter.multicolorClashMode = false;
        }

// ZX colour 8x2
        if (comboBox.getSelectedItem().toString().equals("ZX Spectrum 8x2"))
        {
            converter.mode = 13;
            converter.ham6 = false;
            converter.ham10 = false;
            converter.charMode = true;
            converter.singleLineBlocks = false;
            converter.doubleLineBlocks = true;
            converter.brightnessSpinner.setEnabled(true);
            converter.tripletAveragingBox.setEnabled(false);
            converter.paletteSourceCombo.setEnabled(false);
            converter.diversityCombo.setEnabled(true);
            converter.diversityLabel.setEnabled(true);
            converter.hiresClashMode = false;
            converter.multicolorClashMode = false;
        }

// Commodore C64 high-res 8x8 
        if (comboBox.getSelectedItem().toString().equals("C64 - 2 colors per 8x8 block"))
        {
            // Modes 14 to 16 use the same block-height flags as 11 to 13 but set hiresClashMode
            // instead, and they leave diversity disabled.
            converter.mode = 14;
            converter.ham6 = false;
            converter.ham10 = false;
            converter.charMode = true;
            converter.singleLineBlocks = false;
            converter.doubleLineBlocks = false;
            converter.brightnessSpinner.setEnabled(true);
            converter.tripletAveragingBox.setEnabled(false);
            converter.paletteSourceCombo.setEnabled(false);
            converter.diversityCombo.setEnabled(false);
            converter.diversityLabel.setEnabled(false);
            converter.hiresClashMode = true;
            converter.multicolorClashMode = false;
        }

// Commodore C64 high-res 8x1
        if (comboBox.getSelectedItem().toString().equals("C64 - 2 colors per 8x1 block"))
        {
            converter.mode = 15;
            converter.ham6 = false;
            converter.ham10 = false;
            converter.charMode = true;
            converter.singleLineBlocks = true;
            converter.doubleLineBlocks = false;
            converter.brightnessSpinner.setEnabled(true);
            converter.tripletAveragingBox.setEnabled(false);
            converter.paletteSourceCombo.setEnabled(false);
            converter.diversityCombo.setEnabled(false);
            converter.diversityLabel.setEnabled(false);
            converter.hiresClashMode = true;
            converter.multicolorClashMode = false;
        }

// Commodore C64 high-res 8x2
        if (comboBox.getSelectedItem().toString().equals("C64 - 2 colors per 8x2 block"))
        {
            converter.mode = 16;
            converter.ham6 = false;
            converter.ham10 = false;
            converter.charMode = true;
            converter.singleLineBlocks = false;
            converter.doubleLineBlocks = true;
            converter.brightnessSpinner.setEnabled(true);
            converter.tripletAveragingBox.setEnabled(false);
            converter.paletteSourceCombo.setEnabled(false);
            converter.diversityCombo.setEnabled(false);
            converter.diversityLabel.setEnabled(false);
            converter.hiresClashMode = true;
            converter.multicolorClashMode = false;
        }

// Commodore C64 multicolor 4x8
        if (comboBox.getSelectedItem().toString().equals("C64 - 4 colors per 4x8 block"))
        {
            // Modes 17 to 19 mirror 14 to 16, with multicolorClashMode set in place of
            // hiresClashMode.
            converter.mode = 17;
            converter.ham6 = false;
            converter.ham10 = false;
            converter.charMode = true;
            converter.singleLineBlocks = false;
            converter.doubleLineBlocks = false;
            converter.brightnessSpinner.setEnabled(true);
            converter.tripletAveragingBox.setEnabled(false);
            converter.paletteSourceCombo.setEnabled(false);
            converter.diversityCombo.setEnabled(false);
            converter.diversityLabel.setEnabled(false);
            converter.hiresClashMode = false;
            converter.multicolorClashMode = true;
        }

// Commodore C64 multicolor 4x1
        if (comboBox.getSelectedItem().toString().equals("C64 - 4 colors per 4x1 block"))
        {
            converter.mode = 18;
            converter.ham6 = false;
            converter.ham10 = false;
            converter.charMode = true;
            converter.singleLineBlocks = true;
            converter.doubleLineBlocks = false;
            converter.brightnessSpinner.setEnabled(true);
            converter.tripletAveragingBox.setEnabled(false);
            converter.paletteSourceCombo.setEnabled(false);
            converter.diversityCombo.setEnabled(false);
            converter.diversityLabel.setEnabled(false);
            converter.hiresClashMode = false;
            converter.multicolorClashMode = true;
        }

// Commodore C64 multicolor 4x2
        if (comboBox.getSelectedItem().toString().equals("C64 - 4 colors per 4x2 block"))
        {
            converter.mode = 19;
            converter.ham6 = false;
            converter.ham10 = false;
            converter.charMode = true;
            converter.singleLineBlocks = false;
            converter.doubleLineBlocks = true;
            converter.brightnessSpinner.setEnabled(true);
            converter.tripletAveragingBox.setEnabled(false);
            converter.paletteSourceCombo.setEnabled(false);
            converter.diversityCombo.setEnabled(false);
            converter.diversityLabel.setEnabled(false);
            converter.hiresClashMode = false;
            converter.multicolorClashMode = true; 
        }
        
// VGA fakemode 18bit
        if (comboBox.getSelectedItem().toString().equals("VGA fakemode (fake 18-bit mode)"))
        {
            // Mode 20 changes no palette or character flags. Its dither combo later receives a
            // list of pixel-layout choices and stays enabled even when ditherEnabled is false.
            converter.mode = 20;
            converter.ham6 = false;
            converter.ham10 = false;
            
            converter.brightnessSpinner.setEnabled(false);
            converter.tripletAveragingBox.setEnabled(false);
            converter.paletteSourceCombo.setEnabled(false);
            converter.diversityCombo.setEnabled(false);
            converter.diversityLabel.setEnabled(false);
        }
        
        // bit depth reducer
        if(comboBox.getSelectedItem().toString().equals("Color bit depth reducer") )
        {
            // Mode 21 is one of two modes, with 23, that show the red, green and blue depth
            // spinners in the tail.
            converter.mode = 21;
            converter.ham6 = false;
            converter.ham10 = false;
            
            converter.brightnessSpinner.setEnabled(true);
            converter.tripletAveragingBox.setEnabled(false);
            converter.paletteSourceCombo.setEnabled(false);
            converter.diversityCombo.setEnabled(false);
            converter.diversityLabel.setEnabled(false);        	
        }
        
// Dynamic HiRes/PCHG
        if (comboBox.getSelectedItem().toString().equals("Amiga OCS Dynamic HiRes/PCHG software mode"))
        {
            // Mode 22 is one of the four per-line palette modes, along with 37, 34 and 35. The
            // tail gives these modes their own dither list, propagation range, colours-per-line
            // combo and options. The label enabled here becomes the colours-per-line label.
            converter.mode = 22;
            converter.ham6 = false;
            converter.ham10 = false;
            
            converter.brightnessSpinner.setEnabled(true);
            converter.tripletAveragingBox.setEnabled(true);
            converter.paletteSourceCombo.setEnabled(true);
            converter.diversityCombo.setEnabled(false);
            converter.diversityLabel.setEnabled(true); // limit
        }

// user-modifiable mode
        if (comboBox.getSelectedItem().toString().equals("Custom mode"))
        {
            // Mode 23 later swaps the diversity combo for the colour limit spinner and hint, and
            // it shows the depth spinners.
            converter.mode = 23;
            converter.ham6 = false;
            converter.ham10 = false;
            
            converter.brightnessSpinner.setEnabled(true);
            converter.tripletAveragingBox.setEnabled(false);
            converter.paletteSourceCombo.setEnabled(false);
            converter.diversityCombo.setEnabled(false);
            converter.diversityLabel.setEnabled(true); 
        }
 
// 8x8 TED PLUS/4
        if (comboBox.getSelectedItem().toString().equals("Commodore Plus/4 - 2 colors per 8x8 block"))
        {
            // Modes 24 to 27 clear both clash flags and doubleLineBlocks, including the two-line
            // variants. The tail distinguishes them instead through plus4Hires, plus4Multicolor
            // and plus4DoubleLine, which it derives from the mode number.
            converter.mode = 24;
            converter.ham6 = false;
            converter.ham10 = false;
            converter.charMode = true;
            converter.singleLineBlocks = false;
            converter.doubleLineBlocks = false;
            converter.brightnessSpinner.setEnabled(true);
            converter.tripletAveragingBox.setEnabled(false);
            converter.paletteSourceCombo.setEnabled(false);
            converter.diversityCombo.setEnabled(false);
            converter.diversityLabel.setEnabled(false); 
            converter.hiresClashMode = false;
            converter.multicolorClashMode = false;
        }
        
// 8x2 TED PLUS/4
        if (comboBox.getSelectedItem().toString().equals("Commodore Plus/4 - 2 colors per 8x2 block"))
        {
            converter.mode = 25;
            converter.ham6 = false;
            converter.ham10 = false;
            converter.charMode = true;
            converter.singleLineBlocks = false;
            converter.doubleLineBlocks = false;
            converter.brightnessSpinner.setEnabled(true);
            converter.tripletAveragingBox.setEnabled(false);
            converter.paletteSourceCombo.setEnabled(false);
            converter.diversityCombo.setEnabled(false);
            converter.diversityLabel.setEnabled(false);
            converter.hiresClashMode = false;
            converter.multicolorClashMode = false;
        }
        
// 4x8 intermediate TED PLUS/4
        if (comboBox.getSelectedItem().toString().equals("Commodore Plus/4 - 4 colors per 4x8 block"))
        {
            converter.mode = 26;
            converter.ham6 = false;
            converter.ham10 = false;
            converter.charMode = true;
            converter.singleLineBlocks = false;
            converter.doubleLineBlocks = false;
            converter.brightnessSpinner.setEnabled(true);
            converter.tripletAveragingBox.setEnabled(false);
            converter.paletteSourceCombo.setEnabled(false);
            converter.diversityCombo.setEnabled(false);
            converter.diversityLabel.setEnabled(false);
            converter.hiresClashMode = false;
            converter.multicolorClashMode = false;
        }
        
// 4x2 intermediate TED PLUS/4
        if (comboBox.getSelectedItem().toString().equals("Commodore Plus/4 - 4 colors per 4x2 block"))
        {
            converter.mode = 27;
            converter.ham6 = false;
            converter.ham10 = false;
            converter.charMode = true;
            converter.singleLineBlocks = false;
            converter.doubleLineBlocks = false;
            converter.brightnessSpinner.setEnabled(true);
            converter.tripletAveragingBox.setEnabled(false);
            converter.paletteSourceCombo.setEnabled(false);
            converter.diversityCombo.setEnabled(false);
            converter.diversityLabel.setEnabled(false);
            converter.hiresClashMode = false;
            converter.multicolorClashMode = false;
        }
        
// MSX screen 2, 2 colours per 8x1 block
        if (comboBox.getSelectedItem().toString().equals("MSX screen 2 - 2 colors per 8x1 block"))
        {
            // Mode 28 sets hiresClashMode with single-line blocks, like mode 15, and the tail
            // additionally sets msxScreen2 for it.
            converter.mode = 28;
            converter.ham6 = false;
            converter.ham10 = false;
            converter.charMode = true;
            converter.singleLineBlocks = true;
            converter.doubleLineBlocks = false;
            converter.brightnessSpinner.setEnabled(true);
            converter.tripletAveragingBox.setEnabled(false);
            converter.paletteSourceCombo.setEnabled(false);
            converter.diversityCombo.setEnabled(false);
            converter.diversityLabel.setEnabled(false);
            converter.hiresClashMode = true;
            converter.multicolorClashMode = false;

        }

// interlaced
        if (comboBox.getSelectedItem().toString().equals("Interlaced - split to odd and even lines"))
        {
            // Mode 29 sets only the mode number here. The tail turns interlaced on from that
            // number and disables every dither control.
            converter.mode = 29;
            converter.ham6 = false;
            converter.ham10 = false;
            
            converter.brightnessSpinner.setEnabled(false);
            converter.tripletAveragingBox.setEnabled(false);
            converter.paletteSourceCombo.setEnabled(false);
            converter.diversityCombo.setEnabled(false);
            converter.diversityLabel.setEnabled(false);
        }        

// and ultra bonus mode
        if (comboBox.getSelectedItem().toString().equals("Amiga OCS HAM5 (experimental)"))
        {
            // Copies the mode 0 settings line for line and differs only by setting ham5 after
            // them.
            converter.mode = 0; // same mode index as HAM6
            converter.palette8Bit = false;
            converter.ham6 = true; // ham6
            converter.ham10 = false; // ham10
            converter.paletteSize = 16; // initial palette size
            converter.brightnessSpinner.setEnabled(true);
            converter.colors32 = false;
            converter.ehb = false; // EHB
            converter.charMode = false; // char mode
            converter.tripletAveragingBox.setEnabled(true);
            converter.paletteSourceCombo.setEnabled(true); // palette source
            converter.diversityCombo.setEnabled(false); // pal. diversity/char color bias
            converter.diversityLabel.setEnabled(false); // label  
            
            converter.ham5 = true; // experimental HAM5 mode
        }

// MSX2+ screen 12, YJK ; NOTE: this is EXPERIMENTAL
        if (comboBox.getSelectedItem().toString().equals("MSX2+ screen 12 - 19268-color YJK (experimental)"))
        {
            // Mode 31 sets only the number, and the tail derives msxYjk from it. The mode falls
            // outside every dither-enabled range, so the dither controls end up disabled.
            converter.mode = 31;
            converter.ham6 = false;
            converter.ham10 = false;
            
            converter.brightnessSpinner.setEnabled(false);
            converter.tripletAveragingBox.setEnabled(false);
            converter.paletteSourceCombo.setEnabled(false);
            converter.diversityCombo.setEnabled(false);
            converter.diversityLabel.setEnabled(false); 
        }




        if (comboBox.getSelectedItem().toString().equals("Amiga OCS 2-color indexed"))
        {
            // Mode 32 uses the indexed-block settings with a two-entry palette. In the tail it
            // joins most of the range checks written for modes 0 to 10 through an explicit mode ==
            // 32 test.
            converter.mode = 32;
            converter.palette8Bit = false;
            converter.ham6 = false;
            converter.ham10 = false;
            converter.paletteSize = 2;
            converter.brightnessSpinner.setEnabled(true);
            converter.colors32 = false;
            converter.ehb = false;
            converter.charMode = false;
            converter.tripletAveragingBox.setEnabled(true);
            converter.paletteSourceCombo.setEnabled(true);
            converter.diversityCombo.setEnabled(false);
            converter.diversityLabel.setEnabled(false);
        }
// Robotron KC85/4
        if (comboBox.getSelectedItem().toString().equals("Robotron KC85/4  - 2 colors per 8x1 block"))
        {
            // Mode 33 enables diversity here, as modes 11 to 13 do. The tail disables both
            // controls again because 33 is not one of those three modes.
            converter.mode = 33;
            converter.ham6 = false;
            converter.ham10 = false;
            converter.charMode = true;
            converter.singleLineBlocks = true;
            converter.doubleLineBlocks = false;
            converter.brightnessSpinner.setEnabled(true);
            converter.tripletAveragingBox.setEnabled(false);
            converter.paletteSourceCombo.setEnabled(false);
            converter.diversityCombo.setEnabled(true);
            converter.diversityLabel.setEnabled(true);
            converter.hiresClashMode = false;
            converter.multicolorClashMode = false;
        }
// ATARI 8 BIT
        if (comboBox.getSelectedItem().toString().equals("Atari 8-bit 5 colors per line"))
        {
            // Modes 34 and 35 differ here only in their number. The tail preselects entry 5 of the
            // colours-per-line list for 34 and entry 0 for 35, and leaves that combo visible but
            // disabled for both.
            converter.mode = 34;
            converter.ham6 = false;
            converter.ham10 = false;
       
            converter.brightnessSpinner.setEnabled(true);
            converter.tripletAveragingBox.setEnabled(true);
            converter.paletteSourceCombo.setEnabled(true);
            converter.diversityCombo.setEnabled(false);
            converter.diversityLabel.setEnabled(true);
        }
        if (comboBox.getSelectedItem().toString().equals("Atari 8-bit 4 colors per line"))
        {
            converter.mode = 35;
            converter.ham6 = false;
            converter.ham10 = false;
       
            converter.brightnessSpinner.setEnabled(true);
            converter.tripletAveragingBox.setEnabled(true);
            converter.paletteSourceCombo.setEnabled(true);
            converter.diversityCombo.setEnabled(false);
            converter.diversityLabel.setEnabled(true);
        }

        // ORIC
        if( comboBox.getSelectedItem().toString().equals("Oric - 2 colors per 6x1 block") )
        {
            // Mode 36 repeats the mode 33 settings, and its diversity controls are likewise
            // disabled again in the tail.
            converter.mode = 36;
            converter.ham6 = false;
            converter.ham10 = false;
            converter.charMode = true;
            converter.singleLineBlocks = true;
            converter.doubleLineBlocks = false;
            converter.brightnessSpinner.setEnabled(true);
            converter.tripletAveragingBox.setEnabled(false);
            converter.paletteSourceCombo.setEnabled(false);
            converter.diversityCombo.setEnabled(true);
            converter.diversityLabel.setEnabled(true);
            converter.hiresClashMode = false;
            converter.multicolorClashMode = false;
        }
        
        // Amiga AGA dynamic hires
        if (comboBox.getSelectedItem().toString().equals("Amiga AGA Dynamic HiRes/PCHG software mode" ))
        {
            // Mode 37 behaves like mode 22 throughout the tail and is the only mode that sets
            // agaDynamicMode.
            converter.mode = 37;
            converter.ham6 = false;
            converter.ham10 = false;
            converter.brightnessSpinner.setEnabled(true);
            converter.tripletAveragingBox.setEnabled(true);
            converter.paletteSourceCombo.setEnabled(true);
            converter.diversityCombo.setEnabled(false);
            converter.diversityLabel.setEnabled(true); // color limit switch
        }


        // acorn archimedes
        if (comboBox.getSelectedItem().toString().equals("Acorn Archimedes VIDC1 256-color indexed"))
        {
            // Mode 38 copies the mode 10 settings. The tail adds an explicit mode == 38 test
            // wherever the 0-to-10 range is checked, so this mode is treated as an indexed palette
            // mode.
            converter.mode = 38;
            converter.palette8Bit = true;
            converter.ham6 = false;
            converter.ham10 = false;
            converter.paletteSize = 256;
            converter.brightnessSpinner.setEnabled(true);
            converter.colors32 = false;
            converter.ehb = false;
            converter.charMode = false;
            converter.tripletAveragingBox.setEnabled(true);
            converter.paletteSourceCombo.setEnabled(true);
            converter.diversityCombo.setEnabled(false);
            converter.diversityLabel.setEnabled(false);
        }
// reset necessary parameters //
        converter.interlaced = converter.mode == 29; // interlace
        // From here on every setting is derived from the mode number, plus ham5 in a few tests.
        // The chosen label matters only through the number it set.
        converter.msxYjk = converter.mode == 31; // MSX2+
        converter.msxScreen2 = converter.mode == 28; // screen2 mode sets this
        // Enabled for modes 0 to 10, 22, 32, 34, 35, 37 and 38; the first two tests together cover
        // 0 through 10.
        converter.distanceModeBox.setEnabled(converter.mode <= 2 || converter.mode >= 3 && converter.mode <= 10 || converter.mode == 38 || 
        		converter.mode == 22 || converter.mode == 37 || converter.mode == 32 || converter.mode == 34 || converter.mode == 35);
        // The same checkbox means dual-pixel error for modes 0 to 2 and the CIEDE distance for
        // every other mode. The tooltip chain checks ham5 first because HAM5 also has mode 0 and
        // would otherwise receive the mode 0 text.
        converter.distanceModeBox.setText(converter.mode <= 2 ? "Dual" : "CIEDE");
        if(converter.ham5) converter.distanceModeBox.setToolTipText("<html>Calculate HAM operation that minimises the sum of the error of the current pixel and the next one by using 1 pixel forward prediction.<br>"+
        		"Almost always results in a better picture quality.</html>");
        else 
        if(converter.mode == 0) converter.distanceModeBox.setToolTipText("<html>Dual-pixel error calculation. Faster than triple mode but much less efficient. Use only on slow CPUs.</html>");
        else 
        if(converter.mode == 1 || converter.mode == 2)
        	converter.distanceModeBox.setToolTipText("<html>Calculate HAM operation that minimises the sum of the error of the current pixel and the next one by using 1 pixel forward prediction.<br>"+
    		"Almost always results in a better picture quality.</html>");
        else if(converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35) converter.distanceModeBox.setToolTipText("Alternative experimental CIEDE-based color distance function (very slow).");
        else
        	converter.distanceModeBox.setToolTipText("Use more complex CIEDE 2000 color distance function which calculates subjectively closest color.");
        // Modes 25 and 27 were left with single-height block flags by their blocks, so
        // plus4DoubleLine is the only place their two-line layout is recorded.
        converter.plus4Hires = converter.mode == 24 || converter.mode == 25; // Plus/4 2 color modes
        converter.plus4Multicolor = converter.mode == 26 || converter.mode == 27; // Plus/4 4 color modes
        converter.plus4DoubleLine = converter.mode == 25 || converter.mode == 27; // Plus/4 2-line blocks
        // Each colour-count flag on these lines is rewritten on every switch, so none of them
        // carries over from the previous mode. colors32 and ehb are different: they are set only
        // by some blocks and by the per-line code further down.
        converter.colors16 = converter.mode == 5; // OCS 16 color mode
        converter.colors2 = converter.mode == 32; // 2 color mode
        converter.colors4 = converter.mode == 3; // OCS 4 color mode
        converter.colors8 = converter.mode == 4; // OCS 8 color mode
        converter.colors64 = converter.mode == 8; // AGA 64 color mode
        converter.colors128 = converter.mode == 9; // AGA 128 color mode
        converter.colors256 = converter.mode == 10 || converter.mode == 38; // 256 color modes
        converter.vgaFakeMode = converter.mode == 20; // VGAfake mode
        converter.bitDepthReducer = converter.mode == 21; // bit depth reduce
        converter.customMode = converter.mode == 23; // custom mode
        converter.perLinePaletteMode = converter.mode == 22 || converter.mode == 37 || converter.mode==34 || converter.mode == 35; // Amiga HiRes/PCHG and Atari per-line modes
        // Only mode 0, HAM5 included, can enable sliced mode; the box is hidden entirely for the
        // four per-line modes.
        converter.slicedModeBox.setEnabled(converter.mode == 0); // HAM6 sliced mode
        converter.slicedModeBox.setVisible(converter.mode!= 22 && converter.mode != 37 && converter.mode != 34 && converter.mode != 35); // HAM6 sliced mode
        // The aberration box is both enabled and shown only for the four per-line modes.
        converter.aberrationBox.setEnabled(converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35);
        converter.aberrationBox.setVisible(converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35);

        // Read before any setModel call, because a new DefaultComboBoxModel selects its first
        // entry and the previous choice would be lost.
        int previous_ditheralgo_selection = converter.ditherCombo.getSelectedIndex();

        // The first test matches modes 1 to 10 only, because mode 0 is excluded; modes 32 and 38
        // share the same eleven-entry list.
        if(converter.mode != 0 && converter.mode <= 10 || converter.mode == 38 || converter.mode == 32)
            converter.ditherCombo.setModel(new DefaultComboBoxModel<String>(new String[] {"Atkinson","Floyd\u2013Steinberg","Jarvis, Judice, and Ninke","Sierra Lite","2-row Sierra","3-row Sierra","Checks (ordered)","Bayer 2x2 (ordered)","Bayer 8x8 (ordered)","Checks (lines)","Ostromoukhov"}));
        else
        	if(converter.mode == 23)
            converter.ditherCombo.setModel(new DefaultComboBoxModel<String>(new String[] {"Atkinson","Floyd\u2013Steinberg","Jarvis, Judice, and Ninke","Checks (ordered)","Bayer 8x8 (ordered)"}));
        	else if(converter.mode == 0)
                converter.ditherCombo.setModel(new DefaultComboBoxModel<String>(new String[] {"Atkinson","Floyd\u2013Steinberg","Jarvis, Judice, and Ninke","Sierra Lite","2-row Sierra","3-row Sierra","Checks (dots, discouraged)","Checks (lines)","Checks (lines-mixed, optimal)","Bayer 8x8","Ostromoukhov"}));
        	else if(converter.mode == 21)
            converter.ditherCombo.setModel(new DefaultComboBoxModel<String>(new String[] {"Bayer (ordered)","Floyd\u2013Steinberg","Jarvis, Judice, and Ninke","Checks (dots)","Checks (lines)","Checks (lines-mixed)"}));
        	else if(converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35)
            converter.ditherCombo.setModel(new DefaultComboBoxModel<String>(new String[] {"Bayer (ordered)","Floyd\u2013Steinberg","Jarvis, Judice, and Ninke","Sierra Lite","Constrained Sierra Lite","Bayer+Floyd\u2013Steinberg","Checks","Bayer 2x2","Bayer 4x4","Bayer 8x8","Checks (lines)","Ostromoukhov"}));
        	else if(converter.mode == 20)
                converter.ditherCombo.setModel(new DefaultComboBoxModel<String>(new String[] {"1x1 (more details, color fringing)","1x3","1x3 triple height","3x1","3x1 triple width"}));
            else
            	converter.ditherCombo.setModel(new DefaultComboBoxModel<String>(new String[] {"Bayer (ordered)","Bayer 4x4 (ordered)","Floyd\u2013Steinberg"}));
        
        // Only mode 0 gets a dither tooltip; every other mode clears it with null. In the
        // selection that follows, suppose index 10 was chosen and the user switches to mode 21,
        // whose list has six entries. Index 10 is out of range, so the fallback picks index 0 when
        // preferFirstDither is set and index 1 otherwise.
        if(converter.mode == 0)
        	converter.ditherCombo.setToolTipText("Checks (lines-mixed) is very mild form of dithering designed specially for HAM6 that does not add additional noise like other methods resulting in less artefacting than, for example Floyd-Steinberg.");
        else
        	converter.ditherCombo.setToolTipText(null);

        // HAM6 always starts at "Checks (lines-mixed, optimal)"; other modes keep the previous choice when it still exists
        if(converter.mode == 0)
        	converter.ditherCombo.setSelectedIndex(8);
        else
        	if ( previous_ditheralgo_selection >= converter.ditherCombo.getModel().getSize()  )
        		if( (converter.preferFirstDither) | (converter.mode == 26) | (converter.mode == 27) )
        			converter.ditherCombo.setSelectedIndex(0);
        		else
        		if(converter.mode == 0)
        			converter.ditherCombo.setSelectedIndex(8);
        		else
        		if(converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35 )
        			converter.ditherCombo.setSelectedIndex(6);        			
        		else
        			converter.ditherCombo.setSelectedIndex(1);
        	else
        	converter.ditherCombo.setSelectedIndex(previous_ditheralgo_selection); 
        
        // Modes 21 and 23 show the per-channel depth labels and spinners; all other modes hide all
        // six.
        if ( converter.mode == 21 || converter.mode == 23 ) {
        converter.redDepthLabel.setVisible(true);
        converter.redDepthSpinner.setVisible(true);
        converter.greenDepthLabel.setVisible(true);
        converter.greenDepthSpinner.setVisible(true);
        converter.blueDepthLabel.setVisible(true);
        converter.blueDepthSpinner.setVisible(true);        	
        } else {
        converter.redDepthLabel.setVisible(false);
        converter.redDepthSpinner.setVisible(false);
        converter.greenDepthLabel.setVisible(false);
        converter.greenDepthSpinner.setVisible(false);
        converter.blueDepthLabel.setVisible(false);
        converter.blueDepthSpinner.setVisible(false);	        	
        }
        
        // The dither controls can be enabled for modes 0, 3 to 28, 32, 34, 35 and 37. Modes 1, 2,
        // 29, 31, 33, 36 and 38 fall to the else branch and lose all three controls.
        if( converter.mode >= 3 && converter.mode <= 20 || converter.mode == 32 || 
        		converter.mode == 0 || converter.mode == 21 || converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35 || converter.mode == 23 || 
        		converter.mode == 24 || converter.mode == 25 || converter.mode == 26 || converter.mode == 27 || converter.mode == 28) {
        	
        	// Within that range ditherEnabled decides. The exception is mode 20, which keeps its
        	// layout combo usable while its propagation controls stay off.
        	converter.ditherCombo.setEnabled(converter.ditherEnabled || converter.mode == 20);
        	converter.propagationSpinner.setEnabled(converter.ditherEnabled && converter.mode != 20);
        	converter.propagationLabel.setEnabled(converter.ditherEnabled && converter.mode != 20);
        }
        else {
        	converter.ditherCombo.setEnabled(false);
        	converter.propagationSpinner.setEnabled(false);
        	converter.propagationLabel.setEnabled(false);
        }
        
        // A new model is installed on each switch, so the previous propagation value is discarded.
        // Per-line modes allow 0 to 100 and start at 0; all other modes allow 5 to 100 and start
        // at 100, both in steps of 5.
        if( (converter.mode == 22) || (converter.mode == 37) || converter.mode == 34 || converter.mode == 35 ) { 
        converter.propagationSpinner.setModel(new SpinnerNumberModel(100, 0, 100, 5));
        converter.propagationSpinner.setToolTipText("<html>Propagation factor (no effect on Bayer dithering due to lack of error propagation)<br>\r\n" + 
        		"0 = recommended value</html>");
        converter.propagationSpinner.setValue(0);
        }
        else {
        converter.propagationSpinner.setModel(new SpinnerNumberModel(100, 5, 100, 5));
        converter.propagationSpinner.setToolTipText("<html>Propagation factor (no effect on Bayer dithering due to lack of error propagation)<br>\r\n" + 
        		"Typical values: 100%, 85%, 75%</html>");
        converter.propagationSpinner.setValue(100);
        }
        
        // Only modes 0 and 1 get palette sources beyond the four shared ones. Indexes 0 to 3 mean
        // the same kind of source in all three lists, so the index-based checks below work for any
        // mode.
        if(converter.mode == 0) // Amiga OCS HAM6
        	converter.paletteSourceCombo.setModel(new DefaultComboBoxModel<String>(new String[] {"Fixed: 4-bit grayscale (OCS)", "Optimized: build-in palette generator", "External: JASC pal file/IFF image", "Internal palette editor", "Blank+fixed RGBG HAM pattern", 
        			"Blank+fixed RGBG/BGRG HAM pattern", "Blank+fixed fakemode pattern"}));
        else if(converter.mode == 1) // Amiga AGA HAM8
        	converter.paletteSourceCombo.setModel(new DefaultComboBoxModel<String>(new String[] {"Fixed: RGB 453-level (AGA)", "Optimized: build-in palette generator", "External: JASC pal file/IFF image", "Internal palette editor", 
        			"Video DAC 18 - fixed 6-bit grayscale"}));
        else
            converter.paletteSourceCombo.setModel(new DefaultComboBoxModel<String>(new String[] {"Fixed: 4-bit grayscale (OCS)/RGB 453-level (AGA)", "Optimized: build-in palette generator", "External: JASC pal file/IFF image", "Internal palette editor"}));
        
        // Index 1, the optimised generator, is selected on every mode switch. The slicedMode check
        // on the next line selects the same index again, so the outcome is index 1 in every case.
        converter.paletteSourceCombo.setSelectedIndex(1);
        if(converter.mode <= 10 || (converter.mode == 38)) { if(converter.slicedMode) converter.paletteSourceCombo.setSelectedIndex(1); }
        
        // Index 2 is the external file source. Because index 1 was just selected, this is false
        // here, so the external palette field, button and label start disabled after every mode
        // change.
        boolean external_pal = ( (converter.mode <= 10 || (converter.mode == 38)) || converter.mode == 32) && converter.paletteSourceCombo.getSelectedIndex() == 2;
        
        converter.externalPaletteField.setEnabled(external_pal);
        converter.externalPaletteButton.setEnabled(external_pal);
        converter.externalPaletteLabel.setEnabled(external_pal);

        // The HAM reduce box is shown for all indexed palette modes but is usable only for modes 0
        // to 2.
        boolean reduce = converter.mode <= 2;
        converter.hamReduceBox.setVisible( (converter.mode <= 10 || (converter.mode == 38)) || converter.mode == 32);
        converter.hamReduceBox.setEnabled(reduce);
        // ham8 is derived only from the mode number, unlike ham6 and ham10, which the blocks set.
        converter.ham8 = converter.mode == 1;
        
        // Shown for the indexed modes plus the four per-line modes.
        converter.iffSaveBox.setVisible( (converter.mode <= 10 || (converter.mode == 38)) || converter.mode == 32 || converter.mode == 22 || converter.mode == 37|| converter.mode == 34 || converter.mode == 35); 
        // HAM10 (mode 2) shows the IFF box but never enables it. The same
        // visible-but-disabled rule is repeated for the Hires and Lace
        // boxes.
        converter.iffSaveBox.setEnabled(((converter.mode <= 10 && converter.mode != 2) || (converter.mode == 38)) || converter.mode == 32 || converter.mode == 22 || converter.mode == 37|| converter.mode == 34 || converter.mode == 35);
        converter.hiresBox.setVisible( (converter.mode <= 10 || (converter.mode == 38)) || converter.mode == 32 || converter.mode == 22 || converter.mode == 37|| converter.mode == 34 || converter.mode == 35);
        converter.hiresBox.setEnabled(((converter.mode <= 10 && converter.mode != 2) || (converter.mode == 38)) || converter.mode == 32 || converter.mode == 22 || converter.mode == 37|| converter.mode == 34 || converter.mode == 35); //palette save
        converter.laceBox.setVisible(  (converter.mode <= 10 || (converter.mode == 38)) || converter.mode == 32 || converter.mode == 22 || converter.mode == 37|| converter.mode == 34 || converter.mode == 35); 
        converter.laceBox.setEnabled(((converter.mode <= 10 && converter.mode != 2) || (converter.mode == 38)) || converter.mode == 32 || converter.mode == 22 || converter.mode == 37|| converter.mode == 34 || converter.mode == 35); //palette save silent

        // Only mode 0 can have sliced mode. For any other mode the box is unticked and the flag
        // cleared, so sliced mode never carries over. For mode 0 the flag is taken from whatever the
        // box currently shows.
        if(converter.mode != 0) {
        converter.slicedModeBox.setEnabled(false);
        converter.slicedModeBox.setSelected(false);
        converter.slicedMode = false;
        }
        else
        	converter.slicedMode = converter.slicedModeBox.isSelected();
        

        // EHB uses a seven-entry diversity list, so the stored level is capped at 3 to stay inside
        // it. For example, a level of 5 from another mode becomes 3, while 2 stays 2. The capped
        // value is written back, so it remains after leaving EHB.
        if(converter.mode == 7) { // EHB mode
        converter.diversityLabel.setText("Pal. diversity");
        converter.diversityCombo.setModel(new DefaultComboBoxModel<String>(new String[] {"0 (safest)","1","2","3","4","5","6 (most aggressive)"}) );
        converter.diversityLevel = converter.diversityLevel <= 3 ? converter.diversityLevel : 3;
        converter.diversityCombo.setSelectedIndex(converter.diversityLevel );
        // compress is always true here, so EHB enables both diversity controls regardless of what
        // its block set.
        Boolean compress = true;
        converter.diversityLabel.setEnabled(compress);
        converter.diversityCombo.setEnabled(compress );
        converter.diversityCombo.setToolTipText("Similar color removal strength");
        // Restores the full-width layout that the per-line branch narrows.
        converter.diversityCombo.setBounds(112, 124, 347, 22);
        } else
        if ( converter.mode <= 10 || (converter.mode == 38) || converter.mode == 32) {
        // The remaining indexed modes (0 to 10 other than 7, plus 32 and 38) share a ten-entry
        // list. A stored level above 9 falls back to 5, so any level from 0 to 9 survives
        // unchanged. HAM5 always starts at index 2 without changing the stored level.
        converter.diversityLabel.setText("Pal. diversity");
        converter.diversityCombo.setModel(new DefaultComboBoxModel<String>( new String[] {"0 (fastest)","1 (safest)","2","3","4","5","6","7","8","9 (most aggressive)"}) );
        converter.diversityLevel = converter.diversityLevel <= 9 ? converter.diversityLevel : 5;
        if(! converter.ham5 )
        converter.diversityCombo.setSelectedIndex(converter.diversityLevel );
        else
            converter.diversityCombo.setSelectedIndex(2);
        
        // Only modes 0, 3 to 6 and 32 can use diversity. Modes 1, 2, 8 to 10 and 38 receive the
        // list, but their controls are disabled.
        Boolean compress = (converter.mode == 0 || converter.mode == 3 || converter.mode == 4 || converter.mode == 5 || converter.mode == 6 || converter.mode == 32);
        converter.diversityLabel.setEnabled(compress);
        converter.diversityCombo.setEnabled(compress );
        converter.diversityCombo.setToolTipText("<html>Similar color removal strength.<br>\r\n"+
"0: 1 iteration, duplicates produced during the colorspace conversion are eliminated by decreasing their brightness by half.<br>\r\n"+
"1: Multiple iterations, remove duplicates, repeat with decreasing source palette size until there are no more colors than allowed.<br>\r\n"+
"2 and higher: Multiple iterations, remove duplicates and similar colors. Higher mode number-less similar color removing.</html>");
        converter.diversityCombo.setBounds(112, 124, 347, 22);
        } else {
        // Every non-indexed mode passes through here. The label is enabled first, then disabled
        // again below for each mode outside 11 to 13 that is not a per-line mode.
        converter.diversityLabel.setEnabled(true);
        converter.diversityCombo.setToolTipText(null);
        // Per-line modes turn the combo into a colour-change limit whose length follows the
        // colours-per-line setting.
        if(converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35) {
        converter.diversityCombo.setToolTipText("Color change limit. High values may not be supported on real hardware.");
        converter.diversityLabel.setText("Colors per line");
        int colorsPerLine;
        // This reads the lineColorsCombo selection while it still holds the previous mode's list,
        // because that combo's model is replaced further down. Indexes 0 to 2 map to 4, 8 and 16
        // colours and Atari's "5 total" to 5, as ColorDepthListener maps them. Everything else,
        // the EHB entry included, maps to 32.
        if(converter.lineColorsCombo.getSelectedIndex() == 0)
        	colorsPerLine = 4;
        else if(converter.lineColorsCombo.getSelectedIndex() == 1)
        	colorsPerLine = 8;
        else if(converter.lineColorsCombo.getSelectedIndex() == 2)
        	colorsPerLine = 16;
        else if(converter.lineColorsCombo.getSelectedIndex() == 5)
        	colorsPerLine = 5;
        else
        	colorsPerLine = 32;
        // Up to 16 colours per line selects hires and 32 clears it; lace is always ticked for
        // these modes.
        converter.hiresBox.setSelected(colorsPerLine <= 16);
        converter.laceBox.setSelected(true);
        // Example: colorsPerLine 4 gives the entries 1 modif. to 4 modif. and selects index 3, the
        // last entry. A value of 5 selects index 4. A value of 16 or 32 gives that many entries
        // and selects index 6, the seventh.
        String[] modifications = new String[colorsPerLine];
        for(int i = 0; i < colorsPerLine; i = i + 1)
        	modifications[i] = String.valueOf(i + 1) + " modif.";
        converter.diversityCombo.setModel(new DefaultComboBoxModel<String>(modifications));
        converter.diversityCombo.setSelectedIndex(colorsPerLine >= 16 ? 6 : colorsPerLine - 1);
        converter.diversityCombo.setVisible(true);
        converter.diversityCombo.setEnabled(true);
        converter.diversityCombo.setBounds(241, 124, 109, 22);
        } else {
        // Modes 11 to 13 keep the enabled state their blocks set. Modes 33 and 36 enabled these
        // controls too, but they are switched off here along with every other mode.
        if(converter.mode != 11 && converter.mode != 12 && converter.mode != 13) {
        converter.diversityLabel.setEnabled(false);
        converter.diversityCombo.setEnabled(false);
        }
        // The three-entry list and full-width bounds are installed for every mode that reaches
        // this branch, even when the controls stay disabled.
        converter.diversityLabel.setText("ZX palette");
        converter.diversityCombo.setModel(new DefaultComboBoxModel<String>(new String[] {"bright0+bright1","bright0 only","bright1 only"}));
        converter.diversityCombo.setBounds(112, 124, 347, 22);
        }
        }
        
        // Custom mode hides the diversity combo and shows the colour limit spinner and hint in its
        // place, reusing the label.
        if(converter.mode == 23) {
        converter.diversityLabel.setEnabled(true); 
        converter.diversityLabel.setText("Color limit");
        converter.diversityCombo.setVisible(false);
        converter.diversityCombo.setEnabled(false);
        converter.colorLimitSpinner.setEnabled(true);
        converter.colorLimitSpinner.setVisible(true);
        		
        converter.colorLimitHint.setEnabled(true);
        converter.colorLimitHint.setVisible(true);
        } else {
        	// Needed so that leaving custom mode shows the diversity combo again. The hint is only
        	// hidden here, and its enabled state is left as it was.
        	converter.diversityCombo.setVisible(true);
        converter.colorLimitSpinner.setEnabled(false);
        converter.colorLimitSpinner.setVisible(false);
        converter.colorLimitHint.setVisible(false);
        }
        
        // The line mode option is both shown and usable only for the per-line modes.
        if(converter.mode == 22 || converter.mode == 37|| converter.mode == 34 || converter.mode == 35) {
        converter.lineModeOption.setVisible(true);
        converter.lineModeOption.setEnabled(true);
        } else {
        converter.lineModeOption.setVisible(false);
        converter.lineModeOption.setEnabled(false);
        }
        
        // Enabled for modes 22 and 37 only, not for 34 and 35.
        converter.agaDynamicOption.setEnabled(converter.mode == 22 || converter.mode == 37);
        // The lists for 34 and 35 add a sixth entry, 5 total. Every switch installs a new model,
        // so each mode ends with a fixed preselection: index 5 for 34, 0 for 35, 2 for 22 and 37,
        // and the first entry for all other modes.
        if(converter.mode == 34) { // colors per line
           converter.lineColorsCombo.setModel(new DefaultComboBoxModel<String>(new String[] {"4 total", "8 total", "16 total", "32 total",
        			 "64 total (EHB)", "5 total"}));
        converter.lineColorsCombo.setSelectedIndex(5); 
        } else
        if(converter.mode == 35) { // colors per line
            converter.lineColorsCombo.setModel(new DefaultComboBoxModel<String>(new String[] {"4 total", "8 total", "16 total", "32 total",
           			 "64 total (EHB)", "5 total"}));
            converter.lineColorsCombo.setSelectedIndex(0); 	
        } else
           if(converter.mode == 22 || converter.mode == 37) {
           converter.lineColorsCombo.setModel(new DefaultComboBoxModel<String>(new String[] {"4 total", "8 total", "16 total", "32 total",
        			 "64 total (EHB)"}));
           converter.lineColorsCombo.setSelectedIndex(2); 
        } else converter.lineColorsCombo.setModel(new DefaultComboBoxModel<String>(new String[] {"4 total", "8 total", "16 total", "32 total", "64 total (EHB)"}));
        
        // For per-line modes the colour-count flags are set again from the entry just preselected,
        // overriding the values derived from the mode number. Index 0 gives colors4, 1 gives
        // colors8, 2 gives colors16 and 3 gives colors32. Any higher index, including the 5
        // selected for mode 34, sets both colors32 and ehb.
        if(converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35) {
        if(converter.lineColorsCombo.getSelectedIndex() == 0) {
        converter.colors4 = true;
        converter.colors8 = false;
        converter.colors16 = false;
        converter.colors32 = false;
        converter.ehb = false;        
        }
        else
        if(converter.lineColorsCombo.getSelectedIndex() == 1) {
        converter.colors4 = false;
        converter.colors8 = true;
        converter.colors16 = false;
        converter.colors32 = false;
        converter.ehb = false;  	
        }
        else
        if(converter.lineColorsCombo.getSelectedIndex() == 2) {
        converter.colors4 = false;
        converter.colors8 = false;
        converter.colors16 = true;
        converter.colors32 = false;
        converter.ehb = false;      	
        }
        else
        if(converter.lineColorsCombo.getSelectedIndex() == 3) { // 32 allowed colors mode
        converter.colors4 = false;
        converter.colors8 = false;
        converter.colors16 = false;
        converter.colors32 = true;
        converter.ehb = false;      	
        }
        else { // EHB 64 allowed colors mode
        converter.colors4 = false;
        converter.colors8 = false;
        converter.colors16 = false;
        converter.colors32 = true;
        converter.ehb = true;  
        }
        }

        // Palette swatches appear for the indexed and per-line modes. The loop below shows or
        // hides every swatch and decides its opacity by index.
        boolean enable_palprev = ( (converter.mode <= 10 || (converter.mode == 38)) || converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35 || converter.mode == 32);
       
        // swatches beyond the mode's color count are drawn transparent
        for(int i = 0; i< converter.paletteSwatches.length; i = i + 1) {
        	converter.paletteSwatches[i].setVisible(enable_palprev); 
        	// Any set colour flag whose cut-off the index reaches makes the swatch transparent.
        	// For example, mode 6 sets colors32 without ehb, so swatches 32 and up become
        	// transparent, while mode 7 sets ehb and moves the cut-off to 64. When no flag is set,
        	// as for mode 1, every swatch stays opaque.
        	if( (converter.colors2 && i >=2 ) || (converter.colors4 && i >= 4) || (converter.colors8 && i >= 8) || (converter.colors16 && i >= 16) || (converter.colors32 && !converter.ehb && i >= 32) || ((converter.colors64 || converter.ehb) && i >= 64) || (converter.colors128 && i >= 128))
        	 converter.paletteSwatches[i].setOpaque(false);
        	 else
          	 converter.paletteSwatches[i].setOpaque(true);
         	// Each swatch is repainted after its opacity changes so the new state is drawn.
         	converter.paletteSwatches[i].repaint();
        }
        
        
        // The palette option covers the indexed modes 0 to 10, 32 and 38. The colour operation box
        // adds the per-line modes but leaves out mode 2.
        converter.amigaPaletteOption.setEnabled(converter.mode <= 10 || (converter.mode == 38) || converter.mode == 32);
        converter.colorOperationBox.setEnabled(((converter.mode <= 10 && converter.mode!=2) || (converter.mode == 38)   || converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35) || converter.mode == 32);
        // The three profile items are usable only for mode 0, which includes HAM5.
        converter.ham6ProfileItem.setEnabled(converter.mode == 0);
        converter.ham6AltProfileItem.setEnabled(converter.mode == 0);
        converter.ham6ProductionItem.setEnabled(converter.mode == 0);
 
        converter.palettePreviewPanel.setVisible( (converter.mode <= 10 || (converter.mode == 38) || converter.mode == 22 || converter.mode == 37 || converter.mode == 34|| converter.mode == 35) || converter.mode == 32 ); // palette preview
        // For these six modes the diversity controls follow the palette source: they are usable
        // only when index 1, the optimised generator, is selected. That is the index chosen above
        // on every switch.
        if(converter.mode == 0 || converter.mode == 3 || converter.mode == 4 || converter.mode == 5 || converter.mode == 6 || converter.mode == 32) {
   	   converter.diversityLabel.setEnabled(converter.paletteSourceCombo.getSelectedIndex() == 1); 
    	   converter.diversityCombo.setEnabled(converter.paletteSourceCombo.getSelectedIndex() == 1); // palette diversity
        }

        // Indexed export is available for the same modes as the palette option.
        converter.indexedExportOption.setEnabled( (converter.mode <= 10 || (converter.mode == 38)) || converter.mode == 32 );

        // Per-line modes label the IFF box as PCHG export; all other modes label it as ILBM.
        if( converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35)
        	converter.iffSaveBox.setToolTipText("PCHG IFF export (experimental)");
        	else
        		converter.iffSaveBox.setToolTipText("ILBM IFF saving switch"); 

        
        // The min-difference box is tied to the four per-line modes, as is the print mode box
        // below.
        converter.minDiffBox.setEnabled(  converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35);
        converter.minDiffBox.setVisible( ( converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35) );
        // The colours-per-line combo is visible for all four per-line modes but editable only for
        // 22 and 37, so 34 and 35 keep the entry preselected above.
        converter.lineColorsCombo.setEnabled( converter.mode == 22 || converter.mode == 37 ); // number of allowed colors per row
        converter.lineColorsCombo.setVisible(  converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35); // number of allowed colors per row
        
        // Triple mode is usable only for modes 0 and 1 without HAM5, but it is visible for every
        // indexed mode.
        converter.tripleModeBox.setEnabled(converter.mode <= 1 && ! converter.ham5);
        converter.tripleModeBox.setVisible(  converter.mode <= 10 || (converter.mode == 38) || converter.mode == 32 );
        
        converter.printModeBox.setEnabled(  converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35);
        converter.printModeBox.setVisible( ( converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35) );

        // The palette optimiser controls require mode 0 or 1.
        converter.optimizerLabel.setEnabled(converter.mode <= 1);
        converter.paletteOptimizerCheck.setEnabled(converter.mode <= 1);
        // The HAM map box is restricted to true HAM6, with ham5 false.
        converter.hamMapBox.setEnabled(converter.mode == 0 && !(converter.ham5));
        
        // Like tripleModeBox, this box is usable only for modes 0 and 1 without HAM5. Its
        // selection is forced to match mode 1 on every switch, so a manual tick never survives a
        // mode change.
        converter.agaHamBox.setEnabled(converter.mode <= 1 && !(converter.ham5));
        converter.agaHamBox.setVisible(converter.mode != 22 && converter.mode != 37 && converter.mode != 34 && converter.mode != 35);
        if(converter.mode == 1) converter.agaHamBox.setSelected(true);
        else converter.agaHamBox.setSelected(false);
        
        // Usable for modes 0, 1 and 7. The model is replaced each time, so mode 0 starts at 16
        // within 2 to 16, mode 1 starts at 64 within 2 to 64, and every other mode starts at 0
        // within 0 to 255.
        converter.paletteIndexSpinner.setEnabled(converter.mode == 0 || converter.mode == 1 || converter.mode == 7);
        if(converter.mode == 0) {
        	converter.paletteIndexSpinner.setValue(16); 
        	converter.paletteIndexSpinner.setModel(new SpinnerNumberModel(16, 2, 16, 1));
        } else
        if(converter.mode == 1) { 
        	converter.paletteIndexSpinner.setValue(64);
            converter.paletteIndexSpinner.setModel(new SpinnerNumberModel(64, 2, 64, 1));
        } else {
        	converter.paletteIndexSpinner.setValue(0);
        	converter.paletteIndexSpinner.setModel(new SpinnerNumberModel(0, 0, 255, 1));
        }
        // For modes 0 and 1 the spinner counts enabled colours; for mode 7 and all other modes it
        // is a minimum index.
        converter.paletteIndexLabel.setEnabled(converter.mode == 0 || converter.mode == 1 || converter.mode == 7);
        if(converter.mode == 0 || converter.mode == 1)
        converter.paletteIndexLabel.setText("Enabled palette colors");
        else
            converter.paletteIndexLabel.setText("Minimum enabled palette index");

        // All three tabs are removed and added back so they always end in the order Preview, Log,
        // Credits. Preview is added back only for the indexed and per-line modes, and Log only
        // when logEnabled is set.
        converter.tabs.remove(converter.previewTab);
        if( converter.logEnabled )
        converter.tabs.remove(converter.logTab);
        converter.tabs.remove(converter.creditsTab);
        
        if(converter.mode <= 10 || (converter.mode == 38) || converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35 || converter.mode == 32)
        converter.tabs.addTab("Preview", null, converter.previewTab, null);
        if( converter.logEnabled )
        converter.tabs.addTab("Log", null, converter.logTab, null);
        converter.tabs.addTab("Credits", null, converter.creditsTab, null);
        
        // Palette saving and the palette tool use the same mode set as the Preview tab.
        converter.savePaletteItem.setEnabled(converter.mode <= 10 || (converter.mode == 38) || converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35 || converter.mode == 32);
        converter.paletteToolButton.setEnabled( converter.mode <= 10 || (converter.mode == 38) || converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35 || converter.mode == 32);
        // The low-colour item and button cover modes 0 to 7, 32 and 38, which excludes modes 8 to
        // 10.
        converter.lowColorMenuItem.setEnabled(converter.mode <= 2 || converter.mode >= 3 && converter.mode <= 7 || converter.mode == 32 || (converter.mode == 38));
        converter.lowColorToolButton.setEnabled(converter.mode <= 2 || converter.mode >= 3 && converter.mode <= 7 || converter.mode == 32 || (converter.mode == 38)); 
        
        // ham5Option appears only for HAM5, and the colour mask box is hidden in exactly that
        // case.
        converter.ham5Option.setVisible(converter.ham5);
        converter.ham5Option.setEnabled(converter.ham5);
        converter.colorMaskBox.setVisible(! converter.ham5);
        // Colour masking is usable for modes 3 to 7 and 32. The box is ticked for EHB regardless
        // of colorMask; for other modes it reflects colorMask.
        converter.colorMaskBox.setEnabled(converter.mode >= 3 && converter.mode <= 7 || converter.mode == 32); // OCS 32 allowed colors masking
        converter.colorMaskBox.setSelected(converter.mode == 7 || converter.colorMask);
        // ehbOption is usable only for mode 7 and is hidden for mode 0, HAM5 included.
        converter.ehbOption.setEnabled(converter.mode == 7);
        converter.ehbOption.setVisible(converter.mode != 0);
        // The preview grid box is shown and usable only for mode 0.
        converter.previewGridBox.setEnabled(converter.mode == 0);
        converter.previewGridBox.setVisible( converter.mode == 0);
        // Modes 0 and 1 force triple mode on and clear the distance box and useAlternateDistance,
        // but only when triple mode is not already ticked; an existing triple choice is left
        // alone.
        if(converter.mode == 0 || converter.mode == 1) {
        if ( ! converter.tripleModeBox.isSelected() ) { converter.distanceModeBox.setSelected(false); converter.tripleModeBox.setSelected(true); converter.useAlternateDistance = false; }
        }; 
        // Mode 2 does the reverse: if triple mode is ticked, it is cleared and the distance box
        // and useAlternateDistance are set.
        if(converter.mode == 2)
        if ( converter.tripleModeBox.isSelected() ) { converter.tripleModeBox.setSelected(false);
    	converter.distanceModeBox.setSelected(true);
    	converter.useAlternateDistance = true; }
        
        // The allowed-colours box covers modes 0 to 10 and 32, but not 38.
        converter.allowedColorsBox.setEnabled( converter.mode <= 10 || converter.mode == 32);
        // The PCHG box is usable for modes 3 to 10, 32 and 38, and hidden only for modes 0 and 1.
        converter.pchgBox.setEnabled(( converter.mode >= 3 && converter.mode <= 10 || (converter.mode == 38) || converter.mode == 32));
        converter.pchgBox.setVisible(converter.mode != 0 && converter.mode != 1);
        // The noise spinner is shown and usable only for modes 0 and 1.
        converter.noiseSpinner.setVisible(converter.mode <= 1);
        converter.noiseSpinner.setEnabled(converter.mode <= 1);
        // Recomputed on every switch, so it is true only while mode 37 is active.
        converter.agaDynamicMode = converter.mode == 37;
        // The two constructor labels and all the HAM setting controls follow one rule: usable only
        // for modes 0 and 1, HAM5 included.
        modeLabel.setEnabled(converter.mode == 0 || converter.mode == 1);
        secondaryLabel.setEnabled(converter.mode == 0 || converter.mode == 1);
        converter.hamSettingLabel.setEnabled(converter.mode == 0 || converter.mode == 1);
        converter.hamSettingField.setEnabled(converter.mode == 0 || converter.mode == 1);
        converter.hamSettingBox.setEnabled(converter.mode == 0 || converter.mode == 1);
        converter.hamSettingSpinner.setEnabled(converter.mode == 0 || converter.mode == 1);
        converter.hamSettingButton.setEnabled(converter.mode == 0 || converter.mode == 1);
    }
}
