package numbers;

import java.math.BigInteger;

/**
 * A binary floating-point value with an unbounded significand, scaled by powers of ten while
 * keeping at least 72 significant bits.
 */
public final class ScaledNumber {
    /** The significand bounds of the 64-bit window that maps to 15 decimal digits. */
    public static final BigInteger MIN_BASE = new BigInteger("0B5E620F47FFFE666", 16);
    public static final BigInteger MAX_BASE = new BigInteger("0E35FA9319FFFE000", 16);
    private static final BigInteger FIVE = BigInteger.valueOf(5);

    public BigInteger significand;
    public int binaryExponent;

    public void multiplyByPowerOfTen(int pow10) {
        int index = Math.abs(pow10);
        BigInteger fivePow = FIVE.pow(index);
        if (pow10 < 0) {
            // Dividing by 5^n is a multiplication by an 80-bit reciprocal.
            int bits = fivePow.bitLength();
            BigInteger reciprocal = BigInteger.ONE.shiftLeft(80 + bits).divide(fivePow);
            int adj = reciprocal.bitLength() - 80;
            mulShift(reciprocal.shiftRight(adj), -(bits - adj + index + 80));
        } else {
            int sc = fivePow.bitLength() - 68;
            mulShift(sc > 0 ? fivePow.shiftRight(sc) : fivePow, sc > 0 ? index + sc : index);
        }
    }

    private void mulShift(BigInteger multiplicand, int multiplierShift) {
        significand = significand.multiply(multiplicand);
        binaryExponent += multiplierShift;
        // Excess precision goes in multiples of 32 bits; at least 72 bits stay.
        int sc = (significand.bitLength() - 72) & 0xFFFFFFE0;
        if (sc > 0) {
            significand = significand.shiftRight(sc);
            binaryExponent += sc;
        }
    }
}
