/*
 * Tests KMP.indexOf on ASCII strings turned into bytes: the from offset, a negative from, no
 * match, a from at or past the end, and matches found only when the failure table restarts inside
 * a partial match.
 */
package fileManager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class KMPTest {

    private static int find(String data, String pattern, int from) {
        return KMP.indexOf(data.getBytes(), pattern.getBytes(), from);
    }

    @Test
    void findsTheFirstMatchAtOrAfterFrom() {
        assertEquals(2, find("xxABCxABC", "ABC", 0));
        assertEquals(2, find("xxABCxABC", "ABC", 2));
        assertEquals(6, find("xxABCxABC", "ABC", 3));
        assertEquals(0, find("ABC", "ABC", -5));
    }

    @Test
    void givesMinusOneWithoutMatchOrFromPastTheEnd() {
        assertEquals(-1, find("xxABxAC", "ABC", 0));
        assertEquals(-1, find("ABCAB", "ABC", 1));
        assertEquals(-1, find("ABC", "ABC", 3));
        assertEquals(-1, find("ABC", "ABC", 10));
    }

    @Test
    void restartsInsideAPartialMatch() {
        // In AAAB the try at 0 fails on the third byte; failure[1] is 1, so the A already read is
        // kept and the match ends at index 3, giving 1.
        assertEquals(1, find("AAAB", "AAB", 0));
        assertEquals(2, find("ABABABC", "ABABC", 0));
        // the backup header ends with a newline right before the first marker
        assertEquals(9, find("devices=\n\nDATA:\n", "\nDATA:\n", 0));
    }
}
