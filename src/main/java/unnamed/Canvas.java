package unnamed;

/**
 * The message view as tasks name it (see CommandPanel).
 */
public class Canvas extends CommandPanel
{
}
