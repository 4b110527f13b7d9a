/*
 * Checks that menu entry 5 leaves the same MIDlet running and entry 6 ends it, then that the EXIT
 * command on the menu of a newly started MIDlet ends that one too.
 */
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends EmulatorTest {

    @Test
    public void hideKeepsTheMidletAndExitEndsIt() throws Exception {
        Main first = start();
        menu(5);
        assertSame(first, MIDletBridge.getCurrentMIDlet());
        menu(6);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != first);

        Main again = start();
        press(again.EXIT, again.MENU);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != again);
    }
}
