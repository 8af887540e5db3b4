package unnamed;

/**
 * Gives the parameter source that a ParameterSet falls back to.
 */
public interface ParameterSourceProvider
{
	/**
	 * Called on every no-argument ParameterSet construction; the result becomes its parent.
	 */
	ValueLookup provide();
}
