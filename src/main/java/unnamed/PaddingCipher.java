package unnamed;

/**
 * A block cipher in CBC mode (zero IV unless the data starts with one).
 */
public class PaddingCipher
{
    final AesEngine engine;

    public PaddingCipher(AesEngine engine)
    {
        this.engine = engine;
    }
}
