/*
 * Checks that the main menu starts on item 0 and that LEFT and RIGHT step through four items,
 * wrapping from 0 to 3 and from 3 back to 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest extends PhoneTest {

    @Test
    public void leftAndRightCycleTheFourItemsAndWrapAtBothEnds() {
        MainCanvas menu = midlet.screen;
        assertEquals(0, menu.selectedIndex);
        press(LEFT);
        waitFor("退出 after wrapping below the first item", () -> menu.selectedIndex == 3);
        press(RIGHT);
        waitFor("新的游戏 after wrapping past the last item", () -> menu.selectedIndex == 0);
        press(RIGHT);
        waitFor("帮助", () -> menu.selectedIndex == 1);
    }
}
