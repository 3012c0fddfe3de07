/*
 * Holds the keyData attributes that parseDescriptor reads: numeric fields stay null when absent,
 * and saltValue holds decoded Base64 bytes.
 */
package encryption;

import org.apache.poi.poifs.crypt.ChainingMode;
import org.apache.poi.poifs.crypt.CipherAlgorithm;
import org.apache.poi.poifs.crypt.HashAlgorithm;

public final class EncryptionHeader {
    public Integer saltSize;
    public Integer blockSize;
    public Integer keyBits;
    public Integer hashSize;
    public CipherAlgorithm cipherAlgorithm;
    public ChainingMode cipherChaining;
    public HashAlgorithm hashAlgorithm;
    public byte[] saltValue;
}
