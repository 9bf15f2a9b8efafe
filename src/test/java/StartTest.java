/*
 * Start reaches the title, state 69, with the title, about and item images loaded and painting
 * working.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest extends GameTest {
    @Test
    public void startShowsTheTitleWithItsImages() throws Exception {
        waitFor(69);
        assertNotNull(c.gifTITLE);
        assertNotNull(c.gifU);
        assertNotNull(c.gifSTR[1]);
        assertNotNull(c.gifABOUT);
        paint();
    }
}
