/*
 * Turns the command-line arguments into settings on the converter window, optionally starts a
 * conversion, and then positions and shows that window. run() sets the look and feel, builds one
 * HAM_convert and applies global defaults. If the first argument ends in an accepted extension, it
 * applies a HAM6 baseline, lets the second argument (the mode) override it, and applies any later
 * options from left to right. It then either loads a .txt list or queues the single image and
 * starts the worker. Any bad argument prints a message and calls System.exit(0); otherwise the
 * frame is centered, shown and enlarged if its content pane is too small.
 */
package app;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Runnable that keeps the raw arguments until run() reads them. All configuration work happens in
 * run(), none in the constructor.
 */
final class CommandLineStartup 
implements Runnable
{
    /**
     * Holds the caller's array itself, not a copy, so later changes to that array are visible to
     * run().
     */
    private final String[] arguments;

	/**
	 * Only stores the array. It does no validation; run() checks the argument count and contents.
	 */
	CommandLineStartup(String args[])
	{
		arguments = args;
	}
	
	/**
	 * Does everything in one pass. Argument errors end the JVM through System.exit, so the lines
	 * after the failing check never run and the frame is never shown. Other exceptions thrown
	 * inside the second try are printed, and the method then returns.
	 */
	@Override
	public final void run() {
		
        try {
            // Each of the four catch blocks only prints the stack trace, so if the system look and
            // feel cannot be set, startup continues with whatever look and feel is already active.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());  
            
        } 
        catch (ClassNotFoundException ex) {
           ex.printStackTrace();
        } 
        catch (InstantiationException ex) {
        	ex.printStackTrace();
        } 
        catch (IllegalAccessException ex) {
        	ex.printStackTrace();
        } 
        catch (UnsupportedLookAndFeelException ex) {
        	ex.printStackTrace();
        } 
        
        // Stored in the UIManager defaults before the converter window is constructed below.
        UIManager.put("Button.defaultButtonFollowsFocus", Boolean.TRUE);
        
        try {
			// Everything from here on uses this single instance. Its public fields and widgets are
			// set directly, and the mode flags chosen below (ham6, ham8, ehb, perLinePaletteMode)
			// are read again while the options loop runs.
			HAM_convert hamConvert = new HAM_convert();
        	
        	// isFirstRun is read as a static field. It decides which tab is active when the window
        	// first appears: index 0 on a first run, index 1 otherwise.
        	if(HAM_convert.isFirstRun)
        		hamConvert.tabs.setSelectedIndex(0);
        	else
        		hamConvert.tabs.setSelectedIndex(1);
	    				
			// Global parameters
			hamConvert.diversityCombo.setSelectedIndex(5); // palette diversity 5
			// These global defaults hold for every mode unless a mode branch or a later option
			// overrides them; for example, ehb resets diversity to 3 and ham6_fast turns the
			// triple-mode box off.
			hamConvert.ditherCombo.setSelectedIndex(8); // checks lines mixed
			hamConvert.tripleModeBox.setSelected(true);
	
			// With no arguments, or a first argument whose lowercased name ends in none of the
			// listed extensions, no message is printed and control goes straight to the frame
			// display below. The window then opens as a normal interactive session.
			if(arguments.length > 0) {
				
				// TXT list of files or a single image.
				
				if((arguments[0].toLowerCase()).endsWith(".txt") ||
						(arguments[0].toLowerCase()).endsWith(".jpg") ||
						(arguments[0].toLowerCase()).endsWith(".png") ||
						(arguments[0].toLowerCase()).endsWith(".gif") ||
						(arguments[0].toLowerCase()).endsWith(".bmp") ||
						(arguments[0].toLowerCase()).endsWith(".tiff") ||
						(arguments[0].toLowerCase()).endsWith(".tif") ||
						(arguments[0].toLowerCase()).endsWith(".jp2")) {
					
					// Default operation: HAM6	
							
						// HAM6 mode
						HAM_convert.setCommandLineRun(hamConvert, true);
						// HAM6 settings are applied first and each mode branch below overrides
						// only what differs. The HAM6 variants leave ham6 true, and the
						// later options use that flag to tell HAM6 apart: dither_temporal,
						// dither_masked, dither_bayer8x8 and rgbg_pal all depend on it.
						hamConvert.ham6 = true;
						hamConvert.ham8 = false;
						// dhires and atari8 never set paletteSize or saveIff, so they keep 16 and
						// true from here.
						hamConvert.paletteSize = 16;
						hamConvert.saveIff = true;
						// The baseline metric index 2 and the unchecked normalize and interactive
						// boxes stay in force for every mode that does not set them again. For
						// example, ocs16 keeps metric 2, while ham6_faster switches to 1.
						hamConvert.distanceMetricCombo.setSelectedIndex(2);					
						hamConvert.normalizeCheck.setSelected(false);
						hamConvert.interactiveCheck.setSelected(false);
										
					// Mode parameter.
						
					if(arguments.length >= 2) {
						
						// The mode is matched case-insensitively against fixed strings, and
						// exactly one branch runs. Several branches accept aliases; for example,
						// ham6_slow and ham6_q6 configure the same thing.
						if(arguments[1].toLowerCase().equals("ocs2")) { // 2-colors
							
							System.out.println("Mode: Amiga OCS/ECS 2-color indexed");
								
							// The indexed-color branches clear both ham flags and set exactly one
							// colorsN flag, with paletteSize equal to N. Because ham6 is now
							// false, the HAM6-only options later in the loop are refused for these
							// modes.
							hamConvert.ham6 = false;
							hamConvert.ham8 = false;
							hamConvert.colors2 = true;
							hamConvert.paletteSize = 2;
							hamConvert.saveIff = true;						
						}	
						else if(arguments[1].toLowerCase().equals("ocs4")) { // 4-colors

							System.out.println("Mode: Amiga OCS/ECS 4-color indexed");	
								
							hamConvert.ham6 = false;
							hamConvert.ham8 = false;
							hamConvert.colors4 = true;
							hamConvert.paletteSize = 4;
							hamConvert.saveIff = true;						
						}
						else if(arguments[1].toLowerCase().equals("ocs8")) { // 8-colors
							
							System.out.println("Mode: Amiga OCS/ECS 8-color indexed");
							
							hamConvert.ham6 = false;
							hamConvert.ham8 = false;
							hamConvert.colors8 = true;
							hamConvert.paletteSize = 8;
							hamConvert.saveIff = true;							
						}		
						else if(arguments[1].toLowerCase().equals("ocs16")) { //16-color OCS/ECS
							
							System.out.println("Mode: Amiga OCS/ECS 16-color indexed");
							
							hamConvert.ham6 = false;
							hamConvert.ham8 = false;
							hamConvert.colors16 = true;
							hamConvert.paletteSize = 16;							
							hamConvert.saveIff = true;
						}
						else if(arguments[1].toLowerCase().equals("ocs32")) { // OCS 32 colors
							
							System.out.println("Mode: Amiga OCS/ECS 32-color indexed");
								
							hamConvert.ham6 = false;
							hamConvert.ham8 = false;
							hamConvert.colors32 = true;
							hamConvert.paletteSize = 32;
							hamConvert.saveIff = true;							
						}
						else if(arguments[1].toLowerCase().equals("ehb")) { // 64 colors OCS EHB
						
							System.out.println("Mode: Amiga OCS/ECS 64-color EHB");	
							
							hamConvert.ham6 = false;
							hamConvert.ham8 = false;
							// ehb sets the same colors32 flag and 32-entry palette as ocs32, and
							// adds the ehb flag. That flag is what later caps diversity_6 to
							// diversity_9 at 6.
							hamConvert.colors32 = true;
							hamConvert.ehb = true;
							hamConvert.paletteSize = 32;
							hamConvert.saveIff = true;
							// This overrides the global diversity default of 5. A later
							// diversity_N option can still replace it.
							hamConvert.diversityCombo.setSelectedIndex(3);
							
							hamConvert.colorMaskBox.setSelected(true);
						}
						else if(arguments[1].toLowerCase().equals("ehb_animation")) { // 64 colors OCS EHB with animation profile
							
							System.out.println("Mode: Amiga OCS/ECS 64-color EHB (animation profile)");
							
							hamConvert.ham6 = false;
							hamConvert.ham8 = false;
							hamConvert.colors32 = true;
							hamConvert.ehb = true;
							hamConvert.paletteSize = 32;
							hamConvert.saveIff = true;
							hamConvert.diversityCombo.setSelectedIndex(3);
							// The animation profile is the plain ehb setup plus these two calls.
							// Everything else matches the ehb branch above.
							HAM_convert.applyEhbAnimation(hamConvert, true);
							hamConvert.ehbOption.setSelected(true);
							
							hamConvert.colorMaskBox.setSelected(true);
						}
						else if(arguments[1].toLowerCase().equals("aga64")) { // AGA 64-colors
							
							System.out.println("Mode: Amiga AGA 64-color indexed");			
							
							hamConvert.ham6 = false;
							hamConvert.ham8 = false;
							hamConvert.colors64 = true;
							hamConvert.paletteSize = 64;
							hamConvert.saveIff = true;						
						}	
						else if(arguments[1].toLowerCase().equals("aga128")) { // AGA 128-colors
							
							System.out.println("Mode: Amiga AGA 128-color indexed");
							
							hamConvert.ham6 = false;
							hamConvert.ham8 = false;
							hamConvert.colors128 = true;
							hamConvert.paletteSize = 128;
							hamConvert.saveIff = true;					
						}	
						else if(arguments[1].toLowerCase().equals("aga256")) { // AGA 256-colors
							
							System.out.println("Mode: Amiga AGA 256-color indexed");
							
							hamConvert.ham6 = false; 
							hamConvert.ham8 = false;
							hamConvert.colors256 = true;
							// aga256 is the only indexed mode that also sets palette8Bit.
							hamConvert.palette8Bit = true;
							hamConvert.paletteSize = 256;
							hamConvert.saveIff = true;
						}					
						else if(arguments[1].toLowerCase().equals("dhires")) { // DynamicHires software
							
							System.out.println("Mode: Amiga OCS/ECS DynamicHires software mode (warning-slow)");

							hamConvert.ham6 = false; 
							hamConvert.ham8 = false;
							// perLinePaletteMode changes how the options behave later: dither
							// options also set modeCombo to 12, and the diversity options are
							// refused. No colorsN flag is set here, so paletteSize and saveIff
							// keep the baseline values.
							hamConvert.perLinePaletteMode = true;
							hamConvert.atariMode = false; // DynamicHires mode
						}
						else if(arguments[1].toLowerCase().equals("atari8")) { // Atari8 5-colors/line software
							
							System.out.println("Mode: Atari 8-bit 5-color/line mode (experimental, warning-slow)");

							hamConvert.ham6 = false; 
							hamConvert.ham8 = false;
							hamConvert.perLinePaletteMode = true;
							hamConvert.atariMode = true;
						}
						else if(arguments[1].toLowerCase().equals("ham6_slow") ||
								arguments[1].toLowerCase().equals("ham6_q6")) { 
							
							System.out.println("Mode: Amiga OCS/ECS HAM6\n" + 
												"Normal palette optimizer enabled");
														
							// Only the optimizer flag changes. Every other HAM6 baseline and
							// global default stays as it is, including the triple-mode box.
							hamConvert.paletteOptimizerEnabled = true;
						}
						else if(arguments[1].toLowerCase().equals("ham6_slowest") ||
								arguments[1].toLowerCase().equals("ham6_q7")) {
							
							System.out.println("Mode: Amiga OCS/ECS HAM6\n" + 
												"Extensive palette optimizer enabled");
							
							hamConvert.paletteOptimizerEnabled = true;
							// Differs from ham6_slow only by this effort index of 5.
							hamConvert.optimizerEffortCombo.setSelectedIndex(5);	
						}
						else if(arguments[1].toLowerCase().equals("ham6_fast") ||
								arguments[1].toLowerCase().equals("ham6_q3")) {
							
							System.out.println("Mode: Amiga OCS/ECS HAM6");
							
							// In this and the following branches, distanceModeBox and
							// useAlternateDistance are always set to the same value, so the
							// checkbox and the field stay in step.
							hamConvert.paletteOptimizerEnabled = false;
							hamConvert.distanceModeBox.setSelected(true);
							hamConvert.useAlternateDistance = true;
							hamConvert.tripleModeBox.setSelected(false);
						}
						else if(arguments[1].toLowerCase().equals("ham6_faster") ||
								arguments[1].toLowerCase().equals("ham6_q2")) {
							
							System.out.println("Mode: Amiga OCS/ECS HAM6");
								
							hamConvert.paletteOptimizerEnabled = false;
							hamConvert.distanceModeBox.setSelected(true);
							hamConvert.useAlternateDistance = true;
							hamConvert.tripleModeBox.setSelected(false);
							// Compared with ham6_fast, this also switches the metric to index 1,
							// the quantizer to index 1 with wuQuantizer set, and the diversity to
							// 0. That is the same pair of settings the quant_wu option applies.
							hamConvert.distanceMetricCombo.setSelectedIndex(1);		
							hamConvert.quantizerCombo.setSelectedIndex(1);
							hamConvert.wuQuantizer = true;
							hamConvert.diversityCombo.setSelectedIndex(0);
						}					
						else if(arguments[1].toLowerCase().equals("ham6_fastest") ||
								arguments[1].toLowerCase().equals("ham6_q1")) { 
							
							System.out.println("Mode: Amiga OCS/ECS HAM6");
								
							hamConvert.paletteOptimizerEnabled = false;
							hamConvert.distanceModeBox.setSelected(true);
							hamConvert.useAlternateDistance = true;
							hamConvert.tripleModeBox.setSelected(false);
							hamConvert.distanceMetricCombo.setSelectedIndex(1);
							// The only difference from ham6_faster is that the perceptual-distance
							// box is unchecked.
							hamConvert.perceptualDistanceCheck.setSelected(false);
							hamConvert.quantizerCombo.setSelectedIndex(1);
							hamConvert.wuQuantizer = true;
							hamConvert.diversityCombo.setSelectedIndex(0);
						}				
						else if(arguments[1].toLowerCase().equals("ham6_ludicrous") ||
								arguments[1].toLowerCase().equals("ham6_q0")) {
							
							System.out.println("Ludicrous speed?! Sir, we've never gone that fast before!" +
				                   " I don't know if the ship can take it!");
							
							hamConvert.paletteOptimizerEnabled = false;
							// Unlike q1 to q3, this leaves the alternate distance off. It keeps
							// every other q1 setting.
							hamConvert.distanceModeBox.setSelected(false);
							hamConvert.useAlternateDistance = false;
							hamConvert.tripleModeBox.setSelected(false);
							hamConvert.distanceMetricCombo.setSelectedIndex(1);
							hamConvert.perceptualDistanceCheck.setSelected(false);
							hamConvert.quantizerCombo.setSelectedIndex(1);
							hamConvert.wuQuantizer = true;
							hamConvert.diversityCombo.setSelectedIndex(0);	
						}
						else if(arguments[1].toLowerCase().equals("ham6_sliced")) { // sliced HAM6
							
							System.out.println("Mode: Amiga OCS/ECS sliced HAM6");
							
							// Same as the plain ham6 branch, plus the sliced checkbox and the
							// slicedMode field, which are set together.
							hamConvert.distanceModeBox.setSelected(false); 
							hamConvert.tripleModeBox.setSelected(true);
							hamConvert.useAlternateDistance = false;
							hamConvert.slicedModeBox.setSelected(true);
							hamConvert.slicedMode = true;
						}	
						else if(arguments[1].toLowerCase().equals("ham8") ||
								arguments[1].toLowerCase().equals("ham8_normal") ||
								arguments[1].toLowerCase().equals("ham8_q2")) {
							
							System.out.println("Mode: Amiga AGA HAM8");
							
							hamConvert.ham6 = false; 
							// HAM8 modes set ham8 true. Because of that, the diversity_N
							// options match nothing for HAM8 and end as unrecognized parameters.
							hamConvert.ham8 = true;
							// All the HAM8 variants share this 64-entry palette and saveIff. They
							// differ only in the distance, triple-mode, metric and turbo settings.
							hamConvert.paletteSize = 64;
							hamConvert.saveIff = true;
							hamConvert.distanceModeBox.setSelected(true);
							hamConvert.useAlternateDistance = true;
							hamConvert.tripleModeBox.setSelected(false);							
						}		
						else if(arguments[1].toLowerCase().equals("ham8_fast") ||
								arguments[1].toLowerCase().equals("ham8_q1")) { // HAM8 fast
							
							System.out.println("Mode: Amiga AGA HAM8");
							
							hamConvert.ham6 = false; 
							hamConvert.ham8 = true;
							hamConvert.paletteSize = 64;
							hamConvert.saveIff = true;
							hamConvert.distanceModeBox.setSelected(false);
							hamConvert.useAlternateDistance = false;
							hamConvert.tripleModeBox.setSelected(false);
							// The q1 variant turns the alternate distance off and uses metric 1.
							// The q0 variant below adds an unchecked perceptual box.
							hamConvert.distanceMetricCombo.setSelectedIndex(1);
						}
						else if(arguments[1].toLowerCase().equals("ham8_fastest") ||
								arguments[1].toLowerCase().equals("ham8_q0")) { // HAM8 fastest
							
							System.out.println("Mode: Amiga AGA HAM8");
							
							hamConvert.ham6 = false; 
							hamConvert.ham8 = true;
							hamConvert.paletteSize = 64;
							hamConvert.saveIff = true;
							hamConvert.distanceModeBox.setSelected(false);
							hamConvert.useAlternateDistance = false;
							hamConvert.tripleModeBox.setSelected(false);
							hamConvert.distanceMetricCombo.setSelectedIndex(1);									
							hamConvert.perceptualDistanceCheck.setSelected(false);
						}
						else if(arguments[1].toLowerCase().equals("ham8_slow") ||
								arguments[1].toLowerCase().equals("ham8_tt") ||
								arguments[1].toLowerCase().equals("ham8_q3")) { 
							
							System.out.println("Mode: Amiga AGA HAM8");
							
							hamConvert.ham6 = false; 
							hamConvert.ham8 = true;
							hamConvert.paletteSize = 64;
							hamConvert.saveIff = true;
							hamConvert.distanceModeBox.setSelected(false);
							hamConvert.tripleModeBox.setSelected(true);
							hamConvert.useAlternateDistance = false;
							// ham8_slow is ham8_slowest with the turbo box checked.
							hamConvert.turboCheck.setSelected(true);			
						}
						else if(arguments[1].toLowerCase().equals("ham8_slowest") ||
								arguments[1].toLowerCase().equals("ham8_q4")) {
							
							System.out.println("Mode: Amiga AGA HAM8");
							
							hamConvert.ham6 = false; 
							hamConvert.ham8 = true;
							hamConvert.paletteSize = 64;
							hamConvert.saveIff = true;
							hamConvert.distanceModeBox.setSelected(false);
							hamConvert.tripleModeBox.setSelected(true);
							hamConvert.useAlternateDistance = false;
						}	
						else if(arguments[1].toLowerCase().equals("ham10")) {
							
							System.out.println("Mode: Amiga AAA HAM10");
							
							hamConvert.ham6 = false; 
							hamConvert.ham8 = false;
							hamConvert.ham10 = true;
							// ham10 gets a 256-entry palette and clears both ham6 and ham8, so it
							// falls into the non-HAM branches of the dither and diversity options.
							hamConvert.paletteSize = 256;
							// The only mode that turns saveIff off.
							hamConvert.saveIff = false;
							hamConvert.distanceModeBox.setSelected(false);
							hamConvert.useAlternateDistance = false;
							hamConvert.tripleModeBox.setSelected(false);
						}	
						else if(arguments[1].toLowerCase().equals("ham6") ||
								arguments[1].toLowerCase().equals("ham6_normal") ||
								arguments[1].toLowerCase().equals("ham6_q5")) {
							
							System.out.println("Mode: Amiga OCS/ECS HAM6");
									
							// The plain ham6 names leave the baseline in place and only fix these
							// three settings, so they behave like ham6_sliced without slicing.
							hamConvert.distanceModeBox.setSelected(false); 
							hamConvert.tripleModeBox.setSelected(true);
							hamConvert.useAlternateDistance = false;
						}
						else if(arguments[1].toLowerCase().equals("ham6_tt") ||
								arguments[1].toLowerCase().equals("ham6_normal_turbo") ||
								arguments[1].toLowerCase().equals("ham6_q4")) {
							
							System.out.println("Mode: Amiga OCS/ECS HAM6");
									
							hamConvert.distanceModeBox.setSelected(false); 
							hamConvert.tripleModeBox.setSelected(true);
							hamConvert.useAlternateDistance = false;
							// Same as the plain ham6 branch with the turbo box checked.
							hamConvert.turboCheck.setSelected(true);
						}	
						else {
							
							// Should it not recognize the parameter...
							System.out.println("Unrecognized mode: " + arguments[1]);
							
							// Any mode string not listed above ends the JVM here, before the
							// options are parsed and before the window is shown.
							System.exit(0);
						}						
					}
					else { // requires mode parameter
						
						// With a file argument but no mode, the program prints this message and
						// exits without opening the window.
						System.out.println("Mode parameter missing");
						System.exit(0);						
					}	
					
					// Optional quality parameters.
							
					if(arguments.length >= 3) {
						
						// Options are applied left to right, and a later one overwrites controls
						// an earlier one set. For example, "dither dither_fs" leaves ditherCombo
						// at 1. A repeated option simply applies again. Any unknown option ends
						// the whole run, even after earlier options succeeded.
						for (int i = 2; i < arguments.length; i++) {
							
							if(arguments[i].toLowerCase().equals("dither")) {
								
								// The message depends on the mode flags. HAM8 (ham8) prints
								// nothing, HAM6 (ham6) prints lines-mixed, and the other
								// modes print Bayer.
								if(!hamConvert.ham8 && !hamConvert.ham6) { 
									
									System.out.println("Bayer dithering enabled");
								}
								else if(hamConvert.ham6) {

									System.out.println("Checks lines-mixed dithering enabled");
									
									hamConvert.ditherCombo.setSelectedIndex(8);
								}
								
								// Outside per-line mode, non-HAM6 modes do not change the dither
								// index here, so it keeps whatever value it already had, which is
								// 8 from the global defaults unless an earlier option changed it.
								hamConvert.ditherEnabled = true;
								// Every dither option calls disableDithering with false and sets
								// ditherEnabled. They differ only in the combo indices they choose
								// and any extra enable calls.
								HAM_convert.disableDithering(hamConvert, false);
								
								if(hamConvert.perLinePaletteMode) {
									
									// In per-line mode, each dither option sets modeCombo to 12
									// and picks its own index: 6 for dither, 4 for dither_fs and 9
									// for dither_bayer8x8.
									hamConvert.modeCombo.setSelectedIndex(12);
									hamConvert.ditherCombo.setSelectedIndex(6);
								}
							}
							// only for HAM6
							else if(arguments[i].toLowerCase().equals("dither_temporal")) {
								
								// Needs both a HAM6 mode (ham6 still true) and a .txt list
								// as the first argument. A single image stops here.
								if(hamConvert.ham6 && (arguments[0].toLowerCase()).endsWith(".txt")) { // HAM6 batch mode
									
									System.out.println("Checks lines-mixed temporal dithering enabled");

									hamConvert.ditherCombo.setSelectedIndex(8);
								}
								else {
									
									System.out.println("Temporal dithering only available in HAM6 batch mode.");
									// The exit happens before ditherEnabled or the temporal call
									// is reached, so a refused request changes no settings.
									System.exit(0); // stop here
								}
								
								hamConvert.ditherEnabled = true;
								HAM_convert.disableDithering(hamConvert, false);
								// Beyond the plain lines-mixed setup, this is the only extra step
								// for temporal dithering. dither_masked below follows the same
								// checks and calls enableMaskedDithering instead.
								HAM_convert.enableTemporalDithering(hamConvert, true);
							}				
							else if(arguments[i].toLowerCase().equals("dither_masked")) {
								
								if(hamConvert.ham6 && (arguments[0].toLowerCase()).endsWith(".txt")) { // HAM6 batch mode
									
									System.out.println("Checks lines-mixed (reduced visibility) dithering enabled");

									hamConvert.ditherCombo.setSelectedIndex(8);
								}
								else {
									
									System.out.println("Reduced visibility dithering only available in HAM6 batch mode.");
									System.exit(0); // stop here
								}
								
								hamConvert.ditherEnabled = true;
								HAM_convert.disableDithering(hamConvert, false);
								HAM_convert.enableMaskedDithering(hamConvert, true);
							}
							else if(arguments[i].toLowerCase().equals("dither_fs")) {
								
								System.out.println("Floyd-Steinberg dithering enabled");
								
								hamConvert.ditherEnabled = true;
								HAM_convert.disableDithering(hamConvert, false);
								
								if(hamConvert.perLinePaletteMode) {
									
									// Force Floyd-Steinberg.
									hamConvert.modeCombo.setSelectedIndex(12);
									hamConvert.ditherCombo.setSelectedIndex(4);
								}
								else
									hamConvert.ditherCombo.setSelectedIndex(1); // Floyd-Steinberg
							}
							else if(arguments[i].toLowerCase().equals("dither_bayer8x8") && 
									hamConvert.ham6) { // HAM6 Bayer 8x8 mixed
								
								// Reached only while ham6 is true, that is, for the HAM6
								// modes. Every other mode takes the next branch.
								System.out.println("Bayer 8x8 dithering enabled");
								
								hamConvert.ditherEnabled = true;
								HAM_convert.disableDithering(hamConvert, false);
								hamConvert.ditherCombo.setSelectedIndex(9); // Bayer 8x8
								// The index is 9 in both this branch and the per-line branch
								// below, but only the HAM6 path calls enableBayer8x8.
								HAM_convert.enableBayer8x8(hamConvert, true);
							}
							else if(arguments[i].toLowerCase().equals("dither_bayer8x8") &&
									!hamConvert.ham6) { // Modes that fallback to Bayer if no lines-mixed
								
								// ham6 is always false here, so only ham8 decides
								// whether the message is printed. Outside software mode only the
								// dither flags change; the filter index stays as it was.
								if(!hamConvert.ham8 && !hamConvert.ham6)
									System.out.println("Bayer dithering enabled");
								
								hamConvert.ditherEnabled = true;
								HAM_convert.disableDithering(hamConvert, false);
								
								if(hamConvert.perLinePaletteMode) {
									
									// Select Bayer.
									hamConvert.modeCombo.setSelectedIndex(12);
									hamConvert.ditherCombo.setSelectedIndex(9); // Bayer 8x8										
								}
							}
							else if(arguments[i].toLowerCase().equals("norle")) {
								
								System.out.println("IFF RLE compression disabled");
								
								// Only the field changes and no widget is touched. The setting
								// takes effect for whatever is saved afterwards.
								hamConvert.rleCompression = false;
							}
							else if(arguments[i].toLowerCase().equals("nopng")) {
								
								System.out.println("PNG saving disabled");
								// Called with true; no field is set directly here.
								HAM_convert.disablePngSaving(hamConvert, true);
							}
							else if(arguments[i].toLowerCase().equals("normalize")) {
								
								System.out.println("Stretching contrast enabled");
								
								hamConvert.normalizeCheck.setSelected(true);
							}	
							else if(arguments[i].toLowerCase().equals("black_bkd")) {
								
								System.out.println("Force black background color");
								
								hamConvert.blackBackgroundCheck.setSelected(true);
								// The checkbox and the static helper are both set, matching how
								// other options pair a widget with a field.
								HAM_convert.forceBlackBackground(hamConvert, true);
							}	
							else if(arguments[i].toLowerCase().equals("quant_wu")) {
								
								System.out.println("Wu's color quantizer enabled");
								
								hamConvert.quantizerCombo.setSelectedIndex(1); // Wu's quantizer
								// The same quantizer pair that the ham6_faster, ham6_fastest and
								// ham6_ludicrous modes set.
								hamConvert.wuQuantizer = true; // Wu's quantizer selected
							}
							else if(arguments[i].toLowerCase().equals("diversity_0") && 
									!hamConvert.ham8 && !hamConvert.perLinePaletteMode) {

								// diversity_0 to diversity_5 apply only when ham8 and
								// perLinePaletteMode are both false. Otherwise they fall through to the
								// unrecognized-parameter exit.
								System.out.println("Palette diversity: 0");
								// Each diversity_N sets combo index N directly, so diversity_4
								// selects index 4.
								hamConvert.diversityCombo.setSelectedIndex(0);
							}		
							else if(arguments[i].toLowerCase().equals("diversity_1") &&		
									!hamConvert.ham8 && !hamConvert.perLinePaletteMode) {

								System.out.println("Palette diversity: 1");
								hamConvert.diversityCombo.setSelectedIndex(1);
							}			
							else if(arguments[i].toLowerCase().equals("diversity_2") &&		
									!hamConvert.ham8 && !hamConvert.perLinePaletteMode) {
											
								System.out.println("Palette diversity: 2");
								hamConvert.diversityCombo.setSelectedIndex(2);
							}	
							else if(arguments[i].toLowerCase().equals("diversity_3") &&		
									!hamConvert.ham8 && !hamConvert.perLinePaletteMode) {
								
								System.out.println("Palette diversity: 3");
								hamConvert.diversityCombo.setSelectedIndex(3);
							}	
							else if(arguments[i].toLowerCase().equals("diversity_4") &&		
									!hamConvert.ham8 && !hamConvert.perLinePaletteMode) {
								
								System.out.println("Palette diversity: 4");
								hamConvert.diversityCombo.setSelectedIndex(4);
							}	
							else if(arguments[i].toLowerCase().equals("diversity_5") &&		
									!hamConvert.ham8 && !hamConvert.perLinePaletteMode) {
								
								System.out.println("Palette diversity: 5");
								hamConvert.diversityCombo.setSelectedIndex(5);
							}
							else if(arguments[i].toLowerCase().equals("diversity_6") &&
									!hamConvert.ehb &&
									!hamConvert.ham8 && !hamConvert.perLinePaletteMode) {
								
								// Without ehb, diversity_6 to diversity_9 apply here.
								// With ehb set (the ehb modes), they fall to the capped
								// branch below.
								System.out.println("Palette diversity: 6");
								// These four branches need !ehb, so in an ehb mode the values 6 to
								// 9 fall through to the capped branch.
								hamConvert.diversityCombo.setSelectedIndex(6);
							}	
							else if(arguments[i].toLowerCase().equals("diversity_7") &&
									!hamConvert.ehb && 
									!hamConvert.ham8 && !hamConvert.perLinePaletteMode) {
								
								System.out.println("Palette diversity: 7");
								hamConvert.diversityCombo.setSelectedIndex(7);
							}	
							else if(arguments[i].toLowerCase().equals("diversity_8") &&
									!hamConvert.ehb && 
									!hamConvert.ham8 && !hamConvert.perLinePaletteMode) {
								
								System.out.println("Palette diversity: 8");
								hamConvert.diversityCombo.setSelectedIndex(8);
							}	
							else if(arguments[i].toLowerCase().equals("diversity_9") &&
									!hamConvert.ehb && 
									!hamConvert.ham8 && !hamConvert.perLinePaletteMode) {
								
								System.out.println("Palette diversity: 9 (max)");
								hamConvert.diversityCombo.setSelectedIndex(9);
							}
							else if(	(arguments[i].toLowerCase().equals("diversity_6") ||
									arguments[i].toLowerCase().equals("diversity_7") ||
									arguments[i].toLowerCase().equals("diversity_8") ||
									arguments[i].toLowerCase().equals("diversity_9")) &&
									(hamConvert.ehb)) {
								
								// With ehb, any diversity from 6 to 9 is capped at 6.
								System.out.println("Palette diversity: 6 (max)");
								// This branch tests only the name and ehb. The ehb modes also set
								// ham8 to false, so ham8 cannot block this branch there.
								hamConvert.diversityCombo.setSelectedIndex(6);
							}	
							else if(arguments[i].toLowerCase().startsWith("propagation_")) {
								
								// The value comes from the text after the last underscore of the
								// original argument. For example, "propagation_75" splits into
								// ["propagation", "75"] and gives 75. For "propagation_", split
								// drops the trailing empty string, so parseInt("propagation")
								// fails and the run stops as unrecognized.
								int propValue = 0;
								String splitParam[] = arguments[i].split("_");
								int splitLength = splitParam.length;
								
								try {
									
									 propValue = Integer.parseInt(splitParam[splitLength-1]); // last element after "_"
									
									// Both 0 and 100 are accepted. For example, propagation_101
									// prints the supported range and exits.
									if(propValue < 0 || propValue > 100) {
										
										System.out.println("Supported propagation values: 0-100");
										System.exit(0);
									}
									else {
								
										System.out.println("Error propagation: " + propValue + "%");
										hamConvert.propagationSpinner.setValue(propValue);
									}
								}
								catch(NumberFormatException e) {
									
									System.out.println("Unrecognized parameter: " + arguments[i]);
									System.exit(0);									
								}						
							}	
							else if(arguments[i].toLowerCase().startsWith("threads_")) {
													
								// The upper limit is the processor count the JVM reports on this
								// machine, so the same threads_N can be valid on one host and
								// rejected on another.
								int cores = Runtime.getRuntime().availableProcessors();
								int threads = 0;
								String splitParam[] = arguments[i].split("_");
								
								try {
									
									 threads = Integer.parseInt(splitParam[splitParam.length-1]); // last element after "_"

									if(threads > 0 && threads <= cores) {
									
										System.out.println("CPU threads: " + threads);
										// The combo is zero-based. For example, threads_4 selects
										// index 3, and threads_0 or a negative value is rejected.
										hamConvert.threadsCombo.setSelectedIndex(threads-1);
									}
									else {
									
										System.out.println("Supported CPU threads: 1-" + Integer.toString(cores));
										System.exit(0);
									}
								}
								catch(NumberFormatException e) {
									
									System.out.println("Unrecognized parameter: " + arguments[i]);
									System.exit(0);									
								}								
							}	
							else if(arguments[i].toLowerCase().equals("fixed_pal")) {
							
								System.out.println("Fixed palette mode");
								
								// fixed_pal works in any mode and clears paletteSearch,
								// autoSaveOutput and ditheringOn. rgbg_pal below clears the same
								// three but selects source 4.
								hamConvert.paletteSourceCombo.setSelectedIndex(0);
								hamConvert.paletteSearch = false;
								hamConvert.autoSaveOutput = false;
								hamConvert.ditheringOn = false;
							}	
							else if(arguments[i].toLowerCase().equals("rgbg_pal") &&
									hamConvert.ham6) {	// only valid for HAM6
							
								// When ham6 is false, the condition above fails and rgbg_pal falls
								// through to the unrecognized-parameter exit.
								System.out.println("Fixed RGBG ham pattern");
								
								hamConvert.paletteSourceCombo.setSelectedIndex(4);
								hamConvert.paletteSearch = false;
								hamConvert.autoSaveOutput = false;
								hamConvert.ditheringOn = false;
							}			
							else if(arguments[i].toLowerCase().equals("color_rgb")) {
								
								System.out.println("RGB colorspace");
								
								// Only the perceptual box changes. The metric index stays as the
								// mode left it, for example 2 from the baseline or 1 in the fast
								// modes.
								hamConvert.perceptualDistanceCheck.setSelected(false);
							}	
							else if(arguments[i].toLowerCase().equals("color_lab_cie76")) {
								
								System.out.println("LAB colorspace - CIE76 color distance");
								
								hamConvert.perceptualDistanceCheck.setSelected(true);
								// The three colorspace options after color_rgb all check the
								// perceptual box. They differ only in the metric index: 1 for
								// CIE76, 2 for CIE94 and 0 for ICtCp.
								hamConvert.distanceMetricCombo.setSelectedIndex(1);
							}
							else if(arguments[i].toLowerCase().equals("color_lab_cie94")) {
								
								System.out.println("LAB colorspace - CIE94 color distance");
								
								hamConvert.perceptualDistanceCheck.setSelected(true);
								hamConvert.distanceMetricCombo.setSelectedIndex(2);
							}
							else if(arguments[i].toLowerCase().equals("color_ictcp")) {
								
								System.out.println("ICtCp colorspace - ITP color distance");
								
								hamConvert.perceptualDistanceCheck.setSelected(true);
								hamConvert.distanceMetricCombo.setSelectedIndex(0);
							}				
							else {
								
								System.out.println("Unrecognized parameter: " + arguments[i]);								
								System.exit(0);
							}
						} // end for
					} // end parameter count
					
					// Check if TXT list or single file.
					
					if((arguments[0].toLowerCase()).endsWith(".txt")) {
						
						// The .txt test is repeated here because the first argument may also be an
						// image. Everything else about the list, including starting any work, is
						// left to loadListFile.
						HAM_convert.loadListFile(hamConvert, arguments[0]);
					}
					else { // single image file
						
						File fileX = new File(arguments[0]);
						
						if(fileX.exists()) {
							
							// A single image goes through the same list model as a batch, with
							// batchRun set, and the worker starts right away, before the window is
							// positioned.
							hamConvert.fileListModel.addElement(arguments[0]);
							hamConvert.batchRun = true;
							hamConvert.worker.start();
						}
						else {
							
							System.out.println("File " + arguments[0] + " not found.");
							// A path that does not exist ends the run here, after all options have
							// already been applied.
							System.exit(0);						
						}					
					}					
				}					
			}
				
			// If cancelRequested is already set here, the method returns before the frame is
			// positioned or shown.
			if(hamConvert.cancelRequested) // Stop here.
				return;
				
				// Center frame..
				Dimension size = hamConvert.frame.getSize();
				// The size is clamped only for the location calculation; the frame is not resized
				// here. For example, a 500x674 frame on a 1920x1080 screen is placed at (710,
				// 203).
				Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
				
				if (size.height > screenSize.height) {
				    size.height = screenSize.height;
				}
				
				if (size.width > screenSize.width) {
				    size.width = screenSize.width;
				}
				
				hamConvert.frame.setLocation((screenSize.width - size.width) / 2,
							(screenSize.height - size.height) / 2);
				
				// The frame is shown before its content pane is measured, because the pane's size
				// is read from the displayed window.
				hamConvert.frame.setVisible(true);
				
				// Enlarge the frame if the content pane is smaller than needed.
				
				Dimension winSize = hamConvert.frame.getContentPane().getSize();
				int winX = (int)winSize.getWidth();
				int winY = (int)winSize.getHeight();
				
				// The targets are 494x639 for the content pane. For example, a pane of 480x600
				// gives corrections of 14 and 39; a pane of 500x650 gives -6 and -11 and leaves
				// the frame as it is.
				int corrX = 494 - winX;
				int corrY = 639 - winY;
				
				if((corrX > 0) || (corrY > 0)) {
					
					// The frame is hidden while its bounds change and shown again after
					// re-centering, so it never appears at the temporary 100,100 position.
					hamConvert.frame.setVisible(false);
					
					// Readjust
					int fixX = 0;
					int fixY = 0;
					
					// The base sizes are 500 by 674, and a positive correction is added to them.
					// With the 480x600 pane above this gives 514 by 713; a dimension that needs no
					// correction keeps its base value.
					if(corrX > 0)
						fixX = corrX + 500;
					else
						fixX = 500;
					
					if(corrY > 0)
						fixY = corrY + 674;
					else
						fixY = 674;
							
					// Moving to 100,100 is temporary; the frame is centered again below using its
					// new size.
					hamConvert.frame.setBounds(100, 100, fixX, fixY);
					
					// Center again.
					Dimension size2 = hamConvert.frame.getSize();
					Dimension screenSize2 = Toolkit.getDefaultToolkit().getScreenSize();
					
					if (size2.height > screenSize2.height) {
					    size2.height = screenSize2.height;
					}
					
					if (size2.width > screenSize2.width) {
					    size2.width = screenSize2.width;
					}
					
					// This uses the same clamp-and-center calculation as before, applied to the
					// enlarged size.
					hamConvert.frame.setLocation((screenSize2.width - size2.width) / 2,
								(screenSize2.height - size2.height) / 2);
					
					hamConvert.frame.setVisible(true); // show the frame off in its final position
				}
		}
	    catch(Exception ex) {
	    	
	    	// This catches exceptions from the construction and setup steps and prints them.
	    	// System.exit calls above are not exceptions and end the JVM directly.
	    	ex.printStackTrace();
	    }
	}
}
