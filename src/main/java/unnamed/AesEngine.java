package unnamed;

/**
 * The AES block cipher (names the platform's "AES").
 */
public class AesEngine
{
    String getAlgorithmName()
    {
        return "AES";
    }
}
