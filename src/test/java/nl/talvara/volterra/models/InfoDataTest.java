/*
 * Checks that parseInfoData accepts a full "I:INFO" reply and reads ACCU as the battery level, and
 * that renaming any one of its four keys to "X" makes parsing fail.
 */
package nl.talvara.volterra.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InfoDataTest {

    @Test
    public void infoReplyNeedsEveryKey() {
        InfoData info = new InfoData();
        assertTrue(info.parseInfoData("I:INFO,MAX_SAMPLES:10000,RESET:0,ACCU:12400,POWER:50"));
        assertEquals(12400, (int) info.getBatteryLevel());
        for (String key : new String[]{"MAX_SAMPLES", "RESET", "ACCU", "POWER"}) {
            assertFalse(key, new InfoData().parseInfoData("I:INFO,MAX_SAMPLES:1,RESET:0,ACCU:1,POWER:5".replace(key + ":", "X:")));
        }
    }
}
