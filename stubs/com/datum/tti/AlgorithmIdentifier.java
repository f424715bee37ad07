// Stub: stands in for com.datum.tti.AlgorithmIdentifier of the Datum time-stamp client library:
// a hash algorithm named by its object identifier, held as its arcs.
package com.datum.tti;

import java.util.StringTokenizer;

public class AlgorithmIdentifier {
    /** MD5 (1.2.840.113549.2.5) */
    public static final int[] md5 = { 1, 2, 840, 113549, 2, 5 };
    /** SHA-1 (1.3.14.3.2.26) */
    public static final int[] sha_1 = { 1, 3, 14, 3, 2, 26 };

    private final int[] value;

    public AlgorithmIdentifier(int[] value) {
        this.value = value;
    }

    public int[] getValue() {
        return value;
    }

    /** The dotted form of the identifier, as BouncyCastle takes it */
    public String toString() {
        return dotted(value);
    }

    static String dotted(int[] arcs) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < arcs.length; i++) {
            s.append(i == 0 ? "" : ".").append(arcs[i]);
        }
        return s.toString();
    }

    static int[] arcs(String dotted) {
        StringTokenizer st = new StringTokenizer(dotted, ".");
        int[] arcs = new int[st.countTokens()];
        for (int i = 0; i < arcs.length; i++) {
            arcs[i] = Integer.parseInt(st.nextToken());
        }
        return arcs;
    }
}
