package unnamed;

import org.junit.Test;

/** "More games" makes its platform request and then ends the game as exit does. */
public class MoreGamesTest {
    @Test
    public void moreGamesRequestsThePlatformAndEnds() throws Exception {
        ExitTest.quitThroughEntry(5);
    }
}
