/*
 * Keeps the latest log lines in a doubly linked list of LogEntry nodes in static fields shared by
 * every Logger, holding up to logSize lines (30 by default), filtered by one static level. An
 * instance only carries its name; log formats a line as "LEVEL (name) message", appends it at the
 * tail and, once count reaches logSize, reuses the head entry instead of allocating a new one.
 * Readers call snapshot to copy the list into the messages and timestamps arrays, which
 * getMessages and getTimestamps return until the next snapshot or clearLog.
 */
package unnamed;

public class Logger
{
    /**
     * Stays between 30 and 250, the range setLogSize accepts.
     */
    private static int logSize = 30;

    private String name = null;

    /**
     * The level methods keep a message of level L only when logLevel <= L; the default 5 keeps
     * none of them, though fatal and setLogSize still log.
     */
    private static int    logLevel      =   5;
    private static boolean echoEnabled   = false;
    private static int count        =    0;
    private static LogEntry head = null;
    private static LogEntry tail = null;
    private static String[] messages = null;
    private static long[] timestamps = null;

    protected Logger(final String name)
    {
        this.name = name;
    }

    public static final synchronized void clearLog()
    {
        messages = null;
        timestamps = null;
        head = null;
        tail = null;
        count = 0;
    }

    public static final synchronized void snapshot()
    {
        // The snapshot size is count, so the arrays hold exactly the stored lines, oldest first.
        buildSnapshot(count);
    }

    private static final synchronized void buildSnapshot(int size)
    {
        messages = new String[size];
        timestamps = new long[size];
        int i = 0;
        LogEntry t = head;

        // Stops at the end of the list or of the array, whichever comes first.
        while (t != null && i < messages.length)
        {
            messages[i] = LogEntry.getMessage(t);
            timestamps[i] = LogEntry.getTimestamp(t);
            t = LogEntry.getNext(t);
            ++i;
        }
    }

    public static final synchronized String[] getMessages()
    {
        // Returns the array field itself; null before the first snapshot and after clearLog.
        return messages;
    }

    public static final synchronized long[] getTimestamps()
    {
        return timestamps;
    }

    /**
     * Each check uses the same threshold as the matching logging method: trace 0, debug 1, info 2,
     * warn 3, error 4.
     */
    public final boolean isDebugEnabled()
    {
        return logLevel <= 1;
    }

    public final boolean isErrorEnabled()
    {
        return logLevel <= 4;
    }

    public final boolean isInfoEnabled()
    {
        return logLevel <= 2;
    }

    public final boolean isWarnEnabled()
    {
        return logLevel <= 3;
    }

    public final boolean isTraceEnabled()
    {
        return logLevel <= 0;
    }

    /**
     * Each call makes a new instance; loggers are not cached.
     */
    public static Logger forClass(final Class c)
    {
        return new Logger(c.getName());
    }

    public static Logger getLogger(final Class c)
    {
        return forClass(c);
    }

    public void trace(String msg)
    {
        if (logLevel <= 0)
        {
            log(0, name, msg, null);
        }
    }

    public void debug(String msg)
    {
        if (logLevel <= 1)
        {
            log(1, name, msg, null);
        }
    }

    public void info(String msg)
    {
        if (logLevel <= 2)
        {
            log(2, name, msg, null);
        }
    }

    public void warn(String msg)
    {
        if (logLevel <= 3)
        {
            log(3, name, msg, null);
        }
    }

    public void error(String msg)
    {
        if (logLevel <= 4)
        {
            log(4, name, msg, null);
        }
    }

    public void debugWithCause(String msg, Throwable t)
    {
        if (logLevel <= 1)
        {
            log(1, name, msg, t);
        }
    }

    public void warnWithCause(String msg, Throwable t)
    {
        if (logLevel <= 3)
        {
            log(3, name, msg, t);
        }
    }

    public void errorWithCause(String msg, Throwable t)
    {
        if (logLevel <= 4)
        {
            log(4, name, msg, t);
        }
    }

    /**
     * Enable (or disable) logging to stdout.
     */
    public static void setEchoEnabled(boolean echo)
    {
        echoEnabled = echo;
    }

    /**
     * The actual number of log statements.
     */
    public static int getEntryCount()
    {
        return count;
    }

    /**
     * Set the number of entries to store in the log.
     */
    public static synchronized void setLogSize(int size)
    {
        // Sizes outside 30 to 250 are ignored without any message.
        if (size < 30 || size > 250)
        {
            return;
        }

        logSize = size;

        // Shrinking below the stored count drops the oldest entries.
        if (logSize < count)
        {
            // Reduce the stored number of entries
            LogEntry t;
            // Walks back logSize - 1 links from the tail, so the new head and the entries after it
            // number logSize; size 30 walks 29 steps.
            int keep = logSize - 1;

            for (t = tail; keep > 0 && LogEntry.getPrev(t) != null; --keep)
            {
                t = LogEntry.getPrev(t);
            }

            head = t;

            // Cuts the link before the new head, so the dropped entries are no longer reachable
            // from the list.
            if (LogEntry.getPrev(head) != null)
            {
                LogEntry.setNext(LogEntry.getPrev(head), null);
                LogEntry.setPrev(head, null);
            }

            count = logSize;
        }

        // Logged at INFO whatever the current level, after the trim, so the list already has the
        // new size.
        log(2, Logger.class.getName(), "new log size: " + size, null);
    }

    public static void setLogLevel(int level)
    {
        logLevel = level;

        // The change is recorded only when the new level lets INFO through.
        if (logLevel <= 2)
        {
            log(2, Logger.class.getName(), "new log level: " + level, null);
        }
    }

    public static int getLogLevel()
    {
        return logLevel;
    }

    private static synchronized void log(int level, String name, String msg, Throwable cause)
    {
        // Level 5 and any level outside 0 to 4 (the switch defaults) produce no entry.
        if (level == 5)
        {
            return;
        }

        String s = null;

        if (cause == null)
        {
            switch (level)
            {
                case 0:
                    s = new StringBuffer().append("TRACE (").append(name).append(") ").append(msg).toString();
                    break;

                case 1:
                    s = new StringBuffer().append("DEBUG (").append(name).append(") ").append(msg).toString();
                    break;

                case 2:
                    s = new StringBuffer().append("INFO (").append(name).append(") ").append(msg).toString();
                    break;

                case 3:
                    s = new StringBuffer().append("WARN (").append(name).append(") ").append(msg).toString();
                    break;

                case 4:
                    s = new StringBuffer().append("ERR (").append(name).append(") ").append(msg).toString();
                    break;

                default:
                    return;
            }
        }
        else
        {
            switch (level)
            {
                case 0:
                    // With a cause, its class name and toString follow a "|", e.g. "WARN (a.B) x
                    // Cause: java.io.IOException|java.io.IOException: y".
                    s = new StringBuffer().append("TRACE (").append(name).append(") ").append(msg).append(" Cause: ").append(cause.getClass().getName()).append("|").append(cause.toString()).toString();
                    break;

                case 1:
                    s = new StringBuffer().append("DEBUG (").append(name).append(") ").append(msg).append(" Cause: ").append(cause.getClass().getName()).append("|").append(cause.toString()).toString();
                    break;

                case 2:
                    s = new StringBuffer().append("INFO (").append(name).append(") ").append(msg).append(" Cause: ").append(cause.getClass().getName()).append("|").append(cause.toString()).toString();
                    break;

                case 3:
                    s = new StringBuffer().append("WARN (").append(name).append(") ").append(msg).append(" Cause: ").append(cause.getClass().getName()).append("|").append(cause.toString()).toString();
                    break;

                case 4:
                    s = new StringBuffer().append("ERR (").append(name).append(") ").append(msg).append(" Cause: ").append(cause.getClass().getName()).append("|").append(cause.toString()).toString();
                    break;

                default:
                    return;
            }
        }

        if (logSize <= 0)
        {
            throw new RuntimeException(new StringBuffer().append("invalid logstore size ").append(logSize).toString());
        }

        if (head == null)
        {
            // Check if we need to initialize the log store. First call sequence.
            head = new LogEntry(s, System.currentTimeMillis(), null);
            // The first entry is both head and tail.
            tail = head;
            ++count;
        }
        else if (count == logSize)
        {
            // Reuse the free logentry
            head = LogEntry.getNext(head);
            // The old head, now the new head's prev, is unlinked, refilled and appended as the
            // tail, so the list keeps logSize entries with no allocation.
            LogEntry r = LogEntry.getPrev(head);
            LogEntry.setPrev(r, null);
            LogEntry.setNext(r, null);
            LogEntry.setMessage(r, s);
            LogEntry.setTimestamp(r, System.currentTimeMillis());
            LogEntry.setNext(tail, r);
            LogEntry.setPrev(r, tail);
            tail = r;
        }
        else
        {
            // We need to alloc new space
            LogEntry t2 = new LogEntry(s, System.currentTimeMillis(), null);
            LogEntry.setNext(tail, t2);
            LogEntry.setPrev(t2, tail);
            tail = t2;
            ++count;
        }

        // The echo goes to standard output after the entry is stored.
        if (echoEnabled)
        {
            System.out.println(s);
        }
    }

    public void warn(String msg, Object cause)
    {
        // A Throwable cause goes into the Cause suffix; any other non-null cause is appended after
        // a space, e.g. warn("failed", 42) gives "failed 42".
        warnWithCause(withCause(msg, cause), cause instanceof Throwable ? (Throwable) cause : null);
    }

    public void error(String msg, Object cause)
    {
        errorWithCause(withCause(msg, cause), cause instanceof Throwable ? (Throwable) cause : null);
    }

    public void info(String msg, Object cause)
    {
        if (logLevel <= 2)
        {
            log(2, name, withCause(msg, cause), cause instanceof Throwable ? (Throwable) cause : null);
        }
    }

    public void fatal(String msg)
    {
        // Logs at error level without checking logLevel.
        log(4, name, msg, null);
    }

    private static String withCause(String msg, Object cause)
    {
        return cause == null || cause instanceof Throwable ? msg : msg + " " + cause;
    }

    public static int getLevel()
    {
        return logLevel;
    }

    /**
     * Returns the last snapshot only; loadLogEntries must run first to see current lines.
     */
    public static String[] getLogEntries()
    {
        return getMessages();
    }

    public static void loadLogEntries()
    {
        snapshot();
    }

    public static int getCacheSize()
    {
        return logSize;
    }

    public static void setCacheSize(int size)
    {
        setLogSize(size);
    }
}
