// Stub: stands in for com.datum.tti.PolicyIdentifier of the Datum time-stamp client library:
// the time-stamp policy a request asks for.
package com.datum.tti;

public class PolicyIdentifier {
    /**
     * The policy of the time-stamp service. The real value is the vendor's; here it is the
     * policy the stand-in server (org.galteza.stubs.TimeStampServer) serves, an identifier
     * from the arc 2.999 that is kept for examples.
     */
    public static final int[] serviceClass = { 2, 999, 1 };

    private final int[] value;

    public PolicyIdentifier(int[] value) {
        this.value = value;
    }

    public String toString() {
        return AlgorithmIdentifier.dotted(value);
    }
}
