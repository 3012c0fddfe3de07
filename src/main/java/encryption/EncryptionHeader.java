package encryption;

import cipher.ChainingMode;
import cipher.CipherAlgorithm;
import cipher.PrintJob;

/**
 * Values from the keyData element; numeric fields stay null when attributes are absent.
 */
public final class EncryptionHeader {
    public Integer saltSize;
    public Integer blockSize;
    public Integer keyBits;
    public Integer hashSize;
    public CipherAlgorithm cipherAlgorithm;
    public ChainingMode cipherChaining;
    public PrintJob hashAlgorithm;
    public byte[] saltValue;
}
