package unnamed;

/**
 * The application under the name the tasks use: AppController.instance is App.instance.
 */
public abstract class AppController extends App
{
	/** The preference store (save() writes it to RMS). */
	public static CertificateStore getSettings()
	{
		return getPreferences();
	}
}
