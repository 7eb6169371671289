/*
 * Checks the pulse trains that Timings builds and the windows it derives from them, all in ms from
 * the start of the train. The steps helper prints each step as its polarity followed by its
 * milliseconds.
 */
package nl.talvara.volterra.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimingsTest {

    private static String steps(Timings timings) {
        StringBuilder out = new StringBuilder();
        for (Timings.Timing step : timings.getTimingList()) out.append(step.polarity).append(step.millis).append(' ');
        return out.toString().trim();
    }

    @Test
    public void resistivityProfileAndItsWindows() {
        Timings timings = new Timings();
        timings.createResProfile(100, 200, 1000);
        // 100+1200+200+2200+200+1200+100 gives the total of 5200.
        assertEquals("Z100 P1200 Z200 N2200 Z200 P1200 Z100", steps(timings));
        assertEquals(5200, timings.getTotalTimeMillis());
        // Each window starts 200 ms after a pulse begins and ends with that pulse: for example, P
        // runs from 100 to 1300 and its window from 300 to 1300.
        assertArrayEquals(new int[][]{{300, 1300}, {1700, 3700}, {4100, 5100}}, timings.getIntPeriod());
    }

    @Test
    public void ipProfileAndItsWindows() {
        Timings timings = new Timings();
        timings.createIpProfile(100, 2000, 500, 1000);
        // 100+2000+1600+2000+1600 gives the total of 7300.
        assertEquals("Z100 P2000 Z1600 N2000 Z1600", steps(timings));
        assertEquals(7300, timings.getTotalTimeMillis());
        // The off step after P runs from 2100 to 3700, and its window starts 500 ms in and ends
        // 100 ms before the step ends.
        assertArrayEquals(new int[]{2600, 3600}, timings.getIntPeriod()[0]);
        assertArrayEquals(new int[]{6200, 7200}, timings.getIntPeriod()[1]);
        // The correction windows are the last 100 ms of each zero step. The on period is the last
        // 500 ms of the first pulse, which runs from 100 to 2100.
        assertArrayEquals(new int[][]{{0, 100}, {3600, 3700}, {7200, 7300}}, timings.getCorrPeriod());
        assertArrayEquals(new int[]{1600, 2100}, timings.getOnPeriod());
    }
}
