package unnamed;

/**
 * Encryption or decryption failed.
 */
public class CipherException extends Exception
{
    public CipherException(String message)
    {
        super(message);
    }
}
