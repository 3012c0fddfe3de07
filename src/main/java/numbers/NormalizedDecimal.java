package numbers;

/**
 * A decimal value as a whole part of 15 or 16 digits, a 24-bit binary fraction, and the decimal
 * exponent relative to 10^14.
 */
public final class NormalizedDecimal {
    public final long digitValue;
    public final int fractionalPart;
    public final int decimalExponent;

    public NormalizedDecimal(long digitValue, int fractionalPart, int decimalExponent) {
        this.digitValue = digitValue;
        this.fractionalPart = fractionalPart;
        this.decimalExponent = decimalExponent;
    }
}
