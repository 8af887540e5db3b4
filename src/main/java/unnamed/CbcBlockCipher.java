package unnamed;

/**
 * A CBC block cipher with PKCS#7 padding.
 */
public class CbcBlockCipher extends BlockCipher
{
    public CbcBlockCipher(PaddingCipher cbc)
    {
        super(cbc.engine.getAlgorithmName(), cbc.engine.getAlgorithmName() + "/CBC/PKCS5Padding");
    }
}
