package fileManager;

/**
 * Knuth-Morris-Pratt search in a byte array.
 */
public class KMP {

    /**
     * Returns the index of the first match of pattern at or after from, or -1 when there is none
     * (also when from is past the end).
     */
    public static int indexOf(byte[] data, byte[] pattern, int from) {
        if (from < 0) from = 0;
        if (pattern.length == 0) return (from <= data.length) ? from : -1;
        int[] failure = computeFailure(pattern);
        int j = 0;
        for (int i = from; i < data.length; i++) {
            while (j > 0 && pattern[j] != data[i]) {
                j = failure[j - 1];
            }
            if (pattern[j] == data[i]) {
                j++;
            }
            if (j == pattern.length) {
                return i - pattern.length + 1;
            }
        }
        return -1;
    }

    /**
     * failure[i] is the length of the longest proper prefix of pattern[0..i] that is also its
     * suffix.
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
