/*
 * Checks the state after launch: the splash fully slid in, the title image loaded and clipY at 36
 * * 17 = 612. It then waits until drawing the menu lowers frameDelay to 30.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends PhoneTest {

    @Test
    public void introSlidesTheSplashInRevealsTheTitleAndReachesTheMenu() {
        assertEquals(0, midlet.screen.scrollX);
        assertNotNull(MainCanvas.titleImage);
        assertEquals(36 * 17, midlet.screen.clipY);
        assertSame(midlet.screen, current());
        // drawMenu shortens the frame delay on its first frame.
        waitFor("the menu drawn", () -> midlet.screen.frameDelay == 30L);
    }
}
