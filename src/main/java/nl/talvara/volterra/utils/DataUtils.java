/*
 * Parses comma-separated key:value text into a map, and finds a byte sequence inside a byte array
 * with Knuth-Morris-Pratt search.
 */
package nl.talvara.volterra.utils;

import java.util.HashMap;
import java.util.Map;

public class DataUtils {

    public static Map<String, String> makeKeyValuePairs(String keyValuePairs) {
        Map<String, String> map = new HashMap<>();
        if (keyValuePairs != null && keyValuePairs.length() != 0) {
            // Text containing D:READY anywhere yields an empty map, as do null and empty input.
            if (!keyValuePairs.contains("D:READY")) {
                String[] pairs = keyValuePairs.split(",");
                for (String pair : pairs) {
                    String[] keyValuePair = pair.split(":");
                    // Pieces without exactly one colon are dropped, and a repeated key keeps its
                    // last value: A:1,B,A:3 gives {A=3}.
                    if (keyValuePair.length == 2 ) {
                        map.put(keyValuePair[0], keyValuePair[1]);
                    }
                }
            }
        }
        return map;
    }

    /**
     * Returns the first match index or -1; haystack {1,2,1,2,3} with needle {1,2,3} gives 2.
     */
    public static int indexOf(byte[] haystack, byte[] needle) {
        int[] failure = computeFailure(needle);

        int j = 0;
        for (int i = 0; i < haystack.length; i++) {
            while (j > 0 && needle[j] != haystack[i]) {
                j = failure[j - 1];
            }
            if (needle[j] == haystack[i]) {
                j++;
            }
            if (j == needle.length) {
                return i - needle.length + 1;
            }
        }
        return -1;
    }

    /**
     * failure[i] is the length of the longest proper prefix that also ends at i: {1,2,1,2,3} gives
     * [0,0,1,2,0].
     */
    private static int[] computeFailure(byte[] pattern) {
        int[] failure = new int[pattern.length];
        int j = 0;
        for (int i = 1; i < pattern.length; i++) {
            while (j > 0 && pattern[j] != pattern[i]) {
                j = failure[j - 1];
            }
            if (pattern[j] == pattern[i]) {
                j++;
            }
            failure[i] = j;
        }
        return failure;
    }

}
