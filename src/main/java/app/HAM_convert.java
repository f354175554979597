/*
 * Builds the converter's Swing window and holds every setting that the conversion classes read
 * from it, such as the mode flags, the block sizes, the dither choice and the palette. A separate
 * worker thread runs convertList. It collects the files, reads each one and scales and adjusts it
 * in prepare. It then hands the picture to one conversion class chosen by the flags in convert,
 * and writes the outputs in save. Work started on the worker reaches the window only through
 * SwingUtilities callbacks. The palette array is shared by showPalette and the 256 swatches. A
 * fresh worker Thread must be made with startWorker before each start.
 */
package app;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The converter window: every setting the listeners and the command line read or write, and the
 * worker that converts the file list with them.
 */
public class HAM_convert {

	/** True when no settings file existed in the user's home folder at start. */
	static boolean isFirstRun;

	JFrame frame;
	/**
	 * Created in the constructor and again by startWorker, never started by this class itself
	 * except in loadListFile. A Thread object runs only once, so every conversion run needs a new
	 * instance before start() is called.
	 */
	Thread worker;

	// Mode flags, written by ModeComboListener and CommandLineStartup.
	int mode;
	/**
	 * Bounds hasTwelveBitPalette's scan of the palette array to paletteSize * 3 ints.
	 */
	int paletteSize = 16;
	int bitsMode;
	short diversityLevel = 5;
	/**
	 * convert routes on these: any of ham6, ham8 or ham10 goes to HamConversion,
	 * perLinePaletteMode to PerLineConversion, charMode to BlockConversion. ehb together with the
	 * EHB animation switch makes images reuse a palette.
	 */
	boolean ham5, ham6, ham8, ham10, ehb, palette8Bit, charMode, perLinePaletteMode;
	boolean colors2, colors4, colors8, colors16, colors32, colors64, colors128, colors256;
	/**
	 * BlockConversion reads these. singleLineBlocks gives 1-line blocks and doubleLineBlocks
	 * 2-line ones; without either, blocks are 8 lines high. Either clash mode picks the C64
	 * palette. multicolorClashMode also halves the width and fixes one background colour for the
	 * whole picture.
	 */
	boolean singleLineBlocks, doubleLineBlocks, hiresClashMode, multicolorClashMode;
	/**
	 * BlockConversion picks the Plus/4 palette for either Plus/4 flag, uses 2-line blocks for
	 * plus4DoubleLine and picks the MSX palette for msxScreen2. msxYjk sends the picture to
	 * SpecialConversion instead.
	 */
	boolean plus4Hires, plus4Multicolor, plus4DoubleLine, msxScreen2, msxYjk;
	/**
	 * Any of vgaFakeMode, bitDepthReducer, customMode or interlaced sends the picture to
	 * SpecialConversion, unless a HAM or per-line flag is set first.
	 */
	boolean vgaFakeMode, bitDepthReducer, customMode, interlaced, agaDynamicMode, atariMode;
	/**
	 * BlockConversion dithers only when ditherEnabled is set, and then takes ditherCombo's
	 * selected index as the method.
	 */
	boolean slicedMode, useAlternateDistance, ditherEnabled, ditheringOn, paletteSearch = true;
	/**
	 * saveHamMap and saveIff seed the answers in save. rleCompression sets both the BMHD
	 * compression byte and the BODY packing. batchRun makes convertList take the whole file list
	 * instead of one image.
	 */
	boolean saveIff = true, saveHamMap, autoSaveOutput = true, rleCompression = true, batchRun;
	boolean dac18Enabled, paletteOptimizerEnabled, wuQuantizer, colorMask, preferFirstDither;
	boolean antialiased, ilbmFlag, alphaFlag, bestOfBothQuantizers, gammaFlag, extensiveFlag;
	/**
	 * ocsMode is recomputed by the constructor's first mode listener each time a mode is chosen.
	 */
	boolean imageLoaded, cancelRequested, logEnabled = true, ocsMode;

	/** The palette shared with the swatches and PaletteEditor: R, G, B of 256 entries. */
	int[] palette = new int[768];
	/**
	 * Kept after Browse; sourcePath, not this field, is what convertList reads again.
	 */
	Image sourceImage;

	// Set through the static setters below, from the command line.
	private boolean commandLine, noPng, blackBackground, ehbAnimation, bayer8x8, temporalDithering,
			maskedDithering, ditheringOff;
	private String sourcePath;
	/**
	 * Only touched through log, which appends on the event thread.
	 */
	private JTextArea logArea;
	/** The two labels ModeComboListener enables for HAM6, HAM5 and HAM8 only. */
	private JLabel modeLabel, secondaryLabel;

	JTabbedPane tabs;
	JPanel previewTab, creditsTab, palettePreviewPanel;
	JScrollPane logTab;
	/**
	 * One button per palette entry, filled in showPalette from palette[i * 3 .. i * 3 + 2].
	 */
	JButton[] paletteSwatches = new JButton[256];

	JComboBox<String> modeCombo, paletteSourceCombo, ditherCombo, diversityCombo, lineColorsCombo,
			lockedColorsCombo, quantizerCombo, threadsCombo, optimizerEffortCombo, distanceMetricCombo;
	JLabel diversityLabel, propagationLabel, externalPaletteLabel, colorLimitHint, paletteIndexLabel,
			optimizerLabel, hamSettingLabel, redDepthLabel, greenDepthLabel, blueDepthLabel,
			newWidthLabel, newHeightLabel, statusLabel;
	JSpinner propagationSpinner, brightnessSpinner, colorLimitSpinner, paletteIndexSpinner, noiseSpinner,
			hamSettingSpinner, redDepthSpinner, greenDepthSpinner, blueDepthSpinner;
	JTextField externalPaletteField, hamSettingField, widthField, heightField, widthPercentField,
			heightPercentField;
	JButton externalPaletteButton, hamSettingButton, convertButton, batchButton, clearButton, addButton,
			removeButton, browseButton, paletteToolButton, lowColorToolButton;
	JCheckBox distanceModeBox, tripleModeBox, quadCheck, turboCheck, slicedModeBox, agaHamBox,
			tripletAveragingBox, perceptualDistanceCheck, paletteOptimizerCheck, hamSettingBox, colorMaskBox, ehbOption,
			colorOperationBox, allowedColorsBox, hamReduceBox, previewGridBox, pchgBox, aberrationBox,
			minDiffBox, printModeBox, lineModeOption, agaDynamicOption, ham5Option, alphaCheck,
			gammaCheck, extensiveCheck, normalizeCheck, blackBackgroundCheck, interactiveCheck, aspectCheck;
	JToggleButton iffSaveBox, hiresBox, laceBox, hamMapBox;
	JMenuItem ham6ProfileItem, ham6AltProfileItem, ham6ProductionItem, lowColorMenuItem, savePaletteItem,
			indexedExportOption, amigaPaletteOption;
	JRadioButton originalSizeRadio, pixelSizeRadio, percentSizeRadio;
	DefaultListModel<String> fileListModel = new DefaultListModel<String>();
	JList<String> fileList;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// The startup object runs on the event dispatch thread, where the Swing window must be
		// built.
		EventQueue.invokeLater(new CommandLineStartup(args));
	}

	/**
	 * Create the application window.
	 */
	public HAM_convert() {
		// Only the file's existence matters here: a missing file marks the first run and is
		// created empty.
		File settings = new File(System.getProperty("user.home"), ".ham_convert");
		isFirstRun = !settings.exists();
		if (isFirstRun) {
			try {
				settings.createNewFile();
			} catch (IOException e) {
				// A failed create is only printed, and isFirstRun stays true for this run.
				System.out.println("Settings file not written: " + e.getMessage());
			}
		}
		// Made here but not started; a Convert or batch start needs it or a later startWorker.
		worker = new Thread(this::convertList);

		frame = new JFrame();
		frame.setTitle("HAM_convert 1.10.0");
		frame.setBounds(100, 100, 500, 674);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		JMenuBar menuBar = new JMenuBar();
		frame.setJMenuBar(menuBar);
		JMenu fileMenu = new JMenu("File");
		menuBar.add(fileMenu);
		JMenuItem exitItem = new JMenuItem("Exit");
		exitItem.addMouseListener(new ExitMouseListener(this));
		fileMenu.add(exitItem);
		JMenu paletteMenu = new JMenu("Palette");
		menuBar.add(paletteMenu);
		savePaletteItem = new JCheckBoxMenuItem("Save palette (JASC .pal)");
		lowColorMenuItem = new JMenuItem("Low color palette");
		indexedExportOption = new JCheckBoxMenuItem("Indexed export");
		amigaPaletteOption = new JCheckBoxMenuItem("Amiga palette");
		paletteMenu.add(savePaletteItem);
		paletteMenu.add(lowColorMenuItem);
		paletteMenu.add(indexedExportOption);
		paletteMenu.add(amigaPaletteOption);
		JMenu ham6Menu = new JMenu("HAM6");
		menuBar.add(ham6Menu);
		ham6ProfileItem = new JMenuItem("Default profile");
		ham6AltProfileItem = new JMenuItem("Alternative profile");
		ham6ProductionItem = new JMenuItem("Production profile");
		ham6Menu.add(ham6ProfileItem);
		ham6Menu.add(ham6AltProfileItem);
		ham6Menu.add(ham6ProductionItem);
		JMenu helpMenu = new JMenu("Help");
		menuBar.add(helpMenu);
		JMenuItem newsItem = new JMenuItem("Check for news");
		newsItem.addMouseListener(new UpdateActionListener(this));
		helpMenu.add(newsItem);

		frame.getContentPane().setLayout(new BorderLayout(0, 0));
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		paletteToolButton = new JButton("Palette");
		// Jumps to the Preview tab, which holds the palette swatches.
		paletteToolButton.addActionListener(e -> tabs.setSelectedComponent(previewTab));
		lowColorToolButton = new JButton("Low color");
		toolBar.add(paletteToolButton);
		toolBar.add(lowColorToolButton);
		frame.getContentPane().add(toolBar, BorderLayout.NORTH);

		tabs = new JTabbedPane(JTabbedPane.TOP);
		frame.getContentPane().add(tabs, BorderLayout.CENTER);
		// Both tab builders must run before the listeners at the end of the constructor, because
		// they create modeCombo, modeLabel and secondaryLabel, which those listeners use.
		tabs.addTab("Input", null, buildInputTab(), null);
		tabs.addTab("Settings", null, buildSettingsTab(), null);

		previewTab = new JPanel(new BorderLayout());
		// 16 by 16 cells with 1-pixel gaps, one for each of the 256 swatches.
		palettePreviewPanel = new JPanel(new GridLayout(16, 16, 1, 1));
		for (int i = 0; i < paletteSwatches.length; i++) {
			paletteSwatches[i] = new JButton();
			paletteSwatches[i].setPreferredSize(new Dimension(26, 26));
			paletteSwatches[i].setBackground(Color.BLACK);
			// Each swatch's listener gets its own index into the palette.
			paletteSwatches[i].addMouseListener(new ColorPickerListener(this, i));
			palettePreviewPanel.add(paletteSwatches[i]);
		}
		previewTab.add(palettePreviewPanel, BorderLayout.NORTH);
		tabs.addTab("Preview", null, previewTab, null);

		logArea = new JTextArea();
		logArea.setEditable(false);
		logTab = new JScrollPane(logArea);
		tabs.addTab("Log", null, logTab, null);

		creditsTab = new JPanel(new GridLayout(8, 1));
		creditsTab.add(new JLabel("HAM_convert 1.10.0 - image converter for retro computers"));
		JLabel blogLink = new JLabel("<html><a href=\"#\">Blog</a></html>");
		blogLink.addMouseListener(new BlogLinkListener(this));
		creditsTab.add(blogLink);
		JLabel siteLink = new JLabel("<html><a href=\"#\">Project site</a></html>");
		siteLink.addMouseListener(new SiteLinkListener(this));
		creditsTab.add(siteLink);
		JLabel mailLink = new JLabel("<html><a href=\"#\">Mail the author</a></html>");
		mailLink.addMouseListener(new MailLinkListener(this));
		creditsTab.add(mailLink);
		JLabel contactLink = new JLabel("<html><a href=\"#\">Contact</a></html>");
		contactLink.addMouseListener(new MailToListener(this));
		creditsTab.add(contactLink);
		JLabel newsLink = new JLabel("<html><a href=\"#\">Check for news</a></html>");
		newsLink.addMouseListener(new UpdateActionListener(this));
		creditsTab.add(newsLink);
		tabs.addTab("Credits", null, creditsTab, null);

		JPanel bottom = new JPanel(new FlowLayout(FlowLayout.LEFT));
		convertButton = new JButton("Convert");
		convertButton.addMouseListener(new ConvertButtonListener(this));
		bottom.add(convertButton);
		// convertList sets this label to the same text again when a run ends, after showing
		// progress in it.
		statusLabel = new JLabel("<html><a href=\"http://jdoe.example\">(c) 2024 jdoe</a></html>");
		statusLabel.addMouseListener(new SiteLinkListener(this));
		bottom.add(statusLabel);
		frame.getContentPane().add(bottom, BorderLayout.SOUTH);

		// Runs after ModeComboListener, which was added later and so is told first.
		modeCombo.addActionListener(e -> ocsMode = mode == 0 || mode >= 3 && mode <= 7 || mode == 32 || mode == 22);
		// Rule for mode ranges in the first listener: OCS is mode 0, 3 to 7, 22 or 32. For
		// example, mode 5 sets ocsMode and mode 1 clears it.
		modeCombo.addActionListener(new ModeComboListener(this, modeLabel, secondaryLabel));
		// Selecting the first entry after both listeners are attached lets them set the mode flags
		// for it before the window is used.
		modeCombo.setSelectedIndex(0);
	}

	/**
	 * The y + 3 offset and 16-pixel height centre the text beside a 22-pixel control placed at the
	 * same y.
	 */
	private static JLabel label(JPanel panel, String text, int x, int y, int w) {
		JLabel label = new JLabel(text);
		label.setFont(new Font("Tahoma", Font.PLAIN, 13));
		label.setBounds(x, y + 3, w, 16);
		panel.add(label);
		return label;
	}

	/**
	 * Sets absolute bounds, so the panel must have a null layout, as both tab builders create it.
	 */
	private static <T extends JComponent> T place(JPanel panel, T component, int x, int y, int w) {
		component.setFont(new Font("Tahoma", Font.PLAIN, 13));
		component.setBounds(x, y, w, 22);
		panel.add(component);
		return component;
	}

	private static JComboBox<String> combo(String... items) {
		return new JComboBox<String>(new DefaultComboBoxModel<String>(items));
	}

	private JPanel buildInputTab() {
		// A null layout: every control is placed by place or label with fixed pixel bounds.
		JPanel p = new JPanel(null);
		browseButton = place(p, new JButton("Browse..."), 10, 10, 110);
		browseButton.addMouseListener(new ProcessActionListener(this));
		label(p, "Image for Convert; the list below is for batch runs.", 130, 10, 330);

		ButtonGroup sizeGroup = new ButtonGroup();
		originalSizeRadio = place(p, new JRadioButton("Original size", true), 10, 40, 150);
		pixelSizeRadio = place(p, new JRadioButton("Pixels"), 10, 66, 95);
		percentSizeRadio = place(p, new JRadioButton("Percent"), 10, 92, 95);
		sizeGroup.add(originalSizeRadio);
		sizeGroup.add(pixelSizeRadio);
		sizeGroup.add(percentSizeRadio);
		// browseImage calls these change listeners again by hand after loading an image.
		originalSizeRadio.addChangeListener(new OriginalSizeModeListener(this));
		pixelSizeRadio.addChangeListener(new PixelSizeModeListener(this));
		percentSizeRadio.addChangeListener(new PercentSizeModeListener(this));
		widthField = place(p, new JTextField("320"), 112, 66, 60);
		heightField = place(p, new JTextField("256"), 190, 66, 60);
		widthPercentField = place(p, new JTextField("100"), 112, 92, 60);
		heightPercentField = place(p, new JTextField("100"), 190, 92, 60);
		// All four size fields start disabled, in line with Original size being the preselected
		// radio.
		for (JTextField field : new JTextField[] { widthField, heightField, widthPercentField, heightPercentField })
			field.setEnabled(false);
		widthField.addKeyListener(new WidthFieldKeyListener(this));
		heightField.addKeyListener(new HeightFieldKeyListener(this));
		widthPercentField.addKeyListener(new PercentWidthKeyListener(this));
		heightPercentField.addKeyListener(new PercentHeightKeyListener(this));
		aspectCheck = place(p, new JCheckBox("Keep aspect", true), 270, 66, 150);
		label(p, "Output size:", 10, 118, 100);
		newWidthLabel = label(p, "-", 112, 118, 60);
		newHeightLabel = label(p, "-", 190, 118, 60);

		normalizeCheck = place(p, new JCheckBox("Normalize (stretch contrast)"), 10, 148, 300);
		blackBackgroundCheck = place(p, new JCheckBox("Black background color"), 10, 174, 300);
		// The checkbox and the command line write the same field through forceBlackBackground, and
		// convert passes it to the converters.
		blackBackgroundCheck.addItemListener(e -> forceBlackBackground(this, blackBackgroundCheck.isSelected()));
		// Read only for a single Convert run; batch runs never show the dialog.
		interactiveCheck = place(p, new JCheckBox("Post-conversion dialog", true), 10, 200, 300);

		fileList = new JList<String>(fileListModel);
		JScrollPane listScroll = new JScrollPane(fileList);
		listScroll.setBounds(10, 232, 449, 250);
		p.add(listScroll);
		addButton = place(p, new JButton("Add..."), 10, 490, 100);
		addButton.addMouseListener(new StopListener(this));
		removeButton = place(p, new JButton("Remove"), 120, 490, 100);
		removeButton.addMouseListener(new RemoveSelectedListener(this));
		clearButton = place(p, new JButton("Clear"), 230, 490, 100);
		clearButton.addMouseListener(new ClearListListener(this));
		batchButton = place(p, new JButton("Start batch"), 340, 490, 119);
		batchButton.addMouseListener(new ConvertListener(this));
		return p;
	}

	private JPanel buildSettingsTab() {
		JPanel p = new JPanel(null);
		modeLabel = label(p, "Mode:", 10, 10, 95);
		modeCombo = place(p, combo("Amiga OCS HAM6", "Amiga AGA HAM8", "Amiga AAA HAM10",
				"Amiga OCS 2-color indexed", "Amiga OCS 4-color indexed", "Amiga OCS 8-color indexed",
				"Amiga OCS 16-color indexed", "Amiga OCS 32-color indexed", "Amiga OCS 64-color EHB",
				"Amiga AGA 64-color indexed", "Amiga AGA 128-color indexed", "Amiga AGA 256-color indexed",
				"Amiga OCS Dynamic HiRes/PCHG software mode", "Amiga AGA Dynamic HiRes/PCHG software mode",
				"Amiga OCS HAM5 (experimental)", "Acorn Archimedes VIDC1 256-color indexed",
				"Atari 8-bit 5 colors per line", "Atari 8-bit 4 colors per line", "ZX Spectrum 8x8",
				"ZX Spectrum 8x1", "ZX Spectrum 8x2", "C64 - 2 colors per 8x8 block",
				"C64 - 2 colors per 8x1 block", "C64 - 2 colors per 8x2 block", "C64 - 4 colors per 4x8 block",
				"C64 - 4 colors per 4x1 block", "C64 - 4 colors per 4x2 block",
				"Commodore Plus/4 - 2 colors per 8x8 block", "Commodore Plus/4 - 2 colors per 8x2 block",
				"Commodore Plus/4 - 4 colors per 4x8 block", "Commodore Plus/4 - 4 colors per 4x2 block",
				"MSX screen 2 - 2 colors per 8x1 block", "MSX2+ screen 12 - 19268-color YJK (experimental)",
				"Robotron KC85/4  - 2 colors per 8x1 block", "Oric - 2 colors per 6x1 block",
				"VGA fakemode (fake 18-bit mode)", "Color bit depth reducer", "Custom mode",
				"Interlaced - split to odd and even lines"), 112, 10, 347);
		// Shows 20 of the 39 modes without scrolling.
		modeCombo.setMaximumRowCount(20);

		label(p, "Palette:", 10, 38, 95);
		paletteSourceCombo = place(p, combo("Fixed", "Optimized", "External", "Internal palette editor",
				"Blank+fixed RGBG HAM pattern", "Blank+fixed RGBG/BGRG HAM pattern", "Blank+fixed fakemode pattern"),
				112, 38, 347);
		paletteSourceCombo.addActionListener(new ModeSelectionListener(this));
		externalPaletteLabel = label(p, "Ext. palette:", 10, 66, 95);
		externalPaletteField = place(p, new JTextField(), 112, 66, 267);
		externalPaletteButton = place(p, new JButton("..."), 385, 66, 74);
		externalPaletteButton.addActionListener(e -> chooseExternalPalette());
		// The palette source list starts on Fixed, so the external palette controls start off.
		setExternalPaletteEnabled(false);

		label(p, "Quantizer:", 10, 94, 95);
		quantizerCombo = place(p, combo("NeuQuant", "Wu's quantizer", "Best of NeuQuant and Wu"), 112, 94, 170);
		quantizerCombo.addActionListener(new FormatChoiceListener(this));
		label(p, "Threads:", 300, 94, 65);
		// One entry per available processor, from "1" upwards; convert reads the selected index
		// plus 1 as the thread count.
		String[] threads = new String[Runtime.getRuntime().availableProcessors()];
		for (int i = 0; i < threads.length; i++)
			threads[i] = String.valueOf(i + 1);
		threadsCombo = place(p, combo(threads), 370, 94, 89);
		// The default is the last entry, which is every available processor.
		threadsCombo.setSelectedIndex(threads.length - 1);

		diversityLabel = label(p, "Pal. diversity", 10, 124, 100);
		lineColorsCombo = place(p, combo("4 total", "8 total", "16 total", "32 total", "64 total (EHB)"), 112, 124, 120);
		lineColorsCombo.addActionListener(new ModifierCountActionListener(this));
		// lineColorsCombo, diversityCombo and colorLimitSpinner share the row at y 124 and x 112.
		// For ZX Spectrum blocks, BlockConversion reads this index: 1 keeps only the BRIGHT 0
		// colours, 2 only the BRIGHT 1 colours, and any other index tries both sets per block.
		diversityCombo = place(p, combo("0 (fastest)", "1 (safest)", "2", "3", "4", "5", "6", "7", "8",
				"9 (most aggressive)"), 112, 124, 347);
		diversityCombo.addActionListener(new ColorDepthListener(this));
		colorLimitSpinner = place(p, new JSpinner(new SpinnerNumberModel(16, 2, 256, 1)), 112, 124, 70);
		colorLimitHint = label(p, "colors in the picture", 190, 124, 200);

		JCheckBox ditherToggle = place(p, new JCheckBox("Dithering"), 10, 152, 100);
		ditherToggle.addActionListener(new ToggleEnableListener(this));
		ditherCombo = place(p, combo("Atkinson", "Floyd\u2013Steinberg", "Jarvis, Judice, and Ninke", "Sierra Lite",
				"2-row Sierra", "3-row Sierra", "Checks (dots, discouraged)", "Checks (lines)",
				"Checks (lines-mixed, optimal)", "Bayer 8x8", "Ostromoukhov"), 112, 152, 347);
		propagationLabel = label(p, "Propagation %", 10, 180, 100);
		// Ranges from 5 to 100 in steps of 5. BlockConversion divides it by 100, so 50 spreads
		// half of each pixel's error.
		propagationSpinner = place(p, new JSpinner(new SpinnerNumberModel(100, 5, 100, 5)), 112, 180, 60);
		label(p, "Brightness", 185, 180, 75);
		// prepare scales this to -255..255 with integer maths: 50 becomes 50 * 255 / 100 = 127.
		brightnessSpinner = place(p, new JSpinner(new SpinnerNumberModel(0, -100, 100, 5)), 260, 180, 60);
		lockedColorsCombo = place(p, combo("0 locked"), 340, 180, 119);
		// Dithering starts off, so its list and propagation controls start disabled.
		ditherCombo.setEnabled(false);
		propagationSpinner.setEnabled(false);
		propagationLabel.setEnabled(false);

		perceptualDistanceCheck = place(p, new JCheckBox("LAB/ICtCp", true), 10, 208, 100);
		distanceMetricCombo = place(p, combo("ICtCp (ITP distance)", "LAB CIE76", "LAB CIE94"), 112, 208, 170);
		// The default distance metric is LAB CIE94.
		distanceMetricCombo.setSelectedIndex(2);
		distanceModeBox = place(p, new JCheckBox("Dual"), 290, 208, 80);
		distanceModeBox.addActionListener(new ModeToggleListener(this));
		tripleModeBox = place(p, new JCheckBox("Triple"), 375, 208, 84);
		tripleModeBox.addActionListener(new ModeResetActionListener(this));

		quadCheck = place(p, new JCheckBox("Quad"), 10, 236, 65);
		quadCheck.addMouseListener(new ExclusiveResetMouseListener(this));
		turboCheck = place(p, new JCheckBox("Turbo"), 80, 236, 68);
		slicedModeBox = place(p, new JCheckBox("Sliced"), 150, 236, 72);
		slicedModeBox.addMouseListener(new TabSwitchMouseListener(this));
		agaHamBox = place(p, new JCheckBox("AGA HAM"), 225, 236, 90);
		tripletAveragingBox = place(p, new JCheckBox("Triplet averaging"), 320, 236, 139);

		optimizerLabel = label(p, "Optimizer:", 10, 264, 95);
		paletteOptimizerCheck = place(p, new JCheckBox("Palette optimizer"), 112, 264, 145);
		// Keeps paletteOptimizerEnabled equal to the checkbox on every change.
		paletteOptimizerCheck.addItemListener(e -> paletteOptimizerEnabled = paletteOptimizerCheck.isSelected());
		optimizerEffortCombo = place(p, combo("Effort 0", "Effort 1", "Effort 2", "Effort 3", "Effort 4",
				"Extensive palette optimizer"), 260, 264, 199);

		paletteIndexLabel = label(p, "Enabled palette colors", 10, 292, 185);
		paletteIndexSpinner = place(p, new JSpinner(new SpinnerNumberModel(16, 2, 16, 1)), 200, 292, 60);
		secondaryLabel = label(p, "Noise:", 275, 292, 50);
		noiseSpinner = place(p, new JSpinner(new SpinnerNumberModel(0, 0, 100, 1)), 330, 292, 60);

		hamSettingLabel = label(p, "HAM setting:", 10, 320, 95);
		hamSettingField = place(p, new JTextField(), 112, 320, 120);
		hamSettingSpinner = place(p, new JSpinner(new SpinnerNumberModel(0, 0, 100, 1)), 240, 320, 60);
		hamSettingButton = place(p, new JButton("Set"), 305, 320, 60);
		hamSettingBox = place(p, new JCheckBox("On"), 370, 320, 89);

		redDepthLabel = label(p, "R bits", 10, 348, 45);
		// Each channel's bit depth ranges from 1 to 8 and starts at 4.
		redDepthSpinner = place(p, new JSpinner(new SpinnerNumberModel(4, 1, 8, 1)), 55, 348, 50);
		greenDepthLabel = label(p, "G bits", 120, 348, 45);
		greenDepthSpinner = place(p, new JSpinner(new SpinnerNumberModel(4, 1, 8, 1)), 165, 348, 50);
		blueDepthLabel = label(p, "B bits", 230, 348, 45);
		blueDepthSpinner = place(p, new JSpinner(new SpinnerNumberModel(4, 1, 8, 1)), 275, 348, 50);

		colorMaskBox = place(p, new JCheckBox("Color mask"), 10, 376, 100);
		ehbOption = place(p, new JCheckBox("EHB animation"), 110, 376, 120);
		ehbOption.addItemListener(e -> applyEhbAnimation(this, ehbOption.isSelected()));
		colorOperationBox = place(p, new JCheckBox("Color ops"), 230, 376, 90);
		allowedColorsBox = place(p, new JCheckBox("Allowed colors"), 320, 376, 139);
		hamReduceBox = place(p, new JCheckBox("Palette reduction"), 10, 404, 140);
		previewGridBox = place(p, new JCheckBox("Preview grid"), 150, 404, 110);
		pchgBox = place(p, new JCheckBox("PCHG"), 260, 404, 70);
		ham5Option = place(p, new JCheckBox("HAM5 option"), 330, 404, 129);
		aberrationBox = place(p, new JCheckBox("Aberration"), 10, 432, 100);
		minDiffBox = place(p, new JCheckBox("Min. diff"), 110, 432, 90);
		printModeBox = place(p, new JCheckBox("Print mode"), 200, 432, 95);
		lineModeOption = place(p, new JCheckBox("Line mode"), 295, 432, 90);
		agaDynamicOption = place(p, new JCheckBox("AGA dyn."), 385, 432, 74);

		iffSaveBox = place(p, new JToggleButton("IFF", true), 10, 462, 80);
		iffSaveBox.addChangeListener(new BoldSelectedToggleListener(this));
		iffSaveBox.addMouseListener(new EnabledFlagMouseListener(this));
		hiresBox = place(p, new JToggleButton("Hires"), 95, 462, 80);
		hiresBox.addChangeListener(new BoldSelectedItemListener(this));
		laceBox = place(p, new JToggleButton("Lace"), 180, 462, 80);
		laceBox.addChangeListener(new BoldSelectedBoxListener(this));
		hamMapBox = place(p, new JToggleButton("HAM map"), 265, 462, 100);
		hamMapBox.addChangeListener(new BoldSelectedCheckListener(this));
		hamMapBox.addMouseListener(new HamFlagMouseListener(this));
		// The IFF toggle starts selected and is drawn bold from the start.
		iffSaveBox.setFont(new Font("Tahoma", Font.BOLD, 13));

		alphaCheck = place(p, new JCheckBox("Alpha"), 10, 490, 80);
		alphaCheck.addMouseListener(new ApFlagMouseListener(this));
		gammaCheck = place(p, new JCheckBox("Gamma"), 95, 490, 80);
		gammaCheck.addMouseListener(new AsFlagMouseListener(this));
		extensiveCheck = place(p, new JCheckBox("Extensive"), 180, 490, 100);
		extensiveCheck.addMouseListener(new AtFlagMouseListener(this));
		return p;
	}

	// The setters the command line calls for the settings that have no control of their own.

	static boolean setCommandLineRun(HAM_convert h, boolean v) {
		// Each setter stores the value on the given window and returns the same value, so callers
		// can use the result directly.
		return h.commandLine = v;
	}

	static boolean disablePngSaving(HAM_convert h, boolean v) {
		return h.noPng = v;
	}

	static boolean forceBlackBackground(HAM_convert h, boolean v) {
		return h.blackBackground = v;
	}

	static boolean applyEhbAnimation(HAM_convert h, boolean v) {
		return h.ehbAnimation = v;
	}

	static boolean enableBayer8x8(HAM_convert h, boolean v) {
		return h.bayer8x8 = v;
	}

	static boolean enableTemporalDithering(HAM_convert h, boolean v) {
		return h.temporalDithering = v;
	}

	static boolean enableMaskedDithering(HAM_convert h, boolean v) {
		return h.maskedDithering = v;
	}

	static boolean disableDithering(HAM_convert h, boolean v) {
		return h.ditheringOff = v;
	}

	/**
	 * Reads one image path a line into the file list and starts the batch, as Start batch does.
	 */
	static void loadListFile(HAM_convert h, String path) {
		// Each non-blank line is trimmed and added as one entry. Nothing checks here whether the
		// files exist.
		try (BufferedReader in = new BufferedReader(new FileReader(path))) {
			String line;
			while ((line = in.readLine()) != null)
				if (!line.trim().isEmpty())
					h.fileListModel.addElement(line.trim());
		} catch (IOException e) {
			System.out.println("File " + path + " not found.");
			// An unreadable list file ends the whole program with exit status 0.
			System.exit(0);
		}
		// batchRun must be set before the worker starts, because convertList reads it to take the
		// whole list. A new Thread is made first, since a finished one cannot start again.
		h.batchRun = true;
		h.startWorker();
		h.worker.start();
	}

	/** A new, unstarted conversion thread; a finished Thread cannot be started again. */
	void startWorker() {
		worker = new Thread(this::convertList);
	}

	void log(String message) {
		System.out.println(message);
		// Printed at once on the calling thread. The text area append is posted to the event
		// thread because the worker also logs.
		SwingUtilities.invokeLater(() -> logArea.append(message + "\n"));
	}

	/** Enables the external palette field, its button and label. */
	void setExternalPaletteEnabled(boolean enabled) {
		externalPaletteField.setEnabled(enabled);
		externalPaletteButton.setEnabled(enabled);
		externalPaletteLabel.setEnabled(enabled);
	}

	/** True when every entry of the palette in use has 4 bits a channel. */
	boolean hasTwelveBitPalette() {
		// A channel value repeats a 4-bit nibble exactly when it is a multiple of 17, for example
		// 0xAA = 170 = 10 * 17. The scan stops at paletteSize * 3 or 768, and a paletteSize of 0
		// returns true.
		for (int i = 0; i < paletteSize * 3 && i < palette.length; i++)
			if (palette[i] % 17 != 0)
				return false;
		return true;
	}

	/**
	 * Shared by Browse and Add. The chooser also keeps its "All files" choice, so other files can
	 * still be picked.
	 */
	private static final FileNameExtensionFilter IMAGES = new FileNameExtensionFilter("Images", "png", "jpg",
			"jpeg", "gif", "bmp", "tif", "tiff", "jp2");

	/** Browse: loads the image for Convert and previews the output size. */
	void browseImage() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(IMAGES);
		// A cancelled dialog leaves the image loaded earlier, if any, in place.
		if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION)
			return;
		try {
			BufferedImage image = ImageIO.read(chooser.getSelectedFile());
			// ImageIO.read returns null when no reader takes the file, which is turned into the
			// same logged failure as a read error.
			if (image == null)
				throw new IOException("unsupported image format");
			sourceImage = image;
			sourcePath = chooser.getSelectedFile().getPath();
			imageLoaded = true;
			log("Loaded " + sourcePath + " (" + image.getWidth() + "x" + image.getHeight() + ")");
			// Calls every size radio's change listeners by hand. Loading an image changes no radio
			// state, so they would not run otherwise.
			for (JRadioButton radio : new JRadioButton[] { originalSizeRadio, pixelSizeRadio, percentSizeRadio })
				for (ChangeListener l : radio.getChangeListeners())
					l.stateChanged(new ChangeEvent(radio));
		} catch (IOException e) {
			log("Cannot read " + chooser.getSelectedFile() + ": " + e.getMessage());
		}
	}

	/** The list's Add button: appends the chosen images to the file list. */
	void addImagesToList() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(IMAGES);
		chooser.setMultiSelectionEnabled(true);
		// Files are appended as chosen; a path already in the list is added again.
		if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION)
			for (File f : chooser.getSelectedFiles())
				fileListModel.addElement(f.getPath());
	}

	/** Reads the news text at the news address and shows it. */
	void checkSiteNews() {
		// The address can be overridden with a system property, with a fixed default.
		String address = System.getProperty("ham_convert.news", "http://jdoe2.example/ham_convert");
		StringBuilder text = new StringBuilder();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(address).openStream(), "UTF-8"))) {
			String line;
			while ((line = in.readLine()) != null)
				text.append(line).append('\n');
		} catch (IOException e) {
			// On a read failure, any lines already read are dropped and only the error text is
			// shown.
			text.setLength(0);
			text.append("News check failed: ").append(address).append(" cannot be read (").append(e).append(")");
		}
		log(text.toString().trim());
		JDialog dialog = new JOptionPane(text.toString().trim()).createDialog(frame, "News");
		// Non-modal, so setVisible returns at once instead of blocking the calling thread.
		dialog.setModal(false);
		dialog.setVisible(true);
	}

	/**
	 * The external palette button: a JASC .pal or an IFF image whose CMAP is read into the
	 * palette and the swatches.
	 */
	private void chooseExternalPalette() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new PaletteImageFileFilter(this));
		if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION)
			return;
		String path = chooser.getSelectedFile().getPath();
		externalPaletteField.setText(path);
		try {
			// readPalette returns R, G, B ints, so the entry count is the length divided by 3.
			int[] colors = IndexedConversion.readPalette(path);
			showPalette(colors, colors.length / 3);
		} catch (IOException e) {
			log("Cannot read the palette " + path + ": " + e.getMessage());
		}
	}

	/** The palette of the first image of the list, kept for the others in EHB animation runs. */
	private int[] animationPalette;

	/**
	 * The worker: converts one file (Convert) or the whole list (Start batch, command line) with
	 * the current settings and writes the outputs beside each source image.
	 */
	private void convertList() {
		// Picks the files to convert. A batch takes every list entry. Otherwise it takes the
		// browsed image, or else the selected list entry or the first one.
		List<String> files = new ArrayList<String>();
		if (batchRun) {
			for (int i = 0; i < fileListModel.size(); i++)
				files.add(fileListModel.get(i));
		} else if (imageLoaded && sourcePath != null) {
			files.add(sourcePath);
		} else if (!fileListModel.isEmpty()) {
			files.add(fileList.getSelectedIndex() >= 0 ? fileList.getSelectedValue() : fileListModel.get(0));
		}
		// With no file the loop does nothing, but the run still logs its end and resets the
		// buttons.
		if (files.isEmpty())
			log("No input file selected.");
		final boolean single = !batchRun;
		SwingUtilities.invokeLater(() -> {
			batchButton.setEnabled(false);
			clearButton.setEnabled(false);
			addButton.setEnabled(false);
			removeButton.setEnabled(false);
			// Only a single Convert keeps this button usable, as Stop. During a batch it is
			// disabled with the rest.
			convertButton.setEnabled(single);
			convertButton.setText("Stop");
		});
		// Reset for each run, so an EHB animation starts without an inherited palette.
		animationPalette = null;
		boolean stopped = false;
		for (int number = 0; number < files.size() && !stopped; number++) {
			String path = files.get(number);
			// Interrupts are checked between files here. The converters also check and return
			// null, which stops the loop below.
			stopped = Thread.currentThread().isInterrupted();
			if (stopped)
				break;
			try {
				BufferedImage image = ImageIO.read(new File(path));
				if (image == null) {
					log("Cannot read " + path);
					// An unreadable or unsupported file is skipped, and the rest of the list still
					// runs.
					continue;
				}
				final String status = "Converting " + new File(path).getName() + " (" + (number + 1) + "/" + files.size() + ")";
				log(status);
				SwingUtilities.invokeLater(() -> statusLabel.setText(status));
				// number is the index in this run, which HamConversion receives with the other
				// settings.
				ConvertedImage out = convert(prepare(image), number);
				if (out == null) {
					stopped = true;
					break;
				}
				// The extension is cut only when the last dot lies after the last separator. For
				// example, "/x/pic.png" gives "/x/pic", then "/x/pic_zx" with the ZX suffix, while
				// "/a.b/pic" stays whole.
				String base = path.lastIndexOf('.') > path.lastIndexOf(File.separatorChar)
						? path.substring(0, path.lastIndexOf('.')) : path;
				save(out, base + out.suffix, single && interactiveCheck.isSelected());
			} catch (IOException e) {
				// A write or read error is logged for this file only, and the loop goes on with
				// the next one.
				log("Error converting " + path + ": " + e.getMessage());
			}
		}
		log(stopped ? "Conversion stopped." : "Conversion finished.");
		// A command-line run exits here, so the button reset below never runs for it.
		if (commandLine)
			System.exit(0);
		SwingUtilities.invokeLater(() -> {
			batchButton.setEnabled(true);
			batchButton.setText("Start batch");
			convertButton.setEnabled(true);
			addButton.setEnabled(true);
			removeButton.setEnabled(true);
			clearButton.setEnabled(true);
			convertButton.setText("Convert");
			statusLabel.setText("<html><a href=\"http://jdoe.example\">(c) 2024 jdoe</a></html>");
			frame.setTitle("HAM_convert 1.10.0");
		});
	}

	/** Scales the image as the size controls say, then applies normalize and brightness. */
	private BufferedImage prepare(BufferedImage image) {
		int w = image.getWidth(), h = image.getHeight();
		if (pixelSizeRadio.isSelected()) {
			// In Pixels mode, each size field is read by positive, so blank or bad text becomes 1.
			w = positive(widthField.getText());
			h = positive(heightField.getText());
		} else if (percentSizeRadio.isSelected()) {
			// Percent is applied to the source size and rounded: 50 percent of 641 is 320.5, which
			// becomes 321, and the result is at least 1.
			w = (int) Math.max(1, Math.round(positive(widthPercentField.getText()) * w / 100.0));
			h = (int) Math.max(1, Math.round(positive(heightPercentField.getText()) * h / 100.0));
		}
		// The copy has no alpha; the new image starts black, so transparent source areas are drawn
		// over black.
		BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		int[] px = rgb.getRGB(0, 0, w, h, null, 0, w);
		boolean stretch = normalizeCheck.isSelected();
		int[] low = { 255, 255, 255 }, high = { 0, 0, 0 };
		// The per-channel minimum and maximum are collected only when Normalize is on.
		for (int i = 0; stretch && i < px.length; i++)
			for (int c = 0; c < 3; c++) {
				low[c] = Math.min(low[c], px[i] >> (16 - 8 * c) & 0xff);
				high[c] = Math.max(high[c], px[i] >> (16 - 8 * c) & 0xff);
			}
		// Brightness counts only while its spinner is enabled; otherwise the offset is 0.
		int brightness = brightnessSpinner.isEnabled() ? (Integer) brightnessSpinner.getValue() * 255 / 100 : 0;
		for (int i = 0; i < px.length; i++) {
			int out = 0;
			for (int c = 0; c < 3; c++) {
				int v = px[i] >> (16 - 8 * c) & 0xff;
				// A flat channel, where high equals low, is left as is, which avoids a divide by
				// zero. For example, with low 20 and high 220, 120 becomes 100 * 255 / 200 = 127.
				if (stretch && high[c] > low[c])
					v = (v - low[c]) * 255 / (high[c] - low[c]);
				// The offset value is clamped to 0..255, and the channels are shifted in as R,
				// then G, then B.
				out = out << 8 | Math.max(0, Math.min(255, v + brightness));
			}
			px[i] = out;
		}
		rgb.setRGB(0, 0, w, h, px, 0, w);
		return rgb;
	}

	/** A field's number as the size listeners read it: blank, bad or below 1 counts as 1. */
	private static int positive(String text) {
		try {
			// Negative numbers and 0 are raised to 1, and text that does not parse gives 1.
			return Math.max(1, Integer.parseInt(text.trim()));
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	/** Converts one picture in the chosen mode; null when the worker was stopped. */
	private ConvertedImage convert(BufferedImage src, int number) {
		// The flags are checked in a fixed order. HAM wins over per-line palettes, then the
		// special modes, then block modes, and indexed conversion takes the rest.
		int threads = threadsCombo.getSelectedIndex() + 1;
		if (ham6 || ham8 || ham10)
			return new HamConversion(this, threads, bayer8x8, temporalDithering, maskedDithering, ditheringOff,
					blackBackground, number).convert(src);
		if (perLinePaletteMode)
			return new PerLineConversion(this, threads, blackBackground).convert(src);
		if (vgaFakeMode || bitDepthReducer || customMode || interlaced || msxYjk)
			return new SpecialConversion(this).convert(src);
		if (charMode)
			return new BlockConversion(this).convert(src);
		// With EHB animation on, each image after the first is given the palette of the image
		// converted just before it in this run.
		IndexedConversion indexed = new IndexedConversion(this, threads, blackBackground,
				ehb && ehbAnimation ? animationPalette : null);
		ConvertedImage out = indexed.convert(src);
		if (out != null && ehb && ehbAnimation)
			animationPalette = out.palette;
		return out;
	}

	/**
	 * Writes the outputs: the PNG unless disabled, then the IFF, palette and HAM map as their
	 * switches say, or, after a single Convert, as the post-conversion dialog answers.
	 */
	private void save(ConvertedImage out, String base, boolean ask) throws IOException {
		// The PNG path is built even when PNG saving is off, because opening the picture below
		// uses it.
		File png = new File(base + ".png");
		if (!noPng) {
			ImageIO.write(out.image, "png", png);
			log("Writing png: " + png);
			if (out.secondImage != null) {
				ImageIO.write(out.secondImage, "png", new File(base + out.secondSuffix + ".png"));
				log("Writing png: " + base + out.secondSuffix + ".png");
			}
		}
		// Answer slots are, in order: HAM map, IFF, palette, open the picture, open its folder.
		// The first three default to the current switches and the two open choices default to no.
		boolean[] answers = { saveHamMap, saveIff, savePaletteItem.isSelected(), false, false };
		if (ask) {
			try {
				// invokeAndWait blocks the worker until the dialog's setVisible call returns on
				// the event thread. The dialog receives the answers array, and the writes below
				// read it afterwards.
				SwingUtilities.invokeAndWait(() -> new PostConversionDialog(saveHamMap, saveIff, savePaletteItem.isSelected(),
						out.hamMap != null, out.codes != null, out.palette != null, answers).setVisible(true));
			} catch (Exception e) {
				// If the dialog fails, the default answers stand.
				log("Post-conversion dialog failed: " + e);
			}
		}
		// Each output needs both its answer and the data from the converter, so a mode without
		// codes never writes IFF.
		if (answers[0] && out.hamMap != null) {
			ImageIO.write(out.hamMap, "png", new File(base + "_map.png"));
			log("Writing HAM map: " + base + "_map.png");
		}
		if (answers[1] && out.codes != null)
			IffWriter.writeFile(iff(out), base + ".iff");
		if (answers[2] && out.palette != null)
			writePalette(out, base + ".pal");
		if (answers[3])
			open(png);
		if (answers[4])
			open(png.getAbsoluteFile().getParentFile());
		// The swatches show the result's palette whether or not a palette file was written.
		if (out.palette != null)
			showPalette(out.palette, out.paletteEntries);
	}

	private void open(File file) {
		// Opens through the desktop's default program only where the platform supports the OPEN
		// action; otherwise it just logs.
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
			try {
				Desktop.getDesktop().open(file);
			} catch (IOException e) {
				log("Cannot open " + file + ": " + e.getMessage());
			}
		} else
			log("Cannot open " + file + ": no desktop support");
	}

	/** Copies the palette used into the shared palette and its swatches. */
	private void showPalette(int[] colors, int entries) {
		// Copies at most 256 entries and only whole R, G, B triples. Entries past the given count
		// keep their earlier colours.
		for (int i = 0; i < Math.min(entries, 256) && i * 3 + 2 < colors.length; i++)
			System.arraycopy(colors, i * 3, palette, i * 3, 3);
		// All 256 swatches are repainted on the event thread from the shared palette.
		SwingUtilities.invokeLater(() -> {
			for (int i = 0; i < paletteSwatches.length; i++)
				paletteSwatches[i].setBackground(new Color(palette[i * 3], palette[i * 3 + 1], palette[i * 3 + 2]));
		});
	}

	private void writePalette(ConvertedImage out, String file) throws IOException {
		// JASC text: the "JASC-PAL" header, version "0100", the entry count, then one "R G B" line
		// per entry, all ending in CRLF.
		StringBuilder text = new StringBuilder("JASC-PAL\r\n0100\r\n" + out.paletteEntries + "\r\n");
		for (int i = 0; i < out.paletteEntries; i++)
			text.append(out.palette[i * 3]).append(' ').append(out.palette[i * 3 + 1]).append(' ')
					.append(out.palette[i * 3 + 2]).append("\r\n");
		Files.write(new File(file).toPath(), text.toString().getBytes("US-ASCII"));
		log("Writing palette: " + file);
	}

	/** The IFF ILBM file: BMHD, CMAP, CAMG, the optional PCHG and the BODY. */
	private byte[] iff(ConvertedImage out) throws IOException {
		IffWriter writer = new IffWriter();
		int w = out.image.getWidth(), h = out.image.getHeight();
		int[][] codes = out.codes;
		// BODY rows are a whole number of 16-pixel words, so the columns are padded with zero
		// codes. For example, a width of 321 gives 336 columns. Existing columns are reused as
		// they are.
		if (w % 16 != 0) {
			codes = new int[(w + 15) / 16 * 16][];
			for (int x = 0; x < codes.length; x++)
				codes[x] = x < w ? out.codes[x] : new int[h];
		}
		boolean compress = rleCompression;
		// The 20 BMHD bytes are: width and height, x and y origin 0, planes, masking 0,
		// compression 1 or 0, a pad byte, transparent colour 0, aspect 10:11, and a page size
		// equal to the picture.
		byte[] bmhd = writer.makeChunk("BMHD", 20, box(new byte[] { (byte) (w >> 8), (byte) w, (byte) (h >> 8), (byte) h,
				0, 0, 0, 0, (byte) out.planes, 0, (byte) (compress ? 1 : 0), 0, 0, 0, 10, 11, (byte) (w >> 8), (byte) w,
				(byte) (h >> 8), (byte) h }));
		// With the EHB bit 0x80 set, only the first 32 entries go into CMAP, because the other 32
		// are half-bright copies. For example, 64 entries give 96 CMAP bytes.
		int entries = (out.camg & 0x80) != 0 ? Math.min(32, out.paletteEntries) : out.paletteEntries;
		byte[] cmapData = new byte[entries * 3];
		// The palette holds ints from 0 to 255, which become unsigned bytes here.
		for (int i = 0; i < cmapData.length; i++)
			cmapData[i] = (byte) out.palette[i];
		byte[] cmap = writer.makeChunk("CMAP", cmapData.length, box(cmapData));
		// The Hires and Lace toggles add the HIRES 0x8000 and LACE 0x4 bits to the converter's own
		// view modes.
		int v = out.camg | (hiresBox.isSelected() ? 0x8000 : 0) | (laceBox.isSelected() ? 4 : 0);
		byte[] camg = writer.makeChunk("CAMG", 4, box(new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v }));
		Byte[] bodyData = writer.encodeBitplanes(codes, out.planes, compress);
		byte[] body = writer.makeChunk("BODY", bodyData.length, bodyData);
		// When the converter produced PCHG data, that chunk is added to the form; otherwise the
		// plain layout is used.
		Byte[] form = out.pchg == null ? IffWriter.buildIlbm(bmhd, cmap, camg, body)
				: IffWriter.buildIlbmWithPchg(bmhd, cmap, camg, writer.makeChunk("PCHG", out.pchg.length, box(out.pchg)), body);
		return writer.makeChunk("FORM", form.length, form);
	}

	/**
	 * IffWriter's chunk methods take Byte arrays, so each byte is boxed one by one.
	 */
	private static Byte[] box(byte[] data) {
		Byte[] boxed = new Byte[data.length];
		for (int i = 0; i < data.length; i++)
			boxed[i] = data[i];
		return boxed;
	}
}
