package numbers;

import java.math.BigInteger;

public final class RoundingTerms {
    /** ROUND_UP_TERMS[n] is half of the lowest kept bit when n bits are shifted off (1 to 32). */
    public static final BigInteger[] ROUND_UP_TERMS = new BigInteger[33];

    static {
        for (int i = 1; i < ROUND_UP_TERMS.length; i++) {
            ROUND_UP_TERMS[i] = BigInteger.ONE.shiftLeft(i - 1);
        }
    }

    private RoundingTerms() {
    }
}
