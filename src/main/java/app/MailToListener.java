/*
 * Opens the system mail client with a fixed mailto address when the mouse is released, but only
 * where the desktop supports the mail action; a malformed URI or a failed launch just prints a
 * stack trace.
 */
package app;

import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

final class MailToListener extends MouseAdapter {

    private HAM_convert owner;

    MailToListener(HAM_convert ham) {
        owner = ham;
    }

    @Override
    public final void mouseReleased(MouseEvent event) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.mail(new URI("mailto:contact@example.com"));
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (URISyntaxException ex) {
                ex.printStackTrace();
            }
        }
    }
}
