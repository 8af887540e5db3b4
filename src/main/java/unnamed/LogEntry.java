/*
 * Holds one log line and its time, linked both ways to its neighbours; Logger reads and changes
 * entries only through these static accessors, which take the entry as the first argument. The
 * constructor casts its Object argument to LogEntry for next and leaves prev null for the caller
 * to set.
 */
package unnamed;

/**
 * One entry of Logger's doubly linked log ring.
 */
final class LogEntry
{
    private String message;
    private long timestamp;
    private LogEntry next;
    private LogEntry prev;

    LogEntry(final String message, final long timestamp, final Object next)
    {
        this.message = message;
        this.timestamp = timestamp;
        this.next = (LogEntry) next;
    }

    static String getMessage(final LogEntry e)
    {
        return e.message;
    }

    static void setMessage(final LogEntry e, final String message)
    {
        e.message = message;
    }

    static long getTimestamp(final LogEntry e)
    {
        return e.timestamp;
    }

    static void setTimestamp(final LogEntry e, final long timestamp)
    {
        e.timestamp = timestamp;
    }

    static LogEntry getNext(final LogEntry e)
    {
        return e.next;
    }

    static void setNext(final LogEntry e, final LogEntry next)
    {
        e.next = next;
    }

    static LogEntry getPrev(final LogEntry e)
    {
        return e.prev;
    }

    static void setPrev(final LogEntry e, final LogEntry prev)
    {
        e.prev = prev;
    }
}
