package unnamed;

import java.util.Hashtable;

public class ke implements ValueLookup
{
    static Class ownerClass;
    private static final kd log = kd.forClass((ownerClass == null ? (ownerClass = ke.class) : ownerClass));
    private static ParameterSourceProvider defaultProvider = new DefaultSourceProvider();
    private ValueLookup parent = null;
    private Hashtable parameters = null;

    public static ValueLookup getDefaultSource()
    {
        return defaultProvider.provide();
    }

    public ke(final ValueLookup parent)
    {
        this.parent = parent;
    }

    public ke()
    {
        this(getDefaultSource());
    }

    public synchronized Object lookup(final String name)
    {
        Object r = null;

        if (parameters != null)
        {
            r = parameters.get(name);
        }

        if (r != null)
        {
            return r;
        }

        if (parent != null)
        {
            return parent.lookup(name);
        }

        return null;
    }

    public synchronized void setParameter(final String name, final Object o)
    {
        if (parameters == null)
        {
            // No local parameters, create table
            parameters = new Hashtable();
        }

        parameters.put(name, o);

        if (log.isDebugEnabled())
        {
            if (log.isDebugEnabled())
            {
                log.debug(new StringBuffer().append("Set parameter ").append(name).append(" = ").append(o).toString());
            }
        }
    }

    static Class loadClass(final String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
