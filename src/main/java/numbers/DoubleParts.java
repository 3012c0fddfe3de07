package numbers;

import java.math.BigInteger;

/**
 * A positive double split into a 64-bit significand (the implied top bit included) and its
 * unbiased binary exponent. A subnormal comes out with exponent -1023, which the caller writes as
 * zero without reading the significand.
 */
public final class DoubleParts {
    public final BigInteger significand;
    public final int binaryExponent;

    public DoubleParts(long rawBits) {
        significand = BigInteger.valueOf(rawBits & 0x000FFFFFFFFFFFFFL | 0x0010000000000000L).shiftLeft(11);
        binaryExponent = (int) (rawBits >> 52) - 1023;
    }
}
