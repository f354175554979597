/*
 * Builds a small window with an exit-on-close frame and a menu bar holding an Exit item. A lowered
 * bevel strip along the bottom holds a toolbar with "-" and "+" buttons, an "Image" label fills
 * the centre, and an empty panel sits on the east side. main hands a CustomizerLauncher to
 * EventQueue.invokeLater, so its work runs on the event dispatch thread.
 */
package app;

import java.awt.BorderLayout;
import java.awt.EventQueue;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

public class Customizer extends JFrame {

	private JPanel contentPane;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new CustomizerLauncher());
	}

	/**
	 * Create the frame.
	 */
	public Customizer() {
		// Closing this frame ends the whole JVM, not just this window.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 450, 300);
		
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		
		JMenuItem mntmExit = new JMenuItem("Exit");
		menuBar.add(mntmExit);

		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);
		
		JPanel panel = new JPanel();
		panel.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		contentPane.add(panel, BorderLayout.SOUTH);
		// BoxLayout must be given the same panel it lays out; a different container makes it throw
		// when layout runs.
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		
		JToolBar toolBar = new JToolBar();
		panel.add(toolBar);
		
		JButton btnNewButton = new JButton("-");
		toolBar.add(btnNewButton);
		
		JButton btnNewButton_1 = new JButton("+");
		toolBar.add(btnNewButton_1);
		
		JLabel lblImage = new JLabel("Image");
		contentPane.add(lblImage, BorderLayout.CENTER);
		
		JPanel panel_1 = new JPanel();
		contentPane.add(panel_1, BorderLayout.EAST);
	}

}
