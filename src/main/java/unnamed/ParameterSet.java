/*
 * Resolves named values by first checking a local table, which is created on the first set, and
 * then falling back to a parent lookup. By default the parent comes from a shared static provider.
 * Lookups and sets both synchronize on the instance.
 */
package unnamed;

import java.util.Hashtable;

public class ParameterSet implements ValueLookup
{
    private static final Logger log = Logger.forClass(ParameterSet.class);
    private static ParameterSourceProvider defaultProvider = new DefaultSourceProvider();
    private ValueLookup parent = null;
    private Hashtable parameters = null;

    public static ValueLookup getDefaultSource()
    {
        return defaultProvider.provide();
    }

    public ParameterSet(final ValueLookup parent)
    {
        this.parent = parent;
    }

    public ParameterSet()
    {
        this(getDefaultSource());
    }

    /**
     * A local entry shadows the parent's, and a set never changes the parent. The result is null
     * only when no level of the chain has the name.
     */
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

    /**
     * Hashtable rejects a null name or value with NullPointerException, so a parent value cannot
     * be hidden by setting null. The debug message is built only when debug logging is on.
     */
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
            log.debug(new StringBuffer().append("Set parameter ").append(name).append(" = ").append(o).toString());
        }
    }

}
