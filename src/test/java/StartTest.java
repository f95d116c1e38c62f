import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletOpensOnTheSoundPrompt() {
        GameScreen game = Phone.start();
        Phone.waitForState(19);
        assertSame(game, Phone.current());
    }
}
