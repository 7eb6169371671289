/*
 * Checks two DataUtils helpers. makeKeyValuePairs keeps entries with exactly one colon, lets a
 * later duplicate key win, and gives an empty map for a "D:READY" reply or null. indexOf finds a
 * byte pattern after overlapping partial matches.
 */
package nl.talvara.volterra.utils;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class DataUtilsTest {

    @Test
    public void keyValuePairsKeepWellFormedPairsOnly() {
        assertEquals(Map.of("A", "1", "B", "3"), DataUtils.makeKeyValuePairs("A:1,B:2,C:1:2,D,B:3"));
        assertEquals(Map.of(), DataUtils.makeKeyValuePairs("D:READY,A:1"));
        assertEquals(Map.of(), DataUtils.makeKeyValuePairs(null));
    }

    @Test
    public void indexOfFindsTheFirstMatchAfterPartialOnes() {
        // The partial match "AABAA" at 0 fails on its last byte, and the full match begins inside
        // it, at 3.
        assertEquals(3, DataUtils.indexOf("AABAABAAC".getBytes(), "AABAAC".getBytes()));
        assertEquals(0, DataUtils.indexOf("ABAB".getBytes(), "AB".getBytes()));
        assertEquals(-1, DataUtils.indexOf("AABAAB".getBytes(), "AAC".getBytes()));
    }
}
