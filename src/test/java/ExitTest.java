/*
 * Walks the main menu to its last item by wrapping LEFT from the first item, selects it, and
 * expects the exit screen, then a destroyed and finished MIDlet.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest extends PhoneTest {

    @Test
    public void exitShowsTheExitScreenThenDestroysTheMidlet() {
        press(LEFT);
        press(SELECT);
        waitFor("the exit screen", () -> MainCanvas.currentState / 1000 == 7 && midlet.screen.endImage != null);
        waitFor("the MIDlet destroyed", () -> Main.instance == null);
        assertTrue(MainCanvas.finished);
    }
}
