/*
 * Creates a Customizer window and shows it, printing any exception raised on the way.
 */
package app;

final class CustomizerLauncher implements Runnable {
	@Override
	public final void run() {
		try {
			Customizer frame = new Customizer();
			frame.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
