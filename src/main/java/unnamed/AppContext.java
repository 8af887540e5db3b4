package unnamed;

/**
 * The running application as the controller's host.
 */
public interface AppContext extends Host
{
}
