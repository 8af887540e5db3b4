package unnamed;

/**
 * The cipher text is damaged (for example its padding).
 */
public class CipherTextException extends CipherException
{
    public CipherTextException(String message)
    {
        super(message);
    }
}
