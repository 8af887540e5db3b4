package unnamed;

/**
 * Gives the parameter source that a parameter set (ke) falls back to.
 */
public interface ParameterSourceProvider
{
	ValueLookup provide();
}
