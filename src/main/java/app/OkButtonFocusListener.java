/*
 * Moves keyboard focus to the dialog's OK button each time the PostConversionDialog window gains
 * focus, so keys act on that button at once; losing focus is ignored.
 */
package app;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

final class OkButtonFocusListener implements WindowFocusListener
{
    private PostConversionDialog p;

    OkButtonFocusListener(PostConversionDialog postConversionDialog)
    {
        p = postConversionDialog;
    }

    @Override
    public final void windowGainedFocus(WindowEvent e)
    {
        p.okButton.requestFocusInWindow();
    }

    @Override
    public final void windowLostFocus(WindowEvent e)
    {
    }
}
