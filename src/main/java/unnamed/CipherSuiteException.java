package unnamed;

/**
 * A misuse of a TLS cipher suite (unchecked).
 */
public class CipherSuiteException extends RuntimeException
{
    public CipherSuiteException(String message)
    {
        super(message);
    }
}
