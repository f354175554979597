/*
 * Opens a fixed project page in the system browser on mouse release, but only when the desktop
 * supports the BROWSE action.
 */
package app;

import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

final class SiteLinkListener
    extends MouseAdapter {
  private HAM_convert converter;

  SiteLinkListener(HAM_convert parent) {
    converter = parent;
  }

  public final void mouseReleased(MouseEvent e) {
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
    {
      Desktop desktop = Desktop.getDesktop();
      try {
        desktop.browse(new URI("http://jdoe2.example/ham_convert"));
      }
      catch (IOException ioException)
      {
        // Failures are printed as stack traces and otherwise ignored, so the click has no visible
        // effect.
        ioException.printStackTrace();
      }
      catch (URISyntaxException uriException)
      {
        uriException.printStackTrace();
      }
    }
  }
}
