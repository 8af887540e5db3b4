package unnamed;

/**
 * Starts the application on its own thread.
 */
public interface Launcher extends Runnable
{
}
