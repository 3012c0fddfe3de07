package encryption;

import cipher.ChainingMode;
import cipher.CipherAlgorithm;
import cipher.PrintJob;

/**
 * Values of one password-namespace encryptedKey element. Absent attributes leave the matching
 * fields null.
 */
public final class PasswordKeyEncryptor {
    public Integer saltSize;
    public Integer blockSize;
    public Integer keyBits;
    public Integer hashSize;
    public CipherAlgorithm cipherAlgorithm;
    public ChainingMode cipherChaining;
    public PrintJob hashAlgorithm;
    public byte[] saltValue;
    public Integer spinCount;
    public byte[] encryptedVerifierHashInput;
    public byte[] encryptedVerifierHashValue;
    public byte[] encryptedKeyValue;
}
