package numbers;

import java.math.BigInteger;

/**
 * A positive double split into a 64-bit significand (the implied top bit included) and its
 * unbiased binary exponent. Subnormals are shifted up so the top bit is set.
 */
public final class DoubleParts {
    public final BigInteger significand;
    public final int binaryExponent;

    public DoubleParts(long rawBits) {
        int biasedExp = (int) (rawBits >> 52);
        BigInteger frac = BigInteger.valueOf(rawBits & 0x000FFFFFFFFFFFFFL);
        if (biasedExp == 0) {
            int shift = 64 - frac.bitLength();
            significand = frac.shiftLeft(shift);
            binaryExponent = (biasedExp & 0x07FF) - 1023 - shift;
        } else {
            significand = frac.or(BigInteger.valueOf(0x0010000000000000L)).shiftLeft(11);
            binaryExponent = (biasedExp & 0x07FF) - 1023;
        }
    }
}
