/*
 * Holds one keyEncryptor's password key, or null when it has none.
 */
package encryption;

public final class KeyEncryptor {
    public PasswordKeyEncryptor passwordKey;
}
