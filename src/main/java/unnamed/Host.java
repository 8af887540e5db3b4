package unnamed;

/**
 * What a SessionController is created for.
 */
public interface Host
{
}
