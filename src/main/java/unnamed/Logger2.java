package unnamed;

/**
 * The logger under the name the file and network classes use; the implementation is kd.
 */
public class Logger2 extends Logger
{
    protected Logger2(final String name)
    {
        super(name);
    }

    public static Logger2 getLogger(final Object owner)
    {
        return new Logger2(owner instanceof Class ? ((Class) owner).getName() : String.valueOf(owner));
    }

    public static Logger2 forClass(final Class c)
    {
        return getLogger(c);
    }
}
