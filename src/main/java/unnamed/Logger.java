package unnamed;

/**
 * The logger under the name most screens use; the implementation is kd.
 */
public class Logger extends kd
{
    protected Logger(final String name)
    {
        super(name);
    }

    public static Logger getLogger(final Object owner)
    {
        return new Logger(owner instanceof Class ? ((Class) owner).getName() : String.valueOf(owner));
    }

    public static Logger forClass(final Class c)
    {
        return getLogger(c);
    }
}
