package encryption;

/**
 * Values from the dataIntegrity element; a missing attribute leaves its field null.
 */
public final class DataIntegrity {
    public byte[] encryptedHmacKey;
    public byte[] encryptedHmacValue;
}
