package unnamed;

/**
 * A request built by the application context (AppContext.createRequest).
 */
public class Request
{
}
