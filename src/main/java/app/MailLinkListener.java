/*
 * Opens the default mail client with a fixed recipient when the mouse is released, but only if the
 * desktop supports the MAIL action.
 */
package app;

import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

final class MailLinkListener
    extends MouseAdapter {
  private HAM_convert converter;

  MailLinkListener(HAM_convert parent) {
    converter = parent;
  }

  public final void mouseReleased(MouseEvent e) {
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MAIL))
    {
      Desktop desktop = Desktop.getDesktop();
      try {
        desktop.mail(new URI("mailto:jdoe@mail.example"));
      
      }
      catch (IOException ioException)
      {
        // Failures only print a line to standard output, and only while the main frame is visible;
        // otherwise they pass silently.
        if (converter.frame.isVisible()) {
          System.out.println("Error: no mail client detected");
        }
      }
      catch (URISyntaxException uriException)
      {
        if (converter.frame.isVisible()) {
          System.out.println("Error: Bad adress");
        }
      }
    }
  }
}
