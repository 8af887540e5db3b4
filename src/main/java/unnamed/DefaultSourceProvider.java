package unnamed;

/**
 * The default parameter source: none, so a parameter set without a parent has only its own values.
 */
public class DefaultSourceProvider implements ParameterSourceProvider
{
	public ValueLookup provide()
	{
		return null;
	}
}
