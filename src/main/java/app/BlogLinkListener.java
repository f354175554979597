/*
 * Opens a fixed blog page in the system browser when the mouse is released over the component this
 * listener is attached to. It does nothing where the desktop cannot browse.
 */
package app;

import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

final class BlogLinkListener
    extends MouseAdapter {
  private HAM_convert converter;

  BlogLinkListener(HAM_convert parent) {
    converter = parent;
  }

  public final void mouseReleased(MouseEvent e) {
    // getDesktop throws when the desktop is unsupported, so isDesktopSupported must be checked
    // first. The BROWSE check then keeps browse from failing.
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
    {
      Desktop desktop = Desktop.getDesktop();
      try {
        desktop.browse(new URI("http://jdoe.example/blog/wordpress/?page_id=374"));
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
      catch (URISyntaxException uriException)
      {
        uriException.printStackTrace();
      }
    }
  }
}
