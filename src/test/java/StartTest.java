/*
 * Launches to the title screen and checks that DOWN moves the menu focus one row forward, wrapping
 * over seven rows, and that UP moves it back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void launchReachesTheTitleAndItsRowsMove() throws Exception {
        MenuScreen menu = GameHarness.toTitle();
        assertTrue(GameHarness.canvas().current == menu);
        int focus = GameHarness.getInt(menu, "focus");
        GameHarness.press(GameHarness.DOWN);
        // Using (focus + 1) % 7 covers a start on row 6, which wraps to 0.
        assertEquals((focus + 1) % 7, GameHarness.getInt(menu, "focus"));
        GameHarness.press(GameHarness.UP);
        assertEquals(focus, GameHarness.getInt(menu, "focus"));
    }
}
