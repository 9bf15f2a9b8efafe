/*
 * Choosing the last title-menu entry, reached by UP wrapping from 0, destroys the MIDlet; the
 * bridge then holds another MIDlet, and the record store refuses reads as not open.
 */
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class QuitTest extends GameTest {
    @Test
    public void beendenClosesTheRecordsAndDestroysTheMIDlet() throws Exception {
        press('1');
        press(UP);
        press('5');
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        try {
            c.rcData.getRecord(1);
            fail("the record store is still open");
        } catch (RecordStoreNotOpenException e) {
        }
    }
}
