/*
 * Delivers events to registered listeners on the platform's dispatch thread. dispatch and
 * dispatchChange take a snapshot of the listeners under the lock. On the dispatch thread they call
 * the listeners at once; elsewhere they hand the snapshot and the event to a fresh EventDispatcher
 * queued with invokeLater. run, later called on the dispatch thread, picks the delivery method
 * from the snapshot's array type.
 */
package unnamed;

import sync.events.TaggedValue;
import sync.events.ValueHandler;
import sync.events.PairListener;
import sync.events.BlockListener;

import java.util.Vector;

/**
 * This class converts an async event into a sequential list of event dispatch
 * invocations.
 */
final class EventDispatcher implements Runnable
{
    /**
     * Untyped: each dispatch method casts every listener to its own interface, so all listeners on
     * one instance must implement the interface of whichever method is used.
     */
    private Vector listeners;

    /**
     * Set only on queued copies; its array type selects the branch in run.
     */
    private Object[] pending;

    /**
     * The event that goes with pending; for PairListener arrays it is an int array holding
     * current, then max.
     */
    private Object pendingEvent;

    public synchronized void addListener(Object listener)
    {
        if (listeners == null)
        {
            listeners = new Vector();
        }
        listeners.addElement(listener);
    }

    public synchronized void removeListener(Object listener)
    {
        if (listeners != null)
        {
            listeners.removeElement(listener);
        }
    }

    private void fireProgress(PairListener[] listeners, int current, int max)
    {
        for (int i = 0; i < listeners.length; i++)
        {
            listeners[i].onPair(current, max);
        }
    }

    public void dispatch(TaggedValue value)
    {
        if (listeners == null || listeners.size() == 0)
        {
            return;
        }

        ValueHandler[] local = null;

        // The snapshot is made under the lock, so adding or removing listeners during delivery
        // does not change who receives this event.
        synchronized (this)
        {
            local = new ValueHandler[listeners.size()];

            for (int i = 0; i < local.length; i++)
            {
                local[i] = (ValueHandler)listeners.elementAt(i);
            }
        }

        if (Platform.getInstance().isDispatchThread())
        {
            dispatchTo(local, value);
        }
        else
        {
            // The queued copy has no listeners of its own and carries only the snapshot and the
            // event into run.
            EventDispatcher queued = new EventDispatcher();
            queued.pending = local;
            queued.pendingEvent = value;

            Platform.getInstance().invokeLater(queued);
        }
    }

    private void dispatchTo(ValueHandler[] listeners, TaggedValue value)
    {
        for (int i = 0; i < listeners.length; i++)
        {
            listeners[i].handle(value);
        }
    }

    public void dispatchChange(ChangeEvent event)
    {
        if (listeners == null || listeners.size() == 0)
        {
            return;
        }

        BlockListener[] local = null;

        synchronized (this)
        {
            local = new BlockListener[listeners.size()];

            for (int i = 0; i < local.length; i++)
            {
                local[i] = (BlockListener)listeners.elementAt(i);
            }
        }

        if (Platform.getInstance().isDispatchThread())
        {
            dispatchChangeTo(local, event);
        }
        else
        {
            EventDispatcher queued = new EventDispatcher();
            queued.pending = local;
            queued.pendingEvent = event;

            Platform.getInstance().invokeLater(queued);
        }
    }

    private void dispatchChangeTo(BlockListener[] listeners, ChangeEvent event)
    {
        // A change with focus goes to onStart on every listener; one without focus goes to onEnd.
        if (event.hasFocus())
        {
            for (int i = 0; i < listeners.length; i++)
            {
                listeners[i].onStart(event);
            }
        }
        else
        {
            for (int i = 0; i < listeners.length; i++)
            {
                listeners[i].onEnd(event);
            }
        }
    }

    public final void run()
    {
        // Meant only for queued copies on the dispatch thread; on any other thread this throws
        // IllegalStateException.
        if (!Platform.getInstance().isDispatchThread())
        {
            throw new IllegalStateException("This method should not be invoked by external code!");
        }

        if (pending instanceof ValueHandler[])
        {
            dispatchTo((ValueHandler[])pending, (TaggedValue)pendingEvent);
        }
        else
        if (pending instanceof BlockListener[])
        {
            dispatchChangeTo((BlockListener[])pending, (ChangeEvent)pendingEvent);
        }
        else
        if (pending instanceof PairListener[])
        {
            fireProgress(((PairListener[])pending), ((int[])pendingEvent)[0], ((int[])pendingEvent)[1]);
        }
    }
}
