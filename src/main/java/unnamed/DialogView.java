package unnamed;

/**
 * The message view as the controller names it (see CommandPanel).
 */
public class DialogView extends Canvas
{
}
