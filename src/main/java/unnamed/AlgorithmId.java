package unnamed;

/**
 * An X.509 AlgorithmIdentifier (only its OID is kept).
 */
public class AlgorithmId
{
    private final DecodeContext objectId;

    public AlgorithmId(String oid)
    {
        objectId = new DecodeContext(oid);
    }

    public DecodeContext getObjectId()
    {
        return objectId;
    }
}
