package unnamed;

/**
 * The application under the name the list views use: Settings.instance is App.instance.
 */
public abstract class Settings extends App
{
	public static Object get( final String key )
	{
		return getPref( key );
	}
}
