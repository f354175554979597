/*
 * Terminates the JVM with exit status 0 whenever a mouse button is released over the component
 * this listener is attached to.
 */
package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ExitMouseListener extends MouseAdapter
{
    private HAM_convert h;

    ExitMouseListener(HAM_convert ham_convert)
    {
        h = ham_convert;
    }

    @Override
    public final void mouseReleased(MouseEvent e)
    {
        System.exit(0);
    }
}
