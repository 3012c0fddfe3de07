/*
 * Holds one password encryptedKey's parameters as parseDescriptor reads them: absent numeric or
 * Base64 attributes stay null, byte arrays hold decoded Base64, and an unmatched chaining mode
 * stays null.
 */
package encryption;

import org.apache.poi.poifs.crypt.ChainingMode;
import org.apache.poi.poifs.crypt.CipherAlgorithm;
import org.apache.poi.poifs.crypt.HashAlgorithm;

public final class PasswordKeyEncryptor {
    public Integer saltSize;
    public Integer blockSize;
    public Integer keyBits;
    public Integer hashSize;
    public CipherAlgorithm cipherAlgorithm;
    public ChainingMode cipherChaining;
    public HashAlgorithm hashAlgorithm;
    public byte[] saltValue;
    public Integer spinCount;
    public byte[] encryptedVerifierHashInput;
    public byte[] encryptedVerifierHashValue;
    public byte[] encryptedKeyValue;
}
