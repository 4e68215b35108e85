/*
 * Opens help through the second main menu item and checks three things: UP scrolls the text back,
 * the right soft key leaves help, and holding DOWN to the end returns to the menu without any key
 * to leave.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest extends PhoneTest {

    @Test
    public void helpScrollsLeavesOnTheRightSoftKeyAndReturnsByItselfAtTheEnd() {
        press(RIGHT);
        press(SELECT);
        waitFor("help", () -> MainCanvas.currentState == MainCanvas.STATE_HELP);
        // UP raises listY, so the value is read only after help is showing.
        int before = MainCanvas.listY;
        press(UP);
        waitFor("the text scrolled back", () -> MainCanvas.listY > before);
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> MainCanvas.currentState == MainCanvas.STATE_MENU_RETURN);

        press(SELECT);
        waitFor("help again", () -> MainCanvas.currentState == MainCanvas.STATE_HELP);
        // Each DOWN moves the text further up, and help leaves by itself once the end is reached.
        for (int i = 0; i < 60; i++)
            press(DOWN);
        waitFor("the end of the text back on the menu",
                () -> MainCanvas.currentState == MainCanvas.STATE_MENU_RETURN);
        // The end counts as listY at or below -(lines - 1) * 20; with 30 lines of helpText that is
        // -580.
        assertTrue(MainCanvas.listY <= -(MainCanvas.helpText.length - 1) * 20);
    }
}
